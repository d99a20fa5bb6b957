/*
 * Row summarising a package's content providers, labelled "Providers: None" or "Providers...". On
 * click it builds one ProvItem per provider and opens them as a new list; nothing happens when
 * there are none.
 */
package by4a.reflect.items;

import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import by4a.reflect.Reflect;

import java.util.ArrayList;
import java.util.List;

public class ProvsItem extends AbstractItem {
    private PackageInfo info;

    public ProvsItem(final Reflect ctx, final PackageInfo info) {
        super(ctx);
        this.info = info;

        // A null and an empty array both count as none.
        if (info.providers == null || info.providers.length == 0)
            display = "Providers: None";
        else
            display = "Providers...";
    }

    @Override public void onClick() {
        // An empty array passes this check, but the size test below then skips navigating.
        if (info.providers == null)
            return;

        final List<AbstractItem> ret = new ArrayList<AbstractItem>();

        for (final ProviderInfo pi : info.providers)
            ret.add(new ProvItem(owner, pi));

        if (ret.size() > 0)
            owner.navigate(ret);
    }
}

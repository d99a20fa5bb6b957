/*
 * Row summarising a package's services, labelled "Services: None" or "Services...". On click it
 * builds one SvcItem per service and opens them as a new list, doing nothing when there are none.
 */
package by4a.reflect.items;

import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

import by4a.reflect.Reflect;

import java.util.ArrayList;
import java.util.List;

public class SvcsItem extends AbstractItem {
    private PackageInfo info;

    public SvcsItem(final Reflect ctx, final PackageInfo info) {
        super(ctx);
        this.info = info;
        // A null and an empty array both count as none.
        if (info.services == null || info.services.length == 0)
            display = "Services: None";
        else
            display = "Services...";
    }

    /**
     * An empty array reaches the loop but is never navigated to.
     */
    @Override public void onClick() {
        if (info.services == null)
            return;

        final List<AbstractItem> ret = new ArrayList<AbstractItem>();

        for (final ServiceInfo si : info.services)
            ret.add(new SvcItem(owner, si));

        if (ret.size() > 0)
            owner.navigate(ret);
    }
}

/*
 * Row summarising a package's broadcast receivers, labelled "Receivers: None" or "Receivers...".
 * On click it wraps each receiver in an RcvItem and opens them as a new list; with none, the click
 * does nothing.
 */
package by4a.reflect.items;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import by4a.reflect.Reflect;

import java.util.ArrayList;
import java.util.List;

public class RcvsItem extends AbstractItem {
    private PackageInfo info;

    public RcvsItem(Reflect ctx, PackageInfo info) {
        super(ctx);
        this.info = info;

        // A null and an empty array both count as none.
        if (info.receivers == null || info.receivers.length == 0)
            display = "Receivers: None";
        else
            display = "Receivers...";
    }

    /**
     * Null returns at once; an empty array builds an empty list that is never shown.
     */
    @Override public void onClick() {
        if (info.receivers == null)
            return;

        final List<AbstractItem> ret = new ArrayList<AbstractItem>();

        for (final ActivityInfo ai : info.receivers)
            ret.add(new RcvItem(owner, ai));

        if (ret.size() > 0)
            owner.navigate(ret);
    }
}

/*
 * Package entry that opens the list of the package's activities, one ActItem per activity.
 */
package by4a.reflect.items;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import by4a.reflect.Reflect;

import java.util.ArrayList;
import java.util.List;

public class ActsItem extends AbstractItem {
    
    private PackageInfo info;
    
    public ActsItem(Reflect app, PackageInfo packageInfo) {
        super(app);
        this.info = packageInfo;
        // The display tells whether the package declares any activities.
        if (packageInfo.activities == null || packageInfo.activities.length == 0) {
            display = "Activities: None";
        }
        else {
            display = "Activities...";
        }
    }
    
    @Override
    public void onClick() {
        // A null array leaves nothing to open, and an empty one yields no items, so navigate is
        // skipped in both cases.
        if (info.activities == null) return;
        final List<AbstractItem> items = new ArrayList<AbstractItem>();
        for (final ActivityInfo s : info.activities) {
            items.add(new ActItem(owner, s));
        }
        if (items.size() > 0) {
            owner.navigate(items);
        }
    }
    
}

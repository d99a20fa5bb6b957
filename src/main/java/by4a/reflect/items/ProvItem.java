/*
 * Row for one content provider, built by CmpItem under the "provider" tag. It also records the
 * read and write permissions of the provider and of each of its path permissions as related
 * permissions.
 */
package by4a.reflect.items;

import android.content.pm.PathPermission;
import android.content.pm.ProviderInfo;

import by4a.reflect.Reflect;

public class ProvItem extends CmpItem<ProviderInfo> {
    private static final String[] prov_tags = { "provider" };

    public ProvItem(final Reflect ctx, final ProviderInfo provinfo) {
        super(ctx, provinfo, prov_tags);
        addRelatedPermission(provinfo.readPermission);
        addRelatedPermission(provinfo.writePermission);
        // pathPermissions can be null when the provider declares none.
        if (provinfo.pathPermissions != null)
            for (final PathPermission p : provinfo.pathPermissions) {
                addRelatedPermission(p.getReadPermission());
                addRelatedPermission(p.getWritePermission());
            }
    }
}

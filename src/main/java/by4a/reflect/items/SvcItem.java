/*
 * Row for one service, built by CmpItem under the "service" tag, with the service's required
 * permission recorded as a related permission.
 */
package by4a.reflect.items;

import android.content.pm.ServiceInfo;

import by4a.reflect.Reflect;

public class SvcItem extends CmpItem<ServiceInfo> {
    private static final String[] svc_tags = { "service" };

    public SvcItem(final Reflect ctx, final ServiceInfo svcinfo) {
        super(ctx, svcinfo, svc_tags);

        addRelatedPermission(svcinfo.permission);
    }
}

/*
 * Row for one broadcast receiver, built by CmpItem under the "receiver" tag; receivers use
 * ActivityInfo.
 */
package by4a.reflect.items;

import android.content.pm.ActivityInfo;

import by4a.reflect.Reflect;

public class RcvItem extends CmpItem<ActivityInfo> {
    private static final String[] rcv_tags = { "receiver" };

    public RcvItem(final Reflect ctx, final ActivityInfo rcvinfo) {
        super(ctx, rcvinfo, rcv_tags);
    }
}

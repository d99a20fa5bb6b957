/*
 * Intent-filter action line. Each click toggles the launcher intent's action between this action
 * and none.
 */
package by4a.reflect.items;

import android.content.Intent;

import by4a.reflect.Reflect;

public class XMLIFALineItem extends XmlIFLineItem {
    private final String action;

    public XMLIFALineItem(final Reflect ctx, final ActLaunchItem launcher,
        final String action, final CharSequence display) {
        super(ctx, launcher, display);
        this.action = action;
    }

    @Override protected void updateIntent(final Intent i) {
        // If the intent already has this action it is cleared; otherwise this action replaces any
        // other.
        if (action.equals(i.getAction()))
            i.setAction(null);
        else
            i.setAction(action);
    }
}

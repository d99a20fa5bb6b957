/*
 * Base for intent-filter lines that edit a launcher's intent when clicked. onClick passes the
 * shared intent to the subclass's updateIntent, then refreshes the launcher's display and tells
 * the owner the list changed. With no launcher, clicks do nothing.
 */
package by4a.reflect.items;

import android.content.Intent;

import by4a.reflect.Reflect;

public abstract class XmlIFLineItem extends TextItem {
    private final ActLaunchItem launcher;

    public XmlIFLineItem(final Reflect ctx, final ActLaunchItem launcher,
        final CharSequence display) {
        super(ctx, display);
        this.launcher = launcher;
    }

    @Override public void onClick() {
        if (launcher != null) {
            // The launcher's intent is changed in place, so every line sharing this launcher edits
            // the same intent in turn.
            updateIntent(launcher.intent);
            // Display must be refreshed after the edit, and before the list is redrawn, so the new
            // intent shows.
            launcher.updateDisplay();
            owner.notifyDataSetChanged();
        }
    }

    protected abstract void updateIntent(final Intent i);
}

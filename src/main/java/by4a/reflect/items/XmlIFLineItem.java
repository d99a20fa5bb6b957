package by4a.reflect.items;

import android.content.Intent;

import by4a.reflect.Reflect;

/**
 * One line of an intent filter. Clicking edits the linked launcher's intent, then refreshes its
 * display and the list, in that order.
 */
public abstract class XmlIFLineItem extends TextItem {
    private final ActLaunchItem l;

    public XmlIFLineItem(final Reflect ctx, final ActLaunchItem l,
        final CharSequence display) {
        super(ctx, display);
        this.l = l;
    }

    @Override public void onClick() {
        // Lines with no launcher do nothing.
        if (l != null) {
            updateIntent(l.intent);
            l.updateDisplay();
            owner.notifyDataSetChanged();
        }
    }

    protected abstract void updateIntent(final Intent i);
}

/*
 * Intent-filter category line. Each click adds this category to the launcher intent or removes it
 * if present.
 */
package by4a.reflect.items;

import android.content.Intent;

import by4a.reflect.Reflect;

public class XMLIFCLineItem extends XmlIFLineItem {
    private final String cat;

    public XMLIFCLineItem(final Reflect ctx, final ActLaunchItem launcher,
        final String category, final CharSequence display) {
        super(ctx, launcher, display);
        cat = category;
    }

    @Override protected void updateIntent(final Intent i) {
        // Toggling lets one line switch the category on and off.
        if (i.hasCategory(cat))
            i.removeCategory(cat);
        else
            i.addCategory(cat);
    }
}

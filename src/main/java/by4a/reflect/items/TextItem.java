/*
 * Plain text row whose click does nothing; its text can be set at construction or later through
 * setDisplay.
 */
package by4a.reflect.items;

import by4a.reflect.Reflect;

public class TextItem extends AbstractItem {
    public TextItem(final Reflect ctx) { super(ctx); }
    public TextItem(final Reflect ctx, final CharSequence str) {
        super(ctx);
        display = str;
    }

    public void setDisplay(final CharSequence str) { display = str; }
    /**
     * Text rows are not interactive.
     */
    @Override public void onClick() { }
}

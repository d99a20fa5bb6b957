/*
 * Icon for the selection-menu button that draws the overflow drawable over its full bounds, then
 * the done drawable, darkened by a multiply filter, over the upper half. Its intrinsic size is the
 * overflow's.
 */
package by4a.documentsui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class SelectionMenuDrawable extends Drawable {
    private Drawable overflow, done;

    public SelectionMenuDrawable(Drawable overflow, Drawable done) {
        this.overflow = overflow;
        this.done = done;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int w = bounds.width();
        overflow.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
        overflow.draw(canvas);
        done.setColorFilter(0x99000000, PorterDuff.Mode.MULTIPLY);
        // The done drawable is inset a quarter of the width on each side: with bounds 0 to 96
        // square it gets left 24, right 72, top 0, bottom 48.
        done.setBounds(bounds.left + w / 4, bounds.top, bounds.right - w / 4,
                bounds.top + bounds.height() / 2);
        done.draw(canvas);

    }


    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public int getIntrinsicWidth() {
        return overflow.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return overflow.getIntrinsicHeight();
    }
}

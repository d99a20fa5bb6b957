package by4a.documentsui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * Grid that paints the theme's list divider over its children: one line under each row and one to
 * the left of each column.
 */
public class DocsUiGridView extends GridView {
    // required for divider height and width at onDrawForeground()
    private static final int[] ATTRS_DIVIDER = new int[]{android.R.attr.listDivider};
    /**
     * This static Rect is shared by every instance so drawing does not allocate.
     */
    private static final Rect bounds = new Rect();

    private Drawable divider;
    private int vsize, hsize;

    public DocsUiGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(ATTRS_DIVIDER);
        divider = a.getDrawable(0);
        a.recycle();
        // The intrinsic sizes set the divider thickness: the width for vertical lines, the height
        // for horizontal ones.
        hsize = divider.getIntrinsicWidth();
        vsize = divider.getIntrinsicHeight();
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        // Draw the dividers after the children, but before scrollbar and fades
        int count = getChildCount();
        // An empty grid has no child 0, and the column pass below needs one, so it draws only
        // the parent's foreground.
        if (count == 0) {
            super.onDrawForeground(canvas);
            return;
        }
        bounds.left = 0;
        bounds.right = getWidth();
        for (int i = 0; i < count; i++) {
            int bottom = getChildAt(i).getBottom();
            if (bounds.bottom != bottom) {
                bounds.top = bottom;
                bounds.bottom = bounds.top + vsize;
                divider.setBounds(bounds);
                divider.draw(canvas);
            }
        }
        // draw vertical dividers
        bounds.top = 0;
        bounds.bottom = getHeight();
        // Columns are taken from the first row only: walk the children while their top matches
        // child 0, putting a divider just left of each. With hsize 2, a child at left 100 gets a
        // divider over 98..100.
        View child = getChildAt(0);
        int top = child.getTop(), i = 0;
        do {
            bounds.right = child.getLeft();
            bounds.left = bounds.right - hsize;
            divider.setBounds(bounds);
            divider.draw(canvas);
            child = getChildAt(++i);
        } while (child != null && child.getTop() == top);
        // Super runs last so the scrollbars and fades are drawn over the dividers.
        super.onDrawForeground(canvas);
    }
}

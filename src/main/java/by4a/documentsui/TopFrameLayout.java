/*
 * Root frame that passes window-level events to its host activity when that activity implements
 * Callback. Keys reach earlyDispatchKeyEvent before the input method. The bottom system inset goes
 * to setFooterHeight instead of becoming this view's padding.
 */
package by4a.documentsui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class TopFrameLayout extends FrameLayout {
    public interface Callback {
        void setFooterHeight(int height);

        boolean earlyDispatchKeyEvent(KeyEvent keyEvent);
    }

    public TopFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        Context context = getContext();
        if (context instanceof Callback)
            return ((Callback) context).earlyDispatchKeyEvent(event);
        return false;
    }

    @Override
    public boolean fitSystemWindows(Rect insets) {
        int bottom = insets.bottom;

        Context context = getContext();
        if (context instanceof Callback) {
            ((Callback) context).setFooterHeight(insets.bottom);
            // Example: insets (0, 72, 0, 96) with a Callback host give padding 0, 72, 0, 0 and
            // footer height 96.
            bottom = 0;
        }
        Log.e("fitSystemWindows", insets.flattenToString());
        setPadding(insets.left, insets.top, insets.right, bottom);
        return true;
    }
}

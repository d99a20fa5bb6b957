/*
 * One navigation-stack screen: supplies grid adapter and columns, keeps saved grid state, and can
 * intercept back.
 */
package by4a.documentsui;

import android.os.Parcelable;
import android.widget.GridView;
import android.widget.ListAdapter;

public interface HistoryEntry<T extends ListAdapter> {
    Parcelable getState();

    void setState(Parcelable parcelable);

    void formatColumns(GridView gv);

    T asAdapter();

    Boolean handleBack(boolean down);
}

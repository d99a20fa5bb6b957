/*
 * Extends the platform MatrixCursor with public info, error and loading fields. Each getExtras
 * call packs them into a new Bundle, so the reader of the cursor gets status text and a loading
 * flag along with the rows.
 */
package by4a.lsecstor;

import android.os.Build;
import android.os.Bundle;

public class MatrixCursor extends android.database.MatrixCursor {

	public String info;
	public String error;
	public boolean loading;
	
	public MatrixCursor(String[] projection, int initialCapacity) {
		super(projection, initialCapacity);
	}
    
    @Override
    public Bundle getExtras () {
		final Bundle b = new Bundle();
		// From API level 26 only one text key is set: an error takes the place of info, with info
		// added after a newline.
		if (Build.VERSION.SDK_INT >= 26) {
            if (error != null) {
                if (info != null)
                    b.putString("error", error + "\n" + info);
                else
                    b.putString("error", error);
            } else {
                b.putString("info", info);
            }
        } else {
            b.putString("info", info);
            if (error != null)
                b.putString("error", error);
        }
        b.putBoolean("loading", loading);
        return b;
    }

}

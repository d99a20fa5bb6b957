/*
 * Sets DATABASE_NAME to null from API level 26 and to pkg before that.
 */
package by4a.reflect;

import android.os.Build;

public final class Flavor {
    public final static String DATABASE_NAME;
    static {
        if (Build.VERSION.SDK_INT >= 26)
            DATABASE_NAME = null;
        else
            DATABASE_NAME = "pkg";
    }
}

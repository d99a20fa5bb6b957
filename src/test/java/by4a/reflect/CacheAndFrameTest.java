/*
 * Drives the package-cache receiver against the live SQLite table, then checks the document
 * screen's frame: grid dividers, how system insets are split, the back key when the bottom inset
 * changes, and the selection-menu icon's layout. Every test runs on a fresh PackageDatabase,
 * because AppTest's setup clears its singleton first. The receiver test calls PmUpdateReceiver
 * directly with hand-built intents and reads results back through row. The frame test lays the
 * grid out at a fixed 480 by 800, so pixel positions in the assertions are known.
 */
package by4a.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ImageButton;

import by4a.documentsui.SelectionMenuDrawable;
import by4a.documentsui.TopFrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;

/** The package cache's receiver (job 18) and the screen frame (job 19). */
public class CacheAndFrameTest extends AppTest {
    /**
     * Returns one cached package as "label|path|version" from the third, fourth and fifth columns,
     * or null when no row has that name; the package added below gives
     * "Added|/data/app/added.apk|3".
     */
    private String row(SQLiteDatabase db, String name) {
        try (Cursor c = db.query("pkg", null, "name = ?", new String[]{name}, null, null, null)) {
            return c.moveToFirst() ? c.getString(2) + "|" + c.getString(3) + "|" + c.getInt(4) : null;
        }
    }

    /**
     * The cache's writable database, opened once per test and shared by row and broadcast.
     */
    private SQLiteDatabase db;

    /**
     * Each delivery first takes one extra reference, so the receiver's close leaves the same
     * in-memory database and its rows alive.
     */
    private void broadcast(String action, String pkg, boolean replacing) {
        db.acquireReference();
        Intent i = new Intent(action).putExtra(Intent.EXTRA_REPLACING, replacing);
        // A null package sends the intent with no data at all.
        if (pkg != null) i.setData(Uri.parse("package:" + pkg));
        new PmUpdateReceiver().onReceive(ctx, i);
    }

    @Test
    public void receiverKeepsPackageRows() {
        // The cache lives in memory from API 26 on: a reference held for each broadcast keeps it
        // across the receiver's close.
        db = PackageDatabase.getInstance(ctx).getWritableDatabase();
        // A hand-built package with a literal label and path, so the expected row is known
        // exactly.
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.added";
        pi.versionCode = 3;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.nonLocalizedLabel = "Added";
        pi.applicationInfo.publicSourceDir = "/data/app/added.apk";
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        // Installing alone writes nothing to the cache; only the broadcast does.
        assertEquals(null, row(db, pi.packageName));
        broadcast(Intent.ACTION_PACKAGE_ADDED, pi.packageName, false);
        assertEquals("Added|/data/app/added.apk|3", row(db, pi.packageName));

        pi.versionCode = 4;
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        // A replace arrives as REMOVED then ADDED, both with EXTRA_REPLACING true; the row has to
        // survive the removal and come back with version 4.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, pi.packageName, true);
        broadcast(Intent.ACTION_PACKAGE_ADDED, pi.packageName, true);
        assertEquals("Added|/data/app/added.apk|4", row(db, pi.packageName));
        // A removal that is not a replace drops the row.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, pi.packageName, false);
        assertEquals(null, row(db, pi.packageName));

        launch();
        // A default of true still reads false, so launching wrote false; the app's own replace
        // broadcast, dispatched on idle, then sets it true.
        assertFalse(ctx.getSharedPreferences("update", 0).getBoolean("r", true));
        ctx.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idle();
        assertTrue(ctx.getSharedPreferences("update", 0).getBoolean("r", false));
    }

    @Test
    public void screenFrameDividersInsetsAndSelectionIcon() throws Exception {
        openOwnPackage();
        GridView grid = grid();
        // Exact measure specs are the size ORed with the EXACTLY mode, matching the layout bounds
        // below.
        grid.measure(480 | android.view.View.MeasureSpec.EXACTLY, 800 | android.view.View.MeasureSpec.EXACTLY);
        grid.layout(0, 0, 480, 800);
        // The private divider is read by reflection, since its bounds after drawing are the only
        // trace of where it was drawn.
        Field f = by4a.documentsui.DocsUiGridView.class.getDeclaredField("divider");
        f.setAccessible(true);
        Drawable divider = (Drawable) f.get(grid);
        grid.onDrawForeground(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        // the last divider drawn stands left of the first row's second column, the grid's height
        int left = grid.getChildAt(1).getLeft();
        assertEquals(new Rect(left - divider.getIntrinsicWidth(), 0, left, 800), divider.getBounds());

        TopFrameLayout frame = (TopFrameLayout) grid.getRootView().findViewById(by4a.documentsui.R.id.drawer_layout).getParent().getParent();
        // Top inset 24 and bottom 48: the bottom goes to the grid's padding, the top to the
        // frame's, and the frame keeps no bottom padding.
        frame.fitSystemWindows(new Rect(0, 24, 0, 48));
        assertEquals(48, grid.getPaddingBottom());
        assertEquals(0, frame.getPaddingBottom());
        assertEquals(24, frame.getPaddingTop());
        // a footer that grows (an input method shows) lets the first back through
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // With the bottom inset back to 0, the frame takes the back down and up before the input
        // method, and they step back to the launch list; a further down is no longer taken.
        frame.fitSystemWindows(new Rect(0, 24, 0, 0));
        assertTrue(frame.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(frame.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        idle();
        assertTrue(rows().get(0).endsWith("Package Browser (1)"));
        assertFalse(frame.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        Drawable overflow = ctx.getResources().getDrawable(by4a.documentsui.R.drawable.ic_partial_overflow);
        ColorDrawable done = new ColorDrawable(0xFFFFFFFF);
        SelectionMenuDrawable icon = new SelectionMenuDrawable(overflow, done);
        // The icon's intrinsic width follows the overflow drawable.
        assertEquals(overflow.getIntrinsicWidth(), icon.getIntrinsicWidth());
        icon.setBounds(0, 0, 48, 48);
        icon.draw(new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        // At 48 by 48 the done drawable gets half the width, centred (left 12 = (48 - 24) / 2),
        // and the top half, while the overflow fills all the bounds.
        assertEquals(new Rect(12, 0, 36, 24), done.getBounds());
        assertEquals(new Rect(0, 0, 48, 48), overflow.getBounds());
        // The cast fails if the title layout's button is not an ImageButton.
        ImageButton button = (ImageButton) a.getLayoutInflater().inflate(by4a.documentsui.R.layout.docsui_am_title, null)
                .findViewById(by4a.documentsui.R.id.button);
        assertTrue(button != null);
    }
}

package by4a.reflect;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the host does and reads or clicks the grid's rows. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The build's own resource APK, which Robolectric gives as the app's publicSourceDir. */
    protected static final String OWN_APK = "target/reflect.ap_";

    protected Context ctx;
    protected ActivityController<Reflect> ctl;
    protected Reflect a;

    @Before
    public void startHost() throws Exception {
        // The package cache is a process-wide singleton; each test is a new process here.
        Field f = PackageDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        ctx = RuntimeEnvironment.getApplication();
        Host.startProviders();
    }

    protected Reflect start(Intent intent) {
        ctl = Robolectric.buildActivity(Reflect.class, intent).setup();
        a = ctl.get();
        idle();
        return a;
    }

    protected Reflect launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected GridView grid() {
        return a.findViewById(by4a.documentsui.R.id.grid);
    }

    protected static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getItem(i).toString());
        return rows;
    }

    protected List<String> rows() {
        idle();
        return rows(grid().getAdapter());
    }

    protected int indexOf(String text) {
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) return i;
        fail("no row " + text + " in " + rows);
        return -1;
    }

    /** Clicks the first row that holds text, as the grid does. */
    protected void click(String text) {
        int i = indexOf(text);
        a.onItemClick(grid(), null, i, i);
        idle();
    }

    /** Opens this app's own package from the launch list. */
    protected void openOwnPackage() {
        launch();
        click("Package Browser (");
    }

    /** Runs the main looper until the filter's background thread has published. */
    protected void awaitRows(int count) throws InterruptedException {
        for (int i = 0; i < 500 && rows().size() != count; i++) Thread.sleep(10);
    }

    protected static byte[] read(InputStream in) throws Exception {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = i.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** An entry of the app's own APK. */
    protected static byte[] entry(String name) throws Exception {
        try (ZipFile z = new ZipFile(OWN_APK)) {
            return read(z.getInputStream(z.getEntry(name)));
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

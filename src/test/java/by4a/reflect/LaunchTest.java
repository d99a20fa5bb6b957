package by4a.reflect;

import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherListsOwnPackageAndDrawerShowsDevice() {
        Host.startProviders();
        Reflect a = Robolectric.buildActivity(Reflect.class).setup().get();
        GridView grid = a.findViewById(by4a.documentsui.R.id.grid);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < grid.getCount(); i++) rows.append(grid.getItemAtPosition(i)).append('\n');
        System.out.println(rows);
        assertTrue(rows.toString().contains("Package Browser ("));
        ListView drawer = a.findViewById(by4a.documentsui.R.id.container_roots);
        assertTrue(drawer.getItemAtPosition(0).toString().equals("This Device"));
        assertTrue(drawer.getItemAtPosition(1).toString().contains("Model: "));
        assertTrue(drawer.getItemAtPosition(2).toString().startsWith("Android "));
    }
}

/*
 * Runs the app under Robolectric as a command-line tool rather than as a check. It starts the
 * host's providers, installs any APKs listed in the install property, then launches Reflect with
 * either the launcher intent or a VIEW intent for the open file. It prints the title, then the
 * drawer's rows and the grid's rows, each list after a separator line, with line breaks inside a
 * row turned into " | ".
 */
package by4a.reflect;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.AdapterView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric, standing in for Android, starts Reflect.
 * mvn -q test -Dtest=RunReflect [-Dinstall=a.apk,b.apk] [-Dopen=FILE]
 * Prints the title, the drawer's rows and the grid's rows, one a line.
 */
@RunWith(RobolectricTestRunner.class)
public class RunReflect {
    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Host.startProviders();
        // Blank names, whether from an unset property or stray commas, are skipped, and each path
        // is made absolute before it is installed.
        for (String path : System.getProperty("install", "").split(","))
            if (!path.trim().isEmpty()) Host.install(ctx, new File(path.trim()).getAbsoluteFile());
        String open = System.getProperty("open");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A file ending in .apk opens as a package archive; any other file opens as compiled
        // Android XML.
        if (open != null)
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(open).getAbsoluteFile()),
                    open.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/vnd.android.xml");
        // setup() takes the activity through create, start and resume, so its lists are filled
        // before printing.
        Reflect a = Robolectric.buildActivity(Reflect.class, intent).setup().get();
        System.out.println(a.getTitle());
        print(a.findViewById(by4a.documentsui.R.id.container_roots));
        print(a.findViewById(by4a.documentsui.R.id.grid));
    }

    private static void print(AdapterView<?> list) {
        System.out.println("----");
        for (int i = 0; i < list.getCount(); i++)
            System.out.println(list.getItemAtPosition(i).toString().replaceAll("\r?\n", " | "));
    }
}

/*
 * Drives PackageDocumentsProvider and PackageContentsProvider through the calls Android makes:
 * roots, document and child queries, file opens, thumbnails, path lookup and MIME typing. Results
 * are checked against the app's own APK, read directly with ZipFile. One test builds a 700-entry
 * APK, installs it in Robolectric's package manager, and watches the provider fill a cursor on a
 * background thread until that thread's final cache write and change notice. The other tests cover
 * the content provider through a ContentResolver, the first-byte rule for compiled XML, and how
 * the cursor's extras combine error and info text.
 */
package by4a.reflect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The documents provider and the contents provider, called as Android calls them. */
public class ProvidersTest extends AppTest {
    /**
     * Package name of the app under test; it also serves as its package directory's document ID
     * and as the first path segment of its content URIs.
     */
    private static final String OWN = "by4a.reflect";

    /**
     * Wraps the descriptor in a stream that closes it when closed, then hands off to the
     * InputStream overload of read.
     */
    private static byte[] read(ParcelFileDescriptor pfd) throws Exception {
        return read(new ParcelFileDescriptor.AutoCloseInputStream(pfd));
    }

    @Test
    public void documentsProviderServesPackagesAndEntries() throws Exception {
        // Building through Robolectric runs the provider's onCreate with a context attached, as
        // Android would.
        PackageDocumentsProvider p = Robolectric.buildContentProvider(PackageDocumentsProvider.class).create().get();
        Cursor roots = p.queryRoots(null);
        assertTrue(roots.moveToFirst());
        assertEquals("r", roots.getString(roots.getColumnIndex(Root.COLUMN_ROOT_ID)));
        assertEquals("Package Browser", roots.getString(roots.getColumnIndex(Root.COLUMN_TITLE)));
        // Exactly one root is expected, and its flags must equal local-only plus is-child support;
        // any extra flag fails the equality.
        assertEquals(Root.FLAG_LOCAL_ONLY | Root.FLAG_SUPPORTS_IS_CHILD, roots.getInt(roots.getColumnIndex(Root.COLUMN_FLAGS)));
        // The root directory's document ID is "."; its flags column must be 0, so the root
        // document offers no capabilities.
        Cursor root = p.queryDocument(".", null);
        root.moveToFirst();
        assertEquals(0, root.getInt(root.getColumnIndex(Root.COLUMN_FLAGS)));

        // The children of "." are the installed packages; the app's own package comes first,
        // showing its label rather than its package name as display name.
        Cursor pkgs = p.queryChildDocuments(".", null, (String) null);
        assertTrue(pkgs.moveToFirst());
        assertEquals(OWN, pkgs.getString(pkgs.getColumnIndex(Document.COLUMN_DOCUMENT_ID)));
        assertEquals("Package Browser", pkgs.getString(pkgs.getColumnIndex(Document.COLUMN_DISPLAY_NAME)));
        assertEquals(Document.MIME_TYPE_DIR, pkgs.getString(pkgs.getColumnIndex(Document.COLUMN_MIME_TYPE)));

        // Listing a package gives one row per zip entry plus one row for the whole APK, so a zip
        // with N entries yields N + 1 rows; this small list arrives complete, with "loading"
        // false.
        Cursor entries = p.queryChildDocuments(OWN, null, (String) null);
        try (ZipFile z = new ZipFile(OWN_APK)) {
            assertEquals(z.size() + 1, entries.getCount());
        }
        assertFalse(entries.getExtras().getBoolean("loading"));
        entries.moveToFirst();
        // The APK row comes first: its ID is the package ID, a slash and a single space, and its
        // name wraps the package name in angle brackets followed by ".apk".
        assertEquals(OWN + "/ ", entries.getString(0));
        assertEquals("<by4a.reflect>.apk", entries.getString(1));
        // An entry's document ID is the package ID, a slash and the entry path; a PNG is typed
        // from its name, and its only flag is thumbnail support.
        Cursor png = p.queryDocument(OWN + "/res/drawable/ic_launcher.png", null);
        png.moveToFirst();
        assertEquals("image/png", png.getString(png.getColumnIndex(Document.COLUMN_MIME_TYPE)));
        assertEquals(Document.FLAG_SUPPORTS_THUMBNAIL, png.getInt(png.getColumnIndex(Document.COLUMN_FLAGS)));
        // Compiled XML under res/layout is typed application/vnd.android.xml, and a bare package
        // ID is a directory.
        assertEquals("application/vnd.android.xml", p.getDocumentType(OWN + "/res/layout/docsui.xml"));
        assertEquals(Document.MIME_TYPE_DIR, p.getDocumentType(OWN));

        File apk = new File(ctx.getApplicationInfo().publicSourceDir);
        // Opening the space-suffixed APK row streams the whole file at publicSourceDir, while an
        // entry ID streams only that entry's bytes.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), read(p.openDocument(OWN + "/ ", "r", null)));
        assertArrayEquals(entry("AndroidManifest.xml"), read(p.openDocument(OWN + "/AndroidManifest.xml", "r", null)));
        // A package directory's thumbnail is its launcher icon entry, returned byte for byte for a
        // 48x48 request.
        assertArrayEquals(entry("res/drawable/ic_launcher.png"),
                read(p.openDocumentThumbnail(OWN, new Point(48, 48), null).createInputStream()));

        // With no parent, the path runs from root "." through the package to the document; with
        // the package as parent, it starts at the package.
        assertEquals("[., by4a.reflect, by4a.reflect/res/a.xml]",
                p.findDocumentPath(null, OWN + "/res/a.xml").getPath().toString());
        assertEquals("[by4a.reflect, by4a.reflect/res/a.xml]", p.findDocumentPath(OWN, OWN + "/res/a.xml").getPath().toString());
        // A parent that is not a prefix of the child's ID raises FileNotFoundException instead of
        // returning a path.
        try {
            p.findDocumentPath("com.other", OWN + "/res/a.xml");
            fail();
        } catch (java.io.FileNotFoundException expected) {
        }
        // Children are judged by ID text, and com.x is not an installed package: "." contains any
        // ID, a package contains IDs starting with its name plus a slash, so com.x does not
        // contain com.xy/a.
        assertTrue(p.isChildDocument(".", "com.x/a"));
        assertTrue(p.isChildDocument("com.x", "com.x/a"));
        assertFalse(p.isChildDocument("com.x", "com.xy/a"));
        // An unknown package makes queryDocument throw instead of returning an empty cursor.
        try {
            p.queryDocument("com.missing", null);
            fail();
        } catch (java.io.FileNotFoundException expected) {
        }
    }

    @Test
    public void entriesPast500LoadInTheBackground() throws Exception {
        // 700 small entries push the listing past the 500 rows handed back at once, so the rest
        // must load on a background thread.
        File big = File.createTempFile("big", ".apk");
        big.deleteOnExit();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(big))) {
            for (int i = 0; i < 700; i++) {
                z.putNextEntry(new ZipEntry("assets/f" + i + ".txt"));
                z.write(("entry " + i).getBytes());
            }
        }
        // Registering the temp file as both sourceDir and publicSourceDir of a fake package lets
        // the provider open it like an installed APK.
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.big";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = big.getPath();
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        PackageDocumentsProvider p = Robolectric.buildContentProvider(PackageDocumentsProvider.class).create().get();

        Cursor c = p.queryChildDocuments(pi.packageName, null, (String) null);
        // The thread may have added more rows, or all, by now; the first 500 and the apk row are there.
        assertTrue(c.getCount() >= 501);
        // The thread's last steps: the cursor into the (synchronized) cache, then the change notice.
        for (int i = 0; i < 1000 && (p.queryCache.get(pi.packageName) != c
                || shadowOf(ctx.getContentResolver()).getNotifiedUris().isEmpty()); i++) Thread.sleep(10);
        // Once the thread is done, the same cursor holds all 700 entries plus the APK row, no
        // longer reports loading, and ends with the last entry written, f699.
        assertFalse(c.getExtras().getBoolean("loading"));
        assertEquals(701, c.getCount());
        assertTrue(c.moveToLast());
        assertEquals("com.example.big/assets/f699.txt", c.getString(0));
        // The change notice's URI carries the package ID as its second path segment.
        assertEquals("com.example.big", Uri.parse(shadowOf(ctx.getContentResolver()).getNotifiedUris().get(0).uri.toString()).getPathSegments().get(1));
        // A later query returns the cached cursor object itself, not a new one.
        assertTrue(c == p.queryChildDocuments(pi.packageName, null, (String) null));
    }

    @Test
    public void contentsProviderTypesAndReadOnlyFiles() throws Exception {
        // These calls go through the ContentResolver, so the provider registered for authority
        // by4a.reflect answers them; URI paths take the form /package/entry.
        ContentResolver cr = ctx.getContentResolver();
        Uri xml = Uri.parse("content://by4a.reflect/by4a.reflect/res/layout/docsui.xml");
        assertEquals("application/vnd.android.xml", cr.getType(xml));
        assertEquals("image/png", cr.getType(Uri.parse("content://by4a.reflect/by4a.reflect/res/drawable/ic_launcher.png")));
        assertArrayEquals(entry("res/layout/docsui.xml"), read(cr.openInputStream(xml)));
        // A URI with only the package segment streams the whole APK file.
        assertArrayEquals(Files.readAllBytes(new File(ctx.getApplicationInfo().publicSourceDir).toPath()),
                read(cr.openInputStream(Uri.parse("content://by4a.reflect/by4a.reflect"))));
        try {
            // Write mode is refused with SecurityException, and an entry not in the zip raises
            // FileNotFoundException.
            PackageContentsProvider.openFile(ctx, "/by4a.reflect/res/layout/docsui.xml", "w");
            fail();
        } catch (SecurityException expected) {
        }
        try {
            PackageContentsProvider.openFile(ctx, "/by4a.reflect/no/such/entry", "r");
            fail();
        } catch (java.io.FileNotFoundException expected) {
        }
        try {
            // Deletes are refused with SecurityException, and a query with a selection returns
            // null rather than a cursor.
            cr.delete(xml, null, null);
            fail();
        } catch (SecurityException expected) {
        }
        assertNull(cr.query(xml, null, "x = 1", null, null));
    }

    @Test
    public void compiledXmlIsFoundByItsFirstByte() throws Exception {
        // Four res entries hold the same four bytes starting with 3, the byte the type check looks
        // at, and one assets entry holds plain text.
        File apk = File.createTempFile("xml", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[]{"res/drawable/a.xml", "res/color/b.xml", "res/mipmap/c.xml", "res/xml/d.xml"}) {
                z.putNextEntry(new ZipEntry(name));
                z.write(new byte[]{3, 0, 8, 0});
            }
            z.putNextEntry(new ZipEntry("assets/plain.xml"));
            z.write("<a/>".getBytes());
        }
        try (ZipFile z = new ZipFile(apk)) {
            // Identical compiled bytes give image/vnd.android.xml under drawable, color and mipmap
            // but application/vnd.android.xml under res/xml, so the folder picks between them;
            // plain.xml starts with "<" and falls back to text/xml.
            String[] expected = {"image/vnd.android.xml", "image/vnd.android.xml", "image/vnd.android.xml",
                    "application/vnd.android.xml", "text/xml"};
            String[] names = {"res/drawable/a.xml", "res/color/b.xml", "res/mipmap/c.xml", "res/xml/d.xml", "assets/plain.xml"};
            for (int i = 0; i < names.length; i++)
                assertEquals(names[i], expected[i], PackageContentsProvider.getFileType(ctx, new PackageInfo(), z,
                        z.getEntry(names[i]), "/com.x/" + names[i]));
        }
    }

    @Test
    public void cursorExtrasJoinErrorAndInfo() {
        // Info alone appears under "info"; once error is also set, the two are joined as error,
        // newline, info under "error", "info" is dropped, and loading shows as a boolean extra.
        by4a.lsecstor.MatrixCursor c = new by4a.lsecstor.MatrixCursor(new String[]{"a"}, 0);
        c.info = "info";
        assertEquals("info", c.getExtras().getString("info"));
        c.error = "error";
        c.loading = true;
        assertEquals("error\ninfo", c.getExtras().getString("error"));
        assertNull(c.getExtras().getString("info"));
        assertTrue(c.getExtras().getBoolean("loading"));
    }
}

/*
 * Checks the rules the app's jobs depend on, mostly through the activity a that AppTest provides.
 * These include the binary XML pull parser on the app's own manifest, whole-file XML rendering
 * with colored and hidden spans, back-key answers and range selection in the grid, and
 * file-extension rules. Also covered are APK signature metadata, undecodable certificates, and
 * saving selected rows as text or into a folder. FolderProvider is a minimal documents provider
 * registered under authority folder.test, giving the save-to-folder path somewhere to create and
 * write files. Tests that read rows or views call launch() or openOwnPackage() first.
 */
package by4a.reflect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.PopupMenu;
import android.widget.TextView;

import by4a.reflect.items.AbstractItem;
import by4a.reflect.items.ApkMetaItem;
import by4a.reflect.items.SignerItem;
import by4a.util.FileType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends AppTest {
    @Test
    public void blockParserReadsOwnManifest() throws Exception {
        try (ZipFile z = new ZipFile(OWN_APK)) {
            XmlBlockParser p = new XmlBlockParser(z.getInputStream(z.getEntry("AndroidManifest.xml")), ctx.getResources());
            // With nslevel 2, an attribute without a namespace is found with either "" or null,
            // and android attributes by the android namespace URI; a value such as 6 is rejected
            // with IllegalArgumentException further down.
            p.setProperty("XmlBlockParser::nslevel", 2);
            assertEquals(XmlPullParser.START_TAG, p.next());
            assertEquals("manifest", p.getName());
            assertEquals("by4a.reflect", p.getAttributeValue("", "package"));
            assertEquals("by4a.reflect", p.getAttributeValue(null, "package"));
            assertEquals("1", p.getAttributeValue("http://schemas.android.com/apk/res/android", "versionCode"));
            List<String> depth3 = new ArrayList<>();
            String authority = null;
            int event;
            // Walks to END_DOCUMENT, collecting the names of start tags at depth 3, two levels
            // below manifest, and the authorities of the first provider tag met.
            while ((event = p.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && p.getDepth() == 3) depth3.add(p.getName());
                if (event == XmlPullParser.START_TAG && "provider".equals(p.getName()) && authority == null)
                    authority = p.getAttributeValue("http://schemas.android.com/apk/res/android", "authorities");
            }
            assertEquals("[activity, provider, provider, receiver]", depth3.toString());
            assertEquals("by4a.reflect", authority);
            // Depth is back to 0 at END_DOCUMENT, so every start tag was closed.
            assertEquals(0, p.getDepth());
            try {
                // Namespace processing cannot be switched on; setFeature throws instead.
                p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                fail();
            } catch (XmlPullParserException expected) {
            }
            try {
                p.setProperty("XmlBlockParser::nslevel", 6);
                fail();
            } catch (IllegalArgumentException expected) {
            }

            // A second parser on a fresh stream, left without nslevel, reports an empty namespace
            // for the first attribute yet still finds package with a null namespace.
            XmlBlockParser flat = new XmlBlockParser(z.getInputStream(z.getEntry("AndroidManifest.xml")), ctx.getResources());
            flat.next();
            assertEquals("", flat.getAttributeNamespace(0));
            assertEquals("by4a.reflect", flat.getAttributeValue(null, "package"));
        }
    }

    @Test
    public void wholeFileLinesNamespacesAndReferences() throws Exception {
        launch();
        // Reading through a content URI gives a package to resolve references against, so an @id
        // comes out as package:id/name.
        List<AbstractItem> lines = BinaryXmlParser.parseWholeFile(a, new ArrayList<AbstractItem>(),
                Uri.parse("content://by4a.reflect/by4a.reflect/res/layout/docsui_am_title.xml"));
        String first = lines.get(0).toString();
        // Attribute values print raw: gravity as hex 0x10 and layout sizes as -2.
        assertTrue(first, first.startsWith("<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\" android:gravity=\"0x10\""));
        assertEquals("\t<TextView android:id=\"@by4a.reflect:id/txtSelCount\" android:layout_width=\"-2\" android:layout_height=\"-2\" />",
                lines.get(1).toString());
        // Exactly four lines: the opening LinearLayout, a tab-indented TextView, one more line at
        // index 2, and the closing tag.
        assertEquals("</LinearLayout>", lines.get(3).toString());
        assertEquals(4, lines.size());
        // the xmlns prefix is colored; in names the prefix is kept but hidden, the name colored
        Spanned s = (Spanned) lines.get(0).getDisplay();
        // Adding 6 skips past "xmlns:" to the first character of the prefix.
        int xmlns = first.indexOf("xmlns:") + 6;
        assertEquals(Color.BLUE, s.getSpans(xmlns, xmlns + 1, ForegroundColorSpan.class)[0].getForegroundColor());
        int attr = first.indexOf(" android:gravity") + 1;
        // A size-1 span sits on the attribute's prefix, so the text keeps it but it is too small
        // to read.
        assertEquals(1, s.getSpans(attr, attr + 1, AbsoluteSizeSpan.class)[0].getSize());

        // with no package to resolve against, references keep their raw numbers
        File file = new File(ctx.getCacheDir(), "title.xml");
        // The same entry copied to a plain file has no package behind it.
        Files.write(file.toPath(), entry("res/layout/docsui_am_title.xml"));
        lines = BinaryXmlParser.parseWholeFile(a, new ArrayList<AbstractItem>(), Uri.fromFile(file));
        // so the id shows as "@" followed by the decimal resource number.
        assertTrue(lines.get(1).toString().contains("android:id=\"@" + by4a.documentsui.R.id.txtSelCount + "\""));

        // Asking for a component the manifest does not declare reads to the end and yields a
        // single line of error text.
        lines = BinaryXmlParser.parseComponentDeclaration(a, a, new ArrayList<AbstractItem>(), ctx.getApplicationInfo(),
                "by4a.reflect.Missing", "activity");
        assertEquals("[Unexpected end of manifest]", lines.toString());
    }

    @Test
    public void backAnswersAndRangeToTheEnd() {
        openOwnPackage();
        ItemAdapter adapter = (ItemAdapter) grid().getAdapter();
        // Answers depend on back_behavior and on earlier calls: handleBack(false) first gives
        // false, then null on the next call, so each call can change the adapter's state.
        assertNull(adapter.handleBack(true));
        adapter.back_behavior = true;
        assertEquals(true, adapter.handleBack(false));
        adapter.back_behavior = false;
        assertEquals(false, adapter.handleBack(true));
        assertEquals(false, adapter.handleBack(false));
        assertNull(adapter.handleBack(false));

        // With n rows, checking row n-4 and choosing select-range extends the selection to the
        // end, covering n-4, n-3, n-2 and n-1, hence "4 selected".
        int n = rows().size();
        grid().setItemChecked(n - 4, true);
        a.getWindow().getDecorView().findViewById(by4a.documentsui.R.id.button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(by4a.documentsui.R.id.mnuDocsUiSelRange));
        TextView count = a.getWindow().getDecorView().findViewById(by4a.documentsui.R.id.txtSelCount);
        assertEquals("4 selected", count.getText().toString());
        assertTrue(grid().isItemChecked(n - 1));
    }

    @Test
    public void fileTypeExtensionRules() {
        // The extension is the text after the last dot of the last path segment: a.tar.gz gives
        // gz, .bashrc gives bashrc, and dir.d/file gives "" because its only dot is in a folder
        // name.
        assertEquals("gz", FileType.extensionFromFilename(ctx, "a.tar.gz"));
        assertEquals("bashrc", FileType.extensionFromFilename(ctx, ".bashrc"));
        assertEquals("", FileType.extensionFromFilename(ctx, "dir.d/file"));
        assertEquals("image/png", FileType.mimeForFilenameOrDefault(ctx, "res/a.png"));
        // The match ignores case, so DEX maps to application/x-dex; a name without an extension
        // gives null, not a fallback type.
        assertEquals("application/x-dex", FileType.mimeForFilenameOrDefault(ctx, "classes.DEX"));
        assertNull(FileType.mimeForFilenameOrDefault(ctx, "LICENSE"));
    }

    @Test
    public void signatureBlockAndCertificateErrors() throws Throwable {
        launch();
        File plain = File.createTempFile("plain", ".apk");
        plain.deleteOnExit();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(plain))) {
            z.putNextEntry(new ZipEntry("a"));
            z.write(1);
        }
        // A zip with no APK signature block yields no metadata item, while the app's own APK
        // yields one whose summary is checked word for word.
        assertNull(ApkMetaItem.maybeCreate(a, plain.getPath()));
        assertEquals("APKv2 Metadata: 3...", ApkMetaItem.maybeCreate(a, OWN_APK).toString());

        // Nine arbitrary bytes are no certificate: the signer name shows as ???, and clicking
        // lists the bytes in PEM form first and the decoding error after.
        SignerItem bad = new SignerItem(a, new Signature(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9}));
        assertEquals("Signer: ???", bad.toString());
        bad.onClick();
        assertEquals("An error occurred decoding this certificate", rows().get(1));
        assertTrue(rows().get(0).startsWith("-----BEGIN CERTIFICATE-----\nAQIDBAUGBwgJ"));
    }

    @Test
    public void textRowsSaveAsPlainText() throws Exception {
        openOwnPackage();
        // With the first two rows checked, Save As requests a text/plain document; the result URI
        // gets the rows' text joined by one newline with no trailing newline, and Send carries the
        // same text in the intent stored under EXTRA_INTENT.
        grid().setItemChecked(0, true);
        grid().setItemChecked(1, true);
        a.onActionItemClicked(null, new org.robolectric.fakes.RoboMenuItem(R.id.mnuSaveAs));
        Intent save = shadowOf(a).getNextStartedActivity();
        assertEquals("text/plain", save.getType());
        File out = File.createTempFile("rows", ".txt");
        out.deleteOnExit();
        shadowOf(a).receiveResult(save, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        assertEquals("Package Browser\nby4a.reflect", new String(Files.readAllBytes(out.toPath())));
        a.onActionItemClicked(null, new org.robolectric.fakes.RoboMenuItem(R.id.mnuSend));
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Package Browser\nby4a.reflect", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    /** Stands in for the documents app the user picks a folder in: it creates and writes files. */
    public static class FolderProvider extends android.content.ContentProvider {
        /**
         * Folder that documents are written to; the test sets it before the provider is used, and
         * being static it is shared by every instance.
         */
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers any method name the same way, returning a document URI whose ID is the requested
         * display name; the file itself appears only when openFile opens it in a creating mode.
         */
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle in) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable("uri", android.provider.DocumentsContract.buildDocumentUri("folder.test",
                    in.getString(android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
            return out;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The document ID serves as the file name under dir, so the ID res_layout_a.xml maps
            // to dir/res_layout_a.xml.
            return android.os.ParcelFileDescriptor.open(new File(dir, android.provider.DocumentsContract.getDocumentId(uri)),
                    android.os.ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // This and the remaining overrides do nothing and return null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void severalEntriesSaveIntoAFolder() throws Exception {
        FolderProvider.dir = Files.createTempDirectory("folder").toFile();
        FolderProvider.dir.deleteOnExit();
        // Registers FolderProvider under folder.test so the tree URI handed back below resolves to
        // it.
        org.robolectric.Robolectric.setupContentProvider(FolderProvider.class, "folder.test");
        openOwnPackage();
        click("Package Contents...");
        grid().setItemChecked(indexOf("res/layout/reflect_item.xml"), true);
        grid().setItemChecked(indexOf("res/menu/reflect_options.xml"), true);
        // With two package entries checked, Save As asks for a folder through OPEN_DOCUMENT_TREE
        // rather than a single file.
        a.onActionItemClicked(null, new org.robolectric.fakes.RoboMenuItem(R.id.mnuSaveAs));
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", pick.getAction());
        shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(android.provider.DocumentsContract.buildTreeDocumentUri("folder.test", "root")));
        for (String name : new String[]{"res/layout/reflect_item.xml", "res/menu/reflect_options.xml"}) {
            // Each entry is saved under its path with slashes turned into underscores, e.g.
            // res/menu/reflect_options.xml becomes res_menu_reflect_options.xml.
            File saved = new File(FolderProvider.dir, name.replace('/', '_'));
            saved.deleteOnExit();
            assertArrayEquals(name, entry(name), Files.readAllBytes(saved.toPath()));
        }
    }
}

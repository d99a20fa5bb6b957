/*
 * Runs the app end to end through its activity, one test per feature: launch list and device
 * drawer, package details, component declarations, launching with filter lines, resource
 * references, permissions, package contents, opening APK files, signers, the filter, selection
 * actions, the context menu, history and menu key, management intents, and the reduced mode a
 * caller can ask for. Each test starts the activity through AppTest, clicks rows by their text and
 * reads the grid back as strings, so nearly every assertion is on row text. Started intents are
 * taken with getNextStartedActivity, and results are fed back with receiveResult.
 */
package by4a.reflect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** One test a job, through the app as Android joins it. */
public class JobsTest extends AppTest {
    @Test
    public void launchListsPackagesAndDevice() throws Exception {
        File labelled = new File("target/labelled.apk").getAbsoluteFile();
        // Host.install reads the label from the APK's own resources, so the launch row shows it.
        Host.install(ctx, labelled);
        launch();
        // A launch row is the APK path, then "\r\n " and the label line.
        assertTrue(rows().toString(), rows().contains(ctx.getApplicationInfo().publicSourceDir + "\r\n Package Browser (1)"));
        assertTrue(rows().toString(), rows().contains(labelled + "\r\n Weather Glance (7)"));
        // The drawer lists a header and then lines about the device Robolectric emulates.
        List<String> drawer = rows(((ListView) a.findViewById(by4a.documentsui.R.id.container_roots)).getAdapter());
        assertEquals("This Device", drawer.get(0));
        assertTrue(drawer.get(1).contains("Model: robolectric"));
        assertTrue(drawer.get(2).startsWith("Android 15 "));
    }

    @Test
    public void packageDetails() {
        openOwnPackage();
        List<String> rows = rows();
        // The first nine rows are fixed for this package: "..." marks a row that opens a list, ":
        // None" an empty one.
        assertEquals(rows.toString(), "Package Browser,by4a.reflect,Activities...,Providers...,Receivers...,Services: None,"
                + "Defined Permissions: None,Used Permissions...,Manage App",
                String.join(",", rows.subList(0, 9)));
        // Rows with dates or sources vary, so only their prefixes are checked.
        assertTrue(rows.get(9).startsWith("Installed "));
        assertEquals("Uninstall App", rows.get(10));
        assertTrue(rows.get(11).startsWith("Updated from unknown source "));
        assertEquals("Package Contents...", rows.get(12));
        assertTrue(rows.get(13).startsWith("APKv2 Metadata: "));
    }

    @Test
    public void componentsShowDeclarationFromBinaryManifest() {
        openOwnPackage();
        // Each component row gives its visibility, enabled state, kind and class name.
        click("Providers...");
        assertEquals("[public ENABLED provider by4a.reflect.PackageContentsProvider, "
                + "public ENABLED provider by4a.reflect.PackageDocumentsProvider]", rows().toString());
        click("PackageDocumentsProvider");
        List<String> rows = rows();
        // A component's view starts with its related permission, then its declaration rebuilt as
        // XML: attributes on the opening line, nested elements indented by tabs.
        assertEquals("Related permission: android.permission.MANAGE_DOCUMENTS", rows.get(0));
        assertTrue(rows.get(1).startsWith("<provider xmlns:android=\"http://schemas.android.com/apk/res/android\" "));
        assertTrue(rows.get(1).contains("android:authorities=\"by4a.reflect.doc\""));
        assertEquals("\t\t<action android:name=\"android.content.action.DOCUMENTS_PROVIDER\" />", rows.get(3));
        assertEquals("</provider>", rows.get(rows.size() - 1));
    }

    @Test
    public void launchActivityWithFilterLines() {
        openOwnPackage();
        click("Activities...");
        click("public ENABLED activity by4a.reflect.Reflect");
        // Clicking filter lines adds them to the launch intent shown on the first row.
        click("android.intent.action.MAIN");
        click("android.intent.category.LAUNCHER");
        assertEquals("Launch activity! (w/ android.intent.action.MAIN [android.intent.category.LAUNCHER])", rows().get(0));
        // The first row now holds the action name too, so the action line is clicked by its XML
        // text; that click takes the action out again.
        click("<action android:name=\"android.intent.action.MAIN\"");
        assertEquals("Launch activity! (w/ [android.intent.category.LAUNCHER])", rows().get(0));
        click("Launch activity!");
        // The intent sent names the component directly and carries only the category left
        // selected.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals("by4a.reflect.Reflect", sent.getComponent().getClassName());
        assertEquals(null, sent.getAction());
        assertTrue(sent.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void resolveResourceReference() {
        openOwnPackage();
        click("Activities...");
        click("public ENABLED activity");
        String line = rows().get(1);
        // The label first shows as an unresolved "@package:type/name" reference.
        assertTrue(line, line.contains("android:label=\"@by4a.reflect:string/app_name_m\""));
        click("<activity ");
        // Clicking the element's line resolves the reference in place and leaves the rest of the
        // line as it was.
        assertEquals(line.replace("@by4a.reflect:string/app_name_m", "Package Browser"), rows().get(1));
    }

    @Test
    public void permissionsDefinedUsedAndDetails() throws Exception {
        PackageManager pm = ctx.getPackageManager();
        // A group, a signature-level permission and a defining package are built by hand.
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = "com.example.GROUP";
        shadowOf(pm).addPermissionGroupInfo(group);
        PermissionInfo perm = new PermissionInfo();
        perm.name = "com.example.def.READ";
        perm.group = group.name;
        perm.packageName = "com.example.def";
        perm.protectionLevel = PermissionInfo.PROTECTION_SIGNATURE;
        perm.nonLocalizedLabel = "read def";
        perm.nonLocalizedDescription = "reads the def data";
        shadowOf(pm).addPermissionInfo(perm);
        PackageInfo def = new PackageInfo();
        def.packageName = perm.packageName;
        def.permissions = new PermissionInfo[]{perm};
        def.requestedPermissions = new String[]{perm.name};
        def.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        // Signed with the app APK's own signers, so the details can report a shared key.
        def.signatures = Host.signers(new File(OWN_APK));
        shadowOf(pm).installPackage(def);

        launch();
        click("com.example.def (");
        click("Defined Permissions...");
        assertEquals("[com.example.def.READ]", rows().toString());
        click("com.example.def.READ");
        assertEquals("[com.example.def.READ, com.example.GROUP, read def, reads the def data, PROTECTION_SIGNATURE, "
                + "Permission defined in: com.example.def]", rows().toString());
        // Two backs lead from the permission's details through the defined list to the package's
        // details.
        back();
        back();
        click("Used Permissions...");
        click("com.example.def.READ");
        assertEquals("[com.example.def.READ, com.example.GROUP, read def, reads the def data, PROTECTION_SIGNATURE, "
                + "REQUESTED_PERMISSION_GRANTED, "
                + "This package and the package that declared this permission are signed with the same key., "
                + "Permission defined in: com.example.def]", rows().toString());
        click("Permission defined in: com.example.def");
        // Following the defining package opens its details, whose second row is its name.
        assertEquals("com.example.def", rows().get(1));
    }

    @Test
    public void packageContentsOpenEntryThroughContentsProvider() {
        openOwnPackage();
        click("Package Contents...");
        assertEquals("AndroidManifest.xml", rows().get(0));
        click("res/layout/reflect_item.xml");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The contents URI is the provider's authority, then the package name and the entry's
        // path.
        assertEquals("content://by4a.reflect/by4a.reflect/res/layout/reflect_item.xml", view.getDataString());
        assertEquals("application/vnd.android.xml", view.getType());
        // Giving the view intent back to the activity shows the entry decoded as XML.
        ctl.newIntent(view);
        idle();
        List<String> rows = rows();
        assertTrue(rows.get(0), rows.get(0).startsWith("<TextView xmlns:android=\"http://schemas.android.com/apk/res/android\" "
                + "android:background=\"?android:attr/activatedBackgroundIndicator\" android:padding=\"8.0dip\""));
        assertTrue(rows.get(0).endsWith(" />"));
    }

    @Test
    public void viewCompiledXmlFileAndNoData() {
        // SEND with compiled XML data is decoded too; resource ids come out as references.
        start(new Intent(Intent.ACTION_SEND).setDataAndType(
                Uri.parse("content://by4a.reflect/by4a.reflect/res/menu/reflect_options.xml"), "application/vnd.android.xml"));
        assertEquals("[<menu xmlns:android=\"http://schemas.android.com/apk/res/android\">, "
                + "\t<item android:id=\"@by4a.reflect:id/mnuPickApk\" android:title=\"Open APK file\" />, </menu>]", rows().toString());
        // A view intent without data finishes the activity.
        start(new Intent(Intent.ACTION_VIEW));
        assertTrue(a.isFinishing());
    }

    @Test
    public void openApkFileByViewAndByPick() {
        Uri apk = Uri.fromFile(new File(OWN_APK).getAbsoluteFile());
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(apk, "application/vnd.android.package-archive"));
        List<String> rows = rows();
        assertEquals("[Package Browser, by4a.reflect, Activities..., Providers..., Receivers...]", rows.subList(0, 5).toString());
        // An APK opened as a file is not installed, so there is no Manage App row.
        assertFalse(rows.contains("Manage App"));
        assertTrue(rows.toString(), rows.get(rows.size() - 2).startsWith("Signer: MII"));
        assertTrue(rows.get(rows.size() - 1).startsWith("APKv2 Metadata: "));

        launch();
        // The pick menu item asks for a document; the returned URI gives the same first rows as
        // the view intent.
        shadowOf(a).clickMenuItem(R.id.mnuPickApk);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(apk));
        idle();
        assertEquals(rows.subList(0, 5), rows().subList(0, 5));
    }

    @Test
    public void signersAndSignatureBlock() throws Exception {
        // Installing the APK gives the package its signers, so the Signer row appears.
        Host.install(ctx, new File(OWN_APK).getAbsoluteFile());
        openOwnPackage();
        click("Signer: ");
        List<String> rows = rows();
        // A signer shows its subject name, then the certificate in PEM form.
        assertEquals("CN=Build, O=by4a", rows.get(0));
        assertTrue(rows.get(1).startsWith("-----BEGIN CERTIFICATE-----\nMII"));
        back();
        // Each metadata row is a hex dump beginning with one block's four id bytes.
        click("APKv2 Metadata: 3...");
        // the v2 block's id 0x7109871a, then the v3 block's 0xf05368c0, little-endian
        assertTrue(rows().get(0).startsWith("1a 87 09 71 "));
        assertTrue(rows().get(1).startsWith("c0 68 53 f0 "));
    }

    @Test
    public void filterNarrowsClearsAndBackRestores() throws Exception {
        openOwnPackage();
        EditText filter = a.findViewById(R.id.filter);
        // Each word has to occur in a row, in any order and ignoring case: "Defined Permissions"
        // has no "used".
        filter.setText("PERM used");
        // Filtering publishes from a background thread, so each check polls for the expected
        // count.
        awaitRows(1);
        assertEquals("[Used Permissions...]", rows().toString());
        filter.setText("perm");
        awaitRows(2);
        assertEquals("[Defined Permissions: None, Used Permissions...]", rows().toString());
        // Entering a list clears the filter; back brings back both the text and the filtered rows.
        click("Used Permissions...");
        awaitRows(1);
        assertEquals("", filter.getText().toString());
        back();
        awaitRows(2);
        assertEquals("perm", filter.getText().toString());
        assertEquals("[Defined Permissions: None, Used Permissions...]", rows().toString());
        a.findViewById(R.id.btnClear).performClick();
        // Clear shows all fourteen detail rows again.
        awaitRows(14);
        assertEquals(14, rows().size());
    }

    @Test
    public void selectionModeActsOnCheckedRows() throws Exception {
        openOwnPackage();
        click("Package Contents...");
        int n = rows().size();
        // Checking a row opens selection mode, and the count follows every change.
        grid().setItemChecked(0, true);
        TextView count = a.getWindow().getDecorView().findViewById(by4a.documentsui.R.id.txtSelCount);
        assertEquals("1 selected", count.getText().toString());
        a.getWindow().getDecorView().findViewById(by4a.documentsui.R.id.button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(by4a.documentsui.R.id.mnuDocsUiSelAll));
        assertEquals(n + " selected", count.getText().toString());
        // Invert after select all leaves nothing checked; rows 0 and 2 then give the range 0 to 2,
        // three rows.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(by4a.documentsui.R.id.mnuDocsUiInvert));
        grid().setItemChecked(0, true);
        grid().setItemChecked(2, true);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(by4a.documentsui.R.id.mnuDocsUiSelRange));
        assertEquals("3 selected", count.getText().toString());

        // Copy joins the checked rows with newlines, in row order.
        a.onActionItemClicked(null, new RoboMenuItem(R.id.mnuCopy));
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        List<String> rows = rows();
        assertEquals(rows.get(0) + "\n" + rows.get(1) + "\n" + rows.get(2), cm.getPrimaryClip().getItemAt(0).getText().toString());

        a.onActionItemClicked(null, new RoboMenuItem(R.id.mnuSend));
        // The started intent wraps the real send intent, with one stream per checked row.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(3, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        File zip = File.createTempFile("sel", ".zip");
        zip.deleteOnExit();
        // The save-as-ZIP result writes one entry per checked row, named and ordered as the rows.
        a.onActionItemClicked(null, new RoboMenuItem(R.id.mnuSaveZip));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) names.add(e.getName());
        }
        assertEquals(rows.subList(0, 3), names);

        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(by4a.documentsui.R.id.mnuDocsUiSelNone));
        grid().setItemChecked(indexOf("res/menu/reflect_options.xml"), true);
        File one = File.createTempFile("one", ".xml");
        one.deleteOnExit();
        // A single entry's save proposes its type and a title with slashes turned into
        // underscores; the saved bytes equal that entry in the APK.
        a.onActionItemClicked(null, new RoboMenuItem(R.id.mnuSaveAs));
        Intent save = shadowOf(a).getNextStartedActivity();
        assertEquals("application/vnd.android.xml", save.getType());
        assertEquals("res_menu_reflect_options.xml", save.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(a).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(one)));
        assertArrayEquals(entry("res/menu/reflect_options.xml"), Files.readAllBytes(one.toPath()));
    }

    @Test
    public void contextMenuOffersSendAndCopy() {
        openOwnPackage();
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // Only Copy and Send are visible in the grid's context menu.
        a.onCreateContextMenu(menu, grid(), null);
        List<String> visible = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) visible.add(menu.getItem(i).getTitle().toString());
        assertEquals("[Copy, Send]", visible.toString());
        a.onContextItemSelected(new RoboMenuItem(R.id.mnuCopy) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Position 1 is the row holding the package name, which Copy puts on the
                // clipboard.
                return new AdapterView.AdapterContextMenuInfo(null, 1, 1);
            }
        });
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("by4a.reflect", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void historyBackAndMenuKeyDrawer() {
        openOwnPackage();
        // Back walks the history: the list, then the details with the Receivers row, then the
        // launch list, and from there it finishes.
        click("Receivers...");
        back();
        assertEquals("Receivers...", rows().get(4));
        back();
        assertTrue(rows().get(0).endsWith("Package Browser (1)"));
        assertFalse(a.isFinishing());
        back();
        assertTrue(a.isFinishing());

        launch();
        android.support.v4.widget.DrawerLayout drawer = a.findViewById(by4a.documentsui.R.id.drawer_layout);
        // A menu key down and up opens the drawer; a later down alone closes it.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.START));
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle(drawer);
        assertFalse(drawer.isDrawerVisible(android.view.Gravity.START));
    }

    @Test
    public void manageUninstallAndStoreListing() {
        openOwnPackage();
        click("Manage App");
        Intent manage = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", manage.getAction());
        assertEquals("package:by4a.reflect", manage.getDataString());
        click("Uninstall App");
        Intent delete = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:by4a.reflect", delete.getDataString());
        click("Updated from unknown source");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog opens the package's store listing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=by4a.reflect", shadowOf(a).getNextStartedActivity().getDataString());

        // With activity checks on, intents that nothing handles fail, and each action shows its
        // own error toast.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        click("Manage App");
        assertEquals("An unexpected error occurred. Maybe this feature isn't supported on your device?", ShadowToast.getTextOfLatestToast());
        click("Uninstall App");
        assertEquals("An unexpected error occurred.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void limitedModeFromCallingApp() {
        // The caller's extras set the title and the package flags; with only activities asked for,
        // the details stop after the Activities row.
        start(new Intent(Intent.ACTION_MAIN).putExtra("rsib_title", "Pick an activity")
                .putExtra("rsib_pmflags", PackageManager.GET_ACTIVITIES));
        assertEquals("Pick an activity", a.getTitle().toString());
        click("Package Browser (");
        assertEquals("[Package Browser, by4a.reflect, Activities...]", rows().toString());
    }

    /** Lets the drawer's slide run to its end, as the host's frames do. */
    private static void settle(View drawer) {
        // Ten steps of 100 ms, one second in all, each followed by computeScroll to move the
        // drawer on.
        for (int i = 0; i < 10; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            drawer.computeScroll();
        }
    }

    private void back() {
        // A down and an up, as a real key press, then idle so the list that results is published.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}

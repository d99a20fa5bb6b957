/*
 * Base for list entries that show a display text and can copy, share and save themselves together
 * with a list of child entries. Text items have their display joined with each child's, line by
 * line, and this text is copied, shared as plain text or written to a file or zip entry. Items
 * that expose a content URI instead have their bytes streamed through the ContentResolver into a
 * file, a document tree or a zip archive, or are shared as streams. save and saveZip choose their
 * mode from hasNoItemUri of the first child, while share checks whether getItemUri is null.
 * Subclasses supply onClick and the display text.
 */
package by4a.reflect.items;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.widget.Toast;

import by4a.reflect.Reflect;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class AbstractItem implements Comparable<AbstractItem> {
    
    /**
     * Hosting activity, used for system services, toasts, starting activities and reaching the
     * package manager.
     */
    protected final Reflect owner;
    /**
     * Text shown for the item, set by subclasses; toString, sorting, combined text and file names
     * all derive from it.
     */
    protected CharSequence display;
    
    public AbstractItem(Reflect app) {
        this.owner = app;
    }
    
    public final CharSequence getDisplay() {
        return display;
    }
    
    @Override
    public final String toString() {
        // A null display yields an empty string rather than the text "null".
        if (display == null) return "";
        return display.toString();
    }
    
    
    public abstract void onClick();
    
    
    
    @Override
    public int compareTo(AbstractItem i) {
        // Orders items case-insensitively by display text, so "apple" sorts before "Banana".
        return display.toString().compareToIgnoreCase(i.display.toString());
    }
    
    
    
    /**
     * Puts this item's display first and then each child's on its own line: for display A and
     * children B and C the result is A\nB\nC. Spans inside the displays are kept because the text
     * is built in a SpannableStringBuilder.
     */
    private CharSequence combineText(List<AbstractItem> children) {
        final SpannableStringBuilder allDisplay = new SpannableStringBuilder(getDisplay());
        for (AbstractItem i : children) {
            allDisplay.append('\n');
            allDisplay.append(i.getDisplay());
        }
        return allDisplay;
    }
    
    /**
     * Puts the combined text of this item and its children on the clipboard through the text
     * ClipboardManager, then confirms with a toast.
     */
    public final void copy(List<AbstractItem> children) {
        ((ClipboardManager) owner.getSystemService(Context.CLIPBOARD_SERVICE)).setText(combineText(children));
        Toast.makeText(owner, "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }
    
    
    
    /**
     * Writes the items to target. Text items become one file of joined display lines, a single URI
     * item is copied byte for byte, and several URI items are each created as a new document
     * inside target, which must then be a document tree. In text mode the first child is removed
     * from the caller's list before its text is combined with the remaining children. A failure
     * outside the per-file loop, including an empty list making get(0) throw, ends in one toast.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void save(Context ctx, List<AbstractItem> children, Uri target) {
        InputStream is = null;
        OutputStream os = null;
        
        try {
            final ContentResolver contentResolver = ctx.getContentResolver();
            
            final AbstractItem firstChild = children.get(0);
            if (firstChild.hasNoItemUri()) {
                children.remove(firstChild);
                os = contentResolver.openOutputStream(target);
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                os.write(firstChild.combineText(children).toString().getBytes());
            }
            
            else {
                // One 4096-byte buffer is reused for every copy below.
                final byte[] buff = new byte[4096];
                if (children.size() == 1) {
                    final Uri itemUri = children.get(0).getItemUri();
                    os = contentResolver.openOutputStream(target);
                    is = contentResolver.openInputStream(itemUri);
                    int read;
                    while ((read = is.read(buff)) != -1) {
                        os.write(buff, 0, read);
                    }
                }
                
                else {
                    // Set when any file fails; the loop goes on with the rest, and one toast
                    // reports it at the end.
                    boolean error = false;
                    for (final AbstractItem c : children) {
                        // Resolves the tree URI to the document URI of its root directory, which
                        // createDocument needs as the parent.
                        target = DocumentsContract.buildDocumentUriUsingTree(target, DocumentsContract.getTreeDocumentId(target));
                        OutputStream os2 = null;
                        InputStream is2 = null;
                        try {
                            final Uri itemUri = c.getItemUri();
                            // The new document takes the source's MIME type and the item's name
                            // with slashes turned into underscores, so it stays a single name in
                            // the chosen directory.
                            os2 = contentResolver.openOutputStream(DocumentsContract.createDocument(
                                contentResolver, target, contentResolver.getType(itemUri), c.toFilename(false)
                            ));
                            is2 = contentResolver.openInputStream(itemUri);
                            int read;
                            while ((read = is2.read(buff)) != -1) {
                                os2.write(buff, 0, read);
                            }
                        } catch (final Throwable t) {
                            t.printStackTrace();
                            error = true;
                        } finally {
                            // Each file's streams are closed in their own finally, so a failed
                            // copy does not leave them open while the next item is handled.
                            try { if (os2 != null) os2.close(); } catch (Throwable ignored) { }
                            try { if (is2 != null) is2.close(); } catch (Throwable ignored) { }
                        }
                    }
                    
                    if (error) Toast.makeText(ctx, "Error saving files", Toast.LENGTH_SHORT).show();
                }
            }
            
        } catch (final Throwable t) {
            t.printStackTrace();
            Toast.makeText(ctx, "Error saving file(s)", Toast.LENGTH_SHORT).show();
        } finally {
            try { if (is != null) is.close(); } catch (Throwable ignored) { }
            try { if (os != null) os.close(); } catch (Throwable ignored) { }
        }
    }
    
    
    /**
     * Builds a name from the first display line, dropping one leading slash. For
     * "/data/app/base.apk\nsize" it gives data/app/base.apk with includeSlash true and
     * data_app_base.apk with false, so zip entries keep folders while saved documents get flat
     * names.
     */
    public String toFilename(boolean includeSlash) {
        final String str = toString();
        final int o = str.charAt(0) == '/' ? 1 : 0;
        final int q = str.indexOf('\n');
        final String s;
        if (q == -1) {
            s = str.substring(o);
        } else {
            s = str.substring(o, q);
        }
        if (!includeSlash) {
            return s.replaceAll("/", "_");
        }
        else {
            return s;
        }
    }
    
    
    /**
     * Writes the items into one zip archive at target. Text items become a single
     * PackageBrowser.txt entry of joined display lines, with the first child removed from the list
     * as in save. URI items each become an entry named by toFilename(true), so slashes in a name
     * form folders inside the archive.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void saveZip(Context ctx, List<AbstractItem> children, Uri target) {
        final ContentResolver contentResolver = ctx.getContentResolver();
        ZipOutputStream z = null;
        
        try {
            z = new ZipOutputStream(contentResolver.openOutputStream(target));
            
            final AbstractItem sample = children.get(0);
            if (sample.hasNoItemUri()) {
                Log.d("saveZip", "text content");
                children.remove(sample);
                z.putNextEntry(new ZipEntry("PackageBrowser.txt"));
                z.write(sample.combineText(children).toString().getBytes());
            }
            else {
                boolean error = false;
                for (final AbstractItem c : children) {
                    final String name = c.toFilename(true);
                    Log.d("saveZip", name);
                    // The entry is opened before reading, so a source that fails to open leaves an
                    // empty entry, and the loop goes on; the error is shown once it ends.
                    z.putNextEntry(new ZipEntry(name));
                    InputStream is = null;
                    try {
                        is = contentResolver.openInputStream(c.getItemUri());
                        final byte[] buff = new byte[4096];
                        int read;
                        while ((read = is.read(buff)) != -1) {
                            z.write(buff, 0, read);
                        }
                    } catch (final Throwable t) {
                        t.printStackTrace();
                        error = true;
                    } finally {
                        try { if (is != null) is.close(); } catch (final Throwable ignored) { }
                    }
                }
                // Failures of single entries are reported once here; a failure opening the archive
                // itself lands in the outer catch.
                if (error) Toast.makeText(ctx, "Error saving zip", Toast.LENGTH_SHORT).show();
            }
            
        } catch (final Throwable t) {
            t.printStackTrace();
            Toast.makeText(ctx, "Error saving zip", Toast.LENGTH_SHORT).show();
        } finally {
            // Closing the ZipOutputStream writes the archive's central directory, so the archive
            // is only complete once this runs.
            try { if (z != null) z.close(); } catch (final Throwable ignored) { }
        }
    }
    
    
    
    
    
    public void share(List<AbstractItem> children) {
        Intent sendIntent;
        
        final Uri itemUri = getItemUri();
        if (itemUri == null) {
            sendIntent = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, combineText(children))
                .setType("text/plain");
        }
        else {
            if (children.size() == 0) {
                sendIntent = new Intent(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_STREAM, itemUri)
                    .setType(owner.getContentResolver().getType(itemUri));
            }
            else {
                final ArrayList<Uri> allChildren = new ArrayList<Uri>(children.size()+1);
                allChildren.add(itemUri);
                for (final AbstractItem i : children) {
                    allChildren.add(i.getItemUri());
                }
                sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                    .putExtra(Intent.EXTRA_STREAM, allChildren)
                    .setType("*/*");
            }
        }
        
        owner.startActivity(Intent.createChooser(sendIntent, null));
    }
    
    
    
    /**
     * These defaults treat an item as text only, which sends save, saveZip and share down their
     * text branches; both must be overridden for an item's content to be streamed.
     */
    public boolean hasNoItemUri() { return true; }
    public Uri getItemUri() { return null; }
    
    
    
    
    
    /**
     * Looks up a permission by name. When the package manager throws, for example for an unknown
     * name, it returns a bare PermissionInfo with only the name set, so callers always get a
     * non-null result.
     */
    protected final PermissionInfo getPermission(final String permission) {
        try {
            return owner.pm.getPermissionInfo(permission, 0);
        } catch (final Exception x) {
            final PermissionInfo p = new PermissionInfo();
            p.name = permission;
            return p;
        }
    }
}

/*
 * Shows one app package, either installed (looked up by name) or an APK file (read from a path or
 * copied from a content Uri), as a list of detail rows. The constructor used decides which fields
 * are set: a name and description, a Uri, or a database row. When clicked, onClick asks the
 * package manager for package info once per enabled section. It builds rows for name, activities,
 * providers, receivers, services, permissions, install data, signers and APK metadata, then hands
 * the list to the owner's navigate.
 */
package by4a.reflect.items;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import by4a.reflect.PackageContentsProvider;
import by4a.reflect.Reflect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PkgItem extends AbstractItem {
    /**
     * Set only by the Uri constructor; when non-null, onClick first copies that content into a
     * cache file and reads it as an archive.
     */
    private final Uri uri;
    private final PackageManager pm;
    private final String pkg, label;
    /**
     * Path of the APK file read when pkg is null; the Uri path sets it in onClick, the Cursor
     * constructor sets it from the row.
     */
    private String archive;

    /**
     * With no Uri, the item's Uri is the provider prefix followed by the package name.
     */
    @Override public Uri getItemUri() {
        return uri != null ? uri : Uri.parse(
            PackageContentsProvider.prefix + pkg);
    }

    /**
     * Copies the Uri's bytes into the fixed cache file "0.apk", so each call overwrites the
     * previous copy. The path is returned even if the copy failed part way.
     */
    private String buildTemporaryArchive(final Uri apk) {
        final File dest = new File(owner.getCacheDir(), "0.apk");

        FileOutputStream out = null;
        InputStream in = null;

        try {
            byte[] buf = new byte[4096];
            out = new FileOutputStream(dest);
            in = owner.getContentResolver().openInputStream(apk);
            int l;

            // read returns -1 at end of stream, which ends the loop.
            while ((l = in.read(buf)) > 0)
                out.write(buf, 0, l);

        } catch (final Throwable t) {
            if (t != null)
                t.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (final Throwable t) {
                t.printStackTrace();
            }

            try {
                in.close();
            } catch (final Throwable t) {
                t.printStackTrace();
            }
        }

        return dest.getAbsolutePath();
    }

    /**
     * Installed package known by name, with a caller-supplied display text; label stays null, so
     * onClick loads it from the package manager.
     */
    public PkgItem(final Reflect ctx, final String pkg, final String desc) {
        super(ctx);
        pm = ctx.pm;
        this.pkg = pkg;
        label = null;
        uri = null;
        display = desc;
    }

    /**
     * APK given as a content Uri; pkg and label are null, so every lookup goes through the archive
     * copy.
     */
    public PkgItem(final Reflect ctx, final Uri uri) {
        super(ctx);
        pm = ctx.pm;
        pkg = label = null;
        this.uri = uri;
    }

    /**
     * Row columns 1 to 4 hold package name, label, archive path and version; a missing label falls
     * back to the package name and a missing path to "???".
     */
    public PkgItem(final Reflect ctx, final Cursor record) {
        super(ctx);
        pm = ctx.pm;
        pkg = record.getString(1);
        label = firstNonNull(record.getString(2), pkg);
        uri = null;
        archive = firstNonNull(record.getString(3), "???");
        final int version = record.getInt(4);
        // For example, path "/x.apk", label "X" and version 5 give "/x.apk", a line break, then "
        // X (5)".
        display = archive + "\r\n " + label + " (" + Integer.toString(version) + ")";
    }

    /**
     * With no package name the APK file is parsed, so archive must be set first; otherwise the
     * installed package is queried.
     */
    private PackageInfo getPackageInfo(final int flags) throws Throwable {
        return pkg == null ?
            pm.getPackageArchiveInfo(archive, flags) :
            pm.getPackageInfo(pkg, flags);
    }

    @Override public void onClick() {
        final List<AbstractItem> items = new ArrayList<AbstractItem>();
        boolean e = false;
        PackageInfo pkginfo = null;

        // Must run before any getPackageInfo call, since archive lookups read this file.
        if (uri != null)
            archive = buildTemporaryArchive(uri);

        try {
            // In limited mode with a known label the lookup is skipped, so pkginfo stays null and
            // the label and pkg fields supply the first two rows.
            if (label == null || !owner.limitedmode)
                pkginfo = getPackageInfo(owner.genflags);
            final String realname = label == null ?
                pkginfo.applicationInfo.loadLabel(pm).toString() :
                label;
            final String realpkg = pkg == null ? pkginfo.packageName : pkg;

            items.add(new TextItem(owner, realname));
            items.add(new TextItem(owner, realpkg));
        } catch (final Throwable t) {
            t.printStackTrace();
            e = true;
        }

        // Each section has its own try, so a failure in one still leaves the other rows; it only
        // sets e.
        if (owner.acts)
            try {
                items.add(new ActsItem(owner, getPackageInfo(owner.genflags | PackageManager.GET_ACTIVITIES)));
            } catch (final Throwable t) {
                t.printStackTrace();
                e = true;
            }

        if (owner.provs)
            try {
                items.add(new ProvsItem(owner, getPackageInfo(owner.genflags | PackageManager.GET_PROVIDERS)));
            } catch (final Throwable t) {
                t.printStackTrace();
                e = true;
            }

        if (owner.rcvs)
            try {
                items.add(new RcvsItem(owner, getPackageInfo(owner.genflags | PackageManager.GET_RECEIVERS)));
            } catch (final Throwable t) {
                t.printStackTrace();
                e = true;
            }

        if (owner.svcs)
            try {
                items.add(new SvcsItem(owner, getPackageInfo(owner.genflags | PackageManager.GET_SERVICES)));
            } catch (final Throwable t) {
                t.printStackTrace();
                e = true;
            }

        if (owner.perms)
            try {
                final PackageInfo pi = getPackageInfo(owner.genflags | PackageManager.GET_PERMISSIONS);

                items.add(new PermsDefItem(owner, pi));
                items.add(new PermsUseItem(owner, pi));
            } catch (final Throwable t) {
                t.printStackTrace();
                e = true;
            }

        // Install rows use pkginfo from the first lookup, which is only made outside limited mode
        // or when label is null.
        if (pkg != null && !owner.limitedmode)
            try {
                final StringBuilder firstInstall = new StringBuilder();
                final StringBuilder lastUpdate = new StringBuilder();

                // Fills the two builders: the first-install text becomes a row here, the
                // last-update text is passed to InstallationItem.
                InstallationItem.composeStrings(owner, pkginfo, firstInstall, lastUpdate);

                items.add(new PkgManageItem(owner, pkg));
                items.add(new TextItem(owner, firstInstall));

                items.add(new PkgUninstallItem(owner, pkg));
                items.add(new InstallationItem(owner, pkginfo, lastUpdate.toString()));
            } catch (final Throwable t) {
                t.printStackTrace();
                e = true;
            }

        if (!owner.limitedmode && pkg != null)
            items.add(new PkgFilesItem(owner, pkginfo));

        if (owner.sigs)
            try {
                final PackageInfo pi = getPackageInfo(owner.genflags | PackageManager.GET_SIGNATURES);
                final Signature[] sigs = pi.signatures;

                if (sigs != null)
                    for (final Signature sig : sigs)
                        items.add(new SignerItem(owner, sig));

                // APK metadata comes from the archive file when one is known, else from the
                // installed package's public source path.
                final ApkMetaItem mi = archive != null ?
                    ApkMetaItem.maybeCreate(owner, archive) :
                    ApkMetaItem.maybeCreate(owner, pkginfo.applicationInfo.publicSourceDir);

                if (mi != null)
                    items.add(mi);
            } catch (final Throwable t) {
                t.printStackTrace();
                e = true;
            }

        // A single error line is added at the end, however many sections failed.
        if (e)
            items.add(new TextItem(owner,
                "Error(s) occurred while reading this package."));

        owner.navigate(items, 2);
    }

    private static String firstNonNull(final String s1, final String s2) {
        return s1 == null ? s2 : s1;
    }

    @Override public boolean hasNoItemUri() { return false; }
}

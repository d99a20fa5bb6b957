package by4a.reflect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.content.res.Resources;

import java.io.File;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.Robolectric;

/** Does the host's part that Robolectric leaves out: the providers' start and package installs. */
public final class Host {
    private Host() {
    }

    /** Android creates an app's providers at process start. */
    public static void startProviders() {
        Robolectric.buildContentProvider(PackageContentsProvider.class).create();
        Robolectric.buildContentProvider(PackageDocumentsProvider.class).create();
    }

    /**
     * Installs an APK file as a device does: parsed from the file, with its JAR signers, and the
     * package's and its permissions' labels and descriptions read from the APK's own resources.
     */
    public static PackageInfo install(Context ctx, File apk) throws Exception {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES
                | PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS
                | PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
        if (pi == null) throw new IllegalArgumentException("not an APK: " + apk);
        pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = apk.getPath();
        pi.signatures = signers(apk);
        Resources res = pm.getResourcesForApplication(pi.applicationInfo);
        pi.applicationInfo.nonLocalizedLabel = text(res, pi.applicationInfo.labelRes, pi.applicationInfo.nonLocalizedLabel);
        if (pi.permissions != null)
            for (PermissionInfo p : pi.permissions) {
                p.nonLocalizedLabel = text(res, p.labelRes, p.nonLocalizedLabel);
                p.nonLocalizedDescription = text(res, p.descriptionRes, p.nonLocalizedDescription);
            }
        shadowOf(pm).installPackage(pi);
        return pi;
    }

    /** A resource's text, or the literal text the manifest gave (id 0). */
    private static CharSequence text(Resources res, int id, CharSequence literal) {
        return id == 0 ? literal : res.getText(id);
    }

    /** The certificates of the APK's JAR signature, or null when it has none. */
    public static Signature[] signers(File apk) throws Exception {
        byte[] buf = new byte[8192];
        try (JarFile jar = new JarFile(apk, true)) {
            for (JarEntry e : Collections.list(jar.entries())) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(e)) {
                    while (in.read(buf) != -1) {
                    }
                }
                Certificate[] certs = e.getCertificates();
                if (certs == null) return null;
                Signature[] sigs = new Signature[certs.length];
                for (int i = 0; i < certs.length; i++) sigs[i] = new Signature(certs[i].getEncoded());
                return sigs;
            }
        }
        return null;
    }
}

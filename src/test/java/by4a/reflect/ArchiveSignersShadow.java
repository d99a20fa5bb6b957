package by4a.reflect;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * A stand-in for Android's archive signature reading, which Robolectric's package manager lacks:
 * it returns null whenever GET_SIGNATURES is asked. This parses the archive without that flag and
 * sets the signers of its JAR signature; like Android, it gives null for an unsigned archive.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveSignersShadow extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo pi = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (pi == null || (flags & PackageManager.GET_SIGNATURES) == 0) return pi;
        try {
            pi.signatures = Host.signers(new File(path));
        } catch (Exception e) {
            return null;
        }
        return pi.signatures == null ? null : pi;
    }
}

/*
 * Row labelled "Manage App" that opens the system app details settings screen for its package. If
 * no activity can start it, the error is printed and a short toast is shown instead.
 */
package by4a.reflect.items;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import by4a.reflect.Reflect;

public class PkgManageItem extends AbstractItem {
	String pkgname;

	public PkgManageItem(final Reflect ctx, String pkgname) {
		super(ctx);
		display = "Manage App";
		this.pkgname = pkgname;
	}

	@Override
	public void onClick() {
		final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
		// The settings screen takes the package as a "package:" Uri, e.g. "package:a.b".
		intent.setData(Uri.parse("package:" + pkgname));
		try {
			owner.startActivity(intent);
		} catch (final Throwable t) {
			t.printStackTrace();
			Toast.makeText(owner, "An unexpected error occurred. Maybe this feature isn't supported on your device?",
					Toast.LENGTH_SHORT).show();
		}
	}
}

/*
 * Row labelled "Uninstall App" that sends an ACTION_DELETE intent with a "package:" Uri for its
 * package. A failure to start it is printed and shown as a short toast.
 */
package by4a.reflect.items;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import by4a.reflect.Reflect;

public class PkgUninstallItem extends AbstractItem {
	String pkgname;

	public PkgUninstallItem(final Reflect ctx, String pkgname) {
		super(ctx);
		display = "Uninstall App";
		this.pkgname = pkgname;
	}

	@Override
	public void onClick() {
		final Intent intent = new Intent(Intent.ACTION_DELETE);
		intent.setData(Uri.parse("package:" + pkgname));
		try {
			owner.startActivity(intent);
		} catch (final Throwable t) {
			t.printStackTrace();
			Toast.makeText(owner, "An unexpected error occurred.", Toast.LENGTH_SHORT).show();
		}
	}
}

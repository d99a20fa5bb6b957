/*
 * Represents one entry inside an installed APK, where info[0] is the entry path and info[1] the
 * package name. It exposes the entry through a PackageContentsProvider URI and opens it with an
 * activity that handles its MIME type.
 */
package by4a.reflect.items;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import by4a.reflect.PackageContentsProvider;
import by4a.reflect.Reflect;

public class PkgFileItem extends AbstractItem {
	private String[] info;
	public PkgFileItem(Reflect cabinet, String[] i) {
		super(cabinet);
		info = i;
		display = i[0];
	}
	
	@Override
	public Uri getItemUri() {
		return Uri.parse(PackageContentsProvider.prefix + info[1] + "/" + info[0]);
	}

	@Override
	public void onClick() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setData(getItemUri());
		// The MIME type is resolved from the content URI through the owner, so a handler can be
		// matched by type.
		intent.setDataAndType(intent.getData(), intent.resolveType(owner));

		ComponentName acti = intent.resolveActivity(owner.pm);
		// With no handler, the intent is logged and a toast names the type; launch errors also
		// appear as a toast.
		if (acti == null) {
			Log.e("PkgBrowserFailedIntent", intent.toUri(Intent.URI_INTENT_SCHEME));
			Toast.makeText(owner, "Can't find activity for type " + intent.getType(), Toast.LENGTH_SHORT).show();
		} else {
			try {
				intent.setComponent(acti);
				owner.startActivity(intent);
			} catch (Throwable t) {
				t.printStackTrace();
				Toast.makeText(owner, t.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean hasNoItemUri() {
		return false;
	}
}

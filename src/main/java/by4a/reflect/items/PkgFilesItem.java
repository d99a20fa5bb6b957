/*
 * Lists each entry of an installed package's APK as a PkgFileItem, sorted, reading the archive at
 * publicSourceDir.
 */
package by4a.reflect.items;

import android.content.pm.PackageInfo;

import by4a.reflect.Reflect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PkgFilesItem extends AbstractItem {
	public PackageInfo info;
	
	public PkgFilesItem(Reflect cabinet, PackageInfo i) {
		super(cabinet);
		info = i;
		display = "Package Contents...";
	}

	@Override
	public void onClick() {
		// Lists the entries of the installed APK file.
		List<AbstractItem> ret = new ArrayList<AbstractItem>();
		try {
			ZipFile zf = new ZipFile(info.applicationInfo.publicSourceDir);
			for (ZipEntry ze : Collections.list(zf.entries())) {
				ret.add(new PkgFileItem(owner, new String[]{ze.getName(), info.packageName}));
			}
			Collections.sort(ret);
			zf.close();
		} catch (Exception e) {
			ret.add(new TextItem(owner, e.toString()));
		}
		owner.navigate(ret);
	}
}

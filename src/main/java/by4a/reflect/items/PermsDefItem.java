/*
 * Lists the permissions a package declares, sorted. Each is built with a null requesting package,
 * so its details link to the declarer but show no grant or signature lines.
 */
package by4a.reflect.items;

import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;

import by4a.reflect.Reflect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermsDefItem extends AbstractItem
{
	public PackageInfo info;
	public PermsDefItem(Reflect cabinet, PackageInfo i)
	{
		super(cabinet);
		info = i;
		display = "Defined Permissions" + (info.permissions == null ? ": None" : "...");
	}
	@Override
	public void onClick() {
		List<AbstractItem> ret = new ArrayList<AbstractItem>();
		// With no declared permissions, nothing opens.
		if (info.permissions == null) return;
		for (int i = 0; i < info.permissions.length; i += 1) {
			PermissionInfo pi = info.permissions[i];
			ret.add(new PermItem(owner, pi, null));
		}
		Collections.sort(ret);
		owner.navigate(ret);
	}
}

/*
 * Lists the permissions a package requests, in manifest order. Each carries the requesting package
 * so PermItem can show the grant state and compare signing keys.
 */
package by4a.reflect.items;

import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;

import by4a.reflect.Reflect;

import java.util.ArrayList;
import java.util.List;

public class PermsUseItem extends AbstractItem
{
	public PackageInfo info;
	public PermsUseItem(Reflect cabinet, PackageInfo i)
	{
		super(cabinet);
		info = i;
		display = "Used Permissions" + (info.requestedPermissions == null ? ": None" : "...");
	}

	@TargetApi(16)
	@Override
	public void onClick() {
		List<AbstractItem> ret = new ArrayList<AbstractItem>();
		if (info.requestedPermissions == null) return;
		for (int i = 0; i < info.requestedPermissions.length; i += 1) {
			PermissionInfo pi = getPermission(info.requestedPermissions[i]);
			if (Build.VERSION.SDK_INT >= 16)
				pi.logo = info.requestedPermissionsFlags[i] & 0xFFFFFF;
			ret.add(new PermItem(owner, pi, info.packageName));
		}
		owner.navigate(ret);
	}
}

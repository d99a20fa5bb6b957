/*
 * Shows one permission and, on click, opens either its details or, when it is not listed in its
 * own group, every permission from all groups whose name starts with its name. The details view
 * lists name, group, label, description and protection level. For a requested permission it adds
 * the grant flag and a signature comparison. Grant flags travel in info.logo as set by
 * PermsUseItem.
 */
package by4a.reflect.items;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;

import by4a.reflect.Reflect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermItem extends AbstractItem {

	private PermissionInfo info;
	/**
	 * When true, the details end with a link to the declaring package.
	 */
	private boolean linkapk;
	/**
	 * The package that requested the permission; when non-null it enables the grant and signature
	 * lines.
	 */
	private String reqapk;

	public PermItem(Reflect cabinet, PermissionInfo i) {
		super(cabinet);
		info = i;
		display = i.name;
	}

	/**
	 * Prefixes text to the label and links to the declaring package.
	 */
	public PermItem(Reflect cabinet, String text, PermissionInfo i) {
		super(cabinet);
		info = i;
		display = text + i.name;
		linkapk = true;
	}

	public PermItem(Reflect cabinet, PermissionInfo i, String example) {
		this(cabinet, i);
		reqapk = example;
		linkapk = true;
	}

	@Override
	public void onClick() {
		if (display == null)
			return;
		List<AbstractItem> ret = new ArrayList<AbstractItem>();
		boolean permissionGroup = true;
		try {
			// Any exception in the group lookups falls through to the details view.
			List<PermissionInfo> perms = owner.pm.queryPermissionsByGroup(info.group, 0);
			for (PermissionInfo perm : perms) {
				if (perm.name.equals(info.name)) {
					permissionGroup = false;
					break;
				}
			}
			// Not a member of its group: list all permissions whose names start with this one.
			if (permissionGroup) {
				List<PermissionGroupInfo> groups = owner.pm.getAllPermissionGroups(0);
				for (PermissionGroupInfo group : groups) {
					List<PermissionInfo> groupPerms = owner.pm.queryPermissionsByGroup(group.name, 0);
					for (PermissionInfo perm : groupPerms) {
						if (perm.name.startsWith(info.name))
							ret.add(new PermItem(owner, perm));
					}
				}
				Collections.sort(ret);
				owner.navigate(ret);
				return;
			}
		} catch (Throwable t) {
		}
		ret.add(new TextItem(owner, info.name));
		ret.add(new TextItem(owner, info.group));
		ret.add(new TextItem(owner, (String)info.loadLabel(owner.pm)));
		ret.add(new TextItem(owner, (String)info.loadDescription(owner.pm)));
		// Flags come first and the base level last; for example, base signature with the system
		// flag gives "PROTECTION_FLAG_SYSTEM + PROTECTION_SIGNATURE".
		String level = "";
		boolean trusted = false;
		if ((info.protectionLevel & PermissionInfo.PROTECTION_FLAG_SYSTEM) != 0)
			level += "PROTECTION_FLAG_SYSTEM + ";
		if ((info.protectionLevel & PermissionInfo.PROTECTION_FLAG_DEVELOPMENT) != 0)
			level += "PROTECTION_FLAG_DEVELOPMENT + ";
		// A base level outside these four cases adds no level line and leaves trusted false.
		switch (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) {
			case PermissionInfo.PROTECTION_DANGEROUS:
				trusted = false;
				level += "PROTECTION_DANGEROUS";
				ret.add(new TextItem(owner, level));
				break;
			case PermissionInfo.PROTECTION_NORMAL:
				trusted = false;
				level += "PROTECTION_NORMAL";
				ret.add(new TextItem(owner, level));
				break;
			case PermissionInfo.PROTECTION_SIGNATURE:
				trusted = true;
				level += "PROTECTION_SIGNATURE";
				ret.add(new TextItem(owner, level));
				break;
			case PermissionInfo.PROTECTION_SIGNATURE_OR_SYSTEM:
				trusted = true;
				level += "PROTECTION_FLAG_SYSTEM + PROTECTION_SIGNATURE";
				ret.add(new TextItem(owner, level));
				break;
		}
		if (reqapk != null) {
			// Only a logo with a zero top byte, as PermsUseItem stores, is read as request flags.
			if (Build.VERSION.SDK_INT >= 16 && (info.logo & 0xFF000000) == 0) {
				if ((info.logo & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0)
					ret.add(new TextItem(owner, "REQUESTED_PERMISSION_GRANTED"));
				else
					ret.add(new TextItem(owner, "REQUESTED_PERMISSION_NOT_GRANTED"));
			}
			// Keys are compared only for signature-based levels, between the declaring package and
			// reqapk.
			if (trusted) {
				if (owner.pm.checkSignatures(info.packageName, reqapk) == PackageManager.SIGNATURE_MATCH)
					ret.add(new TextItem(owner, "This package and the package that declared this permission are signed with the same key."));
				else
					ret.add(new TextItem(owner, "This package and the package that declared this permission are signed with different keys."));
			}
		}
		if (linkapk)
			ret.add(new PkgItem(owner, info.packageName, "Permission defined in: " + info.packageName));
		owner.navigate(ret);
	}

}

/*
 * Shows one app component as a list item whose label combines its exported state, enabled state,
 * tags[0] and class name. Clicking lists the related permissions added through
 * addRelatedPermission, then items from the onInjectExtraItems hook, then the component's parsed
 * manifest declaration.
 */
package by4a.reflect.items;

import android.content.ComponentName;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;

import by4a.reflect.BinaryXmlParser;
import by4a.reflect.Reflect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class CmpItem<CmpType extends ComponentInfo> extends AbstractItem implements BinaryXmlParser.Callback {
	private Map<String, PermissionInfo> related_permissions = new HashMap<String, PermissionInfo>();
	protected CmpType info;
	private String[] tags;
	/**
	 * Set when the enabled-state query throws; onClick then does nothing.
	 */
	boolean dead;

	public CmpItem(Reflect owner, CmpType i, String[] t) {
		super(owner);
		info = i;
		tags = t;

		// Lowercase text reflects the manifest flag. An explicit runtime setting replaces it with
		// uppercase; for example, an exported component turned off reads "public DISABLED "
		// followed by tags[0] and its name.
		String state = info.enabled ? "enabled " : "disabled ";
		ComponentName cn = new ComponentName(info.packageName, info.name);
		try {
			switch (owner.pm.getComponentEnabledSetting(cn)) {
				case PackageManager.COMPONENT_ENABLED_STATE_DISABLED: state = "DISABLED "; break;
				case PackageManager.COMPONENT_ENABLED_STATE_ENABLED: state = "ENABLED "; break;
				case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT: break;
				default: state = "<enabled??>"; break;
			}
		} catch (Throwable t2) {
			dead = true;
		}
		display = (info.exported ? "public " : "private ") + state + tags[0] + " " + info.name;
	}

	/**
	 * The map is keyed by name, so adding the same permission twice keeps one entry; null is
	 * ignored.
	 */
	protected void addRelatedPermission(String perm) {
		if (perm != null)
			related_permissions.put(perm, getPermission(perm));
	}

	@Override
	public void onClick() {
		if (dead)
			return;
		List<AbstractItem> ret = new ArrayList<AbstractItem>();
		for (PermissionInfo pi : related_permissions.values())
			ret.add(new PermItem(owner, "Related permission: ", pi));
		onInjectExtraItems(ret);
		BinaryXmlParser.parseComponentDeclaration(owner, this, ret, info.applicationInfo, info.name, tags);
		owner.navigate(ret);
	}

	/**
	 * Subclasses can append items here; they appear after the related permissions and before the
	 * parsed declaration.
	 */
	protected void onInjectExtraItems(List<AbstractItem> lst) {
	}

	@Override
	public TextItem createElementItem(CharSequence elementName, Resources r, Object elementState) {
		return owner.createElementItem(elementName, r, elementState);
	}

	/**
	 * No per-element state is collected; this returns null for every element.
	 */
	@Override
	public Object collectElementState(XmlPullParser parser) { return null; }
}

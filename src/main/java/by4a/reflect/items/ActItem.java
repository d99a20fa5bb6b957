/*
 * Shows one activity or activity-alias of a package and rebuilds its manifest entries as rows.
 * While the manifest is parsed, collectElementState turns action, category and data elements into
 * a String, a char[] or a String[]. It also feeds data attributes into an IntentFilter, which is
 * replaced at each intent-filter element. createElementItem then picks a row type from the class
 * of that object and hands every intent-filter row the same launch item, which is listed only when
 * this app may start the activity.
 */
package by4a.reflect.items;

import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.PatternMatcher;
import android.os.Process;

import by4a.reflect.Reflect;

import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

//                     <activity> / <activity-alias>
public class ActItem extends CmpItem<ActivityInfo> {
    
    /**
     * Manifest tag names handed to the base class for this component kind.
     */
    private static final String[] act_tags = {
        "activity",
        "activity-alias"
    };
    
    private final ActLaunchItem launcher;
    /**
     * Filter of the intent-filter element now being parsed; it is replaced rather than cleared, so
     * data rows already created keep the filter they were built with.
     */
    private IntentFilter filter = new IntentFilter();
    
    /**
     * The launcher is created once and passed to every intent-filter row made in
     * createElementItem.
     */
    public ActItem(Reflect app, ActivityInfo activityInfo) {
        super(app, activityInfo, act_tags);
        addRelatedPermission(activityInfo.permission);
        launcher = new ActLaunchItem(this);
    }
    
    @Override protected void onInjectExtraItems(List<AbstractItem> children) {
        // Only exported, enabled activities get a launch row; when a permission guards the
        // activity, this process's pid and uid must already hold it.
        if (!info.exported || !info.enabled) return;
        if (info.permission != null) {
            if (owner.checkPermission(info.permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) return;
        }
        children.add(launcher);
    }
    
    @Override
    public Object collectElementState(XmlPullParser parser) {
        // The class of the returned object encodes the element, String for action, char[] for
        // category and String[] for data, so createElementItem can tell them apart.
        switch (parser.getName()) {
            case "action":
                return parser.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
            case "category":
                return parser.getAttributeValue("http://schemas.android.com/apk/res/android", "name").toCharArray();
            case "data":
                // Copying PART_NAMES gives an array of attribute names, which the loop overwrites
                // in place with each attribute's value, or null when it is absent.
                String[] fields = Arrays.copyOf(XMLIFDLineItem.PART_NAMES, XMLIFDLineItem.PART_NAMES.length);
                for (int i=0; i<fields.length; i++) {
                    fields[i] = parser.getAttributeValue("http://schemas.android.com/apk/res/android", fields[i]);
                }
                // addDataType throws for a malformed MIME type; such a value is left out of the
                // filter but still returned for display.
                if (fields[0] != null) { try { filter.addDataType(fields[0]); } catch (final Throwable e) { } }
                if (fields[1] != null) filter.addDataScheme(fields[1]);
                // Index 3 is the port paired with the host in index 2, so a port without a host is
                // not added.
                if (fields[2] != null) filter.addDataAuthority(fields[2], fields[3]);
                if (fields[4] != null) filter.addDataPath(fields[4], PatternMatcher.PATTERN_LITERAL);
                if (fields[5] != null) filter.addDataPath(fields[5], PatternMatcher.PATTERN_PREFIX);
                if (fields[6] != null) filter.addDataPath(fields[6], PatternMatcher.PATTERN_SIMPLE_GLOB);
                // Scheme-specific parts need API 19, so on older devices they are only returned
                // for display.
                if (Build.VERSION.SDK_INT >= 19) {
                    if (fields[7] != null) filter.addDataSchemeSpecificPart(fields[7], PatternMatcher.PATTERN_LITERAL);
                    if (fields[8] != null) filter.addDataSchemeSpecificPart(fields[8], PatternMatcher.PATTERN_PREFIX);
                    if (fields[9] != null) filter.addDataSchemeSpecificPart(fields[9], PatternMatcher.PATTERN_SIMPLE_GLOB);
                }
                return fields;
            case "intent-filter":
                // Starts a fresh filter and falls through to return null, so the intent-filter
                // element itself carries no state.
                filter = new IntentFilter();
            default:
                return null;
        }
    }
    
    @Override
    public TextItem createElementItem(CharSequence i, Resources r, Object extra) {
        if (extra instanceof String) {
            return new XMLIFALineItem(owner, launcher, extra.toString(), i);
        }
        if (extra instanceof char[]) {
            return new XMLIFCLineItem(owner, launcher, String.valueOf((char[]) extra), i);
        }
        if (extra instanceof String[]) {
            return new XMLIFDLineItem(owner, launcher, (String[]) extra, filter, i);
        }
        return super.createElementItem(i, r, extra);
    }
    
}

/*
 * Turns a compiled binary XML stream into indented display lines appended to a caller's list,
 * either a whole file named by a content URI or one component's element from an APK's manifest.
 * Parser events go through handleParseEvent, which builds each start tag in a shared span builder.
 * The tag becomes a line only once the next event shows whether it had content. Namespaces are
 * numbered in order of first use, and their declarations are inserted into the first line at the
 * end. All state is static, set by initParse and cleared by termParse, so parses must not overlap.
 */
package by4a.reflect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import by4a.reflect.items.AbstractItem;
import by4a.reflect.items.TextItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;

// displays xml files that are stored as binary stream, such as AndroidManifest
public class BinaryXmlParser {
	
    /**
     * collectElementState is called at each start tag before its text is built; the object it
     * returns comes back unchanged to createElementItem when that tag's line is finished.
     */
    public interface Callback {
        // collect some data about the element that is about to be displayed
        public Object collectElementState(XmlPullParser parser);

        // create an item to display a startTag in xml file
        public TextItem createElementItem(CharSequence display, Resources r, Object elementState);
    }

	private static XmlResourceParser xpp;
	private static Callback callback;
	@SuppressLint("StaticFieldLeak")
	private static Reflect owner;
	private static Object userElementState;
	
	/**
	 * Resolves numeric attribute references: the target package's resources when they can be
	 * loaded, else the system's.
	 */
	private static Resources r;
	private static int id_res_ns;
	private static int id_other_ns;
	
	// the first namespaces each get their own color, in order; their prefixes are hidden
	private final static int[] namespace_colors = { Color.BLUE, Color.RED, Color.GREEN, Color.CYAN, Color.MAGENTA };
	
	//e.g. http://schemas.android.com/apk/res/android
	private static final int NS_PREF_ANDROID_LEN = "http://schemas.android.com/apk/res/".length();
	/**
	 * Parallel with namespace_prefixes: index i holds the i-th distinct namespace met, and that
	 * index also picks its color.
	 */
	private static List<String> namespace_prefixes = new ArrayList<>();
	private static List<String> namespace_uris = new ArrayList<>();
	private static final Pattern name_validator = Pattern.compile("[A-Za-z][A-Za-z0-9\\.]*");
	private static SpannableStringBuilder unfinishedTag = new SpannableStringBuilder();
	private static String indent = "";
	private static List<AbstractItem> items;
	private static TextItem firstLine;
	
	/**
	 * Appends name to the pending tag, after its namespace's prefix. A URI under apk/res/ uses its
	 * suffix as the prefix when that suffix is a dotted identifier, so .../apk/res/android gives
	 * android. Other apk/res/ URIs get r0, r1, and all other URIs get ns0, ns1.
	 */
	private static void appendNamespacedName(String namespace, String name) {
		// namespace-aware format:
		// <prefix:elementtag attrprefix:attrname="value" xmlns:prefix="uri" xmlns:attrprefix="uri" />
		if (namespace != null && namespace.length() != 0) {
        	int idx_ns = namespace_uris.indexOf(namespace);
			if (idx_ns == -1) {
				idx_ns = namespace_uris.size();
        		namespace_uris.add(namespace);
        		if (namespace.startsWith("http://schemas.android.com/apk/res/")) {
        			String n = namespace.substring(NS_PREF_ANDROID_LEN);
        			if (name_validator.matcher(n).matches()) {
        				namespace_prefixes.add(n);
        			} else {
    					namespace_prefixes.add("r" + (id_res_ns++));
        			}
        		} else {
					namespace_prefixes.add("ns" + (id_other_ns++));
        		}
        	}
			// For the first five namespaces the prefix and colon stay in the text but are drawn 1
			// pixel high and transparent, and the name's color marks the namespace; later
			// namespaces show a plain prefix.
			if (idx_ns < namespace_colors.length) {
				int start = unfinishedTag.length();
				unfinishedTag.append(namespace_prefixes.get(idx_ns)).append(":");
				int end = unfinishedTag.length();
        		unfinishedTag.setSpan(new AbsoluteSizeSpan(1), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        		unfinishedTag.setSpan(new ForegroundColorSpan(0x00000000), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        		unfinishedTag.append(name);
        		unfinishedTag.setSpan(new ForegroundColorSpan(namespace_colors[idx_ns]), end, unfinishedTag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				unfinishedTag.append(namespace_prefixes.get(idx_ns)).append(":").append(name);
			}
		} else {
        	unfinishedTag.append(name);
       	}
	}

	/** @return whether an item was created successfully */
	private static boolean finishElementTag(boolean oneliner) {
		// Closes the pending tag with > when content follows or with /> when it had none, then
		// emits it through the callback; returns false when no tag was pending.
		if (unfinishedTag.length() > 0) {
			if (oneliner) {
				unfinishedTag.append(" />");
        	} else {
        		unfinishedTag.append(">");
			}
			// A copy is handed out because unfinishedTag is cleared and reused for the next tag.
			TextItem newitem = callback.createElementItem(new SpannedString(unfinishedTag), r, userElementState);
			items.add(newitem);
        	if (firstLine == null) firstLine = newitem;
        	unfinishedTag.clear();
        	return true;
        }
		return false;
	}
	
	/**
	 * Inserts xmlns:prefix="uri" for every namespace collected into the first line, after the tag
	 * name: before its first space, or before > when it has no attributes.
	 */
	private static void finishFirstLine() {
		if (firstLine == null) return;
		CharSequence origdisplay = firstLine.getDisplay();
		String s = origdisplay.toString();
		int insert_pos = s.indexOf(' ');
		if (insert_pos == -1) insert_pos = s.indexOf('>');
		if (insert_pos == -1) return;
		SpannableStringBuilder display = new SpannableStringBuilder(origdisplay);
		int i = Math.min(namespace_uris.size(), namespace_colors.length);
        for (int j = 0; j < i; j++) {
        	display.insert(insert_pos, " xmlns:");
        	insert_pos+=7;
        	String ns = namespace_prefixes.get(j);
			display.insert(insert_pos, ns);
			insert_pos+=ns.length();
			display.setSpan(new ForegroundColorSpan(namespace_colors[j]), insert_pos-ns.length(), insert_pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			display.insert(insert_pos,"=\"");
			insert_pos+=2;
			String uri = namespace_uris.get(j);
			display.insert(insert_pos,uri);
			insert_pos+=uri.length();
			display.insert(insert_pos,"\"");
			insert_pos+=1;
        }
        for (; i < namespace_uris.size(); i++) {
        	String ns = namespace_prefixes.get(i);
        	String uri = namespace_uris.get(i);
        	display.insert(insert_pos, " xmlns:" + ns + "=\"" + uri + "\"");
			// The 10 counts the fixed characters: 7 for the space and xmlns:, 2 for the equals
			// sign and opening quote, 1 for the closing quote.
			insert_pos+=10+ns.length()+uri.length();
        }
		firstLine.setDisplay(display);
	}

	/**
	 * Picks the Resources for reference lookup: the named package's through a package context,
	 * except for null or android, with the system resources as fallback.
	 */
	private static void initParse(Reflect owner, Callback callback, String packagename, InputStream s) throws Exception {
		BinaryXmlParser.owner = owner;
		BinaryXmlParser.callback = callback;
		id_res_ns = 0;
		id_other_ns = 0;
		if (packagename != null && !"android".equals(packagename)) {
			try {
        		Context c = owner.createPackageContext(packagename, 0);
        		r = c.getResources();
			} catch (Throwable e) {
				e.printStackTrace();
        		// r will be null
			}
		}
        if (r == null) {
        	r = Resources.getSystem();
        }
        xpp = new XmlBlockParser(s, r);
        xpp.setProperty("XmlBlockParser::nslevel", 2);
	}

	private static void handleParseEvent(int eventType) {
		switch (eventType) {
        case XmlPullParser.START_TAG:
        	// A start tag still pending means the previous element has children, so it is closed
        	// with > first.
        	if (!finishElementTag(false)) {
            	unfinishedTag.clear();
            }
        	userElementState = callback.collectElementState(xpp);
        	unfinishedTag.append(indent).append("<");
        	appendNamespacedName(xpp.getNamespace(), xpp.getName());
        	String name, value;
        	for (int i=0, N=xpp.getAttributeCount(); i<N; i++) {
        		value = xpp.getAttributeValue(i);
				if (value.length() > 0) {
					// @ followed by a decimal resource id becomes @package:type/name, and @0
					// becomes @null; values that fail to parse or resolve keep their raw text.
					if (value.charAt(0)=='@') {
						try {
        					int arg = Integer.parseInt(value.substring(1));
        					if (arg == 0) {
        						value = "@null";
        					} else {
        						value = "@" + r.getResourceName(arg);
        					}
						} catch (final Exception ignored) {
							// keep the raw value
						}
					} else if (value.charAt(0)=='?') {
						try {
        					int arg = Integer.parseInt(value.substring(1));
    						value = "?" + r.getResourceName(arg);
						} catch (final Exception ignored) {
							// keep the raw value
						}
					}
				}
        		unfinishedTag.append(" "); appendNamespacedName(xpp.getAttributeNamespace(i), xpp.getAttributeName(i));
        		unfinishedTag.append("=\"").append(value).append("\"");
        	}
        	// Each open element adds one tab, so its children are indented under it.
        	indent+="\t";
        	break;
        case XmlPullParser.TEXT:
        	finishElementTag(false);
        	items.add(new TextItem(owner, indent+ xpp.getText()));
        	break;
        case XmlPullParser.CDSECT:
            break;
        case XmlPullParser.END_TAG:
        	// The indent is shortened first so the closing line lines up with its start tag.
        	indent = indent.substring(0, indent.length()-1);  // remove last indentation char
        	name = xpp.getName();
        	// A tag still pending had no content, so it is emitted as one /> line and no closing
        	// line is added.
        	if (!finishElementTag(true)) items.add(new TextItem(owner, indent+"</"+ name +">"));
        	break;
        case XmlPullParser.END_DOCUMENT:
            break;
        }
    }

	// appends the lines of the whole document to dest and returns it
	public static List<AbstractItem> parseWholeFile(Reflect owner, List<AbstractItem> dest, Uri contentUri) {
		// owner also acts as the Callback; on failure the exception text is added as a last line
		// after whatever was already appended.
		items = dest;
		InputStream s = null;
		try {
			s = owner.getContentResolver().openInputStream(contentUri);
			String packagename = packageNameFromUri(contentUri);
			Log.e("parsing", "pkgname=" + packagename);
			initParse(owner, owner, packagename, s);
			int code;
			while ((code = xpp.next()) != XmlPullParser.END_DOCUMENT) {
				handleParseEvent(code);
			}
			finishFirstLine();
		} catch (Throwable e) {
			e.printStackTrace();
			dest.add(new TextItem(owner, e.toString()));
		} finally {
			termParse();
			try { if (s != null) s.close(); } catch (Throwable ignored) {}
		}
		return dest;
	}

	// appends the lines of the matching component's declaration in the manifest to dest and returns it
	public static List<AbstractItem> parseComponentDeclaration(Reflect owner, Callback callback, List<AbstractItem> dest, ApplicationInfo appinfo, String componentname, String... types) {
		// Renders only the first element at depth 3 (the children of application) whose tag is in
		// types and whose android:name resolves to componentname. types must be sorted because
		// Arrays.binarySearch is used.
		items = dest;
        String packagename = appinfo.packageName;
        ZipFile zip = null;
		try {
	        zip = new ZipFile(appinfo.publicSourceDir);
            InputStream zis = zip.getInputStream(zip.getEntry("AndroidManifest.xml"));
			initParse(owner, callback, packagename, zis);
			int code;
			while ((code = xpp.next()) != XmlPullParser.END_DOCUMENT) {
				if (code == XmlPullParser.START_TAG && xpp.getDepth() == 3) {
    				if (isComponentDeclaration(packagename, componentname, types)) {
    					// Events are rendered from the start tag until the parser again reports
    					// depth 3.
    					do {
    						handleParseEvent(code);
        					code = xpp.next();
    					} while (xpp.getDepth() != 3);
    					handleParseEvent(code); // handles the closing tag of the component
    					finishFirstLine();
                		return dest;
    				}
                }
            }
			dest.add(new TextItem(owner, "Unexpected end of manifest"));
		} catch (Throwable e) {
			e.printStackTrace();
			dest.add(new TextItem(owner, e.toString()));
		} finally {
			termParse();
			try { if (zip != null) zip.close(); } catch (Throwable ignored) {}
		}
		return dest;
	}

	// finds tag that is a type, and has a specific attribute value
	private static boolean isComponentDeclaration(String packagename, String componentname, String... types) {
		// Names are compared in full form: with package com.example, both .Main and Main become
		// com.example.Main.
		if (Arrays.binarySearch(types, xpp.getName()) < 0) return false;
		String name = xpp.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
		if (name.charAt(0) == '.') {
			name = packagename + name;
		} else if (!name.contains(".")) {
			name = packagename + "." + name;
		}
		return componentname.equals(name);
	}

	/**
	 * Takes the document id, or the path without its leading slash for this app's contents
	 * provider, and cuts it at the first slash: com.example/res/a.xml gives com.example. With no
	 * slash after the name the result is null.
	 */
	private static String packageNameFromUri(Uri contentUri) {
		String packagename = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && contentUri.toString().startsWith(PackageDocumentsProvider.prefix))
        	packagename = DocumentsContract.getDocumentId(contentUri);
        if (packagename == null && contentUri.toString().startsWith(PackageContentsProvider.prefix)) {
            packagename = contentUri.getPath().substring(1);
        }
        if (packagename == null) return null;
        int i = packagename.indexOf('/');
        if (i > 0) packagename = packagename.substring(0, i);
        else packagename = null;
		return packagename;
	}

	/**
	 * Clears all static state, including the references to the activity and the destination list,
	 * so the next parse starts with no namespaces, indent or pending tag.
	 */
	private static void termParse() {
		if (xpp != null)
			xpp.close();
		namespace_uris.clear();
		namespace_prefixes.clear();
		unfinishedTag.clear();
		indent = "";
		items = null;
		r = null;
		firstLine = null;
		callback = null;
		userElementState = null;
		owner = null;
	}

}

/*
 * An Android activity that browses installed packages and parsed binary XML as a stack of item
 * lists, with a text filter in its toolbar. Launch intents either open one APK or XML document by
 * URI, or build the package list from the SQLite "pkg" table. Clicking an item runs its onClick,
 * which can push a new list through navigate, and each edit of the filter re-filters the top list.
 * In multi-select mode items can be copied, shared or saved. The selection is kept in
 * items_to_save until onActivityResult receives the destination URI under request code 7016 (zip)
 * or 7017 (save); code 7018 carries a picked APK.
 */
package by4a.reflect;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import by4a.documentsui.DocumentsUiActivity;
import by4a.reflect.items.AbstractItem;
import by4a.reflect.items.PkgItem;
import by4a.reflect.items.TextItem;
import by4a.reflect.items.XmlLineItem;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class Reflect extends DocumentsUiActivity<ItemAdapter> implements TextWatcher, BinaryXmlParser.Callback {
	EditText filter;
	/**
	 * Last footer height seen, so setFooterHeight can tell whether the footer grew or shrank.
	 */
	private int prevFooter;
	public PackageManager pm;
	/**
	 * Both save intents are reused; onCreateActionMode fixes their target components.
	 */
	private Intent iSaveOne = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("*/*");
	private Intent iSaveMany = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
	/**
	 * Selection held while the file dialog is open; onActivityResult clears it whatever the
	 * result.
	 */
	private List<AbstractItem> items_to_save;
	/**
	 * These component switches default to true; handleIntent replaces them from the bits of the
	 * "rsib_pmflags" extra.
	 */
	public boolean sigs = true;
	public boolean acts = true;
	public boolean svcs = true;
	public boolean rcvs = true;
	public boolean provs = true;
	public boolean perms = true;
	public int genflags = PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_URI_PERMISSION_PATTERNS |
			PackageManager.GET_DISABLED_UNTIL_USED_COMPONENTS;
	/**
	 * Set when either the "rsib_title" or the "rsib_pmflags" extra is present.
	 */
	public boolean limitedmode;
	private String title;

	@Override
	public void setFooterHeight(int footer) {
		super.setFooterHeight(footer);
		// A taller footer sets back_behavior on the top adapter to false and a shorter one resets
		// it to null; an equal height leaves it unchanged.
		if (footer > prevFooter)
			stack.peek().asAdapter().back_behavior = false;
		else if (footer < prevFooter)
			stack.peek().asAdapter().back_behavior = null;
		prevFooter = footer;
	}

	@Override
	protected boolean handleIntent(Intent intent) {
		// Without this extra the title stays as onCreate set it.
		String limit_title = intent.getStringExtra("rsib_title");
		if (limit_title != null) {
			title = limit_title;
			limitedmode = true;
		}
		setTitle(title);
		int xflags = intent.getIntExtra("rsib_pmflags", 0);
		// Zero means the extra is absent, so the defaults are kept. Example: xflags =
		// GET_ACTIVITIES | GET_DISABLED_COMPONENTS gives acts true, the other five switches false,
		// and genflags = GET_DISABLED_COMPONENTS.
		if (xflags != 0) {
			sigs = (xflags & PackageManager.GET_SIGNATURES) != 0;
			acts = (xflags & PackageManager.GET_ACTIVITIES) != 0;
			svcs = (xflags & PackageManager.GET_SERVICES) != 0;
			rcvs = (xflags & PackageManager.GET_RECEIVERS) != 0;
			provs = (xflags & PackageManager.GET_PROVIDERS) != 0;
			perms = (xflags & PackageManager.GET_PERMISSIONS) != 0;
			genflags = xflags & ~PackageManager.GET_SIGNATURES & ~PackageManager.GET_ACTIVITIES & ~PackageManager.GET_SERVICES & ~PackageManager.GET_RECEIVERS &
					~PackageManager.GET_PROVIDERS & ~PackageManager.GET_PERMISSIONS;
			limitedmode = true;
		}
		String action = intent.getAction();
		// A switch on a null String throws, so a missing action is mapped to the default branch.
		if (action == null) action = "";
		SQLiteDatabase db;
		switch (action) {
			case Intent.ACTION_VIEW:
			case Intent.ACTION_SEND:
				Uri u = intent.getData();
				// Returning false reports that a VIEW or SEND intent without a data URI was not
				// handled.
				if (u == null)
					return false;
				// An APK MIME type opens the package itself; any other type is parsed as a binary
				// XML file.
				if ("application/vnd.android.package-archive".equals(intent.getType()))
					new PkgItem(this, u).onClick();
				else
					navigate(BinaryXmlParser.parseWholeFile(this, new ArrayList<AbstractItem>(), u));
				return true;
			default:
				db = null;
				{
					// The "r" flag defaults to true, so this app's own row is refreshed once, then
					// the flag is committed as false.
					SharedPreferences sp = getSharedPreferences("update", 0);
					if (sp.getBoolean("r", true)) {
						String pkgname = getPackageName();
						ContentValues cv = PmUpdateReceiver.buildContentValues(this, pkgname);
						db = PackageDatabase.getInstance(this).getWritableDatabase();
						db.update("pkg", cv, "name = ?", new String[]{pkgname});
						sp.edit().putBoolean("r", false).commit();
					}
				}
				// A read-only handle is enough when no update ran.
				if (db == null) db = PackageDatabase.getInstance(this).getReadableDatabase();
				Cursor c = db.query("pkg", null, null, null, null, null, "path");
				List<AbstractItem> items = new ArrayList<>(c.getCount());
				// On an empty cursor isAfterLast is already true, so the loop adds nothing and an
				// empty list is shown.
				c.moveToFirst();
				while (!c.isAfterLast()) {
					items.add(new PkgItem(this, c));
					c.moveToNext();
				}
				// The rows arrive ordered by path, but the list shown follows AbstractItem's own
				// ordering.
				Collections.sort(items);
				c.close();
				db.close();
				navigate(items);
				return true;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Anything an item throws is printed and swallowed, so one failing item cannot end the
		// activity.
		try {
			((AbstractItem) parent.getItemAtPosition(position)).onClick();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.reflect_am, menu);
		// Only send and copy act on a single long-pressed entry, so the save entries are hidden.
		menu.findItem(R.id.mnuSaveAs).setVisible(false);
		menu.findItem(R.id.mnuSaveZip).setVisible(false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		AbstractItem entry = stack.peek().asAdapter().getItem(menuInfo.position);
		switch (item.getItemId()) {
			case R.id.mnuSend:
				// An empty list means the long-pressed entry is the only item sent.
				entry.share(Collections.<AbstractItem>emptyList());
				break;
			case R.id.mnuCopy:
				entry.copy(Collections.<AbstractItem>emptyList());
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		getMenuInflater().inflate(R.menu.reflect_am, menu);
		PackageManager pm = getPackageManager();
		// The component is cleared first because resolveActivity returns an explicit component
		// unchanged instead of resolving.
		iSaveOne.setComponent(null);
		ComponentName ar = iSaveOne.resolveActivity(pm);
		// With no document creator, or only the TV stub package, neither save entry is offered.
		if (ar == null || "com.google.android.tv.frameworkpackagestubs".equals(ar.getPackageName())) {
			menu.findItem(R.id.mnuSaveAs).setVisible(false);
			menu.findItem(R.id.mnuSaveZip).setVisible(false);
		} else {
			iSaveOne.setComponent(ar);
			iSaveMany.setComponent(null);
			// This stays null when no handler for the tree picker resolves.
			iSaveMany.setComponent(iSaveMany.resolveActivity(pm));
		}
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		int sz = selectionSize();
		// Returning false leaves the menu as it is when nothing is selected or a tree picker is
		// set.
		if (sz == 0 || iSaveMany.getComponent() != null) return false;
		MenuItem mnu = menu.findItem(R.id.mnuSaveAs);
		// One selection enables Save As. With more, it is enabled only when the first checked item
		// has no item URI.
		if (sz == 1) mnu.setEnabled(true);
		else {
			SparseBooleanArray checked = getCheckedItems();
			int i = 0;
			while (!checked.valueAt(i)) i++;
			mnu.setEnabled(stack.peek().asAdapter().getItem(checked.keyAt(i)).hasNoItemUri());
		}
		return true;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onItemCheckedUnchecked(ActionMode mode, int position, long id, boolean checked) {
		int sz = selectionSize();
		// The menu is rebuilt only when the count crosses between one and two (1 after unchecking,
		// 2 after checking), the point where Save As may change.
		if ((sz == 1 && !checked) || (sz == 2 && checked)) mode.invalidate();
	}

	// Returns the first checked item and adds the other checked items to list
	private AbstractItem prepareSelection(List<AbstractItem> list) {
		ItemAdapter ia = stack.peek().asAdapter();
		SparseBooleanArray checked = getCheckedItems();
		int i = 0;
		while (!checked.valueAt(i)) i++;
		AbstractItem focus = ia.getItem(checked.keyAt(i));
		for (i++; i < checked.size(); i++)
			if (checked.valueAt(i)) list.add(ia.getItem(checked.keyAt(i)));
		return focus;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		List<AbstractItem> focusonly;
		Intent i;
		AbstractItem focus;
		switch (item.getItemId()) {
			case R.id.mnuCopy:
				focusonly = new ArrayList<>(selectionSize());
				prepareSelection(focusonly).copy(focusonly);
				break;
			case R.id.mnuSaveAs:
				focusonly = new ArrayList<>(selectionSize());
				focus = prepareSelection(focusonly);
				// A first item without a URI is saved as one text document. A single item with a
				// URI is saved under its own content type and file name. Several items with URIs
				// go to the tree picker.
				if (focus.hasNoItemUri()) {
					i = iSaveOne;
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_TITLE, "Package Browser");
				} else if (focusonly.size() == 0) {
					i = iSaveOne;
					i.setType(getContentResolver().getType(focus.getItemUri()));
					i.putExtra(Intent.EXTRA_TITLE, focus.toFilename(false));
				} else i = iSaveMany;
				// Putting the focus item first keeps selection order. Example: checked positions
				// 3, 5 and 8 give focus 3 and list [5, 8], so [3, 5, 8] is saved.
				focusonly.add(0, focus);
				items_to_save = focusonly;
				try {
					startActivityForResult(i, 7017);
				} catch (Throwable e) {
					Toast.makeText(this, "Failed to load file dialog", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.mnuSaveZip:
				focusonly = new ArrayList<>(selectionSize());
				// The argument runs before add, so the other items are already in the list and the
				// focus item goes in front of them.
				focusonly.add(0, prepareSelection(focusonly));
				items_to_save = focusonly;
				i = iSaveOne;
				i.putExtra(Intent.EXTRA_TITLE, "Package Browser");
				i.setType("application/zip");
				Log.d("startActivityForResult", i.toString());
				try {
					startActivityForResult(i, 7016);
				} catch (Throwable e) {
					Toast.makeText(this, "Failed to load file dialog", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.mnuSend:
				focusonly = new ArrayList<>(selectionSize());
				prepareSelection(focusonly).share(focusonly);
				break;
			case R.id.mnuSelElement:
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled dialog returns no data and saves nothing.
		if (data != null) {
			Uri u = data.getData();
			if (u != null) {
				switch (requestCode) {
					case 7016:
						if (items_to_save != null && items_to_save.size() > 0)
							AbstractItem.saveZip(this, items_to_save, u);
						break;
					case 7017:
						if (items_to_save != null && items_to_save.size() > 0)
							AbstractItem.save(this, items_to_save, u);
						break;
					case 7018:
						new PkgItem(this, u).onClick();
						break;
				}
			}
		}
		items_to_save = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The options menu, including the APK picker, is not shown on devices reporting the Fire
		// TV feature.
		if (!getPackageManager().hasSystemFeature("amazon.hardware.fire_tv"))
			getMenuInflater().inflate(R.menu.reflect_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mnuPickApk) {
			Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/vnd.android.package-archive");
			try {
				startActivityForResult(i, 7018);
			} catch (Throwable e) {
				e.printStackTrace();
				// Falls back to a GET_CONTENT chooser when nothing handles OPEN_DOCUMENT; both
				// routes report to 7018.
				i.setAction(Intent.ACTION_GET_CONTENT);
				try {
					Log.e("mnuPickApk", "No handler for ACTION_OPEN_DOCUMENT; trying ACTION_GET_CONTENT");
					startActivityForResult(Intent.createChooser(i, null), 7018);
				} catch (Throwable e2) {
					e2.printStackTrace();
				}
			}
			return true;
		} else return super.onOptionsItemSelected(item);
	}

	public void navigate(List<AbstractItem> items, int focus) {
		navigate(new ItemAdapter(this, items, true, focus));
		// Setting the text fires onTextChanged, which applies the now empty filter to the top
		// adapter.
		filter.setText(null);
	}

	public void navigate(List<AbstractItem> items) {
		navigate(items, 1);
	}

	@Override
	public void onBackPressed() {
		// The filter box shows the text stored in the top adapter's filtertext.
		if (!stack.empty()) filter.setText(stack.peek().asAdapter().filtertext);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The default title is set here, for handleIntent to use unless the intent supplies one.
		title = getResources().getString(R.string.app_name_m);
		pm = getPackageManager();

		// The toolbar is built before super.onCreate and attached after it with addToolbar.
		View toolbar = getLayoutInflater().inflate(R.layout.reflect_toolbar, getToolbarContainer(), false);
		filter = (EditText) toolbar.findViewById(R.id.filter);
		filter.addTextChangedListener(this);
		toolbar.findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filter.setText(null);
			}
		});
		toolbar.findViewById(R.id.btnInput).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filter.requestFocus();
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(filter.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			}
		});
		super.onCreate(savedInstanceState);
		addToolbar(toolbar);
		setStackNextFocusUpId(R.id.filter);
		List<AbstractItem> items = new ArrayList<>();

		items.add(new TextItem(this, Html.fromHtml("<b>This Device</b>")));
		String deviceInfo = "Make: " + Build.MANUFACTURER + "\nBrand: " + Build.BRAND + "\nModel: " +
				Build.MODEL + "\nDesign: " + Build.DEVICE + "\nBoard: " + Build.BOARD;
		// Boxed so that equals can compare it with the Integer values read from the constant
		// fields.
		Integer ssdk = Build.VERSION.SDK_INT;
		if (ssdk > Build.VERSION_CODES.FROYO)
			deviceInfo += "\nSerial no: " + Build.SERIAL;
		items.add(new TextItem(this, deviceInfo));
		// name of the VERSION_CODES constant matching the running API level
		String codeName = null;
		for (Field f : Build.VERSION_CODES.class.getDeclaredFields())
			if (f.getModifiers() == (Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL))
				try {
					if (ssdk.equals(f.get(null))) {
						codeName = "\n" + f.getName();
						// With the leading newline, a length over 3 means a name of at least three
						// characters. Shorter matching names are kept, but the search goes on for
						// a longer one.
						if (codeName.length() > 3) break;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
		String ver = "Android " + Build.VERSION.RELEASE + " " + Build.VERSION.CODENAME + "\nBuild " +
				Build.VERSION.INCREMENTAL + "\nAPI Level " + ssdk + codeName;
		items.add(new TextItem(this, ver));
		// The drawer shows the device and version details without the top-level list's filtering.
		setDrawerAdapter(new ItemAdapter(this, items, false, 1));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each keystroke re-filters only the list on top of the stack.
		stack.peek().asAdapter().getFilter().filter(s);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public boolean earlyDispatchKeyEvent(KeyEvent event) {
		// Back is handled early only while more than one list is stacked; otherwise the event is
		// left to normal handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && stack.size() > 1)
			return dispatchKeyEvent(event);
		return false;
	}

	public void notifyDataSetChanged() {
		ListAdapter a = stack.peek().asAdapter();
		while (a instanceof WrapperListAdapter) a = ((WrapperListAdapter) a).getWrappedAdapter();
		((ItemAdapter) a).notifyDataSetChanged();
	}

	@Override
	public TextItem createElementItem(CharSequence txt, Resources res, Object state) {
		// Each line of parsed binary XML becomes an XmlLineItem built with the package's
		// resources.
		return new XmlLineItem(this, res, txt);
	}

	@Override
	public Object collectElementState(XmlPullParser parser) {
		// No per-element state is collected, so createElementItem always receives null.
		return null;
	}
}

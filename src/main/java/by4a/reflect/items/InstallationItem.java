/*
 * Shows who installed or last updated a package and opens its store listing on click. The
 * constructor picks a store URI from the installer package name. It sets prompt when the installer
 * is unknown or not recognized. onClick then asks before opening the Play Store URI, and the
 * dialog's Yes button clears prompt and runs onClick again. composeStrings formats the install and
 * update times into the builders passed in.
 */
package by4a.reflect.items;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import by4a.reflect.Reflect;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InstallationItem extends AbstractItem implements DialogInterface.OnClickListener {

	/**
	 * Helper method writes strings about installation/update to passed StringBuilders
	 * @param owner Reflect
	 * @param info Package
	 * @param strFirstInstall StringBuilder for the first install string
	 * @param strLastUpdate  StringBuilder for the last update string
	 */
	public static void composeStrings(Reflect owner, PackageInfo info, StringBuilder strFirstInstall, StringBuilder strLastUpdate) {
		DateFormat sdf = android.text.format.DateFormat.getDateFormat(owner);
		DateFormat stf = android.text.format.DateFormat.getTimeFormat(owner);
		Date install = new Date(info.firstInstallTime);
		Date update = new Date(info.lastUpdateTime);
		strFirstInstall.append("Installed ");
		// Non-breaking spaces keep each date and time from wrapping across lines.
		strFirstInstall.append(sdf.format(install).replaceAll(" ", "\u00a0"));
		strFirstInstall.append(" at ");
		strFirstInstall.append(stf.format(install).replaceAll(" ", "\u00a0"));

		// Unlike strFirstInstall, this builder gets no leading word.
		strLastUpdate.append(sdf.format(update).replaceAll(" ", "\u00a0"));
		strLastUpdate.append(" at ");
		strLastUpdate.append(stf.format(update).replaceAll(" ", "\u00a0"));
	}

	private String uri;
	private boolean prompt;

	public InstallationItem(Reflect owner, PackageInfo info, String when) {
		super(owner);
		PackageManager pm = owner.pm;
		String installer = pm.getInstallerPackageName(info.packageName);
		// The Play Store URI is the default; only an installer under com.amazon. switches to the
		// Amazon scheme.
		uri = "market://details?id=" + info.packageName;
		if (installer == null)
			prompt = true;
		else {
			// Installers starting with com.android or com.google. keep the Play URI without a
			// prompt; any other installer prompts.
			if (installer.startsWith("com.amazon."))
				uri = "amzn://apps/android?p=" + info.packageName;
			else if (!installer.startsWith("com.android") && !installer.startsWith("com.google."))
				prompt = true;
			// If the lookup fails, installer keeps the raw package name, which then appears in
			// display.
			try {
				installer = pm.getApplicationInfo(installer, 0).loadLabel(pm).toString();
			} catch (Throwable err) {
				err.printStackTrace();
			}
		}
		// installer is null only when the package manager reported no installer.
		if (installer == null)
			display = "Updated from unknown source " + when;
		else
			display = "Updated by " + installer + " " + when;
	}

	@Override
	public void onClick() {
		if (prompt) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(owner);
			dlg.setMessage("Can't figure out how to open the store listing for this app. Try the Google Play Store?");
			dlg.setPositiveButton("Yes", this);
			dlg.setNegativeButton("Cancel", null);
			dlg.show();
		} else {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri));
				owner.startActivity(intent);
			} catch (Throwable err) {
				// Any launch failure, such as no app handling the URI, shows a single error line
				// instead.
				TextItem unexpected = new TextItem(owner, "An unexpected error occurred.");
				List<AbstractItem> items = new ArrayList<AbstractItem>();
				items.add(unexpected);
				owner.navigate(items);
			}
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Clearing prompt makes the repeated onClick open the Play Store URI, and the item keeps
		// that behavior afterwards.
		prompt = false;
		onClick();
	}

}

/*
 * Keeps the pkg table in step with package broadcasts. An added package is inserted, or its row
 * updated when it replaces an earlier version, and a removed one is deleted unless it is being
 * replaced. A replacement of this app itself sets flag r in the update preferences.
 * buildContentValues looks a package up and maps it with PackageDatabase.fillContentValues.
 */
package by4a.reflect;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

public class PmUpdateReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context ctx, Intent it){
		// During an update the removal broadcast carries EXTRA_REPLACING, so the row is kept, and
		// the following ADDED broadcast with the same flag updates it in place.
		boolean replacing=it.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		String action=it.getAction();
		if(Intent.ACTION_PACKAGE_ADDED.equals(action)){
			// The data uri uses the package scheme, so its scheme-specific part is the package
			// name.
			String pname=it.getData().getEncodedSchemeSpecificPart();
			ContentValues cv=buildContentValues(ctx, pname);
			// A package that is gone again has no values to store.
			if(cv.size()==0) return;
			SQLiteDatabase db=PackageDatabase.getInstance(ctx).getWritableDatabase();
			if(replacing){
				db.update("pkg", cv, "name = ?", new String[]{pname});
			}else{
				db.insert("pkg", null, cv);
			}
			db.close();
		}else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)){
			if(!replacing){
				String pname=it.getData().getEncodedSchemeSpecificPart();
				SQLiteDatabase db=PackageDatabase.getInstance(ctx).getWritableDatabase();
				db.delete("pkg", "name = ?", new String[]{pname});
				db.close();
			}
		}else if(Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)){
			ctx.getSharedPreferences("update", 0).edit().putBoolean("r", true).commit();
		}
	}

	public static ContentValues buildContentValues(Context ctx, String packageName){
		ContentValues cv=new ContentValues(4);
		PackageManager pm=ctx.getPackageManager();
		PackageInfo pi;
		try{
			pi=pm.getPackageInfo(packageName, 0);
		}catch(Throwable t){
			// Any lookup failure returns the empty values rather than throwing.
			return cv;
		}
		PackageDatabase.fillContentValues(pi, pm, cv);
		return cv;
	}
}

/*
 * Keeps a SQLite table, pkg, that mirrors the installed packages with one row per package holding
 * its name, display label, public APK path and version code. The table is created and filled from
 * the package manager when the database is first created, and dropped and rebuilt on any version
 * change. fillContentValues maps one package to a row, both here and for the broadcast receiver.
 */
package by4a.reflect;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class PackageDatabase extends SQLiteOpenHelper{
		private static PackageDatabase instance=null;
		/**
		 * Lazily creates one shared helper bound to the application context, so the helper never
		 * keeps an activity or service context alive.
		 */
		public static PackageDatabase getInstance(Context applicationContext){
			return instance==null
					? instance=new PackageDatabase(applicationContext.getApplicationContext())
					: instance;
		}

		private PackageDatabase(Context context){
			super(context, Flavor.DATABASE_NAME, null, 1);
			this.ctx=context;
		}
		private Context ctx;

		@Override
		public void onCreate(SQLiteDatabase db){
			db.execSQL("create table pkg(_id integer primary key autoincrement, name text unique not null, label text, path text, ver integer not null);");
			PackageManager pm=ctx.getPackageManager();
			List<PackageInfo> pis=pm.getInstalledPackages(0);
			// One ContentValues is reused for every row; fillContentValues writes all four columns
			// each time, so nothing carries over from the previous package.
			ContentValues cv=new ContentValues(4);
			for(PackageInfo pi : pis){
				fillContentValues(pi, pm, cv);
				db.insert("pkg", null, cv);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer){
			db.execSQL("drop table pkg");
			onCreate(db);
		}
		
		public static void fillContentValues(PackageInfo pi, PackageManager pm, ContentValues cv){
			cv.put("name", pi.packageName);
			ApplicationInfo ai=pi.applicationInfo;
			// Without ApplicationInfo the label and path columns are stored as NULL, while name
			// and ver are always set to satisfy their not null constraints.
			if(ai==null){
				cv.putNull("label");
				cv.putNull("path");
			}else{
				cv.put("label", ai.loadLabel(pm).toString());
				cv.put("path", ai.publicSourceDir);
			}
			cv.put("ver", pi.versionCode);
		}
	}

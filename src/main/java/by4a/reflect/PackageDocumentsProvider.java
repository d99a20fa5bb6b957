/*
 * Exposes installed packages through the Storage Access Framework as a read-only tree. The root
 * "." lists packages from the pkg table, each package id lists the entries of its APK, ids of the
 * form "package/entry" address single files, and "package/ " stands for the APK itself. Package
 * rows come from the database, while entry rows come from opening the APK as a zip. Large APKs are
 * listed in two steps: the first 500 entries at once, and the rest on a background thread that
 * fills the same cursor, caches it and notifies observers.
 */
package by4a.reflect;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Path;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;

import by4a.lsecstor.MatrixCursor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressLint("NewApi")
public class PackageDocumentsProvider extends DocumentsProvider{
	public static String AUTHORITY;
	public static String prefix;
	@Override
	public boolean onCreate(){
		// AUTHORITY and prefix are static and set only here, so any code reading them sees null
		// until the provider has been created.
		AUTHORITY="by4a.reflect.doc";
		prefix="content://"+AUTHORITY+"/";
		return true;
	}
	
	/**
	 * asDocument is true when the root is asked for as a document, which gives it flags 0. In the
	 * roots list it carries FLAG_LOCAL_ONLY and FLAG_SUPPORTS_IS_CHILD.
	 */
	public Cursor queryRoot(boolean asDocument, String[] projection){
		if(projection == null){
			// The default root projection is built on first use and then reused for every later
			// call.
			if(def_root_proj==null)
				def_root_proj=new String[]{
					Document.COLUMN_DOCUMENT_ID,
					Root.COLUMN_ROOT_ID,
					Root.COLUMN_TITLE,
					Root.COLUMN_ICON,
					Root.COLUMN_FLAGS,
					Document.COLUMN_DISPLAY_NAME,
					Root.COLUMN_MIME_TYPES,
					Document.COLUMN_MIME_TYPE
					};
			projection=def_root_proj;
		}
		
		MatrixCursor ret=new MatrixCursor(projection, 1);
		// Document id "." is the value that queryDocument, queryChildDocuments and isChildDocument
		// treat as the root, and root id "r" matches the one findDocumentPath returns.
		ret.newRow().add(Document.COLUMN_DOCUMENT_ID, ".")
			.add(Root.COLUMN_ROOT_ID, "r")
			.add(Document.COLUMN_DISPLAY_NAME, "Package Browser")
			.add(Root.COLUMN_TITLE, "Package Browser")
			.add(Root.COLUMN_ICON, R.drawable.ic_launcher)
			.add(Root.COLUMN_FLAGS, asDocument ? 0 : Root.FLAG_LOCAL_ONLY | Root.FLAG_SUPPORTS_IS_CHILD)
			.add(Root.COLUMN_MIME_TYPES, "*/*")
			.add(Document.COLUMN_MIME_TYPE, "vnd.android.document/directory");
		return ret;
	}
	
	@Override
	public Cursor queryRoots(String[] projection) throws FileNotFoundException {
		return queryRoot(false, projection);
	}
	private String[] def_root_proj;
	private String[] def_doc_proj;
	private String[] makeDocumentProjection(){
		if(def_doc_proj==null)
			def_doc_proj=new String[]{
				Document.COLUMN_DOCUMENT_ID,
				Document.COLUMN_DISPLAY_NAME,
				Document.COLUMN_SUMMARY,
				Document.COLUMN_MIME_TYPE,
				Document.COLUMN_SIZE,
				Document.COLUMN_FLAGS};
		return def_doc_proj;
	}
	
	@Override
	public String getDocumentType(String docId) throws FileNotFoundException {
		// The root and any id without a slash, which is a package id, are directories. Anything
		// else goes to the type lookup without a package or zip, and falls back to a generic
		// binary type when no type is found.
		if(".".equals(docId) || !docId.contains("/"))
			return Document.MIME_TYPE_DIR;
		String type=PackageContentsProvider.getFileType(getContext(), null, null, null, docId);
		return type==null ? "application/octet-stream" : type;
	}
	
	/**
	 * The APK gets the id package + "/ ", a single space as entry name, which openDocument and
	 * querySingleResource recognise; its size is left null.
	 */
	private void queryApkFile(String packageName, MatrixCursor result){
		result.newRow() //".apk"
			.add(Document.COLUMN_DOCUMENT_ID, packageName+"/ ")
			.add(Document.COLUMN_DISPLAY_NAME, "<"+packageName+">.apk")
			.add(Document.COLUMN_SIZE, null)
			.add(Document.COLUMN_MIME_TYPE, "application/vnd.android.package-archive")
			.add(Document.COLUMN_FLAGS, 0);
	}

	@Override
	public Cursor queryDocument(String docId, String[] projection) throws FileNotFoundException {
		// Ids are told apart by shape: with a slash it is a file, "." is the root, and anything
		// else is a package name.
		if(docId.contains("/")){//single file
			MatrixCursor ret=new MatrixCursor(projection==null ? makeDocumentProjection() : projection, 1);
			querySingleResource(docId, ret);
			return ret;
		}
		if(docId.equals(".")){//root
			return queryRoot(true, projection);
		}//else single package
		MatrixCursor ret=new MatrixCursor(projection==null ? makeDocumentProjection() : projection, 1);
		querySinglePackage(docId, ret);
		return ret;
	}
	
	/**
	 * Directory entries add no row, so folders inside the APK never appear as documents, and only
	 * image types offer thumbnails. A null entry makes ze.isDirectory throw, which the
	 * two-argument overload turns into FileNotFoundException.
	 */
	final void querySingleResource(String docId, PackageInfo pi, ZipFile zipFile, ZipEntry ze, MatrixCursor cursResult){
		if(ze.isDirectory())
			return;
		String type=PackageContentsProvider.getFileType(getContext(), pi, zipFile, ze, docId);
		if(type==null)
			type="application/octet-stream";
		cursResult.newRow()
			.add(Document.COLUMN_DOCUMENT_ID, docId)
			.add(Document.COLUMN_DISPLAY_NAME, ze.getName())
			.add(Document.COLUMN_SIZE, ze.getSize())
			.add(Document.COLUMN_MIME_TYPE, type)
			.add(Document.COLUMN_FLAGS, type.startsWith("image/") ? Document.FLAG_SUPPORTS_THUMBNAIL : 0);
	}
	private void querySingleResource(String docId, MatrixCursor cursResult) throws FileNotFoundException {
		// Limit 2 keeps slashes in the entry name, so "a.b/res/x.png" splits into "a.b" and
		// "res/x.png".
		String[] hier=docId.split("/", 2);
		try{
			if(hier[1].equals(" ")){//.apk file
				queryApkFile(hier[0], cursResult);
				return;
			}
			
			PackageInfo pi=getContext().getPackageManager().getPackageInfo(hier[0], 0);
			// The zip is opened for each call and closed in finally, even when the row cannot be
			// built.
			ZipFile zipFile=new ZipFile(pi.applicationInfo.publicSourceDir);
			try{
				ZipEntry ze=zipFile.getEntry(hier[1]);
				querySingleResource(docId, pi, zipFile, ze, cursResult);
			}finally{
				zipFile.close();
			}
		}catch(Throwable t){
			// Any failure, such as an unknown package or a missing entry, is reported as
			// FileNotFoundException for the id, with the original error as cause.
			FileNotFoundException fnfe=new FileNotFoundException(docId);
			fnfe.initCause(t);
			throw fnfe;
		}
	}

	private void querySinglePackage(String packageName, MatrixCursor cursResult) throws FileNotFoundException {
		try{
			// name is unique, so the query yields at most one row. For an unknown package
			// moveToFirst finds nothing, getString then throws, and the caller gets
			// FileNotFoundException.
			Cursor c=PackageDatabase.getInstance(getContext()).getReadableDatabase().query("pkg", null, "name = ?", new String[]{packageName}, null, null, null); 
			try{
				c.moveToFirst();
				querySinglePackage(c, cursResult);
			}finally{
				c.close();
			}
		}catch(Throwable t){
			FileNotFoundException fnfe=new FileNotFoundException(packageName);
			fnfe.initCause(t);
			throw fnfe;
		}
	}
	
	/**
	 * Reads columns by position in table order (_id, name, label, path, ver). Index 1, the package
	 * name, becomes the id, index 2, the label, the display name, and index 3, the APK path, the
	 * summary. The cursor must already sit on a row.
	 */
	private void querySinglePackage(Cursor c, MatrixCursor cursResult){
		android.database.MatrixCursor.RowBuilder rb=cursResult.newRow();
		rb.add(Document.COLUMN_DOCUMENT_ID, c.getString(1))
			.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR)
			.add(Document.COLUMN_FLAGS, 0);
		rb.add(Document.COLUMN_DISPLAY_NAME, c.getString(2));
		rb.add(Document.COLUMN_SUMMARY, c.getString(3));
	}
	
	/**
	 * Holds up to five finished child listings keyed by package id. Only the background loader
	 * adds entries, and only once every zip entry is in the cursor.
	 */
	LruCache<String, MatrixCursor> queryCache=new LruCache<String, MatrixCursor>(5);
	
	@Override
	public Cursor queryChildDocuments(String docId, String[] projection, String sort) throws FileNotFoundException {
		try{
			if(projection==null)
				projection=makeDocumentProjection();
			Context ctx=getContext();
			PackageManager pm=ctx.getPackageManager();
			if(docId.equals(".")){
				// The root lists every row of the pkg table rather than a fresh scan of the
				// package manager, so it shows what the database and the update receiver have
				// recorded.
				Cursor c=PackageDatabase.getInstance(ctx).getReadableDatabase().query("pkg", null, null, null, null, null, null);
				MatrixCursor packageRet=new MatrixCursor(projection, c.getCount());
				c.moveToFirst();
				while(!c.isAfterLast()){
					querySinglePackage(c, packageRet);
					c.moveToNext();
				}
				c.close();
				return packageRet;
			}else{
				MatrixCursor ret=queryCache.get(docId);
				// A cached cursor is reused only when the caller asks for exactly the same columns
				// in the same order.
				if(ret!=null && Arrays.equals(projection, ret.getColumnNames()))
					return ret;
				
				final PackageInfo pi=pm.getPackageInfo(docId, 0);
				final ZipFile zipFile=new ZipFile(pi.applicationInfo.publicSourceDir);
				// once the background thread owns the zip file it closes nothing here
				boolean handedOff=false;
				try{
					// Capacity ecount+1 leaves room for the APK row plus one row per entry. With
					// 1200 entries, limit is 500, so 500 rows are added now and the other 700 by
					// the thread.
					final int ecount=zipFile.size();
					final int limit= ecount<500? ecount : 500;
					final MatrixCursor cursResult=new MatrixCursor(projection, ecount+1);
					queryApkFile(docId, cursResult);
					Enumeration<? extends ZipEntry> es=zipFile.entries();
					for(int i=0;i<limit;++i){
						ZipEntry ze=es.nextElement();
						querySingleResource(docId+"/"+ze.getName(), pi, zipFile, ze, cursResult);
					}
					// handedOff is set before the thread starts, so the finally block leaves the
					// zip open for the thread, which still reads from its enumeration.
					if(limit<ecount){
						// The cursor is returned at once, marked as loading and carrying a
						// notification uri for this package's children.
						cursResult.loading=true;
						final Uri uri=DocumentsContract.buildChildDocumentsUri(PackageDocumentsProvider.AUTHORITY, docId);
						cursResult.setNotificationUri(ctx.getContentResolver(), uri);
						handedOff=true;
						new Thread(){
							@Override
							public void run(){
								while(es.hasMoreElements()){
									ZipEntry ze=es.nextElement();
									querySingleResource(docId+"/"+ze.getName(), pi, zipFile, ze, cursResult);
								}
								try{
									zipFile.close();
								}catch(IOException e){
									e.printStackTrace();
								}
								// After all entries are added the zip is closed, the cursor is
								// cached and the child uri is notified, so a later query with the
								// same projection gets the full cursor from the cache.
								cursResult.loading=false;
								queryCache.put(docId, cursResult);
								getContext().getContentResolver().notifyChange(uri, null);
							}
						}.start();
					}
					return cursResult;
				}finally{
					if(!handedOff)
						zipFile.close();
				}
			}
		}catch(Throwable t){
			FileNotFoundException fnfe=new FileNotFoundException(docId);
			fnfe.initCause(t);
			throw fnfe;
		}
	}

	@Override
	public ParcelFileDescriptor openDocument(String docId, String mode, CancellationSignal sig) throws FileNotFoundException{
		// An id ending in "/ " is the APK itself: "a.b/ " loses its last two characters to give
		// "a.b", whose APK path is opened read-only.
		if(docId.endsWith("/ ")){// apk file
			try{
				PackageInfo pi=getContext().getPackageManager().getPackageInfo(docId.substring(0, docId.length()-2), 0);
				return ParcelFileDescriptor.open(new File(pi.applicationInfo.publicSourceDir), ParcelFileDescriptor.MODE_READ_ONLY);
			}catch(Throwable t){
				t.printStackTrace();
				FileNotFoundException fnfe=new FileNotFoundException(docId);
				fnfe.initCause(t);
				throw fnfe;
			}
		}
		// Every other id is an entry inside the APK and is opened by PackageContentsProvider.
		return PackageContentsProvider.openFile(getContext(), docId, mode);
	}

	@Override
	public boolean isChildDocument(String parentDocId, String docId){
		// Every id is under the root. Otherwise a slash is appended when missing, so parent "a.b"
		// covers "a.b/res/x.png" but not "a.bc/x".
		if(".".equals(parentDocId))
			return true;
		return docId.startsWith(!parentDocId.endsWith("/")?parentDocId+"/":parentDocId);
	}

	@TargetApi(26)
	@Override
	public Path findDocumentPath(String parentDocumentId, String docId) throws FileNotFoundException {
		List<String> path = new ArrayList<String>();
		int index=docId.indexOf('/');
		String packageId=index==-1 ? null : docId.substring(0, index);
		// The path runs down from the given parent. With no parent or the root it starts at ".",
		// then adds the package when the id has a slash, then the id itself, so "a.b/res/x.png"
		// with no parent gives [".", "a.b", "a.b/res/x.png"]. A package id may only be its own
		// parent, an entry only its package, and any other parent throws.
		if(parentDocumentId==null || ".".equals(parentDocumentId)){
			path.add(".");
		}else if(index==-1){
			if(parentDocumentId.equals(docId))
				;
			else
				throw new FileNotFoundException();
		}else if(parentDocumentId.equals(packageId))
			;
		else
			throw new FileNotFoundException();
		
		if(index!=-1)
			path.add(packageId);
		path.add(docId);
		
		return new Path("r", path);
	}
	
	@Override
	public AssetFileDescriptor openDocumentThumbnail(String docId, Point desiredSize, CancellationSignal sig)
			throws FileNotFoundException {
		Log.d("_desiredsize", desiredSize.toString());
		try{
			int index=docId.indexOf('/');
			if(index==-1){//request package thumbnail
				// For a package id, the icon resource, or the platform default icon when there is
				// none, is resolved through TypedValue to its file path inside the APK, and that
				// entry is opened through openDocument.
				Context context=getContext().createPackageContext(docId, 0);
				ApplicationInfo ai=context.getApplicationInfo();
				int iconId;
				if(ai==null || ai.icon==0){
					iconId=android.R.drawable.sym_def_app_icon;
				}else{
					iconId=ai.icon;
				}
				TypedValue tv=new TypedValue();
				context.getResources().getValue(iconId, tv, true);
				return new AssetFileDescriptor(openDocument(docId+"/"+tv.string, "r", null), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
			}
			// XML entries are inflated as a drawable. If that fails, the entry is parsed again as
			// a color state list whose default color fills the image, and the result is drawn at
			// the requested size.
			if(docId.toLowerCase().endsWith(".xml")){//xml .. try render it
				Context context=getContext().createPackageContext(docId.substring(0, index), 0);
				AssetManager am=context.getAssets();
				XmlResourceParser parser=am.openXmlResourceParser(docId.substring(index+1));
				Drawable d;
				try{
					d=Drawable.createFromXml(context.getResources(), parser);
				}catch(Throwable t){
					parser.close();
					parser=context.getAssets().openXmlResourceParser(docId.substring(index+1));
					d=new ColorDrawable( ColorStateList.createFromXml(context.getResources(), parser).getDefaultColor());
				}
				d.setBounds(0, 0, desiredSize.x, desiredSize.y);
				parser.close();
				Bitmap bit=Bitmap.createBitmap(desiredSize.x, desiredSize.y, Bitmap.Config.ARGB_8888);
				d.draw(new Canvas(bit));
				// The PNG goes to a file named after the current thread id, which is opened and
				// then deleted; the open descriptor can still read the data after the deletion.
				File f=new File(getContext().getFilesDir()+File.separator+Long.toString(Thread.currentThread().getId()));
				FileOutputStream fos=new FileOutputStream(f);
				bit.compress(Bitmap.CompressFormat.PNG, 0, fos);
				bit.recycle();
				fos.close();
				AssetFileDescriptor ret=new AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
				f.delete();
				return ret;
			}
			// Other entries are returned as their raw content rather than a rendered image.
			return new AssetFileDescriptor(PackageContentsProvider.openFile(getContext(), docId, "r"), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		}catch(Throwable t){
			// Every failure is logged and turned into FileNotFoundException.
			t.printStackTrace();
			throw new FileNotFoundException();
		}
	}
}

/*
 * Read-only provider that serves installed packages' APKs and the zip entries inside them, under
 * paths of the form package name then entry path. openFile copies a requested entry out of the APK
 * into a temporary file and returns a descriptor to it, or opens the APK itself when only a
 * package is named. getType and getFileType derive the MIME type from the name, and for .xml
 * entries also from their first byte. insert, delete and update all throw SecurityException.
 */
package by4a.reflect;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import by4a.util.FileType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PackageContentsProvider extends ContentProvider
{
    /**
     * Set in onCreate; BinaryXmlParser checks URIs against it to recognise paths of this provider.
     */
    public static String prefix; // contains content://packagename/
	
	@Override
	public boolean onCreate() {
	    prefix = ContentResolver.SCHEME_CONTENT + "://" + getContext().getPackageName() + '/';
		return true;
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No rows are ever served: with no selection the cursor is empty with the requested
		// columns, otherwise the result is null.
		if (selection != null) return null;
		return new MatrixCursor(projection);
	}

	@Override
	public String getType(Uri uri) {
        return getFileType(getContext(), null, null, null, uri.getPath());
	}

	/** @param pkgInfo optional, looked up from the first path element if null
	 * @param zipfile optional zip file to read the entry from
	 * @param zipentry optional ZipEntry */
	public static String getFileType(Context c, PackageInfo pkgInfo, ZipFile zipfile, ZipEntry zipentry, String path) {
		// Return the MIME type based on extension of the file; binary xml is detected by its first byte.
		if (path.charAt(0) == '/') {
			path = path.substring(1);
		}
		String contentType;
		// Example: an entry under res/drawable-hdpi whose first byte is 3 gets
		// image/vnd.android.xml, and one under res/layout gets application/vnd.android.xml. Text
		// XML and other files are typed by their name.
		if (path.toLowerCase().endsWith(".xml")) {
			int detected_magic = firstByteOfZipEntry(c, pkgInfo, zipfile, zipentry, path);
			if (detected_magic == 3) {
				String withoutPackageName = path.substring(path.indexOf('/')+1);
				boolean vdrawable = withoutPackageName.startsWith("res/drawable");
				boolean vcolor = withoutPackageName.startsWith("res/color");
				boolean vmipmap = withoutPackageName.startsWith("res/mipmap");
				contentType = (vdrawable||vcolor||vmipmap) ? "image/vnd.android.xml" : "application/vnd.android.xml";
			} else {
				contentType = FileType.mimeForFilenameOrDefault(c, path);
			}
		} else {
			contentType = FileType.mimeForFilenameOrDefault(c, path);
		}
        return contentType;
	}

	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		throw new SecurityException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new SecurityException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new SecurityException();
	}

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
    	return openFile(getContext(), uri.getPath(), mode);
    }

    /** @return return first byte of the zip entry */
    private static byte firstByteOfZipEntry(Context c, PackageInfo pkgInfo, ZipFile zis, ZipEntry zipentry, String path) {
    	// Returns 0 when the package, APK or entry can't be read, which sends the caller to the
    	// name-based type. An empty entry gives -1, since read reports end of stream. Only a zip
    	// opened here is closed here.
    	byte detected_magic = 0;
		ZipFile zipfile = null;
		try {
    		String[] elems = path.split("/", 2);
    		String packagename = elems[0];
    		if (pkgInfo == null)
    			pkgInfo = c.getPackageManager().getPackageInfo(packagename, 0);
    		if (zis == null) {
    			zipfile = new ZipFile(pkgInfo.applicationInfo.publicSourceDir);
    			zis = zipfile;
    		}
    		if (zipentry == null) {
    			zipentry = zis.getEntry(elems[1]);
    		}
    		InputStream is = zis.getInputStream(zipentry);
    		detected_magic = (byte)is.read();
			is.close();
		} catch (final Throwable e) {
			e.printStackTrace();
    	}
    	if (zipfile != null) {
    		try {
    			zipfile.close();
    		} catch (final Throwable e) {
    			e.printStackTrace();
    		}
    	}
    	return detected_magic;
    }

    /**
     * The path is package/entry with an optional leading slash; any mode other than r is rejected
     * before the package is looked up.
     */
    public static ParcelFileDescriptor openFile(Context c, String path, String mode) throws FileNotFoundException
    {
    	if (path.startsWith("/")) path = path.substring(1);
        if (!mode.equals("r"))
            throw new SecurityException("Cannot write to this provider");
        ZipFile members = null;
        FileOutputStream fos = null;
        try
        {
            String[] argument = path.split("/", 2);
            PackageInfo pkgInfo = c.getPackageManager().getPackageInfo(argument[0], 0);
            // Only a package name was given, so the APK itself is opened read-only.
            if (argument.length != 2) {
                return ParcelFileDescriptor.open(new File(pkgInfo.applicationInfo.publicSourceDir), ParcelFileDescriptor.MODE_READ_ONLY);
            }
            members = new ZipFile(pkgInfo.applicationInfo.publicSourceDir);
            ZipEntry myEntry = members.getEntry(argument[1]);
            InputStream is = members.getInputStream(myEntry);
            // the entry is copied to a temporary file that is deleted once opened
            String cacheFileName = c.getFilesDir() + File.separator + Long.toString(Thread.currentThread().getId());
            File outputFile = new File(cacheFileName);
            fos = new FileOutputStream(cacheFileName);
            long size = myEntry.getSize();
            // Entries up to 10000 bytes are read into one buffer of their declared size. Larger ones
            // are copied in 10000-byte chunks until end of stream.
            if (size <= 10000)
            {
            	int size32 = (int)size;
                byte[] buffer = new byte[size32];
                int done = 0, nbread;
                while (done < size32 && (nbread = is.read(buffer, done, size32 - done)) != -1)
                    done += nbread;
                fos.write(buffer, 0, done);
            }
            else
            {
                byte[] buffer = new byte[10000];
                int nbread = is.read(buffer,0,buffer.length);
                while(nbread != -1) {
                    fos.write(buffer, 0, nbread);
                    nbread = is.read(buffer,0,buffer.length);
                } 
            }
            fos.close();
            members.close();
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(outputFile, ParcelFileDescriptor.MODE_READ_ONLY);
            // Deleting after opening removes the name while the open descriptor still reads the
            // data, so no copy is left in the files directory.
            outputFile.delete();
            return pfd;
        } catch (Exception e) {
        	e.printStackTrace();
            // Every failure, including a missing package or entry, reaches the client as
            // FileNotFoundException carrying the original message.
            throw new FileNotFoundException(e.toString());
        } finally {
            try { if (fos != null) fos.close(); } catch (IOException ignored) { }
            try { if (members != null) members.close(); } catch (IOException ignored) { }
        }
    }
    
}

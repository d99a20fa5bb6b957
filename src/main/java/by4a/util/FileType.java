/*
 * Maps file names and extensions to MIME types through the platform MimeTypeMap, falling back to
 * an application/x- type built from the extension when the map has none.
 */
package by4a.util;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.util.regex.Pattern;

public class FileType {
    private static MimeTypeMap mimeTypeMap=MimeTypeMap.getSingleton();

    public static String mimeForExtension(Context context, String ext){
        return mimeTypeMap.getMimeTypeFromExtension(ext);
    }

    /**
     * For dir/Photo.XYZ the extension is XYZ; if the map has no type for it, the result is
     * application/x-xyz, and a name without an extension gives null.
     */
    public static String mimeForFilenameOrDefault(Context context, String filename) {
        String ext=extensionFromFilename(context, filename);
        String mime=mimeForExtension(context, ext);
        if (null==mime) {
            mime=defaultMime(ext);
        }

        return mime;
    }

    private static String defaultMime(String ext) {
        String ret=null;
        if(null!=ext && 0!=ext.length()){
            ret=("application/x-" + ext.toLowerCase());
        }
        return ret;
    }

    public static String extensionFromFilename(Context context, String filename) {
        // Only the part after the last slash is searched, so a.b/c gives an empty string and
        // archive.tar.gz gives gz.
        int sepIdx=filename.lastIndexOf('/');
        if (sepIdx>=0) {
            filename=filename.substring(1+sepIdx);
        }

        int extIdx=filename.lastIndexOf('.');
        String ext="";
        if (extIdx>=0) {
            ext=filename.substring(1 + extIdx);
        }

        return ext;
    }

    /**
     * Accepts only whole lowercase type/subtype pairs made of digits, letters, plus, dot and
     * hyphen.
     */
    public static final Pattern pattern_mime=Pattern.compile("^([0-9a-z+.-]+)/([0-9a-z+.-]+)$");
}

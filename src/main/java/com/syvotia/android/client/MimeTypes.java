/*
 * Maps file extensions to mime types through Android's MimeTypeMap.
 */
package com.syvotia.android.client;

import android.webkit.MimeTypeMap;

public class MimeTypes {

    /** The mime type for a file extension, or null when unknown */
    public static String lookupMimeType(String ext) {
        if (ext == null) {
            return null;
        }
        // Lower-cased first, e.g. "JPG" is looked up as "jpg".
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
    }
}

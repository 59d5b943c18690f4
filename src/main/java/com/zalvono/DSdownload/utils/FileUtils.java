/*
 * Resolves a display name for a content Uri and copies the Uri's bytes into the app cache
 * directory, returning a file Uri to the copy. copyContentFile relies on getDisplayName, which
 * queries the content resolver for the DISPLAY_NAME column. When that yields nothing,
 * getDisplayName falls back to a default name chosen from the MIME type.
 */
package com.zalvono.DSdownload.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    public static final String TAG = "FileUtils";

    private static final String DEFAULT_TORRENT_FILE_NAME = "download.torrent";
    private static final String DEFAULT_NZB_FILE_NAME = "download.nzb";
    /**
     * Has the same value as the torrent default and is used when the MIME type is empty or not
     * recognised.
     */
    private static final String DEFAULT_FILE_NAME = "download.torrent";

    /**
     * Copies the content into the cache directory under its display name and returns a file Uri to
     * the copy. Failures of the name check, the copy and the closing of streams throw.
     */
    public static Uri copyContentFile(Context context, Uri uri, String mimeType) throws IOException {

        File cacheDir = context.getCacheDir();
        // getName strips any path segments from the reported name, so a name like "a/b.torrent"
        // becomes "b.torrent".
        String fileName = new File(getDisplayName(context, uri, mimeType)).getName();
        File targetFile = new File(cacheDir, fileName);
        // Canonicalising resolves names such as "..", so the parent check below rejects any target
        // that lands outside the cache directory.
        File targetParent = targetFile.getCanonicalFile().getParentFile();
        if (targetParent == null || !targetParent.equals(cacheDir.getCanonicalFile())) {
            throw new IOException("Invalid file name: " + fileName);
        }
        String filePath = targetFile.getPath();
        Log.i(TAG, " copyContentFile filePath: " + filePath);
        FileOutputStream fs = null;
        InputStream inputStream = null;
        try {
            fs = new FileOutputStream(targetFile);
            // Copies in 4 KB chunks until read returns -1; any failure, including a failed open,
            // is rethrown as an IOException that wraps the cause.
            inputStream = context.getContentResolver().openInputStream(uri);
            byte[] buffer = new byte[1024 * 4];
            int current;
            while ((current = inputStream.read(buffer)) != -1) {
                fs.write(buffer, 0, current);
            }
            fs.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (fs != null) {
                fs.close();
            }
        }
        return Uri.fromFile(targetFile);
    }

    public static String getDisplayName(Context context, Uri uri, String mimeType) {
        return getDisplayName(context, uri, mimeType, true);
    }

    /**
     * When isFromCache is false the result may be null, because no default is substituted for a
     * missing name.
     */
    public static String getDisplayName(Context context, Uri uri, String mimeType, boolean isFromCache) {
        String fileName = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null,
                    null, null);
            // Only the first row is read; query errors are logged and swallowed, which leaves
            // fileName null.
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor
                        .getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                fileName = cursor.getString(nameIndex);
                Log.i(TAG, "Display Name: " + fileName);
            }
        } catch (Exception e) {
            Log.e(TAG, " getDisplayName exception : " + e);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (isFromCache && TextUtils.isEmpty(fileName)) {
            if (TextUtils.isEmpty(mimeType)) {
                fileName = DEFAULT_FILE_NAME;
            } else {
                // Matching by suffix means "application/x-bittorrent" picks the torrent name,
                // while an unmatched type such as "text/plain" gets DEFAULT_FILE_NAME.
                if (mimeType.endsWith("torrent")) {
                    fileName = DEFAULT_TORRENT_FILE_NAME;
                } else if (mimeType.endsWith("nzb")) {
                    fileName = DEFAULT_NZB_FILE_NAME;
                } else {
                    fileName = DEFAULT_FILE_NAME;
                }
            }
        }
        return fileName;
    }
}

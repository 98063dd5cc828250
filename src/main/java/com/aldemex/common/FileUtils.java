package com.aldemex.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked Uri into a File that can be uploaded. A file Uri gives the file itself; a content
 * Uri (the system audio picker) is copied into its own folder in the cache under the document's
 * display name, so the file's name is the one the user picked, and two picked documents of the
 * same name don't overwrite each other's copy while the first is still uploading.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    public static File getFile(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return copyToCache(context, uri);
        }
        // file:// (or a plain path): the path itself.
        return new File(uri.getPath());
    }

    private static File copyToCache(Context context, Uri uri) {
        File folder = new File(context.getCacheDir(), Uri.encode(uri.toString()));
        folder.mkdirs();
        File file = new File(folder, getDisplayName(context, uri));
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                throw new java.io.FileNotFoundException("no content for " + uri);
            }
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        } catch (Exception e) {
            // The caller still gets the File; the upload then fails on reading it.
            Log.e(TAG, "copy failed: " + e.toString());
            file.delete();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        return file;
    }

    private static String getDisplayName(Context context, Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "no display name: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        // Only a plain name is used, so the copy stays inside the cache folder.
        if (name != null) {
            name = new File(name).getName();
        }
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
            name = "file";
        }
        return name;
    }
}

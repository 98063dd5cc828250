package com.aldemex.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Downloads the signed-in user's own picture (avatar.medium) and keeps it as images/me.jpg in the
 * app's private storage through Utils.imageSaveToInternalStorage; Profile shows it from there.
 */
public class AsyncLoadUserImage extends AsyncTask<String, Void, String> {

    private static final String TAG = "AsyncLoadUserImage";

    private Context mContext;

    public AsyncLoadUserImage(Activity activity) {
        this.mContext = activity.getApplicationContext();
    }

    @Override
    protected String doInBackground(String... params) {
        if (params.length == 0 || params[0] == null || params[0].isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Utils.recoverImageFromUrl(params[0]);
            // An empty array means the picture could not be read.
            Bitmap bitmap = bytes.length == 0 ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                Log.e(TAG, "image not loaded: " + params[0]);
                return null;
            }
            return Utils.imageSaveToInternalStorage(bitmap, mContext);
        } catch (Exception e) {
            Log.e(TAG, "image not loaded: " + e.toString());
            return null;
        }
    }
}

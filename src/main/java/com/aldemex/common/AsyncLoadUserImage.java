package com.aldemex.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "image not loaded: HTTP " + connection.getResponseCode() + " for " + params[0]);
                return null;
            }
            inputStream = connection.getInputStream();
            byte[] bytes = Utils.getBytes(inputStream);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                Log.e(TAG, "not an image: " + params[0]);
                return null;
            }
            return Utils.imageSaveToInternalStorage(bitmap, mContext);
        } catch (Exception e) {
            Log.e(TAG, "image not loaded: " + e.toString());
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

package com.aldemex.common;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.aldemex.model.Chat;
import com.aldemex.model.Contact;


/**
 * Downloads a small avatar (a contact's, mode 1) or a chat picture (a one-to-one chat's peer or a
 * group icon, mode 2) and keeps the image bytes in the avatar column of that contact's or chat's
 * row, which getAllUsers and getAllChats read into User.image.
 */
public class AsyncTaskLoadImage extends AsyncTask<String, Void, byte[]> {

    private static final String TAG = "AsyncTaskLoadImage";

    private Context mContext;
    private Contact contact;
    private Chat chat;
    private int mode;

    public AsyncTaskLoadImage(Context context, Contact contact, int mode) {
        this.mContext = context.getApplicationContext();
        this.contact = contact;
        this.mode = mode;
    }

    public AsyncTaskLoadImage(Context context, Chat chat, int mode) {
        this.mContext = context.getApplicationContext();
        this.chat = chat;
        this.mode = mode;
    }

    @Override
    protected byte[] doInBackground(String... params) {
        if (params.length == 0 || params[0] == null || params[0].isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Utils.recoverImageFromUrl(params[0]);
            // Only bytes that decode to a picture are kept, since the readers decode them with
            // Utils.getImage.
            if (bytes.length == 0 || BitmapFactory.decodeByteArray(bytes, 0, bytes.length) == null) {
                Log.e(TAG, "image not loaded: " + params[0]);
                return null;
            }
            return bytes;
        } catch (Exception e) {
            Log.e(TAG, "image not loaded: " + e.toString());
            return null;
        }
    }

    @Override
    protected void onPostExecute(byte[] bytes) {
        // Runs on the main thread, so after the caller's db.addUser / db.addChat that follows
        // execute() in the same callback; addUser would otherwise clear the stored image.
        if (bytes == null) {
            return;
        }
        try {
            DatabaseHandler db = new DatabaseHandler(mContext);
            if (mode == 1 && contact != null) {
                db.updateContactImage(contact, bytes);
            } else if (mode == 2 && chat != null) {
                db.updateChatImage(chat, bytes);
            } else {
                Log.e(TAG, "unknown mode " + mode);
            }
            // The update methods leave the database open.
            db.close();
        } catch (Exception e) {
            Log.e(TAG, "image not stored: " + e.toString());
        }
    }
}

/*
 * Static helpers for an Android client, grouped around one SharedPreferences file for tokens,
 * badge counts, tones and a language index, plus the application object for the user, contacts and
 * nicknames. Other helpers load or encode images, format timestamps, size a ListView to its rows,
 * delete files through MediaStore, and build a random room id. getNewAccessToken is the only
 * instance method: it posts the stored refresh token and blocks until the reply, so it must run
 * off the main thread. Each preference getter has a matching setter that writes with commit, so a
 * value is on disk before the setter returns.
 */
package com.aldemex.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.aldemex.R;
import com.aldemex.model.Contact;
import com.aldemex.model.Meta;
import com.aldemex.model.Tone;
import com.aldemex.model.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Utils {

    /**
     * Reads the locale code from the application's settings, falling back to "en" when none is
     * stored, and applies it to this context's resources.
     */
    public static void setLanguage(Context ctx) {
        String lang = TelefonApplication.getSettings(ctx).getString(KeyValues.LOCALE, "en");
        setLang(ctx, lang);
    }

    /**
     * Changes both the JVM default Locale and the resources' configuration, so formatters that use
     * Locale.getDefault, such as getDate, follow the same language.
     */
    private static void setLang(Context ctx, String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = ctx.getResources();
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }


    /**
     * Returns an empty string when no token is stored, which is also what clearTokens leaves
     * behind, so callers cannot tell a cleared token from one never saved.
     */
    public static String getAccessToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KeyValues.ACCESS_TOKEN, "");
    }

    public static String getRefreshToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KeyValues.REFRESH_TOKEN, "");
    }

    /**
     * A null context yields 0 rather than throwing; the setter below likewise does nothing for
     * null.
     */
    public static int getBadgeCount(Context context) {
        if(context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getInt(KeyValues.BADGE_COUNT, 0);
        }
        return 0;
    }

    public static void setBadgeCount(int count, Context context) {
        if(context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            sharedPreferences.edit().putInt(KeyValues.BADGE_COUNT, count).commit();
        }
    }

    public static int getMissBadgeCount(Context context) {
        if(context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getInt(KeyValues.MISS_BADGE_COUNT, 0);
        }
        return 0;
    }

    public static void setMissBadgeCount(int count, Context context) {
        if(context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            sharedPreferences.edit().putInt(KeyValues.MISS_BADGE_COUNT, count).commit();
        }
    }

    /**
     * Overwrites both tokens with empty strings instead of removing the keys; each commit writes
     * synchronously, access token first.
     */
    public static void clearTokens(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(KeyValues.ACCESS_TOKEN, "").commit();
        sharedPreferences = context.getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(KeyValues.REFRESH_TOKEN, "").commit();
    }



    /**
     * The activity's Application must be a TelefonApplication or the cast throws; every user,
     * contact and nickname accessor here relies on this.
     */
    public static void updateGlobalUser(Activity activity, User user) {
        ((TelefonApplication)activity.getApplication()).setUser(user);
    }

    public static User getGlobalUser(Activity activity) {
        return ((TelefonApplication)activity.getApplication()).getUser(activity);
    }


    public static void updateContacts(Activity activity, List<Contact> contactList) {
        ((TelefonApplication)activity.getApplication()).setContactList(contactList);
    }

    public static List<Contact> getContacts(Activity activity) {
        return ((TelefonApplication)activity.getApplication()).getContactList(activity);
    }

    /**
     * When errors has no entry for property_name, errorMsg stays null and setError(null) clears
     * any earlier error on the field; views that are not EditText are left untouched.
     */
    public static void showValidationError(View view, JsonObject errors, String property_name) {
        String errorMsg = null;
        if(errors.has(property_name)) {
            errorMsg = errors.get(property_name).getAsString();
        }
        if(view instanceof EditText) {
            ((EditText)view).setError(errorMsg);
        }
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The dialog cannot be cancelled by the user, so the caller has to dismiss it once the work
     * finishes.
     */
    public static ProgressDialog getProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context, R.style.AlertDialogTheme);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getResources().getString(R.string.loading));
        return progressDialog;
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect on the bytes produced.
     */
    public static byte[] getImageBytes(Bitmap bm) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        return byteArray;
    }

    /**
     * BitmapFactory returns null when the bytes do not decode to an image.
     */
    public static Bitmap getImage(byte[] byteArray) {
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }

    /**
     * Reads in 1024-byte chunks until end of stream; the stream is not closed here, so the caller
     * keeps ownership of it.
     */
    public static byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Downloads the whole resource into memory and returns its raw bytes.
     */
    public static byte[] recoverImageFromUrl(String url)throws Exception {
        URL image_url = new URL(url);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A malformed URL throws from the constructor above, and a read failure reaches the caller
        // too, so partial bytes are never returned. The stream is closed either way.
        try (InputStream inputStream = image_url.openStream()) {
            byte data[] = new byte[1024];
            int count;
            while ((-1 != (count = inputStream.read(data)))) {
                output.write(data, 0, count);
            }
        }
        return output.toByteArray();
    }
    /**
     * Downloads the resource and returns it as Base64 on a single line, because NO_WRAP omits line
     * breaks; a download that fails gives empty bytes, which encode to an empty string.
     */
    public static String URLEncodeTobase64(String url){
        URL imageUrl = null;
        try {
            imageUrl = new URL(url);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // If the URL was malformed, imageUrl is null and the exception lands in the catch
        // below, so the result is an empty string. The stream is closed either way.
        try (InputStream inputStream = imageUrl.openStream()) {
            byte data[] = new byte[1024];
            int count;
            while ((-1 != (count = inputStream.read(data)))) {
                output.write(data, 0, count);
            }


        }catch (Exception e){

        }
        byte[] imageBytes = output.toByteArray();

        String encodedImage = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
        return encodedImage;
    }





    /**
     * Formats epoch milliseconds in the device's default time zone as a ten-character "yyyy-MM-dd"
     * string.
     */
    public static String getDateOnly(long date){
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        format.setTimeZone(timeZone);
        String dateTime = format.format(new Date(date));

        return dateTime;
    }

    /**
     * Same as getDateOnly but adds hours and minutes on a 24-hour clock, giving a
     * sixteen-character string.
     */
    public static String getDate(long date){
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        format.setTimeZone(timeZone);
        String dateTime = format.format(new Date(date));

        return dateTime;
    }


    public boolean getNewAccessToken(final Context context) {
        // A one-element array lets the anonymous callback write a result that this method can read
        // after the callback returns.
        final boolean[] status = new boolean[1];
        ApiInterface service = ApiClient.getApiToken(context);

        JsonObject json = new JsonObject();
        // The body carries only the stored refresh token, which is empty after clearTokens.
        json.addProperty("refresh_token", Utils.getRefreshToken(context));


        Call<JsonObject> call = service.sendPhoneNumber(json);
        // execute runs the request on the calling thread (so never call this on the main
        // thread) and the callback below is handed its result before this method returns.
        Callback<JsonObject> callback = new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.d("response S", response.raw().toString());
                Log.d("response S", response.body() + "");

                // status is true only when both the HTTP code and meta.code are 200; any other
                // HTTP code leaves it false (a non-2xx reply has no body).
                if (response.code() == 200) {
                    // The reply's "meta" member is parsed separately into a Meta object so that
                    // its own code can be checked.
                    Meta meta = (new Gson()).fromJson(response.body().get("meta"), Meta.class);
                    if (meta.getCode() == 200) {//if access token sent successfully
                        status[0] = true;
                    } else{
                        status[0] = false;
                    }
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d("response F", t.getMessage().toString());

                status[0] = false;

            }
        };
        try {
            callback.onResponse(call, call.execute());
        } catch (Exception e) {
            callback.onFailure(call, e);
        }
        return status[0];
    }

    /**
     * Gives the ListView a fixed height equal to the sum of its row heights plus dividers, so
     * every row shows at once without internal scrolling.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // The list's current width goes into an UNSPECIFIED spec, so rows are measured without a
        // width limit from the list.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;

        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as the convertView, so the adapter may reuse
            // one view for every position; layout params are therefore set only on the first view
            // it returns.
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0){
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The gaps between rows are one fewer than the rows; for example three rows of 100 pixels
        // with 2-pixel dividers give 300 + 2 * 2 = 304.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to the fixed file me.jpg, overwriting any earlier
     * copy, and returns its absolute path as a plain string without a URI scheme.
     */
    public static String imageSaveToInternalStorage(Bitmap bitmapImage, Context context){
        ContextWrapper cw = new ContextWrapper(context);
        // private app directory "images", created if missing
        File directory = cw.getDir("images", Context.MODE_PRIVATE);
        // The same directory and file name are used by deleteImageFromStorage, so both must change
        // together.
        File mypath=new File(directory,"me.jpg");
        String image_path = null;

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(mypath != null){
            Uri fileUri = Uri.parse(mypath.getAbsolutePath());
            image_path = fileUri.toString();
        }

        return image_path;
    }

    /**
     * Builds a 20-character string from a 63-character alphabet using SecureRandom, stores it in
     * KeyValues.roomID as a side effect, and returns it.
     */
    public static String getSaltString() {
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890_";
        StringBuilder salt = new StringBuilder();
        Random rnd = new SecureRandom();
        while (salt.length() < 20) { // length of the random string.
            // nextFloat is in [0, 1), so the index falls in 0 to 62; for example 0.5 * 63 = 31.5,
            // which truncates to 31, the letter 'f'.
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        KeyValues.roomID = salt.toString();
        return KeyValues.roomID;
    }

    /**
     * Deletes the MediaStore row whose DATA column equals the file's absolute path, in the
     * external files collection, and reports success only if the file is gone from disk
     * afterwards.
     */
    public static boolean delete(final Context context, final File file) {
        final String where = MediaStore.MediaColumns.DATA + "=?";
        final String[] selectionArgs = new String[] {
                file.getAbsolutePath()
        };
        final ContentResolver contentResolver = context.getContentResolver();
        final Uri filesUri = MediaStore.Files.getContentUri("external");

        contentResolver.delete(filesUri, where, selectionArgs);

        // A second delete is issued only when the file still exists after the first one.
        if (file.exists()) {
            contentResolver.delete(filesUri, where, selectionArgs);
        }
        return !file.exists();
    }

    /**
     * Removes the image written by imageSaveToInternalStorage; a missing file is simply ignored.
     */
    public static void deleteImageFromStorage(Context context) throws FileNotFoundException {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("images", Context.MODE_PRIVATE);
        File myPath = new File(directory,"me.jpg");
        if(myPath.exists()){
            myPath.delete();
        }
    }

    /**
     * Deletes only the direct children of dir, each through delete, so subdirectories are not
     * walked; any exception, including one from a null listing, is printed and ends the loop.
     */
    public static void deleteDirectory(Context context, File dir) {
        File files[];
        try {
            if(dir.isDirectory()){
                files = dir.listFiles();
                for (File f : files){
                    delete(context, f);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }






    /**
     * Stores the nickname list on the application object, the same way updateContacts stores
     * contacts.
     */
    public static void updateNicknames(Activity activity, List<Contact> list) {
        ((TelefonApplication)activity.getApplication()).setNickNamesList(list);
    }

    public static List<Contact> getNicknames(Activity activity) {
        return ((TelefonApplication)activity.getApplication()).getNickNamesList(activity);
    }

    /**
     * The tone is kept as JSON; when nothing is stored the empty string makes Gson return null, as
     * does a null context.
     */
    public static Tone getNotificationMessageTone (Context context) {
        if(context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            String tone = sharedPreferences.getString(KeyValues.KEY_MESSAGE_TONE, "");
            return new Gson().fromJson(tone, Tone.class);
        } else {
            return null;
        }
    }

    /**
     * Serializes the tone with Gson before storing it, so it reads back through
     * getNotificationMessageTone.
     */
    public static void setNotificationMessageTone(Context context, Tone tone) {
        if(context != null) {
            SharedPreferences sharedPreferences =context.getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            sharedPreferences.edit().putString(KeyValues.KEY_MESSAGE_TONE, new Gson().toJson(tone)).commit();
        }
    }

    /**
     * Same storage scheme as the message tone, but under the ring tone key.
     */
    public static Tone getNotificationRingTone (Context context) {
        if(context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            String tone = sharedPreferences.getString(KeyValues.KEY_RING_TONE, "");
            return new Gson().fromJson(tone, Tone.class);
        } else {
            return null;
        }
    }

    public static void setNotificationRingTone (Context context, Tone tone) {
        if(context != null) {
            SharedPreferences sharedPreferences =context.getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            sharedPreferences.edit().putString(KeyValues.KEY_RING_TONE, new Gson().toJson(tone)).commit();
        }
    }

    /**
     * Returns the stored language selection index, with 0 both when none is saved and when context
     * is null.
     */
    public static int getLanguageValue (Context context) {
        if(context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            return  sharedPreferences.getInt(KeyValues.KEY_SELECT_LANGUAGE_VALUE, 0);
        } else {
            return 0;
        }
    }

    public static void setLanguageValue (Context context, int selectedLanguageValue) {
        if(context != null) {
            SharedPreferences sharedPreferences =context.getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            sharedPreferences.edit().putInt(KeyValues.KEY_SELECT_LANGUAGE_VALUE, selectedLanguageValue).commit();
        }
    }




}

/*
 * Application class that keeps a static instance of itself and, in onCreate, creates the socket.io
 * client for KeyValues.CHAT_HOST; no connect call is made here. The user, contact list and
 * nickname list are stored as Gson JSON strings in the SHARED_PREFERENCES_NAME preferences, and
 * each getter re-reads and parses them on every call. A separate preferences file named
 * KeyValues.APP_NAME is cached statically by getSettings.
 */
package com.aldemex.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldemex.model.Contact;
import com.aldemex.model.User;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.List;

public class TelefonApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static TelefonApplication mInstance;
    /**
     * Cached on the first call, so the context passed to later calls is not used.
     */
    private static SharedPreferences settings = null;

    private User user;

    /**
     * Created once in onCreate and shared process-wide through getSocket; callers are responsible
     * for connecting it.
     */
    private static Socket mSocket;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        try {
            IO.Options opts = new IO.Options();
            mSocket = IO.socket(KeyValues.CHAT_HOST,opts);
        } catch (URISyntaxException e) {
            // A malformed CHAT_HOST makes application startup fail instead of leaving the socket
            // null.
            throw new RuntimeException(e);
        }
    }

    public static synchronized TelefonApplication getInstance() {
        return mInstance;
    }

    public static SharedPreferences getSettings(Context context) {
        if (settings == null)
            settings = context.getSharedPreferences(KeyValues.APP_NAME, MODE_PRIVATE);
        return settings;
    }

    /**
     * Re-parses the stored JSON on every call and overwrites the user field. When nothing is
     * saved, the empty string makes Gson return null, so callers must handle a null user.
     */
    public User getUser(Context context) {

        SharedPreferences sharedref = context.
                getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        String json = sharedref.getString(KeyValues.GLOBAL_USER, "");
        Gson gson = new Gson();
        user = gson.fromJson(json, User.class);
        return user;
    }

    public void setUser(User user) {
        SharedPreferences userPreferences = getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor edit = userPreferences.edit();

        Gson gson = new Gson();
        String json = gson.toJson(user);
        edit.putString(KeyValues.GLOBAL_USER, json);
        // commit writes synchronously, so a getUser call made right after this sees the new value.
        edit.commit();
    }

    public Socket getSocket() {
        return mSocket;
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        // The listener lives in a static field on ConnectivityReceiver, so there is only one at a
        // time and each call replaces the previous one.
        ConnectivityReceiver.connectivityReceiverListener = listener;
    }

    public List<Contact> getContactList(Context context) {
        SharedPreferences sharedref = context.
                getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        String json = sharedref.getString(KeyValues.KEY_CONTACT_LIST, "");
        // The anonymous TypeToken subclass keeps the generic type List<Contact>, which erasure
        // would otherwise lose, so Gson builds Contact objects instead of maps.
        Type listType = new TypeToken<List<Contact>>() {
        }.getType();
        // Returns null when no list has been saved.
        return new Gson().fromJson(json, listType);
    }

    public void setContactList(List<Contact> contactList) {
        SharedPreferences userPreferences = getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor edit = userPreferences.edit();

        Gson gson = new Gson();
        String json = gson.toJson(contactList);
        edit.putString(KeyValues.KEY_CONTACT_LIST, json);
        edit.commit();
    }

    /**
     * Same storage scheme as getContactList, but under KEY_NICKNAMES_LIST.
     */
    public List<Contact> getNickNamesList(Context context) {
        SharedPreferences sharedref = context.
                getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        String json = sharedref.getString(KeyValues.KEY_NICKNAMES_LIST, "");
        Type listType = new TypeToken<List<Contact>>() {
        }.getType();
        return new Gson().fromJson(json, listType);
    }

    public void setNickNamesList(List<Contact> nickNamesList) {
        SharedPreferences userPreferences = getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor edit = userPreferences.edit();

        Gson gson = new Gson();
        String json = gson.toJson(nickNamesList);
        edit.putString(KeyValues.KEY_NICKNAMES_LIST, json);
        edit.commit();
    }
}

package com.aldemex.common;

import android.Manifest;

/**
 * Constants and process-wide flags shared by the screens. The backend's address comes from the
 * system property "telefon.server" (default http://127.0.0.1:8080): REST, uploads and payment
 * pages on that address, the socket.io chat server on the next port.
 */
public class KeyValues {

    public static final String HOST = System.getProperty("telefon.server", "http://127.0.0.1:8080");
    public static final String API_ENDPOINT = HOST + "/api/";
    public static final String CHAT_HOST = HOST.replaceFirst(":(\\d+)$", "") + ":"
            + (Integer.parseInt(HOST.replaceFirst("^.*:", "")) + 1);
    public static final String WEB_RTC_HOST = HOST;

    // Shared preferences: file names and keys.
    public static final String APP_NAME = "telefon_settings";
    public static final String SHARED_PREFERENCES_NAME = "telefon_preferences";
    public static final String LOCALE = "locale";
    public static final String KEY_LOCALE = LOCALE;
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String BADGE_COUNT = "badge_count";
    public static final String MISS_BADGE_COUNT = "miss_badge_count";
    public static final String KEY_MESSAGE_TONE = "message_tone";
    public static final String KEY_RING_TONE = "ring_tone";
    public static final String KEY_SELECT_LANGUAGE_VALUE = "select_language_value";
    public static final String GLOBAL_USER = "global_user";
    public static final String KEY_CONTACT_LIST = "contact_list";
    public static final String KEY_NICKNAMES_LIST = "nicknames_list";

    /** HTTP header that carries the access token. */
    public static final String TOKEN = "Authorization";

    /** Folder under external storage for sent and downloaded files. */
    public static final String folder_main = "telefon";

    public static final String[] MANDATORY_PERMISSIONS = {
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /** "roomID" while no call is going on, else the room of the current call. */
    public static String roomID = "roomID";
    /** "answered" while a call is answered: another call's push is then kept as missed. */
    public static String normalCallStatus = "";
    public static boolean isSpeakerOn = false;
    /** true: the chat list is loaded from the server instead of the local table. */
    public static boolean isNewConversation = false;
    /** true until the contacts tab has loaded the list from the server once. */
    public static boolean isContactRefreshNeeded = true;
}

/*
 * Drives the settings area end to end against the test server. It covers language, logout, account
 * deactivation, profile edits, notification tones, virtual numbers with payment, and screens that
 * nothing else opens. Shared helpers tap a view, wait for the dialog it shows, then press a dialog
 * button and idle the main looper so the posted work runs. Before each test, a content provider
 * and media info for two sounds are registered under the media authority. After each test, the
 * locale, room id and payment flag are reset so later tests start from English and failing
 * payments. Peers are server accounts, and pushes are read back from the server's log.
 */
package com.aldemex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldemex.common.KeyValues;
import com.aldemex.common.MyFirebaseMessagingService;
import com.aldemex.common.TelefonApplication;
import com.aldemex.common.Utils;
import com.aldemex.model.Contact;
import com.aldemex.model.Tone;
import com.aldemex.model.User;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.Push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, account, profile, tones, virtual numbers and payment, and the screens nothing opens. */
public class SettingsTest extends AppTestCase {

    /** The device's media store: two notification sounds, and deleting the file a row names. */
    public static class MediaStandIn extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as ready, so the registration made before each
            // test keeps it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor uses the caller's projection, so the caller must ask for exactly four
            // columns, or addRow throws. Ids 7 and 8 match the two sources set up before each
            // test.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the internal audio URI lists sounds. Any other path, such as the external
            // store, gets an empty cursor.
            if (uri.getPath().contains("internal")) {
                cursor.addRow(new Object[]{7, "Chime", "Chime", "chime"});
                cursor.addRow(new Object[]{8, "Ding", "Ding", "ding"});
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The first selection argument is read as a file path. The call reports 1 row deleted
            // when that file was removed and 0 otherwise, so a missing argument throws.
            return new File(args[0]).delete() ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void deviceParts() {
        Robolectric.setupContentProvider(MediaStandIn.class, "media");
        for (int id = 7; id <= 8; id++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse("content://media/internal/audio/media/" + id)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @After
    public void englishAgain() {
        // The language test switches the app to German, so the locale is put back here for the
        // tests that compare English strings.
        Locale.setDefault(Locale.ENGLISH);
        TelefonApplication.getSettings(RuntimeEnvironment.getApplication()).edit()
                .remove(KeyValues.KEY_LOCALE).commit();
        KeyValues.roomID = "roomID";
        server().setPaymentsSucceed(false);
    }

    /**
     * Returns a poll for waitUntil that is true once the next started activity is the given
     * screen. It consumes implicit intents ahead of it but only peeks the match, so the test can
     * still open that intent afterwards.
     */
    private static Callable<Boolean> started(final Activity from, final Class<? extends Activity> type) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(from).peekNextStartedActivity();
                // Implicit intents (the permission request) are not screens of the app.
                while (next != null && next.getComponent() == null) {
                    shadowOf(from).getNextStartedActivity();
                    next = shadowOf(from).peekNextStartedActivity();
                }
                // While nothing has started, this yields false and the wait keeps polling.
                return next != null && next.getComponent().getClassName().equals(type.getName());
            }
        };
    }

    /** Waits for a new dialog and returns it. */
    private static Dialog nextDialog(final Dialog before) {
        // Identity with the previous latest dialog is what counts as new, and it must be showing;
        // an old dialog that is still open never satisfies the wait.
        waitUntil("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d != before && d.isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog clickForDialog(View view) {
        // The latest dialog is recorded before the click, so a dialog left open from an earlier
        // step is not returned.
        Dialog before = ShadowDialog.getLatestDialog();
        view.performClick();
        return nextDialog(before);
    }

    private static void button(Dialog dialog, int which) {
        // Some screens build the support AlertDialog and others the framework one. Any other
        // Dialog type fails the second cast.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Idling the main looper runs the work posted by the click listener, such as saving a
        // choice or starting an activity, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the dialog's own field and presses its positive button. */
    private static void answer(Dialog dialog, String text) {
        // The field is looked up in the dialog's own window, not the activity's, because the text
        // input lives in the dialog.
        editText(dialog.getWindow().getDecorView()).setText(text);
        button(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Logs in, opens home and its Settings tab. */
    private static HomeActivity settingsTab(Peer me) {
        // Logs the peer in, then opens home with the intent that login started.
        HomeActivity home = open(HomeActivity.class, logIn(me));
        click(home, R.id.bbn_item4);
        // The tab switch goes through a fragment transaction, so the logout row appears only after
        // the transaction runs; the wait covers that.
        waitUntil("the settings tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.findViewById(R.id.llSettingsLogout) != null;
            }
        });
        return home;
    }

    // ---- Settings tab ----

    @Test
    public void settingsTabChangesTheLanguageAndTheAppRestartsInIt() throws Exception {
        HomeActivity home = settingsTab(peer("Polyglot"));
        Dialog languages = clickForDialog(home.findViewById(R.id.llSettingsSelectLanguage));
        ((AlertDialog) languages).getListView().performItemClick(null, 2, 2);
        button(languages, DialogInterface.BUTTON_POSITIVE);
        assertEquals("de", TelefonApplication.getSettings(home).getString(KeyValues.LOCALE, null));
        assertEquals(2, Utils.getLanguageValue(home));
        // The restart clears the task, so the new splash screen comes up in the chosen language.
        // It goes straight to home because the login is still stored.
        Intent restart = nextStarted(SplashActivity.class);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        open(SplashActivity.class, restart);
        HomeActivity again = openNext(HomeActivity.class);
        assertEquals("de", again.getResources().getConfiguration().locale.getLanguage());
        click(again, R.id.bbn_item4);
        // Pending transactions are executed so that the settings tab's views exist before the row
        // is clicked.
        again.getSupportFragmentManager().executePendingTransactions();
        // Confirming without picking an item must keep de, which shows the dialog preselects the
        // stored language instead of the first entry.
        button(clickForDialog(again.findViewById(R.id.llSettingsSelectLanguage)), DialogInterface.BUTTON_POSITIVE);
        assertEquals("de", TelefonApplication.getSettings(again).getString(KeyValues.LOCALE, null));
    }

    /** Pushes to the device so far, after a call from caller to callee (a call to witness marks the end). */
    private static int callPushes(String device, Peer caller, Peer callee, final Peer witness) throws Exception {
        // The witness count before the calls is the baseline. The wait below ends only when the
        // witness, called last, gets its push, and by then the callee's call has already been
        // sent.
        final int before = count(witness.deviceToken());
        for (Peer to : new Peer[]{callee, witness}) {
            // Each call gets a unique room from nanoTime, so repeated runs of this helper are
            // never taken as the same call.
            caller.emit("broadcast_call", new JSONObject().put("to", to.chatKey()).put("from", caller.chatKey())
                    .put("room_id", "room" + System.nanoTime()).put("call_type", 0));
        }
        waitUntil("the witness's push", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(witness.deviceToken()) > before;
            }
        });
        return count(device);
    }

    private static int count(String device) {
        int n = 0;
        for (Push push : server().pushes()) {
            // Tallies the server's recorded pushes whose device token equals the given token.
            n += push.deviceToken.equals(device) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndClearsLocalData() throws Exception {
        Peer me = peer("Leaver");
        Peer caller = peer("Caller");
        Peer witness = peer("Witness");
        caller.connect();
        HomeActivity home = settingsTab(me);
        // This is the token the app registered for pushes, so pushes to the logged-in user arrive
        // at it.
        String device = FirebaseInstanceId.getInstance().getToken();
        int rung = callPushes(device, caller, me, witness);
        // Before logout at least one push reached this device, which makes the unchanged count at
        // the end meaningful.
        assertTrue(rung > 0);
        String token = Utils.getAccessToken(home);
        // Contacts, nicknames, badges, the profile photo and a file in the app's external folder
        // are seeded so that each one can be shown gone after logout.
        Utils.updateContacts(home, Collections.singletonList(new Contact()));
        Utils.updateNicknames(home, Collections.singletonList(new Contact()));
        Utils.setBadgeCount(3, home);
        Utils.setMissBadgeCount(2, home);
        Utils.imageSaveToInternalStorage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), home);
        File folder = new File(Environment.getExternalStorageDirectory(), KeyValues.folder_main);
        folder.mkdirs();
        File sent = new File(folder, "sent.txt");
        new FileOutputStream(sent).close();

        Dialog confirm = clickForDialog(home.findViewById(R.id.llSettingsLogout));
        button(confirm, DialogInterface.BUTTON_POSITIVE);
        waitUntil("login", started(home, LoginActivity.class));
        assertTrue(home.isFinishing());
        // Cleared tokens read back as empty strings, while cleared objects read back as null.
        assertEquals("", Utils.getAccessToken(home));
        assertEquals("", Utils.getRefreshToken(home));
        assertNull(Utils.getGlobalUser(home));
        assertNull(Utils.getContacts(home));
        assertNull(Utils.getNicknames(home));
        assertEquals(0, Utils.getBadgeCount(home) + Utils.getMissBadgeCount(home));
        assertFalse(new File(home.getDir("images", Context.MODE_PRIVATE), "me.jpg").exists());
        assertFalse(sent.exists());
        // The token is copied from before logout so the server can be asked directly; a 401 shows
        // the session ended there.
        me.token = token;
        assertCode(401, me.request("GET", "user", null));
        // The same count as before logout means no push went to this device for the new call, so
        // logout unregistered the token.
        assertEquals(rung, callPushes(device, caller, me, witness));
    }

    // ---- Account ----

    @Test
    public void accountRowsOpenTheirScreensAndDeactivationLocksTheUserOut() throws Exception {
        Peer me = peer("Quitter");
        Peer friend = peer("Friend");
        HomeActivity home = settingsTab(me);
        click(home, R.id.llSettingsChangePassword);
        AccountActivity account = openNext(AccountActivity.class);
        ListView rows = (ListView) account.findViewById(R.id.lvAccountSettings);
        // Rows 0 to 2 open change password, blocked contacts and the deactivation confirmation, in
        // that order.
        rows.performItemClick(null, 0, 0);
        assertNotNull(openNext(ChangePassword.class));
        rows.performItemClick(null, 1, 1);
        assertNotNull(openNext(BlockedContactsActivity.class));
        // The latest dialog is recorded before the row click, because the dialog comes from an
        // item click and not from clickForDialog.
        Dialog before = ShadowDialog.getLatestDialog();
        rows.performItemClick(null, 2, 2);
        button(nextDialog(before), DialogInterface.BUTTON_POSITIVE);
        waitUntil("login", started(account, LoginActivity.class));
        assertTrue(account.isFinishing());
        assertEquals("", Utils.getAccessToken(account));
        assertNull(Utils.getGlobalUser(account));

        LoginActivity login = openNext(LoginActivity.class);
        type(login, R.id.etEmail, me.email);
        type(login, R.id.etPassword, me.password);
        click(login, R.id.btnLogIn);
        // Logging in again with the right credentials is refused with the not-active toast, not a
        // wrong-password error.
        waitUntil("refusal", toast(R.string.user_not_active));
        // The server also answers the friend's conversation-key request for the deactivated number
        // with code 4001.
        assertCode(4001, friend.request("POST", "conversations/key",
                Peer.json("my_virtual_number_id", friend.vnId(), "receiver", me.vnId())));
    }

    // ---- Profile ----

    @Test
    public void profileShowsAndEditsNameStatusPhotoAndSocialLinks() throws Exception {
        Peer me = peer("Profiled");
        HomeActivity home = settingsTab(me);
        click(home, R.id.llSettingsProfile);
        final Profile profile = openNext(Profile.class);
        assertEquals("Profiled", text(profile, R.id.tvContactName));
        assertEquals(me.vn(), text(profile, R.id.tvVirtualNumber));
        assertEquals(me.email, text(profile, R.id.tvEmail));
        // The empty avatar must be the default user drawable; sameAs compares the pixels, not the
        // objects.
        assertTrue(((BitmapDrawable) profile.getResources().getDrawable(R.drawable.user)).getBitmap().sameAs(
                ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.ivContactImage)).getDrawable()).getBitmap()));

        // Editing the name and the status each uses a one-field dialog and ends with the success
        // toast.
        answer(clickForDialog(profile.findViewById(R.id.ivBtnEdit)), "Renamed");
        waitUntil("the new name", toast(R.string.success_update));
        assertEquals("Renamed", text(profile, R.id.tvContactName));
        // Resetting toasts means the next wait needs a new success toast and cannot match the one
        // from the name edit.
        ShadowToast.reset();
        answer(clickForDialog(profile.findViewById(R.id.tvStatus)), "Out fishing");
        waitUntil("the new status", toast(R.string.success_update));
        // The server copy is fetched to prove the edits were saved remotely, and the local user
        // and the label must agree with it.
        JsonObject stored = me.call("GET", "user", null).getAsJsonObject("data");
        assertEquals("Renamed", stored.get("name").getAsString());
        assertEquals("Out fishing", stored.get("intro").getAsString());
        assertEquals("Out fishing", Utils.getGlobalUser(profile).getIntro());
        assertEquals("Out fishing", text(profile, R.id.tvStatus));

        // With both permissions granted up front, item 1 of the picture dialog starts the camera
        // intent directly, without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        AlertDialog source = (AlertDialog) clickForDialog(profile.findViewById(R.id.llEditPic));
        source.getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The camera result carries the bitmap in the data extra; the screen saves it as me.jpg in
        // its private images directory.
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        final File saved = new File(profile.getDir("images", Context.MODE_PRIVATE), "me.jpg");
        waitUntil("the saved photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saved.exists();
            }
        });
        // The uploaded image is fetched from the server's uploads path for this user and must
        // match the saved file byte for byte.
        Response served = new OkHttpClient().newCall(new Request.Builder()
                .url(KeyValues.HOST + "/uploads/profile_images/" + me.userId() + "/m.png").build()).execute();
        assertArrayEquals(Files.readAllBytes(saved.toPath()), served.body().bytes());
        // A freshly opened profile must load the saved 8-pixel-wide photo, not the default
        // picture.
        assertEquals(8, ((BitmapDrawable) ((ImageView) open(Profile.class).findViewById(R.id.ivContactImage))
                .getDrawable()).getBitmap().getWidth());

        ListView links = (ListView) profile.findViewById(R.id.lvExpandable);
        // The list has four link rows. Row 1 is the one edited below.
        assertEquals(4, links.getAdapter().getCount());
        View twitter = links.getAdapter().getView(1, null, links);
        assertEquals("Twitter", ((TextView) twitter.findViewById(R.id.tvChatName)).getText().toString());
        ShadowToast.reset();
        // A value that is not a link is refused with link_invalid. A proper URL is then saved,
        // shown in row 1, stored on the server at index 1, and kept in the local user.
        answer(clickForDialog(twitter), "not a link");
        waitUntil("the refusal", toast(R.string.link_invalid));
        answer(clickForDialog(twitter), "https://twitter.com/profiled");
        waitUntil("the saved link", toast(R.string.success_update));
        assertEquals("https://twitter.com/profiled", ((TextView) links.getAdapter().getView(1, null, links)
                .findViewById(R.id.tvChatMessage)).getText().toString());
        assertEquals("https://twitter.com/profiled", me.call("GET", "user", null).getAsJsonObject("data")
                .getAsJsonArray("user_social_media").get(1).getAsJsonObject().get("link").getAsString());
        assertEquals("https://twitter.com/profiled", Utils.getGlobalUser(profile).getSocialMediaProviders().get(1).getLink());

        // A row without a link, drawn into the recycled Twitter row, shows no link.
        links = (ListView) open(Profile.class).findViewById(R.id.lvExpandable);
        // Row 0 is drawn into the view just made for row 1. The link text must be emptied, so a
        // recycled view does not keep the previous row's link.
        View recycled = links.getAdapter().getView(0, links.getAdapter().getView(1, null, links), links);
        assertEquals("", ((TextView) recycled.findViewById(R.id.tvChatMessage)).getText().toString());
    }

    @Test
    public void profileShowsAUserWithoutNumbersAndItsGalleryNeedsNoCamera() throws Exception {
        // The stored user has an email but empty number and link lists, so the profile must open
        // without a virtual number.
        Utils.updateGlobalUser(open(Profile.class), new Gson().fromJson(
                "{\"email\":\"solo@test.org\",\"virtual_numbers\":[],\"user_social_media\":[]}", User.class));
        Profile profile = open(Profile.class);
        assertEquals("solo@test.org", text(profile, R.id.tvEmail));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ((AlertDialog) clickForDialog(profile.findViewById(R.id.llEditPic))).getListView().performItemClick(null, 0, 0);
        // Camera denied and storage granted are fed back by hand. The gallery, item 0, only needs
        // storage, so it must still start.
        profile.onRequestPermissionsResult(124, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult gallery;
        // Other activities started for a result are skipped until the GET_CONTENT intent is found;
        // a null result fails the assertion after the loop.
        do {
            gallery = shadowOf(profile).getNextStartedActivityForResult();
        } while (gallery != null && !Intent.ACTION_GET_CONTENT.equals(gallery.intent.getAction()));
        assertNotNull(gallery);
        // A picked file that is no picture (a device's decoder gives null) is passed over.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File junk = new File(profile.getCacheDir(), "junk.jpg");
        Files.write(junk.toPath(), "no picture".getBytes());
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));
    }

    // ---- Notification tones ----

    @Test
    public void chosenTonesAreKeptAndUsedByPushesAndTheRingingScreen() throws Exception {
        HomeActivity home = settingsTab(peer("Listener"));
        click(home, R.id.llSettingsNotifications);
        NotificationsActivity screen = openNext(NotificationsActivity.class);
        // With nothing chosen yet, the message tone row shows the default name.
        assertEquals(string(R.string.tone_default), text(screen, R.id.tvMessageToneName));
        AlertDialog tones = (AlertDialog) clickForDialog(screen.findViewById(R.id.llMessageTone));
        tones.getListView().performItemClick(null, 0, 0);
        button(tones, DialogInterface.BUTTON_POSITIVE);
        Tone message = Utils.getNotificationMessageTone(screen);
        assertEquals(message.getName(), text(screen, R.id.tvMessageToneName));
        // The list order is not fixed, so item 0 may be either sound; the stored path must be one
        // of the two provider URIs.
        assertTrue(message.getPath(), message.getPath().matches("content://media/internal/audio/media/[78]"));
        AlertDialog rings = (AlertDialog) clickForDialog(screen.findViewById(R.id.llRingtoneTone));
        rings.getListView().performItemClick(null, 1, 1);
        button(rings, DialogInterface.BUTTON_POSITIVE);
        Tone ring = Utils.getNotificationRingTone(screen);
        assertEquals(ring.getName(), text(screen, R.id.tvRingtone));
        // A newly opened notifications screen shows the same ring tone, which proves the choice
        // was stored.
        assertEquals(ring.getName(), text(open(NotificationsActivity.class), R.id.tvRingtone));

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A push handled by the messaging service must build the test notification channel with
        // the chosen message tone as its sound.
        service.onMessageReceived(new RemoteMessage("server", Collections.<String, String>emptyMap(), "Hello"));
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(Uri.parse(message.getPath()), notifications.getNotificationChannel("test").getSound());
        // The call screen is given the mandatory permissions, then opened with a room and an empty
        // recipient. It must load the chosen ring tone as its default ringtone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(KeyValues.MANDATORY_PERMISSIONS);
        ViewCallActivity ringing = open(ViewCallActivity.class, new Intent().putExtra("room_id", "room9")
                .putExtra("to", ""));
        assertEquals(Uri.parse(ring.getPath()), ringing.defaultRingtone.getUri());
    }

    // ---- Virtual numbers and payment ----

    /** The device's part of the pay form: what a browser does with it, up to the URL the WebView is sent to. */
    private static String submitPayForm(String formUrl) throws Exception {
        // Redirects are not followed, so the final 302 and its Location can be captured instead of
        // fetched.
        OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
        String page;
        try (Response form = browser.newCall(new Request.Builder().url(formUrl).build()).execute()) {
            page = form.body().string();
        }
        // The page must contain a form action and a hidden key field. For action="X" and key value
        // K, key=K is posted to X.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        Matcher key = Pattern.compile("name=\"key\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(page, action.find() && key.find());
        try (Response redirect = browser.newCall(new Request.Builder().url(action.group(1))
                .post(new FormBody.Builder().add("key", key.group(1)).build()).build()).execute()) {
            assertEquals(302, redirect.code());
            // The Location header is the URL the server sends the browser to, which the WebView's
            // client would then receive.
            return redirect.header("Location");
        }
    }

    /** Waits for the key, presses Pay, lets the pay form run and hands its end to the WebView's client. */
    private static WebView pay(final Payment payment) throws Exception {
        // Pay needs the key that the screen fetches after opening, so the button is pressed only
        // once it is set.
        waitUntil("the payment key", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return payment.paymentKey != null;
            }
        });
        click(payment, R.id.btnPay);
        WebView web = payment.wvPayment;
        assertEquals(View.VISIBLE, web.getVisibility());
        String end = submitPayForm(shadowOf(web).getLastLoadedUrl());
        // The form's end URL goes to the screen's WebViewClient as if the page had navigated
        // there.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, end);
        return web;
    }

    @Test
    public void virtualNumbersListCheckAndPayEndsUnpaidWithNothingBought() throws Exception {
        Peer me = peer("Buyer");
        HomeActivity home = settingsTab(me);
        click(home, R.id.llSettingsVirtualNumbers);
        final VirtualNumbers numbers = openNext(VirtualNumbers.class);
        final ListView list = (ListView) numbers.findViewById(R.id.lvVirtualNum);
        waitUntil("the numbers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        // A new account has exactly one number, labeled as the default.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(me.vn() + " (default)", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.tvVirtualNumber)).getText().toString());

        // For a non-negative nanoTime this gives an eight-digit number. For example, a remainder
        // of 345 gives 10000345, and repeated runs differ.
        String wanted = String.valueOf(10000000 + (System.nanoTime() % 90000000));
        Dialog check = clickForDialog(numbers.findViewById(R.id.btnCheckNum));
        answer(check, wanted);
        // The check opens a second dialog for the free number; confirming it starts Payment with
        // the number as reserveId and finishes the list.
        button(nextDialog(check), DialogInterface.BUTTON_POSITIVE);
        Intent toPayment = nextStarted(Payment.class);
        assertEquals(wanted, toPayment.getStringExtra("reserveId"));
        assertTrue(numbers.isFinishing());
        final Payment payment = open(Payment.class, toPayment);
        waitUntil("the price", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The price label is polled until it shows the server's price for the reservation.
                return text(payment, R.id.tvPrice).equals("5.000 KWD");
            }
        });
        WebView web = pay(payment);
        // With failing payments, the client loads the failure URL and hides the WebView, and the
        // screen stays open.
        assertEquals(KeyValues.HOST + "/api/payments/responce?status=failed", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
        assertFalse(payment.isFinishing());
        // Every started activity is drained so that none of them can be the number list, which
        // would mean a purchase.
        for (Intent next; (next = shadowOf(payment).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(next.getComponent()).contains(VirtualNumbers.class.getName()));
        }
        assertEquals(1, me.call("GET", "numbers", null).getAsJsonArray("data").size());
    }

    @Test
    public void numberChecksAddNumberAndOnlyAPaidAnswerBuys() throws Exception {
        Peer me = peer("Checker");
        Peer other = peer("Owner");
        logIn(me);
        VirtualNumbers numbers = open(VirtualNumbers.class);
        // An empty number, another peer's number and a value with letters each get their own
        // refusal toast.
        answer(clickForDialog(numbers.findViewById(R.id.btnCheckNum)), "");
        waitUntil("empty refused", toast(R.string.empty_mobile_field));
        answer(clickForDialog(numbers.findViewById(R.id.btnCheckNum)), other.vn());
        waitUntil("taken", toast(R.string.number_already_taken));
        answer(clickForDialog(numbers.findViewById(R.id.btnCheckNum)), "12ab");
        waitUntil("digits only", toast(R.string.number_invalid_request));
        Dialog check = clickForDialog(numbers.findViewById(R.id.btnCheckNum));
        editText(check.getWindow().getDecorView()).setText("1234567890");
        // The field keeps at most eight characters, so ten typed digits become the first eight.
        assertEquals("12345678", editText(check.getWindow().getDecorView()).getText().toString());

        click(numbers, R.id.btnAddNum);
        Payment unpaid = openNext(Payment.class);
        assertEquals(View.GONE, pay(unpaid).getVisibility());
        assertEquals(1, me.call("GET", "numbers", null).getAsJsonArray("data").size());
        // Payments now succeed. A Payment opened with no reserveId is paid, finishes, and returns
        // to the list, and the account has a second number.
        server().setPaymentsSucceed(true);
        Payment paid = open(Payment.class, new Intent(RuntimeEnvironment.getApplication(), Payment.class));
        pay(paid);
        assertTrue(paid.isFinishing());
        assertNotNull(nextStarted(VirtualNumbers.class));
        assertEquals(2, me.call("GET", "numbers", null).getAsJsonArray("data").size());
    }

    // ---- Screens nothing else opens ----

    @Test
    public void termsOpenRegistrationAndTheUnreachedScreensShowTheirLayouts() {
        TermsAndConditionsActivity terms = open(TermsAndConditionsActivity.class);
        assertEquals(string(R.string.terms_text), text(terms, R.id.tvAnC));
        // Accepting the terms starts registration and closes the terms screen.
        click(terms, R.id.btnTnC);
        assertNotNull(nextStarted(RegistrationActivity.class));
        assertTrue(terms.isFinishing());
        // These two screens are only reached here, so the first text of their layouts is checked
        // to prove they inflate.
        assertEquals(string(R.string.available_numbers), shownText(open(GetAvailableNumbersActivity.class)));
        assertEquals(string(R.string.calling), shownText(open(CallActivity.class)));
    }

    private static String shownText(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The text is taken from the first child of the layout root, so the check depends on that
        // view being a TextView at the top of the layout.
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }
}

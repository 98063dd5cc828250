/*
 * Drives the calls tab, the dial pad, outgoing and incoming calls and message pushes end to end.
 * Peers act as other users through the server, and the app logs in as one more user. Pushes the
 * server records are handed to the app's messaging service as if the device had received them.
 * KeyValues.roomID is set to "roomID" before and after each test, and tests assert it is back to
 * that value after a call ends. pushesSeen is a cursor into the server's push list, so nextPush
 * only returns pushes made during the current test.
 */
package com.aldemex;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldemex.apprtc.CallActivity;
import com.aldemex.common.DatabaseHandler;
import com.aldemex.common.KeyValues;
import com.aldemex.common.MyFirebaseMessagingService;
import com.aldemex.common.Utils;
import com.aldemex.fragments.CallFragment;
import com.aldemex.fragments.ChatFragment;
import com.aldemex.model.Call;
import com.aldemex.model.Message;
import com.aldemex.model.Tone;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import it.sephiroth.android.library.bottomnavigation.BottomNavigation;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.Push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls tab, dial pad, outgoing and incoming calls, message pushes. */
public class CallsTest extends AppTestCase {

    /**
     * Index in server().pushes() of the next push nextPush has not examined. It starts at the list
     * size taken in setup, so pushes from earlier tests are skipped.
     */
    private int pushesSeen;

    @Before
    public void noCallGoingOn() {
        KeyValues.roomID = "roomID";
        // Tests that need a refused permission deny it after this, as the camera test does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(KeyValues.MANDATORY_PERMISSIONS);
        pushesSeen = server().pushes().size();
    }

    @After
    public void ringAsUsual() {
        KeyValues.roomID = "roomID";
        // Undoes the 3000 ms ring time the offline test sets, so later tests ring for 30 seconds.
        server().setRingTimeMillis(30000);
    }

    // ---- helpers ----

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in and opens home, whose socket then announces the user online. */
    private static ActivityController<HomeActivity> home(Peer me) {
        // Home is built from the intent the login screen started it with, so it gets the same
        // extras.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, logIn(me)).setup();
        final String key = me.chatKey();
        // Home counts as ready only once the server sees the user's chat key online, so calls
        // placed afterwards reach an online callee.
        waitUntil("the app online", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server().isOnline(key);
            }
        });
        return home;
    }

    /** The next push of that type the server made for this device (the token login sent). */
    private Push nextPush(final String type) {
        final Push[] found = new Push[1];
        waitUntil("a " + type + " push", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Push> pushes = server().pushes();
                // Moves the cursor past every push it examines, matching or not. Each push is
                // therefore returned at most once, and pushes for other devices or types are
                // skipped for good.
                while (found[0] == null && pushesSeen < pushes.size()) {
                    Push push = pushes.get(pushesSeen++);
                    if (push.deviceToken.equals(FirebaseInstanceId.getInstance().getToken()) && type.equals(push.type())) {
                        found[0] = push;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** The device hands the push to the app's messaging service. */
    private static void deliver(Push push) {
        // Building the service runs its onCreate before onMessageReceived handles the push data. A
        // fresh service is made for each delivery.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("fcm", push.data));
    }

    /** The caller's broadcast_call, as the app sends it; returns the room id. */
    private static String call(Peer caller, Peer callee, int type) throws Exception {
        // nanoTime makes each room id distinct, so a push whose data contains the room belongs to
        // this one call.
        String room = "room" + System.nanoTime();
        // Type 0 is audio and 1 is video, as the tests confirm through the push's call_type and
        // the call screen's labels. The info object carries the caller's name, virtual number and
        // user id.
        caller.emit("broadcast_call", new JSONObject().put("to", callee.chatKey()).put("from", caller.chatKey())
                .put("info", new JSONObject().put("name", caller.name).put("virtual_number", caller.vn())
                        .put("user_id", caller.userId()))
                .put("call_type", type).put("room_id", room));
        return room;
    }

    /** The callee's push for a call is delivered; the ringing screen it starts is opened. */
    private ActivityController<ViewCallActivity> ring(Peer caller, Peer callee, int type, String pushType) throws Exception {
        String room = call(caller, callee, type);
        Push push = nextPush(pushType);
        // The push must name this room, otherwise a push from another call was picked up.
        assertTrue(push.data.get("data").contains(room));
        deliver(push);
        Intent ringing = nextStarted(ViewCallActivity.class);
        // The ringing screen must be for the same room the caller announced.
        assertEquals(room, ringing.getStringExtra("room_id"));
        return Robolectric.buildActivity(ViewCallActivity.class, ringing).setup();
    }

    /** The caller leaves the WebRTC room before an answer, as its call screen does on hang-up. */
    private static void leave(String room) throws Exception {
        // Posts an empty text body to the leave path for the room. The response is closed at once
        // because only the side effect matters.
        new OkHttpClient().newCall(new Request.Builder().url(KeyValues.WEB_RTC_HOST + "/leave/" + room)
                .post(RequestBody.create(MediaType.parse("text/plain"), "")).build()).execute().close();
    }

    /** Waits until the screen finishes itself; the system then destroys it. */
    private static void ended(final ActivityController<? extends Activity> screen) {
        // isFinishing turns true once the screen calls finish. The controller then runs pause,
        // stop and destroy in that order, as the system would.
        waitUntil(screen.get().getClass().getSimpleName() + " to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.get().isFinishing();
            }
        });
        screen.pause().stop().destroy();
    }

    /** Every text shown in the view tree. */
    private static List<String> texts(View view, List<String> into) {
        // Pre-order walk: a view's own text comes before its children's. Buttons and EditTexts
        // count too, because they are TextViews.
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /** The first view of that type in the tree, with that text unless text is null. */
    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        // isInstance also matches subclasses, so asking for TextView can return a Button. A null
        // text matches any text.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the call screen the app started and checks what it shows. */
    private static CallActivity callScreen(String... shown) {
        CallActivity screen = open(CallActivity.class, nextStarted(CallActivity.class));
        // Collects the text of every view under the content root. A failed check then shows all of
        // them in its message.
        List<String> texts = texts(screen.findViewById(android.R.id.content), new ArrayList<String>());
        for (String text : shown) {
            assertTrue(texts + " shows " + text, texts.contains(text));
        }
        return screen;
    }

    /** Hangs up; returns the room of the call. */
    private static String hangUp(CallActivity screen) {
        // Clicks the button labelled exactly "Hang up". The screen must then be finishing with
        // RESULT_OK, with roomID back at "roomID".
        find(screen.findViewById(android.R.id.content), Button.class, "Hang up").performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("roomID", KeyValues.roomID);
        // The room comes from the extra the app started the call screen with, so tests can match
        // it against pushes.
        return screen.getIntent().getStringExtra("org.appspot.apprtc.ROOMID");
    }

    private static int count(List<String> events, String event) {
        int n = 0;
        // Iterates over a copy, so events added during the count do not disturb the loop.
        for (String e : new ArrayList<>(events)) {
            n += e.equals(event) ? 1 : 0;
        }
        return n;
    }

    private static void waitForEvents(final Peer peer, final String event, final int times) {
        waitUntil(peer.name + " to get " + event, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count must be exact, so one extra event of this kind makes the wait time
                // out.
                return count(peer.events, event) == times;
            }
        });
    }

    private static String peerUser(Peer peer) {
        // Builds the JSON passed as the "user" extra to the chat and contact screens from the
        // peer's server ids, name, number and chat key.
        return Peer.json("id", peer.userId(), "name", peer.name, "virtual_no_id", peer.vnId(),
                "virtual_no", peer.vn(), "chat_key", peer.chatKey()).toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<Call> log() {
        return new DatabaseHandler(app()).getAllCalls();
    }

    private static boolean callBadge(Activity home) {
        return ((BottomNavigation) home.findViewById(R.id.navigation)).getBadgeProvider().hasBadge(R.id.bbn_item1);
    }

    private static void selectTab(Activity home, int index) {
        ((BottomNavigation) home.findViewById(R.id.navigation)).setSelectedIndex(index, false);
        // Idling the looper lets the tab switch run its posted work before the caller reads the
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The list's own row at that position, laid out as the screen shows it. */
    private static View row(ListView list, int position) {
        // Lays the list out at 1080 by 1920 so its rows become children. This returns the row the
        // list itself shows, not a detached view built by the adapter.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Adds the caller of a call-log row to contacts under a nickname, from the row's long-press menu. */
    private static void addAsContact(View row, String nickname) {
        // Calls the row's long-click listener directly, then picks item 0 of that menu.
        // latestDialog is read again because the nickname dialog is a new one.
        shadowOf(row).getOnLongClickListener().onLongClick(row);
        latestDialog().getListView().performItemClick(null, 0, 0);
        AlertDialog dialog = latestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText(nickname);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the contact-added toast, so callers check the names only after the add
        // completed.
        waitForToast(R.string.contact_add_s);
    }

    // ---- Calls tab ----

    @Test
    public void theCallsTabListsMissedCallsClearsTheBadgeDeletesAddsAndBlocks() throws Exception {
        Peer me = peer("Logger");
        Peer bob = peer("Bob");
        Peer carl = peer("Carl");
        bob.connect();
        carl.connect();
        ActivityController<HomeActivity> home = home(me);
        // Bob, Carl and Bob ring in turn. Each caller leaves the room unanswered and the ringing
        // screen ends, so three calls are missed and Bob's second call is the newest.
        for (Peer caller : new Peer[]{bob, carl, bob}) {
            ActivityController<ViewCallActivity> ringing = ring(caller, me, 0, "CALLING");
            leave(ringing.get().getIntent().getStringExtra("room_id"));
            ended(ringing);
        }
        // Three misses, both in the database count and in the stored badge count.
        assertEquals(3, new DatabaseHandler(app()).getMissCallCount());
        assertEquals(3, Utils.getMissBadgeCount(app()));
        assertEquals("roomID", KeyValues.roomID);
        home.pause().resume(); // home comes back from under the ringing screens
        assertTrue(callBadge(home.get()));

        // After leaving for tab 1 and coming back to tab 0, the badge must be gone and the stored
        // miss count zero.
        selectTab(home.get(), 1);
        selectTab(home.get(), 0);
        CallFragment tab = (CallFragment) home.get().getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertFalse(callBadge(home.get()));
        assertEquals(0, Utils.getMissBadgeCount(app()));
        ListView list = (ListView) tab.getView().findViewById(R.id.lvCalls);
        assertEquals(3, list.getAdapter().getCount());
        View first = row(list, 0);
        // Row 0 is Bob's latest call. It is shown by virtual number because Bob is not a contact
        // yet.
        assertEquals(bob.vn(), ((TextView) first.findViewById(R.id.tvChatName)).getText().toString());

        // The delete button on row 0 removes the call from both the adapter and the stored log.
        first.findViewById(R.id.delete).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, log().size());

        // After the delete, Carl's call is row 0 and Bob's first call is row 1.
        View carlRow = row(list, 0);
        View bobRow = row(list, 1);
        addAsContact(bobRow, "Bobby");
        assertEquals("Bobby", ((TextView) row(list, 1).findViewById(R.id.tvChatName)).getText().toString());
        // The server's first contact must point at Bob's virtual-number id.
        assertEquals(bob.vnId(), me.call("GET", "contacts", null).getAsJsonArray("data").get(0).getAsJsonObject()
                .getAsJsonObject("number").get("id").getAsInt());

        carlRow.performLongClick();
        // Menu item 1 blocks the caller. Carl's row leaves both the list and the log, and the
        // server lists Carl's number as blocked.
        latestDialog().getListView().performItemClick(null, 1, 1);
        waitForToast(R.string.success_update);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, log().size());
        JsonArray blocked = me.call("GET", "numbers/blocked", null).getAsJsonArray("data");
        assertEquals(carl.vn(), blocked.get(0).getAsJsonObject().get("number").getAsString());
    }

    @Test
    @Config(qualifiers = "w320dp-h160dp") // a short screen: only the newest call is on it
    public void aCallerAddedAsContactLeavesEarlierContactsTheirNicknames() throws Exception {
        Peer me = peer("Keeper");
        Peer ann = peer("Ann");
        Peer bob = peer("Bob");
        me.call("POST", "contacts", Peer.json("number", ann.vn(), "nick_name", "Annie"));
        ann.connect();
        bob.connect();
        ActivityController<HomeActivity> home = home(me);
        for (Peer caller : new Peer[]{ann, bob}) {
            ActivityController<ViewCallActivity> ringing = ring(caller, me, 0, "CALLING");
            leave(ringing.get().getIntent().getStringExtra("room_id"));
            ended(ringing);
        }
        home.pause().resume();
        selectTab(home.get(), 1);
        selectTab(home.get(), 0);
        CallFragment tab = (CallFragment) home.get().getSupportFragmentManager().findFragmentById(R.id.main_container);
        ListView list = (ListView) tab.getView().findViewById(R.id.lvCalls);
        // Bob's call is the newest, so it is adapter position 0. Ann's call, saved earlier as
        // Annie, is position 1.
        View bobRow = list.getAdapter().getView(0, null, list);
        addAsContact(bobRow, "Bobby");
        assertEquals("Bobby", ((TextView) row(list, 0).findViewById(R.id.tvChatName)).getText().toString());
        // Ann's row must keep the nickname she was saved under before Bob was added.
        assertEquals("Annie", ((TextView) row(list, 1).findViewById(R.id.tvChatName)).getText().toString());
    }

    // ---- Dial pad ----

    private static AlertDialog dialPad(CallFragment tab, String keys) {
        // ibAdd opens the dial-pad dialog. Each character is pressed on the key button whose text
        // is exactly that character.
        tab.getView().findViewById(R.id.ibAdd).performClick();
        AlertDialog pad = latestDialog();
        View keyboard = pad.findViewById(R.id.kvDialpad);
        for (char key : keys.toCharArray()) {
            find(keyboard, Button.class, String.valueOf(key)).performClick();
        }
        return pad;
    }

    @Test
    public void theDialPadLooksTheNumberUpAndCallsIt() throws Exception {
        Peer me = peer("Dialer");
        Peer bob = peer("Dialed");
        bob.connect();
        ActivityController<HomeActivity> home = home(me);
        CallFragment tab = (CallFragment) home.get().getSupportFragmentManager().findFragmentById(R.id.main_container);

        // An empty field and the number 0123 fail with their own toasts, and neither attempt is
        // logged.
        dialPad(tab, "").findViewById(R.id.btnCall).performClick();
        waitForToast(R.string.empty_mobile_field);
        dialPad(tab, "0123").findViewById(R.id.btnCall).performClick();
        waitForToast(R.string.number_invalid);
        assertEquals(0, log().size());

        AlertDialog pad = dialPad(tab, bob.vn() + "9");
        // The extra 9 typed after Bob's number is erased with this key, so the field must hold
        // exactly Bob's number.
        find(pad.findViewById(R.id.kvDialpad), Button.class, "\u232B").performClick();
        assertEquals(bob.vn(), ((EditText) pad.findViewById(R.id.password_field)).getText().toString());
        pad.findViewById(R.id.btnCall).performClick();
        String room = hangUp(callScreen(bob.name, bob.vn(), "Audio call (outgoing)", "Speaker: off"));
        // Bob's device must get the audio-call push (type 0) and, after the hang-up, exactly one
        // call_canceled.
        waitForCallPush(bob, room, 0);
        waitForEvents(bob, "call_canceled", 1);
        Call logged = log().get(0);
        assertEquals(bob.vn(), logged.getUser().getVirtual_no());
        // The outgoing call hung up before an answer is logged under Bob's number with status 2,
        // as the chat-call test also checks.
        assertEquals(2, logged.getStatus());
    }

    // ---- Outgoing calls ----

    @Test
    public void audioCallFromAChatAndVideoCallFromAContact() throws Exception {
        Peer me = peer("Caller");
        Peer bob = peer("Called");
        bob.connect();
        home(me);
        // The chat screen is opened with Bob's user JSON and page 1 as extras.
        ChatActivity chat = open(ChatActivity.class, new Intent(app(), ChatActivity.class)
                .putExtra("user", peerUser(bob)).putExtra("page", 1));
        click(chat, R.id.ibCall);
        String room = hangUp(callScreen(bob.name, bob.vn(), "Audio call (outgoing)", "Speaker: off"));
        waitForCallPush(bob, room, 0);
        waitForEvents(bob, "call_canceled", 1);

        ViewContactActivity contact = open(ViewContactActivity.class, new Intent(app(), ViewContactActivity.class)
                .putExtra("user", peerUser(bob)).putExtra("isContact", true));
        click(contact, R.id.ivVideoCall);
        // The video call opens with the speaker on, while the audio call opened with it off.
        room = hangUp(callScreen(bob.name, bob.vn(), "Video call (outgoing)", "Speaker: on"));
        waitForCallPush(bob, room, 1);
        waitForEvents(bob, "call_canceled", 2);

        // The log is newest first: the video call (type 1) is entry 0, and the audio call (type 0)
        // entry 1.
        List<Call> log = log();
        assertEquals(2, log.size());
        assertEquals(1, log.get(0).getType());
        assertEquals(0, log.get(1).getType());
        assertEquals(2, log.get(1).getStatus());
    }

    @Test
    public void aDeniedCameraStartsNoCall() throws Exception {
        Peer me = peer("Shy");
        Peer bob = peer("Unseen");
        logIn(me);
        // The camera is denied after login, on top of the permissions granted in setup.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ChatActivity chat = open(ChatActivity.class, new Intent(app(), ChatActivity.class)
                .putExtra("user", peerUser(bob)).putExtra("page", 1));
        click(chat, R.id.ibVideoCall);
        // answerPrompt reports the denied camera back, and the chat screen must show the
        // permission-error toast.
        answerPrompt(chat);
        assertEquals(string(R.string.permission_error), ShadowToast.getTextOfLatestToast());
        ViewContactActivity contact = open(ViewContactActivity.class, new Intent(app(), ViewContactActivity.class)
                .putExtra("user", peerUser(bob)).putExtra("isContact", true));
        click(contact, R.id.ivVideoCall);
        answerPrompt(contact);
        // After the denial the contact screen stays open.
        assertFalse(contact.isFinishing());
    }

    // ---- Incoming call pushes ----

    @Test
    public void aSilentRingerIsAnswered() throws Exception {
        Peer me = peer("Muted");
        Peer bob = peer("Ringing");
        bob.connect();
        home(me);
        Tone tone = new Tone();
        // This URI is registered with the media player shadow as lasting 1000 ms with no
        // preparation delay, so the ringing screen can play it.
        tone.setPath("content://media/internal/audio/media/7");
        Utils.setNotificationRingTone(app(), tone);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(tone.getPath())), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // the device throws
            }
        });
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        // With the ring volume at 0, answering must still send call_answer and close the ringing
        // screen.
        ActivityController<ViewCallActivity> ringing = ring(bob, me, 0, "CALLING");
        click(ringing.get(), R.id.ivAnswer);
        waitForEvents(bob, "call_answer", 1);
        ended(ringing);
    }

    @Test
    public void anIncomingCallRingsWithTheCallerAndIsAnsweredRejectedOrMissed() throws Exception {
        Peer me = peer("Callee");
        Peer bob = peer("Ringer");
        bob.connect();
        home(me);
        ActivityController<ViewCallActivity> ringing = ring(bob, me, 1, "CALLING");
        // The ringing screen shows the caller's virtual number and the video-call label for type
        // 1.
        assertEquals(bob.vn(), text(ringing.get(), R.id.tvCallerName));
        assertEquals(string(R.string.incoming_video_call), text(ringing.get(), R.id.tvCallType));
        click(ringing.get(), R.id.ivAnswer);
        waitForEvents(bob, "call_answer", 1);
        ended(ringing);
        // After the answer, the call screen shows the caller's name and number and the incoming
        // video label.
        CallActivity talking = callScreen(bob.name, bob.vn(), "Video call (incoming)");

        // While the call goes on, another call rings nothing; after the hang-up it rings.
        call(bob, me, 0);
        Push second = nextPush("CALLING");
        deliver(second);
        // Delivering a call push during a call starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        hangUp(talking);
        // The same push delivered again after the hang-up now starts a ringing screen.
        deliver(second);
        ringing = Robolectric.buildActivity(ViewCallActivity.class, nextStarted(ViewCallActivity.class)).setup();
        assertEquals(string(R.string.incoming_call), text(ringing.get(), R.id.tvCallType));
        // Rejecting sends call_reject to the caller, and roomID must be back at its no-call value.
        click(ringing.get(), R.id.ivReject);
        waitForEvents(bob, "call_reject", 1);
        ended(ringing);
        assertEquals("roomID", KeyValues.roomID);

        // Both the answered and the rejected call are logged with status 0 and Bob's number, and
        // neither counts as missed.
        List<Call> log = log();
        assertEquals(2, log.size());
        for (Call call : log) {
            assertEquals(0, call.getStatus());
            assertEquals(bob.vn(), call.getUser().getVirtual_no());
        }
        assertEquals(0, new DatabaseHandler(app()).getMissCallCount());

        // A call nobody answers rings out on the ringing screen's own timer and counts as missed.
        ringing = ring(bob, me, 0, "CALLING");
        // Moves the looper's clock 25 seconds ahead without real waiting, so the ringing screen's
        // timer fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        ended(ringing);
        // The unanswered call raises the miss badge to 1.
        assertEquals(1, Utils.getMissBadgeCount(app()));
    }

    /** Rules: an offline callee gets OFFLINE_CALLING; a call nobody answers times out as missed. */
    @Test
    public void anOfflineCalleeIsRungByPushAndAnUnansweredCallTimesOutAsMissed() throws Exception {
        Peer me = peer("Away");
        Peer bob = peer("Patient");
        bob.connect();
        logIn(me);
        // The server's ring time drops to 3 seconds; ringAsUsual restores it after the test.
        server().setRingTimeMillis(3000);
        // Home was never opened after login, so the server sends OFFLINE_CALLING, and the ringing
        // screen's intent carries isOffline true.
        ActivityController<ViewCallActivity> ringing = ring(bob, me, 0, "OFFLINE_CALLING");
        assertTrue(ringing.get().getIntent().getBooleanExtra("isOffline", false));
        final String key = me.chatKey();
        // The ringing screen brings the user online by itself; the wait confirms this before the
        // call is left to end.
        waitUntil("the ringing screen online", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server().isOnline(key);
            }
        });
        ended(ringing);
        List<Call> log = log();
        assertEquals(1, log.size());
        // Status 1 marks the missed call, which matches the miss badge of 1.
        assertEquals(1, log.get(0).getStatus());
        assertEquals(1, Utils.getMissBadgeCount(app()));
        assertEquals("roomID", KeyValues.roomID);
    }

    // ---- Message pushes ----

    @Test
    public void aMessagePushIsStoredCountedAndNotifiedAndOpensHome() throws Exception {
        Peer me = peer("Reader");
        Peer bob = peer("Writer");
        bob.connect();
        logIn(me);
        // Sent without a conversation key, unlike the later message that passes the key taken from
        // this push.
        bob.send("Hello there", null, me.chatKey());
        Push push = nextPush("MESSAGE");
        deliver(push);
        String key = new JSONObject(push.data.get("data")).getString("conversation_chat_key");
        // The conversation id sits between '@' and the first '-'. For a key a@42-b, substring(2,
        // 4) gives 42.
        int chatId = Integer.parseInt(key.substring(key.indexOf('@') + 1, key.indexOf('-')));
        List<Message> stored = new DatabaseHandler(app()).getMessagesByConversationId(chatId);
        assertEquals("Hello there", stored.get(stored.size() - 1).getMessage());
        // One unread message gives a badge count of 1 and marks the conversation as new.
        assertEquals(1, Utils.getBadgeCount(app()));
        assertTrue(KeyValues.isNewConversation);

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(bob.name, posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello there", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel with id "test" must play its sound with notification audio usage.
        assertEquals(AudioAttributes.USAGE_NOTIFICATION,
                manager.getNotificationChannel("test").getAudioAttributes().getUsage());
        // The intent saved in the notification opens home on the chats fragment. Home's badge and
        // list must then show the one conversation.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        final ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, tap).setup();
        assertTrue(home.get().getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ChatFragment);
        waitUntil("the chats badge and list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View tab = home.get().getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
                return ((BottomNavigation) home.get().findViewById(R.id.navigation)).getBadgeProvider()
                        .hasBadge(R.id.bbn_item2) && ((ListView) tab.findViewById(R.id.lvChats)).getCount() == 1;
            }
        });

        // Away from home again, a push for the stored chat raises its unread count.
        final DatabaseHandler db = new DatabaseHandler(app());
        // The unread count before the second push, kept for the +1 check.
        final int unread = db.getMsgCount(chatId);
        // Home is destroyed, and the wait confirms the server sees the user offline before the
        // next message is sent.
        home.pause().stop().destroy();
        final String meKey = me.chatKey();
        waitUntil("the app offline", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server().isOnline(meKey);
            }
        });
        // Sent into the existing conversation through its key. The push must raise that chat's
        // unread count by one, leave isNewConversation false and bring the badge to 2.
        bob.send("Again", key, me.chatKey());
        deliver(nextPush("MESSAGE"));
        assertEquals(unread + 1, db.getMsgCount(chatId));
        assertFalse(KeyValues.isNewConversation);
        assertEquals(2, Utils.getBadgeCount(app()));
    }
}

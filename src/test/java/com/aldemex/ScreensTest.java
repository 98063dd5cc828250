/*
 * Smoke-tests the app's screens under Robolectric. The first test follows the launcher intent on a
 * fresh install, from SplashActivity to LoginActivity. The second test logs a peer in and creates
 * a group on the server. It then opens every activity the package declares, giving each one the
 * extras it reads from a map keyed by class name. Last, it swaps each home tab fragment into
 * HomeActivity.
 */
package com.aldemex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.aldemex.common.KeyValues;
import com.aldemex.fragments.CallFragment;
import com.aldemex.fragments.ChatFragment;
import com.aldemex.fragments.ContactFragment;
import com.aldemex.fragments.SettingsFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** Every screen of the manifest opens with the extras its senders pass, and the start works. */
public class ScreensTest extends AppTestCase {

    @Test
    public void withNothingStoredTheLauncherOpensLogin() throws Exception {
        // The launcher intent is resolved from the manifest, so this checks that SplashActivity is
        // the declared entry point before opening it.
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        open(SplashActivity.class, launch);
        // With no stored login, the splash screen goes on to LoginActivity. Finding its log-in
        // button proves that layout was inflated.
        assertNotNull(openNext(LoginActivity.class).findViewById(R.id.btnLogIn));
    }

    @Test
    public void everyActivityAndHomeTabOpens() throws Exception {
        Peer me = peer("Screens");
        Peer other = peer("Other");
        logIn(me);
        Application app = RuntimeEnvironment.getApplication();
        // The group is created through the server so that ViewGroupInfoActivity later gets a real
        // group object, with the other peer as its only receiver.
        JsonArray members = new JsonArray();
        members.add(other.vnId());
        JsonObject group = me.call("POST", "groups", Peer.json("my_virtual_number_id", me.vnId(), "name", "Team",
                "type", "group", "receivers", members)).getAsJsonObject("data");
        // The chat screen and the contact screen both read this same JSON from their user extra.
        JsonObject peerUser = Peer.json("id", other.userId(), "name", other.name, "virtual_no_id", other.vnId(),
                "virtual_no", other.vn(), "chat_key", other.chatKey());

        // Keys are fully qualified class names, to match ActivityInfo.name below. Any activity
        // without an entry is opened with a bare intent.
        Map<String, Intent> intents = new HashMap<>();
        intents.put(ChatActivity.class.getName(), new Intent().putExtra("user", peerUser.toString()).putExtra("page", 1));
        intents.put(ViewContactActivity.class.getName(), new Intent().putExtra("user", peerUser.toString())
                .putExtra("isContact", true).putExtra("page", 2));
        intents.put(ViewGroupInfoActivity.class.getName(), new Intent().putExtra("chat", group.toString())
                .putExtra("isAdmin", true));
        intents.put(AddGroupActivity.class.getName(), new Intent().putExtra("type", "group"));
        intents.put(ForwardChatActivity.class.getName(), new Intent()
                .putStringArrayListExtra("message_unique_keys", new ArrayList<>(Arrays.asList("k1"))));
        // The call extra is hand-built JSON whose nested user holds the other peer's id, number
        // and chat key, so the ringing screen has a caller to parse.
        intents.put(ViewCallActivity.class.getName(), new Intent().putExtra("room_id", "room1").putExtra("isVideo", false)
                .putExtra("to", other.chatKey()).putExtra("name", other.name).putExtra("number", other.vn())
                .putExtra("avatar", "").putExtra("user_id", other.userId()).putExtra("isOffline", false)
                .putExtra("call", "{\"initiated_at\":1,\"type\":0,\"status\":0,\"user\":{\"name\":\"Other\",\"id\":"
                        + other.userId() + ",\"virtual_no\":\"" + other.vn() + "\",\"virtual_no_id\":" + other.vnId()
                        + ",\"chat_key\":\"" + other.chatKey() + "\"}}"));
        // This is the CallActivity of the apprtc package, not com.aldemex.CallActivity. It is
        // given a data URI, a room id and the callee's details.
        intents.put(com.aldemex.apprtc.CallActivity.class.getName(), new Intent().setData(Uri.parse(KeyValues.WEB_RTC_HOST))
                .putExtra("org.appspot.apprtc.ROOMID", "room2").putExtra("org.appspot.apprtc.VIDEO_CALL", true)
                .putExtra("org.appspot.apprtc.AUDIOCODEC", R.string.pref_audiocodec_default)
                .putExtra("to", other.chatKey()).putExtra("toName", other.name).putExtra("toVN", other.vn())
                .putExtra("user_id", other.userId()).putExtra("call_type", 1));
        intents.put(Payment.class.getName(), new Intent().putExtra("reserveId", "12345678"));
        intents.put(HomeActivity.class.getName(), new Intent().putExtra("isDBReset", false));

        // GET_ACTIVITIES fills the activities array, so the loop covers every declared activity,
        // including ones that no flow in the tests reaches.
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            // The intent from the map is reused as is and given its component, so the HomeActivity
            // entry already names a class when it is used again below.
            Intent intent = intents.containsKey(info.name) ? intents.get(info.name) : new Intent();
            intent.setClassName(app, info.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            // setup() runs create, start, resume and visible. A screen that throws or rejects its
            // extras fails here, and the assertion message names it.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            assertNotNull(info.name, activity.getWindow().getDecorView().findViewById(android.R.id.content));
        }

        FragmentActivity home = open(HomeActivity.class, intents.get(HomeActivity.class.getName())
                .setClass(app, HomeActivity.class));
        // Each tab is committed with commitNow so that its view exists before the checks run. Home
        // must still not be finishing after every swap.
        for (Fragment fragment : new Fragment[]{new CallFragment(), new ChatFragment(), new ContactFragment(),
                new SettingsFragment()}) {
            home.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commitNow();
            assertNotNull(fragment.getClass().getName(), fragment.getView());
            assertFalse(home.isFinishing());
        }
    }
}

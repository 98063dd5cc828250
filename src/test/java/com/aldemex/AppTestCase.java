/*
 * Shared helpers for tests that drive the app's screens under Robolectric while the server that
 * ServerRunner provides answers them. Each peer made with peer is kept and closed after the test.
 * Most helpers end in waitUntil, which alternates a main-looper pass with a poll of a condition.
 * Server replies reach the app's callbacks only when the looper runs. UI helpers find views by id
 * and set text, click or send touch events directly. nextStarted reads the queue of activities the
 * app asked to start, and openNext builds the found one.
 */
package com.aldemex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.Mail;
import stubserver.Push;
import stubserver.StubServer;
import testsupport.ServerRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that run the app's screens against the backend stand-in. */
@RunWith(ServerRunner.class)
public abstract class AppTestCase {

    /**
     * JUnit makes a new instance for every test method, so this list holds only the current test's
     * peers.
     */
    private final List<Peer> peers = new ArrayList<>();

    protected static StubServer server() {
        return ServerRunner.server;
    }

    @After
    public void closePeers() {
        for (Peer peer : peers) {
            peer.close();
        }
    }

    /** A new user on its own device (REST and socket.io client). */
    protected Peer peer(String name) throws Exception {
        Peer peer = Peer.signUp(name);
        peers.add(peer);
        return peer;
    }

    /** Runs the main looper until the condition holds, as the replies of the server come in. */
    protected static void waitUntil(String what, Callable<Boolean> condition) {
        // The condition is checked after each looper pass and before the deadline test, so it gets
        // one last check once the 15 seconds have run out.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                // The short sleep lets other threads deliver replies without this loop spinning.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // fail throws an AssertionError, which is not an Exception, so a timeout passes
            // straight through. Only exceptions thrown by the condition or the sleep are wrapped
            // here.
            throw new AssertionError(e);
        }
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The next activity the app started, waiting for it. */
    protected static Intent nextStarted(final Class<? extends Activity> type) {
        // A one-element array lets the anonymous Callable pass the found intent back out, because
        // the locals it captures must be final.
        final Intent[] found = new Intent[1];
        waitUntil(type.getSimpleName() + " to be started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next;
                // Each intent returned is taken off Robolectric's queue. Intents for other
                // activity types met on the way are dropped and cannot be found by a later call.
                while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                        found[0] = next;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Opens the next activity of that type the app started. */
    protected static <T extends Activity> T openNext(Class<T> type) {
        return open(type, nextStarted(type));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** A finger held on the list's row at that position (on its view with that id, if not 0), then lifted. */
    protected static void longPress(ListView list, int position, int id) {
        // A layout pass at 1080 by 1920 pixels makes the rows exist as child views, so getChildAt
        // can return them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Child indices count from the first visible row. For example, position 5 with row 3 at
        // the top is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        View view = id == 0 ? row : row.findViewById(id);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Holding for twice the long-press timeout on the looper's clock lets the long-press
        // callback fire before the up event. Both events touch the view at 1,1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the login screen, as the user would, and returns the intent of home. */
    protected static Intent logIn(Peer user) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.etEmail, user.email);
        type(login, R.id.etPassword, user.password);
        click(login, R.id.btnLogIn);
        // Returns the intent that starts home instead of opening home, so the caller chooses how
        // to build it.
        return nextStarted(HomeActivity.class);
    }

    /** The last mail the server sent to this address. */
    protected static Mail lastMail(String email) {
        // Later matches overwrite earlier ones, so the last mail in the server's order wins. The
        // assert fails when no mail matches.
        Mail last = null;
        for (Mail mail : server().mails()) {
            if (mail.to.equals(email)) {
                last = mail;
            }
        }
        assertNotNull("no mail to " + email, last);
        return last;
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast is compared, so an earlier toast with this text no longer
                // counts once another toast followed it.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    protected static Callable<Boolean> toast(int id) {
        return toast(string(id));
    }

    protected static void waitForToast(String text) {
        waitUntil("toast " + text, toast(text));
    }

    protected static void waitForToast(int id) {
        waitForToast(string(id));
    }

    /** The first text field in a view, e.g. a dialog's. */
    protected static EditText editText(View view) {
        // Depth-first, in child order: the first EditText found wins, and null comes back when
        // there is none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void assertCode(int code, com.google.gson.JsonObject reply) {
        // The whole reply is the failure message, so a wrong code shows the full JSON.
        assertEquals(reply.toString(), code, reply.getAsJsonObject("meta").get("code").getAsInt());
    }

    /** The user answers the screen's last permission prompt: what is granted now stays, the rest is denied. */
    protected static void answerPrompt(Activity activity) {
        // Each asked permission is answered with its current grant state. A test therefore grants
        // or denies a permission before calling this.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(asked.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /** The callee's device got the call's push. */
    protected static void waitForCallPush(final Peer callee, final String room, final int callType) {
        waitUntil("the call push to " + callee.name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Returns at the first push to the callee's token whose data mentions the room, so
                // later pushes for that room are never examined. The result depends only on that
                // push's call_type.
                for (Push push : server().pushes()) {
                    if (push.deviceToken.equals(callee.deviceToken()) && push.data != null
                            && push.data.get("data").contains(room)) {
                        return push.data.get("data").contains("\"call_type\":" + callType);
                    }
                }
                return false;
            }
        });
    }
}

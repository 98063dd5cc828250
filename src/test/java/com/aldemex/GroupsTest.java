/*
 * Drives the app's new-chat, group, broadcast-list, group-info and invite-link screens against a
 * running backend, with Peer objects acting as the other users over REST and socket.io. The
 * helpers post contacts and open home, work the chats tab's add menu, and act on whatever dialog
 * was shown most recently through ShadowDialog. Each test then checks the result twice: in the UI,
 * and on the server through a peer's conversation list (chatOf) or its received socket messages.
 * Order matters: choose, confirm and answer always act on the newest dialog, so each must follow
 * the click that opens the dialog it means.
 */
package com.aldemex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldemex.common.DatabaseHandler;
import com.aldemex.common.KeyValues;
import com.aldemex.model.Chat;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** New one-to-one chats, groups and broadcast lists, group info, invite links. */
public class GroupsTest extends AppTestCase {

    // ---- helpers ----

    /** Adds the contacts on the server, logs me in through the login screen and opens home. */
    private static HomeActivity home(Peer me, Peer... contacts) throws Exception {
        // Contacts are posted before logging in, and the wait below ends only when the local
        // database holds exactly that many users, e.g. two for home(me, a, b).
        for (Peer c : contacts) {
            me.call("POST", "contacts", Peer.json("number", c.vn()));
        }
        final HomeActivity home = open(HomeActivity.class, logIn(me));
        final int count = contacts.length;
        waitUntil("contacts stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new DatabaseHandler(home).getAllUsers().size() == count;
            }
        });
        return home;
    }

    /** The chats tab's add button, then the item of its menu (0 group, 1 broadcast, 2 new message). */
    private static void createFromChats(final HomeActivity home, int item) {
        // The add button lives in the chats tab, so the tab is opened and its list waited for
        // before ibAdd is clicked.
        click(home, R.id.bbn_item2);
        waitUntil("chats tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.findViewById(R.id.lvChats) != null;
            }
        });
        click(home, R.id.ibAdd);
        choose(item);
    }

    private static Dialog dialog() {
        // Only the latest dialog is checked, so an older dialog that is still open does not
        // satisfy this wait.
        waitUntil("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private static void choose(int item) {
        Dialog d = dialog();
        // Screens may show either the support-library AlertDialog or the framework one, so both
        // are handled; the item index is passed as both position and id.
        ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        list.performItemClick(null, item, item);
    }

    private static void confirm() {
        // Presses the positive button of the newest dialog, whichever AlertDialog class it is.
        Dialog d = dialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
    }

    /** Types into the dialog's text field and presses its OK button. */
    private static void answer(String text) {
        // The text is set exactly as given, spaces included, so any trimming or blank check is
        // left to the screen under test.
        editText(dialog().getWindow().getDecorView()).setText(text);
        confirm();
    }

    /** The row of a contact list showing that name, as the list would show it. */
    private static View row(Activity activity, int list, String name) {
        ListView view = (ListView) activity.findViewById(list);
        ListAdapter adapter = view.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the recycled view builds a fresh row for every position, so rows
            // that are not on screen are still found; names must match exactly.
            View row = adapter.getView(i, null, view);
            if (name.equals(((TextView) row.findViewById(R.id.tvContactName)).getText().toString())) {
                return row;
            }
        }
        // fail throws, so the return below is never reached and only satisfies the compiler.
        fail(name + " not listed");
        return null;
    }

    private static int rows(Activity activity, int list) {
        // Counts adapter items, not visible child views, so rows off screen still count.
        return ((ListView) activity.findViewById(list)).getAdapter().getCount();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sends a text from the open chat screen and waits until the peer gets it. */
    private static JSONObject sendAndReceive(ChatActivity chat, final String text, Peer... to) throws Exception {
        // Sends once, then waits for each peer in turn; the result is the last peer's copy of the
        // message, and null if no peer is given.
        type(chat, R.id.etChat, text);
        click(chat, R.id.ivBtnSend);
        JSONObject got = null;
        for (final Peer p : to) {
            waitUntil(p.name + " to get " + text, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return received(p, text) != null;
                }
            });
            // Read again after the wait, because the anonymous Callable cannot assign to this
            // local.
            got = received(p, text);
        }
        return got;
    }

    private static JSONObject received(Peer p, String text) throws Exception {
        // The socket thread appends to this synchronized list, so iterating it has to hold the
        // list's lock.
        synchronized (p.messages) {
            for (JSONObject m : p.messages) {
                // The first message whose text matches exactly is returned, so reusing a text
                // within one test would return the earlier message.
                if (text.equals(m.getString("message"))) {
                    return m;
                }
            }
        }
        return null;
    }

    /** The conversation as that peer's chat list has it, or null. */
    private static JsonObject chatOf(Peer p, int id) throws Exception {
        // Only page 0 of the conversation list is searched, so a conversation listed further on
        // also yields null.
        for (JsonElement e : p.call("GET", "numbers/" + p.vnId() + "/conversations?page=0", null).getAsJsonArray("data")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject newGroup(Peer admin, String name, Peer... members) throws Exception {
        // Receivers are identified by virtual number id, not user id.
        JsonArray ids = new JsonArray();
        for (Peer m : members) {
            ids.add(m.vnId());
        }
        // A null name makes a broadcast list, and any other name a group; e.g. newGroup(me, null,
        // a, b) creates a broadcast list to a and b.
        return admin.call("POST", "groups", Peer.json("my_virtual_number_id", admin.vnId(), "name", name,
                "type", name == null ? "broadcast" : "group", "receivers", ids)).getAsJsonObject("data");
    }

    /** The chat screen on a group, as the chat list opens it (page 2). */
    private static ChatActivity openGroup(JsonObject chat) {
        // The user extra carries only the conversation key, copied from the group's
        // conversation_chat_key, alongside the whole group JSON.
        return open(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("user", Peer.json("conversation_key", chat.get("conversation_chat_key")).toString())
                .putExtra("chat", chat.toString()).putExtra("page", 2));
    }

    private static int status(String url) throws Exception {
        // Only the status code is read; the connection is closed in finally even when reading it
        // throws.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private static boolean isMember(JsonObject chat, Peer p) {
        // Membership is matched on the entries' id against the peer's virtual number id, e.g.
        // vnId() 17 matches an info entry whose id is 17.
        for (JsonElement e : chat.getAsJsonArray("info")) {
            if (e.getAsJsonObject().get("id").getAsInt() == p.vnId()) {
                return true;
            }
        }
        return false;
    }

    // ---- New chat ----

    @Test
    public void newChatPicksAContactAndOpensItsChat() throws Exception {
        Peer me = peer("Nina");
        Peer other = peer("Omar");
        // Omar connects first so his socket can receive the message sent below.
        other.connect();
        HomeActivity home = home(me, other);
        createFromChats(home, 2);
        AddNewChatActivity picker = openNext(AddNewChatActivity.class);
        // Only one contact was added, so the picker lists a single row.
        assertEquals(1, rows(picker, R.id.lvContacts));
        row(picker, R.id.lvContacts, "Omar").performClick();

        Intent started = nextStarted(ChatActivity.class);
        // A one-to-one chat is opened with page 1, whereas openGroup uses page 2 for groups.
        assertEquals(1, started.getIntExtra("page", 0));
        ChatActivity chat = open(ChatActivity.class, started);
        // The title of a one-to-one chat shows the contact's number, not the contact's name.
        assertEquals(other.vn(), text(chat, R.id.tvUserName));
        JSONObject got = sendAndReceive(chat, "hello Omar", other);
        assertEquals(me.chatKey(), got.getString("from"));
        assertTrue(got.getString("conversation_chat_key").contains("@"));
    }

    // ---- New group or broadcast list ----

    @Test
    public void createGroupAndBroadcastListThatOpenAndReachTheirMembers() throws Exception {
        Peer me = peer("Gina");
        Peer a = peer("Amal");
        Peer b = peer("Badr");
        a.connect();
        b.connect();
        final HomeActivity home = home(me, a, b);
        createFromChats(home, 0);
        AddGroupActivity picker = openNext(AddGroupActivity.class);
        row(picker, R.id.lvContacts, "Amal").performClick();
        row(picker, R.id.lvContacts, "Badr").performClick();
        click(picker, R.id.ibCall);
        // The name is typed with surrounding spaces; the title asserted below is "Friends", so the
        // screen trims it.
        answer("  Friends ");
        ChatActivity chat = open(ChatActivity.class, nextStarted(ChatActivity.class));
        assertEquals("Friends", text(chat, R.id.tvUserName));
        JSONObject got = sendAndReceive(chat, "hi all", a, b);
        String key = got.getString("conversation_chat_key");
        // The group id sits between the '@' and the first '-', e.g. a key "k@42-xyz" gives 42;
        // this needs no '-' before the '@'.
        int id = Integer.parseInt(key.substring(key.indexOf('@') + 1, key.indexOf('-')));
        JsonObject group = chatOf(me, id);
        assertEquals("Friends", group.get("name").getAsString());
        // Groups have type 2 on the server; the broadcast message further on carries type 3.
        assertEquals(2, group.get("type").getAsInt());
        assertTrue(group.get("is_admin").getAsBoolean());
        // The invite link has to end with the group's unique_key.
        assertTrue(group.get("link").getAsString().endsWith("/" + group.get("unique_key").getAsString()));
        assertTrue(isMember(group, a) && isMember(group, b));
        // A member sees the same conversation, but without admin rights.
        assertFalse(chatOf(a, id).get("is_admin").getAsBoolean());

        // Switching to another tab and back, then expecting exactly one entry named Friends,
        // checks that the chats list includes the new group.
        click(home, R.id.bbn_item1);
        click(home, R.id.bbn_item2);
        waitUntil("the group in the chat list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) home.findViewById(R.id.lvChats);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 1
                        && "Friends".equals(((Chat) list.getAdapter().getItem(0)).getName());
            }
        });

        // A broadcast list needs no name prompt: after the two picks the chat opens titled with
        // the members' names joined by ", ".
        createFromChats(home, 1);
        picker = openNext(AddGroupActivity.class);
        row(picker, R.id.lvContacts, "Amal").performClick();
        row(picker, R.id.lvContacts, "Badr").performClick();
        click(picker, R.id.ibCall);
        chat = open(ChatActivity.class, nextStarted(ChatActivity.class));
        assertEquals("Amal, Badr", text(chat, R.id.tvUserName));
        got = sendAndReceive(chat, "news for all", a, b);
        assertEquals(3, got.getInt("type"));
        // The broadcast list is a separate conversation, so its key differs from the group's.
        assertNotEquals(key, got.getString("conversation_chat_key"));
    }

    @Test
    public void closingTheSelectionModeClearsTheSelection() throws Exception {
        Peer me = peer("Tess");
        HomeActivity home = home(me, peer("Ugo"), peer("Vik"));
        createFromChats(home, 0);
        AddGroupActivity picker = openNext(AddGroupActivity.class);
        ListView list = (ListView) picker.findViewById(R.id.lvContacts);
        list.setItemChecked(0, true); // a long press starts the mode with its row checked
        list.setItemChecked(1, true);
        // A back key press, down then up, ends the selection mode; with no rows left checked,
        // ibCall must show group_error.
        picker.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        picker.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0, list.getCheckedItemCount());
        click(picker, R.id.ibCall);
        waitForToast(R.string.group_error);
    }

    // ---- Group info ----

    @Test
    public void groupInfoRenamesSetsTheIconAddsRemovesSharesRevokesAndDeletes() throws Exception {
        Peer me = peer("Hana");
        Peer a = peer("Adel");
        Peer b = peer("Bilal");
        Peer c = peer("Cyra");
        home(me, a, b, c);
        JsonObject group = newGroup(me, "Crew", a, b);
        int id = group.get("id").getAsInt();
        click(openGroup(group), R.id.ibMore);
        ViewGroupInfoActivity info = openNext(ViewGroupInfoActivity.class);
        assertEquals(group.get("link").getAsString(), text(info, R.id.tvLink));
        // The creator plus the two members give three rows.
        assertEquals(3, rows(info, R.id.lvGroup));

        click(info, R.id.ivBtnEdit);
        answer("Crew 2");
        waitForToast(R.string.success_update);
        assertEquals("Crew 2", text(info, R.id.tvContactName));
        // The rename reaches the server, so a member's conversation list shows the new name too.
        assertEquals("Crew 2", chatOf(a, id).get("name").getAsString());

        // Granting both permissions lets the picture menu start the camera without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        click(info, R.id.ivContactImage);
        // Item 1 of the picture menu starts the camera, expected with request code 0.
        choose(1);
        ShadowActivity.IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(0, camera.requestCode);
        // Toasts are reset so the wait below cannot match the success toast left by the rename.
        ShadowToast.reset();
        shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        waitForToast(R.string.success_update);
        // The uploaded icon must be served under the conversation's id; the checks that follow
        // show the name is unchanged.
        assertEquals(200, status(KeyValues.HOST + "/uploads/conversations/" + id + "/l.png"));
        assertEquals("Crew 2", chatOf(a, id).get("name").getAsString());
        assertEquals("Crew 2", text(info, R.id.tvContactName));

        click(info, R.id.ivLink);
        // Item 1 of the link menu shares the link; the started intent wraps an inner intent whose
        // text is the link.
        choose(1);
        Intent share = shadowOf(info).getNextStartedActivity();
        assertEquals(group.get("link").getAsString(),
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        ShadowToast.reset();
        click(info, R.id.ivLink);
        // Item 2 of the link menu replaces the link: the server then returns a different link, and
        // the screen shows it.
        choose(2);
        waitForToast(R.string.success_update);
        String link = chatOf(me, id).get("link").getAsString();
        assertNotEquals(group.get("link").getAsString(), link);
        assertEquals(link, text(info, R.id.tvLink));

        click(info, R.id.ibMore);
        AddGroupActivity add = openNext(AddGroupActivity.class);
        // Adel and Bilal are already members, so only Cyra is offered.
        assertEquals(1, rows(add, R.id.lvContacts));
        row(add, R.id.lvContacts, "Cyra").performClick();
        click(add, R.id.ibCall);
        // After members are added, the info screen is opened again and lists four rows.
        info = openNext(ViewGroupInfoActivity.class);
        assertEquals(4, rows(info, R.id.lvGroup));
        assertTrue(isMember(chatOf(me, id), c));

        ShadowToast.reset();
        // Clicking a member's row asks for confirmation; once confirmed, the member leaves both
        // the server list and the removed member's own conversation list.
        row(info, R.id.lvGroup, "Adel").performClick();
        confirm();
        waitForToast(R.string.success_update);
        assertEquals(3, rows(info, R.id.lvGroup));
        assertFalse(isMember(chatOf(me, id), a));
        assertNull(chatOf(a, id));

        // Once confirmed, the app returns to home and the group leaves my list, yet Bilal's copy
        // of the group still lists me.
        click(info, R.id.ibCall);
        confirm();
        nextStarted(HomeActivity.class);
        assertNull(chatOf(me, id));
        assertTrue(isMember(chatOf(b, id), me));
    }

    @Test
    public void groupRulesTwoContactsANameAndAdminOnlyActions() throws Exception {
        Peer me = peer("Mona");
        Peer a = peer("Aziz");
        Peer b = peer("Bela");
        HomeActivity home = home(me, a, b);
        createFromChats(home, 0);
        AddGroupActivity picker = openNext(AddGroupActivity.class);
        row(picker, R.id.lvContacts, "Aziz").performClick();
        // A single picked contact is refused with group_error; a second pick is needed before the
        // name prompt opens.
        click(picker, R.id.ibCall);
        waitForToast(R.string.group_error);
        row(picker, R.id.lvContacts, "Bela").performClick();
        click(picker, R.id.ibCall);
        // A name of spaces only creates nothing, so my conversation list stays empty.
        answer("   ");
        assertEquals(0, me.call("GET", "numbers/" + me.vnId() + "/conversations?page=0", null).getAsJsonArray("data").size());

        JsonObject group = newGroup(me, "Board", a, b);
        int id = group.get("id").getAsInt();
        // The info screen is opened directly, with the admin flag set by the test.
        ViewGroupInfoActivity info = open(ViewGroupInfoActivity.class, new Intent(home, ViewGroupInfoActivity.class)
                .putExtra("chat", group.toString()).putExtra("isAdmin", true));
        click(info, R.id.ivBtnEdit);
        answer("");
        // An empty name shows empty_name_field, and the server keeps the old name.
        waitForToast(R.string.empty_name_field);
        assertEquals("Board", chatOf(me, id).get("name").getAsString());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // A real 8x8 PNG is written to the cache so the gallery result points at a file that can
        // be decoded.
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        click(info, R.id.ivContactImage);
        choose(0);
        ShadowActivity.IntentForResult gallery = shadowOf(info).getNextStartedActivityForResult();
        // Item 0 of the picture menu opens the gallery, expected with request code 2.
        assertEquals(2, gallery.requestCode);
        shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitForToast(R.string.success_update);
        assertEquals(200, status(KeyValues.HOST + "/uploads/conversations/" + id + "/l.png"));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a device's decoder gives no picture
        File junk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "junk.png");
        // The junk file gets no assertion; the test only goes on without an exception.
        Files.write(junk.toPath(), "no picture".getBytes());
        click(info, R.id.ivContactImage);
        choose(0);
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(junk)));

        // A null name makes a broadcast list.
        JsonObject list = newGroup(me, null, a, b);
        click(openGroup(list), R.id.ibMore);
        Intent started = nextStarted(ViewGroupInfoActivity.class);
        assertTrue(started.getBooleanExtra("isAdmin", false));
        info = open(ViewGroupInfoActivity.class, started);
        // A broadcast list hides the invite-link row, but its admin still sees the add-members
        // button.
        assertEquals(View.GONE, info.findViewById(R.id.llLink).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.ibMore).getVisibility());

        // Logging in as Aziz shows the group as a non-admin member sees it.
        logIn(a);
        click(openGroup(chatOf(a, id)), R.id.ibMore);
        started = nextStarted(ViewGroupInfoActivity.class);
        assertFalse(started.getBooleanExtra("isAdmin", true));
        info = open(ViewGroupInfoActivity.class, started);
        assertEquals(View.GONE, info.findViewById(R.id.ibMore).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.llLink).getVisibility());
        Dialog before = ShadowDialog.getLatestDialog();
        row(info, R.id.lvGroup, "Bela").performClick();
        // For a non-admin, clicking a member's row opens no new dialog.
        assertEquals(before, ShadowDialog.getLatestDialog());
        JsonArray admin = new JsonArray();
        admin.add(me.vnId());
        // The server refuses the removal too, with code 4003.
        assertCode(4003, a.request("POST", "groups/participants/remove",
                Peer.json("conversation_id", id, "participants", admin)));
    }

    @Test
    public void aMemberTheServerKeepsStaysListed() throws Exception {
        Peer me = peer("Wen");
        logIn(me);
        JsonObject group = newGroup(me, "Kept", peer("Xia"), peer("Yul"));
        ViewGroupInfoActivity info = open(ViewGroupInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ViewGroupInfoActivity.class).putExtra("chat", group.toString()).putExtra("isAdmin", true));
        // With my account deactivated, the removal request fails, so the error toast shows and all
        // three rows remain.
        me.call("POST", "user/deactivate", null);
        row(info, R.id.lvGroup, "Xia").performClick();
        confirm();
        waitForToast(R.string.default_error);
        assertEquals(3, rows(info, R.id.lvGroup));
    }

    // ---- Invite links ----

    private static void openLink(String link) {
        // The link goes through SplashActivity as a VIEW intent, the way a link opened from
        // outside the app arrives.
        open(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class));
    }

    @Test
    public void inviteLinkJoinsTheGroupAfterConfirmation() throws Exception {
        Peer admin = peer("Ines");
        Peer other = peer("Ivan");
        Peer me = peer("Jana");
        JsonObject group = newGroup(admin, "Club", other);
        logIn(me);
        openLink(group.get("link").getAsString());
        Intent started = nextStarted(HomeActivity.class);
        // A valid link starts home with isGroupJoin set; the confirmation there then opens the
        // group chat.
        assertTrue(started.getBooleanExtra("isGroupJoin", false));
        open(HomeActivity.class, started);
        confirm();
        ChatActivity chat = open(ChatActivity.class, nextStarted(ChatActivity.class));
        assertEquals("Club", text(chat, R.id.tvUserName));
        JsonObject joined = chatOf(me, group.get("id").getAsInt());
        assertTrue(isMember(joined, me));
        // Joining by link makes the user a plain member, not an admin.
        assertFalse(joined.get("is_admin").getAsBoolean());
    }

    @Test
    public void declinedRevokedOrUnknownLinksEndOnHomeWithoutJoining() throws Exception {
        Peer admin = peer("Kai");
        Peer other = peer("Kim");
        Peer me = peer("Lea");
        JsonObject group = newGroup(admin, "Closed", other);
        logIn(me);
        openLink(group.get("link").getAsString());
        open(HomeActivity.class, nextStarted(HomeActivity.class));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Pressing the negative button declines the join, so no conversation appears.
        assertNull(chatOf(me, group.get("id").getAsInt()));
        admin.call("POST", "groups/link/revoke", Peer.json("my_virtual_number_id", admin.vnId(),
                "conversation_id", group.get("id").getAsInt()));
        // A revoked link and an unknown key both start home without isGroupJoin.
        for (String link : new String[]{group.get("link").getAsString(), KeyValues.HOST + "/g/unknown"}) {
            openLink(link);
            assertFalse(nextStarted(HomeActivity.class).hasExtra("isGroupJoin"));
        }
        // Joining by the revoked key through REST also fails, with code 3000.
        assertCode(3000, me.request("POST", "groups/join", Peer.json("my_virtual_number_id", me.vnId(),
                "unique_key", group.get("unique_key").getAsString())));
        assertNull(chatOf(me, group.get("id").getAsInt()));
    }
}

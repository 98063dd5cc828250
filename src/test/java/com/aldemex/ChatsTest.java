/*
 * Drives the app's home, chat-list and conversation screens under Robolectric against a live
 * backend. Other users are simulated as Peer objects that call the REST API and emit socket.io
 * events as their own devices would. Each test builds server state through the static helpers
 * (conversation, upload, sendFile), logs a user in, opens HomeActivity and reaches ChatActivity
 * through tapChat. tapChat waits for the chats to be stored and listed before tapping a row.
 * Results are checked on the screens (adapters, toasts, badge counts) and on the server through
 * chats, chatWith and history. Asynchronous socket and HTTP work is synced by polling Callables
 * such as received and shows with waitUntil, and the static KeyValues.isNewConversation flag
 * decides how chatsTab accepts a filled list.
 */
package com.aldemex;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldemex.common.DatabaseHandler;
import com.aldemex.common.DownloadService;
import com.aldemex.common.KeyValues;
import com.aldemex.common.Utils;
import com.aldemex.fragments.CallFragment;
import com.aldemex.fragments.ChatFragment;
import com.aldemex.fragments.ContactFragment;
import com.aldemex.fragments.SettingsFragment;
import com.aldemex.model.Chat;
import com.aldemex.model.Download;
import com.aldemex.model.Message;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import droidninja.filepicker.FilePickerConst;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home, the chat list and conversations: text, files, selected messages, unknown numbers. */
public class ChatsTest extends AppTestCase {

    // ---- the other users' side (REST and socket.io, as their devices would) ----

    /** The one-to-one conversation of from and to (the server makes it if new). */
    static JsonObject conversation(Peer from, Peer to) throws Exception {
        // The caller is the sender, so tests often pass the other user first to have the
        // conversation exist before the app user logs in. Returns the reply's data object: callers
        // read its id for history and upload calls, and its chat key through key().
        return from.call("POST", "conversations/key", Peer.json("my_virtual_number_id", from.vnId(),
                "receiver", to.vnId())).getAsJsonObject("data");
    }

    static String key(JsonObject conversation) {
        // Reads conversation_chat_key, the key socket messages are addressed with; the data object
        // from POST groups is read through it too, as the cached-history test does.
        return conversation.get("conversation_chat_key").getAsString();
    }

    static JsonArray chats(Peer peer) throws Exception {
        // Lists the peer's conversations for its own virtual number; tests use the array's size to
        // check that deletions reached the server.
        return peer.call("GET", "numbers/" + peer.vnId() + "/conversations", null).getAsJsonArray("data");
    }

    /** The server's chat of peer with that user, as peer's chat list has it (null when not listed). */
    static JsonObject chatWith(Peer peer, Peer with) throws Exception {
        // Matches on the id of the first entry of each chat's numbers array, so for a one-to-one
        // chat that entry is taken as the other side; a chat whose first number belongs to someone
        // else is skipped.
        for (JsonElement e : chats(peer)) {
            if (e.getAsJsonObject().getAsJsonArray("numbers").get(0).getAsJsonObject().get("id").getAsInt() == with.vnId()) {
                return e.getAsJsonObject();
            }
        }
        // Null lets a test check that a chat is gone from the list, or, as the chat-list test
        // does, that it is still there.
        return null;
    }

    /**
     * Asks for the first page of up to 50 messages in ascending order, so index 0 is the oldest;
     * the conversation test reads index 12 as the thirteenth message, the reply the app user sent.
     */
    static JsonArray history(Peer peer, int conversationId) throws Exception {
        return peer.call("GET", "conversations/" + conversationId + "/messages?page=0&limit=50&order=asc", null)
                .getAsJsonArray("data");
    }

    /** The peer's upload of a file through the REST call the app makes; the URL it is shared as. */
    static String upload(Peer peer, int conversationId, String name, String mime, byte[] bytes) throws Exception {
        // Builds a multipart form with a single part named conversations_files, typed with the
        // given MIME type and carrying the raw bytes under the given file name.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(
                "conversations_files", name, RequestBody.create(MediaType.parse(mime), bytes)).build();
        // Goes straight to the API with the peer's token header rather than through the app, so a
        // file can come from the other side without the app's picker.
        Request request = new Request.Builder().url(KeyValues.API_ENDPOINT + "conversations/" + conversationId + "/files")
                .header(KeyValues.TOKEN, peer.token).post(body).build();
        // try-with-resources closes the response. The first string of the data array is returned
        // as the shareable URL; a reply without a data array throws rather than returning null.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JsonParser().parse(response.body().string()).getAsJsonObject().getAsJsonArray("data")
                    .get(0).getAsString();
        }
    }

    /**
     * Emits emit_messages with type 2, the type the tests check on file messages, the URL as the
     * message text, the sender's chat key, a one-element recipient array and the sender's name
     * under info. The last test emits the same shape with type 5.
     */
    static void sendFile(Peer peer, String url, String conversationKey, String to) throws Exception {
        peer.emit("emit_messages", new JSONObject().put("message", url).put("type", 2).put("from", peer.chatKey())
                .put("to", new JSONArray().put(to)).put("info", new JSONObject().put("name", peer.name))
                .put("conversation_chat_key", conversationKey));
    }

    /**
     * Returns a condition for waitUntil that is true once any message the peer has received
     * contains the text; contains rather than equals lets a URL or a fragment of a text match.
     */
    static Callable<Boolean> received(final Peer peer, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Holds the list's monitor while iterating, so writers that lock the same list
                // cannot change it in the middle of the loop.
                synchronized (peer.messages) {
                    for (JSONObject m : peer.messages) {
                        if (m.getString("message").contains(text)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }

    /** The system audio picker's documents (the device's part): one audio file. */
    public static class AudioDocuments extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded; there is no state to set up.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Answers every query, whatever the URI or projection, with one row holding only
            // DISPLAY_NAME, so the app reads song.mp3 as the file name.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"song.mp3"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The MIME type reported for any URI; the upload test expects audio/mpeg in the
            // resulting URL's type parameter.
            return "audio/mpeg";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens Music/song.mp3 in external storage read-only for any URI. The tests write that
            // file before registering the provider; a missing file throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(Environment.getExternalStorageDirectory(), "Music/song.mp3"),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A picker's read path uses none of these, so insert, delete and update change nothing
            // and report no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- the app's screens ----

    static View row(ListView list, int position) {
        // Asks the adapter for a newly bound view with nothing to recycle, so each call reflects
        // the current item. Clicks on it reach the listeners the adapter set, although the view is
        // not one of the list's own children.
        return list.getAdapter().getView(position, null, list);
    }

    /** Shows the chats tab once home stored count chats; the list, once filled as the tab fills it. */
    static ListView chatsTab(HomeActivity home, final int count) {
        // Waits on the local database first, so the tab is opened only after the sync has written
        // the expected number of chats.
        final DatabaseHandler db = new DatabaseHandler(home);
        waitUntil("chats stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return db.getAllChats().size() == count;
            }
        });
        // The flag is read before the tab opens. When it is set, the list is accepted only once
        // the first chat's messages are non-null; when it is clear, a matching count is enough.
        final boolean fromServer = KeyValues.isNewConversation;
        click(home, R.id.bbn_item2);
        // Runs the pending transaction now, so findFragmentById returns the chats tab rather than
        // the previous fragment.
        home.getSupportFragmentManager().executePendingTransactions();
        Fragment tab = home.getSupportFragmentManager().findFragmentById(R.id.main_container);
        final ListView list = (ListView) tab.getView().findViewById(R.id.lvChats);
        waitUntil(count + " chats listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListAdapter a = list.getAdapter();
                // Example: with count 3 and the flag set, an adapter of three chats whose first
                // chat has null messages still fails, and the poll tries again.
                return a != null && a.getCount() == count && (!fromServer || ((Chat) a.getItem(0)).getMessages() != null);
            }
        });
        return list;
    }

    /**
     * Finds the row by its first number's id, so tests do not depend on the list's order; an
     * AssertionError names the peer when no row matches.
     */
    static int position(ListView chats, Peer with) {
        for (int i = 0; i < chats.getAdapter().getCount(); i++) {
            if (((Chat) chats.getAdapter().getItem(i)).getNumbers().get(0).getId() == with.vnId()) {
                return i;
            }
        }
        throw new AssertionError("no chat with " + with.name);
    }

    /** Taps the chat with that user in the chats tab; the intent of the chat screen. */
    static Intent tapChat(HomeActivity home, int count, Peer with) {
        ListView chats = chatsTab(home, count);
        // Taps the ll_surface_view inside the row and returns the intent of the next ChatActivity
        // started; the tests then open that activity themselves.
        row(chats, position(chats, with)).findViewById(R.id.ll_surface_view).performClick();
        return nextStarted(ChatActivity.class);
    }

    static ListView messageList(ChatActivity chat) {
        return (ListView) chat.findViewById(R.id.lvChat);
    }

    static Message message(ChatActivity chat, int position) {
        // Reads the adapter's item rather than a view, so it works for rows that are not laid out.
        return (Message) messageList(chat).getAdapter().getItem(position);
    }

    static Callable<Boolean> shows(final ChatActivity chat, final int count, final String last) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListAdapter a = messageList(chat).getAdapter();
                // True when the list has exactly count messages and, unless last is null, the last
                // one's text equals last. Null lets a file message, whose URL is not known ahead,
                // be matched by count alone. Example: shows(chat, 10, "m12") needs ten rows ending
                // in m12.
                return a.getCount() == count && (last == null || last.equals(((Message) a.getItem(count - 1)).getMessage()));
            }
        };
    }

    static void send(ChatActivity chat, String text) {
        // The new row appears asynchronously, so callers follow this with a wait on shows.
        type(chat, R.id.etChat, text);
        click(chat, R.id.ivBtnSend);
    }

    /** The first row the list shows, laid out as a short screen shows it. */
    static int firstShown(ListView list) {
        // Measures and lays out the list at 1080 by 400 pixels, a short screen where only some
        // rows fit, so getFirstVisiblePosition reflects the scroll position. Without a layout pass
        // the list would have no visible rows to report.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 400);
        return list.getFirstVisiblePosition();
    }

    static AlertDialog dialog() {
        // Casts the latest dialog Robolectric recorded to the support AlertDialog; a dialog of
        // another class would throw ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // ---- Home ----

    @Test
    public void homeSyncsChatsAndContactsShowsPresenceAndCountsUnread() throws Exception {
        Peer me = peer("Me");
        final Peer other = peer("Other");
        // State is built before the app starts: me saves the other peer as a contact with a
        // nickname, the other peer sends one message, and the wait on the peer's own echo confirms
        // the server handled it.
        me.call("POST", "contacts", Peer.json("number", other.vn(), "nick_name", "Otto"));
        String key = key(conversation(other, me));
        other.connect();
        other.send("hello", key, me.chatKey());
        waitUntil("the echo", received(other, "hello"));

        final HomeActivity home = open(HomeActivity.class, logIn(me));
        final DatabaseHandler db = new DatabaseHandler(home);
        // Both syncs have to finish: the single contact carries the nickname and the single chat
        // carries the last message.
        waitUntil("chats and contacts stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return db.getAllChats().size() == 1 && db.getAllUsers().size() == 1;
            }
        });
        assertEquals("Otto", db.getAllUsers().get(0).getNick_name());
        assertEquals("hello", db.getAllChats().get(0).getMessage());
        // One unread message gives a badge count of 1 and a badge on the chats tab, bbn_item2.
        assertEquals(1, Utils.getBadgeCount(home));
        assertTrue(home.badgeProvider.hasBadge(R.id.bbn_item2));

        final String myNumber = me.vn();
        // Waits until the server lists the app user as online, so the next message is sent to a
        // connected app.
        waitUntil("me online", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return other.call("GET", "numbers/find/" + myNumber, null).getAsJsonObject("data")
                        .get("is_online").getAsBoolean();
            }
        });
        other.send("again", key, me.chatKey());
        // The second message raises the badge to 2 and becomes the chat's last message with an
        // unseen count of 2.
        waitUntil("the live message counted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Utils.getBadgeCount(home) == 2;
            }
        });
        assertEquals("again", db.getAllChats().get(0).getMessage());
        assertEquals(2, db.getAllChats().get(0).getUnseenMessageCount());

        // Each tab id pairs with the fragment class at the same index. The main looper is idled
        // after each click so the transaction has run before the container is checked.
        int[] tabs = {R.id.bbn_item2, R.id.bbn_item3, R.id.bbn_item4, R.id.bbn_item1};
        Class<?>[] fragments = {ChatFragment.class, ContactFragment.class, SettingsFragment.class, CallFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            click(home, tabs[i]);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(fragments[i], home.getSupportFragmentManager().findFragmentById(R.id.main_container).getClass());
        }
    }

    // ---- Chat list ----

    @Test
    public void chatListOpensDeletesAndMutesChats() throws Exception {
        Peer me = peer("Lister");
        Peer[] others = {peer("Ann"), peer("Bob"), peer("Cid")};
        for (Peer other : others) {
            conversation(me, other);
        }
        HomeActivity home = open(HomeActivity.class, logIn(me));
        Intent opened = tapChat(home, 3, others[1]);
        // The tap sends page 2 and a user extra that holds the tapped peer's chat key.
        assertEquals(2, opened.getIntExtra("page", 0));
        assertTrue(opened.getStringExtra("user").contains(others[1].chatKey()));

        ListView list = chatsTab(home, 3);
        int ann = position(list, others[0]);
        // rlMute toggles: the first click mutes and the second unmutes, each confirmed by the same
        // success toast and by is_mute on the server.
        row(list, ann).findViewById(R.id.rlMute).performClick();
        waitUntil("muted", toast(string(R.string.success_mute)));
        assertTrue(chatWith(me, others[0]).get("is_mute").getAsBoolean());
        // Clearing the toasts makes the second wait need a new toast instead of finding the one
        // from the first click.
        ShadowToast.reset();
        row(list, ann).findViewById(R.id.rlMute).performClick();
        waitUntil("unmuted", toast(string(R.string.success_mute)));
        assertFalse(chatWith(me, others[0]).get("is_mute").getAsBoolean());

        // A long press starts selection with the first peer's chat, a plain click adds the second,
        // and ibAdd deletes both; one chat is left in the list and on the server.
        row(list, position(list, others[0])).findViewById(R.id.ll_surface_view).performLongClick();
        row(list, position(list, others[1])).findViewById(R.id.ll_surface_view).performClick();
        click(home, R.id.ibAdd);
        waitUntil("two deleted", toast(string(R.string.success_delete)));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, chats(me).size());
        assertTrue(chatWith(me, others[2]) != null);
        // With the selection over, a plain click opens the remaining chat instead of selecting it.
        row(list, 0).findViewById(R.id.ll_surface_view).performClick();
        assertTrue(nextStarted(ChatActivity.class).getStringExtra("user").contains(others[2].chatKey()));

        ShadowToast.reset();
        // rlDel deletes a single row directly, the swipe action, leaving no chats on the server.
        row(list, 0).findViewById(R.id.rlDel).performClick();
        waitUntil("swiped away", toast(string(R.string.success_delete)));
        assertEquals(0, chats(me).size());
    }

    @Test
    public void twoChatsSwipedAwayBeforeTheServerAnswersLeaveTheThirdListed() throws Exception {
        Peer me = peer("Hasty");
        Peer[] others = {peer("Ann"), peer("Bob"), peer("Cid")};
        for (Peer other : others) {
            conversation(me, other);
        }
        HomeActivity home = open(HomeActivity.class, logIn(me));
        final ListView list = chatsTab(home, 3);
        // The third chat is remembered before any deletion, since positions shift once rows are
        // removed.
        Chat third = (Chat) list.getAdapter().getItem(2);
        // Both deletes are clicked back to back with no wait, so the second starts before the
        // first is answered; the check is that the remembered third chat is what the list and the
        // server keep.
        row(list, 0).findViewById(R.id.rlDel).performClick();
        row(list, 1).findViewById(R.id.rlDel).performClick();
        waitUntil("both deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        assertEquals(third.getId(), ((Chat) list.getAdapter().getItem(0)).getId());
        assertEquals(third.getId(), chats(me).get(0).getAsJsonObject().get("id").getAsInt());
    }

    @Test
    public void aGroupInAnEarlierSelectionLeavesDeleteOnInTheNextOne() throws Exception {
        Peer me = peer("Chooser");
        Peer ann = peer("Ann");
        // me has one one-to-one chat and one group whose only receiver is the other peer, so two
        // chats are listed.
        conversation(me, ann);
        JsonArray members = new JsonArray();
        members.add(ann.vnId());
        me.call("POST", "groups", Peer.json("my_virtual_number_id", me.vnId(), "name", "Team", "type", "group",
                "receivers", members));
        HomeActivity home = open(HomeActivity.class, logIn(me));
        ListView list = chatsTab(home, 2);
        // The row whose chat type is 2 is taken as the group, so the test works in either list
        // order.
        int group = ((Chat) list.getAdapter().getItem(0)).getType() == 2 ? 0 : 1;
        // Selection starts on the one-to-one chat and then adds the group; with the group
        // selected, ibAdd is disabled.
        row(list, 1 - group).findViewById(R.id.ll_surface_view).performLongClick();
        row(list, group).findViewById(R.id.ll_surface_view).performClick();
        assertFalse(home.getSupportFragmentManager().findFragmentById(R.id.main_container).getView()
                .findViewById(R.id.ibAdd).isEnabled());

        // Leaving for the contacts tab and coming back builds a new list. Selecting only the
        // one-to-one chat there must enable ibAdd, so the earlier group selection does not carry
        // over.
        click(home, R.id.bbn_item3);
        list = chatsTab(home, 2);
        row(list, 1 - group).findViewById(R.id.ll_surface_view).performLongClick();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_container).getView()
                .findViewById(R.id.ibAdd).isEnabled());
    }

    @Test
    public void deletingAStoredChatKeepsTheOthersUnreadAndAChatDeletedElsewhereLeavesTheTable() throws Exception {
        Peer me = peer("Keeper");
        Peer ann = peer("Annika");
        Peer bob = peer("Bobbie");
        for (Peer other : new Peer[]{ann, bob}) {
            // Each peer sends one unread message, so the app starts with two unread chats and a
            // badge count of 2.
            String key = key(conversation(other, me));
            other.connect();
            other.send("unread", key, me.chatKey());
            waitUntil("the echo", received(other, "unread"));
        }
        HomeActivity home = open(HomeActivity.class, logIn(me));
        // With the flag cleared, chatsTab accepts the list by its count alone.
        KeyValues.isNewConversation = false;
        ListView list = chatsTab(home, 2);
        assertEquals(2, Utils.getBadgeCount(home));
        // Deleting the first peer's chat removes its unread message from the count, leaving 1 with
        // the badge still on the chats tab.
        row(list, position(list, ann)).findViewById(R.id.ll_surface_view).performLongClick();
        click(home, R.id.ibAdd);
        waitUntil("deleted", toast(string(R.string.success_delete)));
        assertEquals(1, Utils.getBadgeCount(home));
        assertTrue(home.badgeProvider.hasBadge(R.id.bbn_item2));

        // The second chat is deleted through the API, outside the app; the id is wrapped in
        // brackets to form the JSON array that conversation_ids takes.
        me.call("POST", "conversations/delete", Peer.json("my_virtual_number_id", me.vnId(), "conversation_ids",
                new JsonParser().parse("[" + chatWith(me, bob).get("id") + "]")));
        // Setting the flag and switching away and back makes the chats tab load again. The server
        // now has no chats, so the empty view shows and the local table ends up empty too.
        KeyValues.isNewConversation = true;
        click(home, R.id.bbn_item4);
        click(home, R.id.bbn_item2);
        home.getSupportFragmentManager().executePendingTransactions();
        final View empty = home.findViewById(R.id.tvNoItems);
        waitUntil("the empty list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(0, new DatabaseHandler(home).getAllChats().size());
    }

    @Test
    public void aChatListFetchedAfterTheChatsTabWasLeftStoresEveryChat() throws Exception {
        Peer me = peer("Roamer");
        Peer known = peer("Known");
        final Peer newcomer = peer("Newcomer");
        conversation(known, me);
        HomeActivity home = open(HomeActivity.class, logIn(me));
        // The chats tab is shown once and then left for the settings tab before the new chat
        // arrives.
        chatsTab(home, 1);
        click(home, R.id.bbn_item4);
        home.getSupportFragmentManager().executePendingTransactions();
        final String myNumber = me.vn();
        waitUntil("me online", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return newcomer.call("GET", "numbers/find/" + myNumber, null).getAsJsonObject("data")
                        .get("is_online").getAsBoolean();
            }
        });
        newcomer.connect();
        // A new peer opens a conversation and sends a message while another tab is shown; both the
        // known and the new chat have to end up in the database.
        newcomer.send("hello", key(conversation(newcomer, me)), me.chatKey());
        final DatabaseHandler db = new DatabaseHandler(home);
        waitUntil("both chats stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return db.getAllChats().size() == 2;
            }
        });
    }

    // ---- Conversation ----

    @Test
    public void conversationPagesHistorySendsReceivesAndShowsPresence() throws Exception {
        Peer me = peer("Talker");
        Peer other = peer("Friend");
        String key = key(conversation(other, me));
        other.connect();
        // Twelve messages, m1 to m12. The chat screen first shows the newest ten, m3 to m12, and a
        // scroll to the top loads m1 and m2.
        for (int i = 1; i <= 12; i++) {
            other.send("m" + i, key, me.chatKey());
        }
        waitUntil("the echoes", received(other, "m12"));
        HomeActivity home = open(HomeActivity.class, logIn(me));
        ChatActivity chat = open(ChatActivity.class, tapChat(home, 1, other));
        waitUntil("the newest page", shows(chat, 10, "m12"));
        assertEquals("m3", message(chat, 0).getMessage());
        final TextView status = (TextView) chat.findViewById(R.id.tvUserStatus);
        // The peer is connected, so the header is expected to show the online status string.
        waitUntil("the peer online", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return string(R.string.status_on).equals(status.getText().toString());
            }
        });

        ListView list = messageList(chat);
        // A long press on row 0, m3, selects it. After the older page arrives, m3 sits at position
        // 2 and must still have its selection background.
        longPress(list, 0, R.id.llChatMessage);
        assertTrue(firstShown(list) > 0); // the newest rows
        list.setSelection(0); // the reader scrolls to the top
        assertEquals(0, firstShown(list));
        // Each pass reports the top row as first visible and then an idle state twice; the second
        // idle arrives before the page is loaded. The second pass finds nothing older, so the
        // count stays 12 and the list stays at the top.
        for (int scroll = 0; scroll < 2; scroll++) {
            chat.onScroll(list, 0, 5, list.getAdapter().getCount());
            chat.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            chat.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // before the page is in
            waitUntil("the older page", shows(chat, 12, "m12"));
            assertEquals(0, firstShown(list));
        }
        assertEquals("m1", message(chat, 0).getMessage());
        // Row 0 now holds m1, which was never selected and so has no background.
        assertNull(row(list, 0).getBackground());
        assertNotNull("m3 stays selected", row(list, 2).getBackground());

        // The reply appears as the thirteenth row with the app user's id, reaches the peer, and is
        // stored on the server as index 12 of the ascending history.
        send(chat, "hi back");
        waitUntil("my message from the echo", shows(chat, 13, "hi back"));
        assertEquals(me.userId(), message(chat, 12).getUser().getId());
        waitUntil("delivered", received(other, "hi back"));
        other.send("live", key, me.chatKey());
        waitUntil("the live message", shows(chat, 14, "live"));
        assertEquals("hi back", history(me, chatWith(me, other).get("id").getAsInt()).get(12).getAsJsonObject()
                .get("message").getAsString());
    }

    // ---- Attachments ----

    @Test
    public void filesArePickedUploadedSentAndDownloadedByTheReceiver() throws Exception {
        Peer me = peer("Sender");
        Peer other = peer("Receiver");
        JsonObject conversation = conversation(other, me);
        other.connect();
        HomeActivity home = open(HomeActivity.class, logIn(me));
        final ChatActivity chat = open(ChatActivity.class, tapChat(home, 1, other));
        // A text message comes first, so the file rows follow at positions 1 and 2.
        send(chat, "a photo:");
        waitUntil("the text", shows(chat, 1, "a photo:"));

        // The photo is written to external storage and the mandatory permissions granted before
        // the attach button is used.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), "jpeg bytes".getBytes("UTF-8"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(KeyValues.MANDATORY_PERMISSIONS);
        click(chat, R.id.ivBtnFile);
        // Item 0 of the attach dialog starts a picker for result; the result returns the photo
        // path under the picker library's selected-media key.
        dialog().getListView().performItemClick(null, 0, 0);
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(FilePickerConst.KEY_SELECTED_MEDIA, new ArrayList<>(Arrays.asList(photo.getAbsolutePath()))));
        // The upload shows files_sent and then a message of type 2. Its URL carries the original
        // file name and MIME type as query parameters, and a copy is kept under telefon in
        // external storage.
        waitUntil("the upload", toast(string(R.string.files_sent)));
        waitUntil("the file message", shows(chat, 2, null));
        String url = message(chat, 1).getMessage();
        Uri uri = Uri.parse(url);
        assertEquals(2, message(chat, 1).getType());
        assertEquals("beach.jpg", uri.getQueryParameter("original_file_name"));
        assertEquals("image/jpeg", uri.getQueryParameter("type"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "telefon/beach.jpg").exists());
        // The receiver gets the URL, and fetching it without a token returns the written bytes.
        waitUntil("the receiver got it", received(other, url));
        try (Response got = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals("jpeg bytes", got.body().string());
        }

        File song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), "mp3 bytes".getBytes("UTF-8"));
        // Registers AudioDocuments under test.audio. Item 2 of the dialog starts
        // ACTION_OPEN_DOCUMENT, and the result returns a content URI, so the name and type come
        // from the provider.
        Robolectric.setupContentProvider(AudioDocuments.class, "test.audio");
        click(chat, R.id.ivBtnFile);
        dialog().getListView().performItemClick(null, 2, 2);
        Intent audioPicker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, audioPicker.getAction());
        // Reset so the next wait needs the toast of the audio upload, not the photo's.
        ShadowToast.reset();
        shadowOf(chat).receiveResult(audioPicker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.audio/1")));
        waitUntil("the audio upload", toast(string(R.string.files_sent)));
        waitUntil("the audio message", shows(chat, 3, null));
        uri = Uri.parse(message(chat, 2).getMessage());
        assertEquals("song.mp3", uri.getQueryParameter("original_file_name"));
        assertEquals("audio/mpeg", uri.getQueryParameter("type"));

        // The other peer uploads a PDF through REST and sends it as a file message, which becomes
        // the fourth row.
        String doc = upload(other, conversation.get("id").getAsInt(), "notes.pdf", "application/pdf",
                "pdf bytes".getBytes("UTF-8"));
        sendFile(other, doc, key(conversation), me.chatKey());
        waitUntil("the received file", shows(chat, 4, doc));
        ListView list = messageList(chat);
        // Clicking a file not yet downloaded starts DownloadService. Robolectric records the start
        // without running the service, so the test builds and starts it with the recorded intent.
        row(list, 3).findViewById(R.id.llChatMessage).performClick();
        Intent download = shadowOf(chat).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        final File saved = new File(Environment.getExternalStorageDirectory(), "telefon/notes.pdf");
        // The test waits for the message status to reach 2 and then checks the bytes saved in
        // telefon/notes.pdf.
        waitUntil("the download reported", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message(chat, 3).getStatus() == 2;
            }
        });
        assertEquals("pdf bytes", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // A second click on the same row starts an ACTION_VIEW activity rather than another
        // download.
        row(list, 3).findViewById(R.id.llChatMessage).performClick();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
    }

    @Test
    public void attachingNeedsStorageAndTakesSeveralAudioFiles() throws Exception {
        Peer me = peer("Player");
        Peer other = peer("Hearer");
        String key = key(conversation(other, me));
        other.connect();
        other.send("send songs", key, me.chatKey());
        waitUntil("the echo", received(other, "send songs"));
        HomeActivity home = open(HomeActivity.class, logIn(me));
        ChatActivity chat = open(ChatActivity.class, tapChat(home, 1, other));
        waitUntil("the history", shows(chat, 1, "send songs"));
        // Everything mandatory is granted except READ_EXTERNAL_STORAGE; the attach button then
        // prompts, and after the prompt is answered the permission_error toast shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(KeyValues.MANDATORY_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(chat, R.id.ivBtnFile);
        answerPrompt(chat);
        assertEquals(string(R.string.permission_error), ShadowToast.getTextOfLatestToast());

        // Once storage is granted, the audio result carries two URIs as ClipData instead of
        // setData. AudioDocuments serves the same file for both, so two audio rows follow the
        // history message, three rows in all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), "mp3 bytes".getBytes("UTF-8"));
        Robolectric.setupContentProvider(AudioDocuments.class, "test.audio");
        click(chat, R.id.ivBtnFile);
        dialog().getListView().performItemClick(null, 2, 2);
        ClipData two = ClipData.newRawUri("", Uri.parse("content://test.audio/1"));
        two.addItem(new ClipData.Item(Uri.parse("content://test.audio/2")));
        Intent chosen = new Intent();
        chosen.setClipData(two);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, chosen);
        waitUntil("both audio messages", shows(chat, 3, null));
    }

    // ---- Selected messages ----

    @Test
    public void selectedMessagesAreDeletedAndForwarded() throws Exception {
        Peer me = peer("Picker");
        Peer other = peer("Writer");
        Peer third = peer("Reader");
        // The third peer is saved as a contact, the single row the forward screen is expected to
        // list.
        me.call("POST", "contacts", Peer.json("number", third.vn(), "nick_name", "Rita"));
        JsonObject conversation = conversation(other, me);
        other.connect();
        third.connect();
        other.send("keep me", key(conversation), me.chatKey());
        other.send("drop me", key(conversation), me.chatKey());
        waitUntil("the echoes", received(other, "drop me"));
        HomeActivity home = open(HomeActivity.class, logIn(me));
        Intent intent = tapChat(home, 1, other);
        ChatActivity chat = open(ChatActivity.class, intent);
        waitUntil("the history", shows(chat, 2, "drop me"));

        // Selects the second message and deletes it with ibMore. The screen finishes and a new
        // ChatActivity starts that shows only the kept message.
        row(messageList(chat), 1).findViewById(R.id.llChatMessage).performLongClick();
        click(chat, R.id.ibMore);
        waitUntil("deleted", toast(string(R.string.success_update)));
        assertTrue(chat.isFinishing());
        chat = openNext(ChatActivity.class);
        waitUntil("the history without it", shows(chat, 1, "keep me"));
        // Deletion is one-sided: the app user's history has one message while the sender's still
        // has two.
        JsonArray left = history(me, conversation.get("id").getAsInt());
        assertEquals(1, left.size());
        assertEquals(2, history(other, conversation.get("id").getAsInt()).size());

        // With a message selected, ibCall opens the forward screen.
        row(messageList(chat), 0).findViewById(R.id.llChatMessage).performLongClick();
        click(chat, R.id.ibCall);
        ForwardChatActivity forward = openNext(ForwardChatActivity.class);
        ListView contacts = (ListView) forward.findViewById(R.id.lvContacts);
        assertEquals(1, contacts.getAdapter().getCount());
        contacts.setItemChecked(0, true); // a long press starts the mode with its row checked
        // Back is sent as a down and up pair. Afterwards ibCall gives please_select_contact, so
        // the check made before back no longer counts as a choice.
        forward.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        forward.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        click(forward, R.id.ibCall);
        assertEquals(string(R.string.please_select_contact), ShadowToast.getTextOfLatestToast());
        // A plain click selects the contact and ibCall forwards; the third peer receives the text
        // from the app user's chat key.
        row(contacts, 0).performClick();
        click(forward, R.id.ibCall);
        assertEquals(string(R.string.forward_successful), ShadowToast.getTextOfLatestToast());
        waitUntil("the forwarded message", received(third, "keep me"));
        assertEquals(me.chatKey(), third.messages.get(0).getString("from"));
    }

    // ---- Numbers that are no contact ----

    @Test
    public void aNumberThatIsNoContactIsAddedOrBlockedFromItsChat() throws Exception {
        Peer me = peer("Host");
        Peer stranger = peer("Stranger");
        Peer pest = peer("Pest");
        conversation(stranger, me);
        conversation(pest, me);
        HomeActivity home = open(HomeActivity.class, logIn(me));
        ChatActivity chat = open(ChatActivity.class, tapChat(home, 2, stranger));
        TextView name = (TextView) chat.findViewById(R.id.tvUserName);
        // With no contact saved, the header shows the peer's number itself.
        assertEquals(stranger.vn(), name.getText().toString());
        // ibMore opens a menu where item 0 asks for a nickname to add the number as a contact and
        // item 1 blocks it.
        click(chat, R.id.ibMore);
        dialog().getListView().performItemClick(null, 0, 0);
        editText(dialog().getWindow().getDecorView()).setText("Good Guy");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("added", toast(string(R.string.contact_add_s)));
        // The header switches to the nickname, and the server's contacts list holds it.
        assertEquals("Good Guy", name.getText().toString());
        assertEquals("Good Guy", me.call("GET", "contacts", null).getAsJsonArray("data").get(0).getAsJsonObject()
                .get("nick_name").getAsString());

        Intent pestChat = tapChat(home, 2, pest);
        chat = open(ChatActivity.class, pestChat);
        click(chat, R.id.ibMore);
        dialog().getListView().performItemClick(null, 1, 1);
        waitUntil("blocked", toast(string(R.string.success_update)));
        assertEquals(pest.vn(), me.call("GET", "numbers/blocked", null).getAsJsonArray("data").get(0)
                .getAsJsonObject().get("number").getAsString());

        // Reopening the blocked chat: the wait is for the status view to be gone, and then sending
        // shows the blocked-contact toast.
        chat = open(ChatActivity.class, pestChat);
        final View status = chat.findViewById(R.id.tvUserStatus);
        waitUntil("3511 acted on", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status.getVisibility() == View.GONE;
            }
        });
        send(chat, "psst");
        assertEquals("You have blocked this contact.Unblock to perform action.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reopenedChatsActOnTheOtherSidesBlockAndOnInactiveAccounts() throws Exception {
        Peer me = peer("Blocked");
        Peer blocker = peer("Blocker");
        Peer gone = peer("Gone");
        JsonObject conversation = conversation(blocker, me);
        conversation(gone, me);
        // Before the app starts, one peer blocks the app user and another deactivates its account.
        blocker.call("POST", "numbers/block", Peer.json("number", me.vn()));
        gone.call("POST", "user/deactivate", null);
        blocker.connect();
        HomeActivity home = open(HomeActivity.class, logIn(me));

        // Against the blocker the status view disappears, but the send still goes through: it is
        // echoed and stored in the app user's history, while the blocker's history and received
        // messages stay empty.
        ChatActivity chat = open(ChatActivity.class, tapChat(home, 2, blocker));
        final View status = chat.findViewById(R.id.tvUserStatus);
        waitUntil("3509 acted on", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status.getVisibility() == View.GONE;
            }
        });
        send(chat, "anyone?");
        waitUntil("my message echoed", shows(chat, 1, "anyone?"));
        assertEquals(1, history(me, conversation.get("id").getAsInt()).size());
        assertEquals(0, history(blocker, conversation.get("id").getAsInt()).size());
        assertTrue(blocker.messages.isEmpty());

        // Against the deactivated account the user_inactive toast shows, the typing bar is gone,
        // and the call and more buttons are disabled.
        chat = open(ChatActivity.class, tapChat(home, 2, gone));
        waitUntil("4001 acted on", toast(string(R.string.user_inactive)));
        assertEquals(View.GONE, chat.findViewById(R.id.llTypeChat).getVisibility());
        assertFalse(chat.findViewById(R.id.ibCall).isEnabled());
        assertFalse(chat.findViewById(R.id.ibMore).isEnabled());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void messagesCountAsUnreadOnlyOutsideTheJoinedConversation() throws Exception {
        Peer me = peer("Inside");
        Peer other = peer("Outside");
        String key = key(conversation(other, me));
        other.connect();
        final HomeActivity home = open(HomeActivity.class, logIn(me));
        // An ActivityController keeps hold of the screen so it can be paused, stopped and
        // destroyed later.
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, tapChat(home, 1, other)).setup();
        // Sending joins the conversation. A message that arrives while the screen is open is shown
        // and leaves both the badge and the server's unseen count at 0.
        send(screen.get(), "joined");
        waitUntil("my echo", shows(screen.get(), 1, "joined"));
        other.send("while inside", key, me.chatKey());
        waitUntil("shown", shows(screen.get(), 2, "while inside"));
        assertEquals(0, Utils.getBadgeCount(home));
        assertEquals(0, chatWith(me, other).get("unseen_message_count").getAsInt());

        // After destroy, a MESSAGE_PROGRESS broadcast with a completed Download must leave the
        // first message's status at 0. LocalBroadcastManager delivers on the main looper, so
        // idling it makes any delivery happen before the check.
        screen.pause().stop().destroy();
        Download done = new Download();
        done.setProgress(100);
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent(ChatActivity.MESSAGE_PROGRESS).putExtra("download", done));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, message(screen.get(), 0).getStatus()); // the closed screen no longer listens
        final String mine = me.chatKey();
        final String conversationKey = key;
        // Waits until the test server no longer has the user in the conversation. A message sent
        // after that counts as unread: badge 1 and unseen count 1.
        waitUntil("left", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server().isInConversation(mine, conversationKey);
            }
        });
        other.send("after leaving", key, me.chatKey());
        waitUntil("counted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Utils.getBadgeCount(home) == 1;
            }
        });
        assertEquals(1, chatWith(me, other).get("unseen_message_count").getAsInt());
    }

    @Test
    public void historyThatCannotBeLoadedShowsTheCachedMessages() throws Exception {
        Peer me = peer("Keeper");
        Peer other = peer("Poster");
        JsonArray members = new JsonArray();
        members.add(other.vnId());
        // A group whose only receiver is the other peer; its data object carries the conversation
        // key the message is sent to.
        JsonObject group = me.call("POST", "groups", Peer.json("my_virtual_number_id", me.vnId(), "name", "Kept",
                "type", "group", "receivers", members)).getAsJsonObject("data");
        other.connect();
        other.send("cached", key(group), me.chatKey());
        waitUntil("the echo", received(other, "cached"));
        logIn(me);
        // Builds the chat intent by hand with page 2, a user JSON holding the group's key, and the
        // group JSON as the chat extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("page", 2)
                .putExtra("user", Peer.json("conversation_key", key(group)).toString()).putExtra("chat", group.toString());
        // The first open loads the message from the server. After the account is deactivated, a
        // second open still shows it, and the chatLoad view is hidden.
        waitUntil("the history", shows(open(ChatActivity.class, intent), 1, "cached"));
        me.call("POST", "user/deactivate", null);
        ChatActivity chat = open(ChatActivity.class, intent);
        waitUntil("the cached history", shows(chat, 1, "cached"));
        assertEquals(View.GONE, chat.findViewById(R.id.chatLoad).getVisibility());
    }

    @Test
    public void receivedFilesAreNamedByTheirUrlAndExpiredOrMissingOnesAreNotLoaded() throws Exception {
        Peer me = peer("Getter");
        Peer other = peer("Giver");
        JsonObject conversation = conversation(other, me);
        other.connect();
        HomeActivity home = open(HomeActivity.class, logIn(me));
        final ChatActivity chat = open(ChatActivity.class, tapChat(home, 1, other));
        // One upload, three URLs: the original, a copy with its Expires value replaced by 1000 to
        // make it expired, and a missing one with gone- inserted after /files/.
        String url = upload(other, conversation.get("id").getAsInt(), "my report.pdf", "application/pdf", new byte[]{1});
        String missing = url.replace("/files/", "/files/gone-");
        sendFile(other, url, key(conversation), me.chatKey());
        sendFile(other, url.replaceFirst("Expires=[0-9]+", "Expires=1000"), key(conversation), me.chatKey());
        sendFile(other, missing, key(conversation), me.chatKey());
        waitUntil("three files", shows(chat, 3, missing));
        ListView list = messageList(chat);
        View fresh = row(list, 0);
        // The first file row shows the name from the URL, space included, and its download button.
        assertEquals("my report.pdf", ((TextView) fresh.findViewById(R.id.tvChatMessage)).getText().toString());
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.ivBtnOther).getVisibility());

        // Clicking the expired file shows files_error and sets the message status to 4.
        row(list, 1).findViewById(R.id.llChatMessage).performClick();
        assertEquals(string(R.string.files_error), ShadowToast.getTextOfLatestToast());
        assertEquals(4, message(chat, 1).getStatus());

        // The missing file starts DownloadService, which ends with status 3 and no file saved
        // under the name.
        row(list, 2).findViewById(R.id.llChatMessage).performClick();
        Robolectric.buildService(DownloadService.class, shadowOf(chat).getNextStartedService()).create().startCommand(0, 1);
        waitUntil("the failure reported", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message(chat, 2).getStatus() == 3;
            }
        });
        assertFalse(new File(Environment.getExternalStorageDirectory(), "telefon/my report.pdf").exists());
    }

    @Test
    public void aFileWithoutATypeAndANoticeOnItsRecycledRowShowAsTheyAre() throws Exception {
        Peer me = peer("Watcher");
        Peer other = peer("Poster");
        JsonObject conversation = conversation(other, me);
        other.connect();
        HomeActivity home = open(HomeActivity.class, logIn(me));
        ChatActivity chat = open(ChatActivity.class, tapChat(home, 1, other));
        String url = upload(other, conversation.get("id").getAsInt(), "notes.txt", "text/plain", new byte[]{1});
        // The type parameter is stripped from the URL, so the row has to show the file name
        // notes.txt without a MIME type.
        sendFile(other, url.replaceFirst("&type=[^&]*", ""), key(conversation), me.chatKey());
        // A type 5 message from the same peer serves as the notice that follows the file.
        other.emit("emit_messages", new JSONObject().put("message", "Poster joined").put("type", 5)
                .put("from", other.chatKey()).put("to", new JSONArray().put(me.chatKey()))
                .put("info", new JSONObject().put("name", other.name)).put("conversation_chat_key", key(conversation)));
        waitUntil("the file and the notice", shows(chat, 2, "Poster joined"));
        ListView list = messageList(chat);
        View fileRow = row(list, 0);
        assertEquals("notes.txt", ((TextView) fileRow.findViewById(R.id.tvChatMessage)).getText().toString());

        // Binds the notice into the file row's view to force recycling: the text must be visible,
        // the file button hidden, and a click must start no service.
        View notice = list.getAdapter().getView(1, fileRow, list);
        assertEquals(View.VISIBLE, notice.findViewById(R.id.tvChatMessage).getVisibility());
        assertEquals(View.GONE, notice.findViewById(R.id.ivBtnOther).getVisibility());
        // Clears earlier service starts so the check covers only this click.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        notice.findViewById(R.id.llChatMessage).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}

/*
 * Robolectric tests that drive the contacts tab of the home screen, a contact's own screen and the
 * blocked numbers screen. Each test sets up users, contacts and blocks with Peer REST calls, then
 * works the UI and checks what it shows against the server's replies and the app's local stores
 * (Utils caches and DatabaseHandler). The static helpers are shared across tests: contactsTab
 * opens home and waits until its list has loaded and settled, rows/row/text read either list
 * screen, and confirm answers whatever dialog an action raised.
 */
package com.aldemex;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.aldemex.common.DatabaseHandler;
import com.aldemex.common.KeyValues;
import com.aldemex.common.Utils;
import com.aldemex.fragments.ContactFragment;
import com.aldemex.model.Contact;
import com.aldemex.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts tab, a contact's screen and the blocked numbers. */
public class ContactsTest extends AppTestCase {

    /**
     * Runs before each test so that the first contacts load comes from the server, and grants the
     * permissions on the shadow application up front.
     */
    @Before
    public void contactsLoadFromTheServer() {
        // contactsTab treats this flag turning false again as the sign that the tab's load has
        // finished.
        KeyValues.isContactRefreshNeeded = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MODIFY_AUDIO_SETTINGS",
                "android.permission.RECORD_AUDIO", "android.permission.INTERNET", "android.permission.CAMERA",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** The contacts tab of home, chosen in the bottom navigation, once its list is shown. */
    private static View contactsTab(Intent homeIntent, final int rows) {
        // Bottom navigation item three is the contacts tab, and the fragment it places in
        // main_container is read back from the fragment manager.
        final FragmentActivity home = open(HomeActivity.class, homeIntent);
        click(home, R.id.bbn_item3);
        // One-element array because the anonymous Callable can only capture final locals; it hands
        // the found fragment out to be returned at the end.
        final Fragment[] tab = new Fragment[1];
        waitUntil("the contacts list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                tab[0] = home.getSupportFragmentManager().findFragmentById(R.id.main_container);
                // With rows == 0 the count is not checked, because an empty result can leave the
                // list without any adapter (see the blocked list test). With rows == 2, the wait
                // holds until the adapter reports exactly two items.
                return tab[0] instanceof ContactFragment && tab[0].getView() != null && !KeyValues.isContactRefreshNeeded
                        && (rows == 0 || rows(tab[0].getView()).getAdapter() != null && rows(tab[0].getView()).getCount() == rows);
            }
        });
        // The tab asks for the list twice (onCreateView and onResume). The second reply rebuilds
        // the list, so the test goes on only once no REST call is out and every reply is handled.
        waitUntil("the contacts list's second reply", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scans every live thread; while any OkHttp thread named for the app's host
                // exists, a reply is still pending and the wait goes on.
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    // OkHttp names the thread of a running call after its URL.
                    if (thread.getName().startsWith("OkHttp " + KeyValues.HOST + "/")) {
                        return false;
                    }
                }
                // Only once no call is out does the main looper run its queued reply handlers, so
                // the list has its final content before the view is returned.
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        });
        return tab[0].getView();
    }

    /**
     * Lets the same helpers serve both screens: the contacts tab has lvContacts, and the blocked
     * numbers screen has lvBlockedContacts instead.
     */
    private static ListView rows(View screen) {
        ListView list = (ListView) screen.findViewById(R.id.lvContacts);
        return list != null ? list : (ListView) screen.findViewById(R.id.lvBlockedContacts);
    }

    /**
     * Builds a fresh row from the adapter with no recycled view rather than reading a laid-out
     * child, so it works before layout. Clicking it works because the adapter attaches the row's
     * listeners to the view it returns.
     */
    private static View row(View screen, int position) {
        ListView list = rows(screen);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * A missing adapter never counts as ready, so waiting for 0 rows needs an adapter that is
     * present but empty.
     */
    private static void waitForRows(final View screen, final int count) {
        waitUntil(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListAdapter adapter = rows(screen).getAdapter();
                return adapter != null && adapter.getCount() == count;
            }
        });
    }

    /** Types into the latest dialog's field, if it has one, and presses its positive button. */
    private static void confirm(String input) {
        // With null input the field is left untouched, which is how yes/no dialogs such as delete,
        // block and unblock are confirmed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = editText(dialog.getWindow().getDecorView());
        if (field != null) {
            field.setText(input);
        }
        // The dialog may be either the framework or the support AlertDialog; any other Dialog type
        // fails this cast.
        View ok = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        // Clearing toasts before the press means a toast check afterwards sees only what this
        // press produced.
        ShadowToast.reset();
        ok.performClick();
        // Idling runs the work the button queued, so local refusals such as an empty field have
        // already shown their toast when confirm returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The server's own view of the contact list, independent of what the app cached.
     */
    private static JsonArray serverContacts(Peer me) throws Exception {
        return me.call("GET", "contacts", null).getAsJsonArray("data");
    }

    private static JsonArray blocked(Peer me) throws Exception {
        return me.call("GET", "numbers/blocked", null).getAsJsonArray("data");
    }

    /** A contact's screen, opened from its row in the contacts tab. */
    private static ViewContactActivity viewContact(View tab, int position) {
        row(tab, position).performClick();
        return openNext(ViewContactActivity.class);
    }

    @Test
    public void contactsTabListsAddsSearchesDeletesAndInvites() throws Exception {
        Peer me = peer("Lister");
        Peer ann = peer("Annabel");
        Peer bob = peer("Bobby");
        // Added through the API with a nickname before login, so the first load must show "Annie"
        // rather than the profile name.
        me.call("POST", "contacts", Peer.json("number", ann.vn(), "nick_name", "Annie"));
        View tab = contactsTab(logIn(me), 1);
        User first = (User) rows(tab).getAdapter().getItem(0);
        assertEquals("Annie", text(row(tab, 0), R.id.tvContactName));
        assertEquals(ann.vn(), text(row(tab, 0), R.id.tvContactNumber));
        assertEquals(ann.vnId(), first.getVirtual_no_id());
        assertEquals(ann.chatKey(), first.getChat_key());
        assertEquals(1, Utils.getContacts((Activity) tab.getContext()).size());

        // Adding through the dialog must update the list, the server and the local database
        // together, each now holding two contacts.
        tab.findViewById(R.id.ibAdd).performClick();
        confirm(bob.vn());
        waitForToast(string(R.string.contact_add_s));
        waitForRows(tab, 2);
        assertEquals(bob.vn(), text(row(tab, 1), R.id.tvContactNumber));
        assertEquals(2, serverContacts(me).size());
        assertEquals(2, new DatabaseHandler(tab.getContext()).getAllUsers().size());

        // The query "bob" matches "Bobby", leaving one row, and a call started from that filtered
        // row must reach bob.
        SearchView search = (SearchView) tab.findViewById(R.id.search_bar);
        search.setQuery("bob", false);
        waitForRows(tab, 1);
        assertEquals("Bobby", text(row(tab, 0), R.id.tvContactName));
        click(viewContact(tab, 0), R.id.ivCall);
        String room = nextStarted(com.aldemex.apprtc.CallActivity.class)
                .getStringExtra("org.appspot.apprtc.ROOMID");
        waitForCallPush(bob, room, 0);
        search.setQuery("", false);
        waitForRows(tab, 2);

        View ann0 = row(tab, 0);
        // Row 0 is Annie here, so the delete leaves only bob, as the server check below confirms.
        shadowOf(ann0).getOnLongClickListener().onLongClick(ann0);
        confirm(null);
        waitForToast(string(R.string.success_delete));
        waitForRows(tab, 1);
        assertEquals(bob.vn(), serverContacts(me).get(0).getAsJsonObject().getAsJsonObject("number")
                .get("number").getAsString());
        assertEquals(1, new DatabaseHandler(tab.getContext()).getAllUsers().size());

        tab.findViewById(R.id.llInvite).performClick();
        Intent chooser;
        // Skips any other started activities until the share chooser appears.
        do {
            chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("market://details?id=com.aldemex"));
    }

    @Test
    public void aLongPressDeletesASearchedContactWithoutOpeningItAndItStaysGone() throws Exception {
        Peer me = peer("Pruner");
        Peer ann = peer("Annabel");
        Peer bob = peer("Bobby");
        me.call("POST", "contacts", Peer.json("number", ann.vn(), "nick_name", "Annie"));
        me.call("POST", "contacts", Peer.json("number", bob.vn()));
        View tab = contactsTab(logIn(me), 2);
        SearchView search = (SearchView) tab.findViewById(R.id.search_bar);
        search.setQuery("bob", false);
        waitForRows(tab, 1);
        // Clearing started activities first means the null check below catches only an activity
        // that the long press itself would start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        longPress(rows(tab), 0, 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        confirm(null);
        waitForToast(string(R.string.success_delete));
        // With the filter cleared, Annie is the one row left, so the deletion of bob persisted
        // past the search.
        search.setQuery("", false);
        waitForRows(tab, 1);
        assertEquals("Annie", text(row(tab, 0), R.id.tvContactName));
    }

    @Test
    public void contactScreenChatsCallsNamesAndBlocks() throws Exception {
        Peer me = peer("Viewer");
        Peer cat = peer("Catherine");
        me.call("POST", "contacts", Peer.json("number", cat.vn()));
        Intent home = logIn(me);
        View tab = contactsTab(home, 1);
        ViewContactActivity contact = viewContact(tab, 0);
        assertEquals("Catherine", text(contact.getWindow().getDecorView(), R.id.tvContactName));
        assertEquals(cat.vn(), text(contact.getWindow().getDecorView(), R.id.tvContactNumber));

        click(contact, R.id.ivChat);
        User chatWith = new Gson().fromJson(nextStarted(ChatActivity.class).getStringExtra("user"), User.class);
        assertEquals(cat.chatKey(), chatWith.getChat_key());
        assertEquals(cat.vnId(), chatWith.getVirtual_no_id());
        assertEquals(1, chatWith.getIsContact());

        // Runs audio first, then video; the default !video makes a missing VIDEO_CALL extra fail
        // in both passes.
        for (boolean video : new boolean[]{false, true}) {
            contact = viewContact(tab, 0);
            click(contact, video ? R.id.ivVideoCall : R.id.ivCall);
            Intent call = nextStarted(com.aldemex.apprtc.CallActivity.class);
            assertEquals(video, call.getBooleanExtra("org.appspot.apprtc.VIDEO_CALL", !video));
            assertEquals(20, call.getStringExtra("org.appspot.apprtc.ROOMID").length());
            assertEquals(cat.chatKey(), call.getStringExtra("to"));
            assertEquals(cat.vn(), call.getStringExtra("toVN"));
            assertEquals("Catherine", call.getStringExtra("toName"));
            assertEquals(cat.userId(), call.getIntExtra("user_id", 0));
            assertEquals(video ? 1 : 0, call.getIntExtra("call_type", -1));
            // The contact screen closes once it starts a call, which is why it is reopened on
            // every pass.
            assertTrue(contact.isFinishing());
        }

        contact = viewContact(tab, 0);
        click(contact, R.id.ivBtnEdit);
        confirm("Kitty");
        waitForToast(string(R.string.success_update));
        assertEquals("Kitty", text(contact.getWindow().getDecorView(), R.id.tvContactName));
        assertEquals("Kitty", serverContacts(me).get(0).getAsJsonObject().get("nick_name").getAsString());

        // Blocking must close the screen, put the number in the server's blocked list and remove
        // the contact from the server, the Utils cache and the database.
        click(contact, R.id.ivBlock);
        confirm(null);
        waitForToast(string(R.string.success_update));
        assertTrue(contact.isFinishing());
        assertEquals(cat.vn(), blocked(me).get(0).getAsJsonObject().get("number").getAsString());
        assertEquals(0, serverContacts(me).size());
        assertEquals(0, Utils.getContacts(contact).size());
        assertEquals(0, new DatabaseHandler(contact).getAllUsers().size());
        // After the block, a conversation key request to that number must return the meta code
        // 3511.
        assertEquals(3511, me.request("POST", "conversations/key", Peer.json("my_virtual_number_id", me.vnId(),
                "receiver", cat.vnId())).getAsJsonObject("meta").get("code").getAsInt());
    }

    @Test
    public void blockedNumbersListAndUnblock() throws Exception {
        Peer me = peer("Blocker");
        Peer dan = peer("Daniel");
        // The block is made through the API before login, so the list has to come from the server.
        me.call("POST", "numbers/block", Peer.json("number", dan.vn()));
        logIn(me);
        AccountActivity account = open(AccountActivity.class);
        ListView settings = (ListView) account.findViewById(R.id.lvAccountSettings);
        // Position 1 of the account settings opens the blocked numbers screen.
        settings.performItemClick(null, 1, 1);
        BlockedContactsActivity list = openNext(BlockedContactsActivity.class);
        View screen = list.getWindow().getDecorView();
        waitForRows(screen, 1);
        assertEquals("Daniel", text(row(screen, 0), R.id.tvContactName));
        assertEquals(dan.vn(), text(row(screen, 0), R.id.tvContactNumber));

        // Tapping a blocked row and confirming unblocks it and closes the screen.
        row(screen, 0).performClick();
        confirm(null);
        waitForToast(string(R.string.success_unblock));
        assertTrue(list.isFinishing());
        assertEquals(0, blocked(me).size());
        // Reopening shows the empty view and a list with no adapter, which is why rows == 0 and
        // waitForRows both allow for a null adapter.
        screen = open(BlockedContactsActivity.class).getWindow().getDecorView();
        final View empty = screen.findViewById(R.id.tvNoItems);
        waitUntil("the empty list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        assertNull(rows(screen).getAdapter());
    }

    @Test
    public void addRefusesBadInputNicknamesAreKeptAndBlockThenUnblock() throws Exception {
        Peer me = peer("Strict");
        Peer eve = peer("Evelyn");
        Peer fay = peer("Fay");
        Intent home = logIn(me);
        View tab = contactsTab(home, 0);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tvNoItems).getVisibility());
        for (Peer contact : new Peer[]{eve, fay}) {
            tab.findViewById(R.id.ibAdd).performClick();
            confirm(contact.vn());
            waitForToast(string(R.string.contact_add_s));
        }
        waitForRows(tab, 2);
        assertEquals(View.GONE, tab.findViewById(R.id.tvNoItems).getVisibility());

        tab.findViewById(R.id.ibAdd).performClick();
        // An empty number is refused in the app itself, so its toast is already there with no
        // wait.
        confirm("");
        assertEquals(string(R.string.empty_mobile_field), ShadowToast.getTextOfLatestToast());
        // Too short, already a contact, and the user's own number. The expected toast is the
        // server's meta message for the same request, so the app must pass the server's refusal
        // through; none of these adds a contact, as the counts below confirm.
        for (String number : new String[]{"1234", eve.vn(), me.vn()}) {
            tab.findViewById(R.id.ibAdd).performClick();
            confirm(number);
            String message = me.request("POST", "contacts", Peer.json("number", number))
                    .getAsJsonObject("meta").get("message").getAsString();
            waitForToast(message);
        }
        assertEquals(2, rows(tab).getCount());
        assertEquals(2, serverContacts(me).size());

        // Row 0 is eve, added first.
        ViewContactActivity contact = viewContact(tab, 0);
        click(contact, R.id.ivBtnEdit);
        confirm("");
        assertEquals(string(R.string.empty_name_field), ShadowToast.getTextOfLatestToast());
        click(contact, R.id.ivBtnEdit);
        confirm("Evie");
        waitForToast(string(R.string.success_update));
        // Nicknames are kept apart from the contact list, keyed by the number's id.
        Contact kept = Utils.getNicknames(contact).get(0);
        assertEquals("Evie", kept.getNick_name());
        assertEquals(eve.vnId(), kept.getNumber().getId());
        // The flag is now false, so the next home open lists from stored data, and "Evie" must
        // survive that.
        assertFalse(KeyValues.isContactRefreshNeeded);
        // Home again as a later start opens it, on the stored data.
        Intent again = new Intent(home).putExtra("isDBReset", false);
        assertEquals("Evie", text(row(contactsTab(again, 2), 0), R.id.tvContactName));

        // The block on fay only shows up after the flag forces a server load, which leaves one
        // row.
        me.call("POST", "numbers/block", Peer.json("number", fay.vn()));
        KeyValues.isContactRefreshNeeded = true;
        View left = contactsTab(again, 1);
        assertEquals("Evie", text(row(left, 0), R.id.tvContactName));
        // The tab is left, as the app leaves it, so the late reply to its second load is dropped.
        FragmentActivity leftHome = (FragmentActivity) left.getContext();
        click(leftHome, R.id.bbn_item4);
        leftHome.getSupportFragmentManager().executePendingTransactions();

        // Blocking eve as well empties both the tab, which shows its empty view, and the local
        // database.
        me.call("POST", "numbers/block", Peer.json("number", eve.vn()));
        KeyValues.isContactRefreshNeeded = true;
        assertEquals(View.VISIBLE, contactsTab(again, 0).findViewById(R.id.tvNoItems).getVisibility());
        assertEquals(0, new DatabaseHandler(contact).getAllUsers().size());
    }

    @Test
    public void aRefusedContactListShowsTheStoredCopy() throws Exception {
        Peer me = peer("Refused");
        Peer gus = peer("Gustav");
        me.call("POST", "contacts", Peer.json("number", gus.vn()));
        Intent home = logIn(me);
        contactsTab(home, 1);
        // With the tokens cleared the server refuses the load, yet the tab must still list the one
        // stored contact. The wait is on rows directly because contactsTab also needs the refresh
        // flag to clear.
        KeyValues.isContactRefreshNeeded = true;
        Utils.clearTokens(RuntimeEnvironment.getApplication());
        FragmentActivity again = open(HomeActivity.class, new Intent(home).putExtra("isDBReset", false));
        click(again, R.id.bbn_item3);
        again.getSupportFragmentManager().executePendingTransactions();
        waitForRows(again.getWindow().getDecorView(), 1);
    }
}

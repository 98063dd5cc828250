/*
 * Hosts the app's main screen. A bottom navigation bar swaps four fragments into one container. At
 * startup the screen reloads contacts and chats from the REST API into the local database, then
 * listens on the application's shared socket for incoming messages. Chat unread totals and
 * missed-call counts are stored through Utils, and they drive both the navigation badges and the
 * launcher icon badge. Intent extras decide whether to reset the database first, open the chats
 * tab, or offer to join a group, and a registered FragmentRefreshListener is told to reload
 * whenever a message arrives outside an open conversation.
 */
package com.aldemex;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.AsyncTaskLoadImage;
import com.aldemex.common.ConnectivityReceiver;
import com.aldemex.common.DatabaseHandler;
import com.aldemex.common.KeyValues;
import com.aldemex.common.TelefonApplication;
import com.aldemex.common.Utils;
import com.aldemex.fragments.CallFragment;
import com.aldemex.fragments.ChatFragment;
import com.aldemex.fragments.ContactFragment;
import com.aldemex.fragments.SettingsFragment;
import com.aldemex.model.Chat;
import com.aldemex.model.Contact;
import com.aldemex.model.Message;
import com.aldemex.model.Meta;
import com.aldemex.model.User;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import it.sephiroth.android.library.bottomnavigation.BadgeProvider;
import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements the connectivity callback so that onResume can register this screen with the
 * application, and onDestroy clears that registration again.
 */
public class HomeActivity extends AppCompatActivity implements ConnectivityReceiver.ConnectivityReceiverListener {
    private DatabaseHandler db;
    /**
     * Set by whichever fragment wants to hear about incoming messages; getOnlineMessages calls it
     * on the UI thread, and when it is null nobody is notified.
     */
    private FragmentRefreshListener fragmentRefreshListener;
    /**
     * Read from the isDBReset extra; when true, onCreate wipes the local database and reloads
     * contacts before the chat request goes out.
     */
    private boolean isDBReset = false;
    public BadgeProvider badgeProvider;
    /**
     * Running unread total rebuilt inside the getChats callback and then persisted with
     * Utils.setBadgeCount, which is the value the rest of the screen reads.
     */
    private int badgeCount = 0;
    /**
     * Static, so it is shared by every instance of this screen; onCreate clears it and then
     * immediately overwrites it from the isGroupJoin extra.
     */
    private static boolean isGroupLink = false;
    private boolean isPush;
    /**
     * Comes from TelefonApplication, so the same connection outlives this screen; onDestroy
     * removes the handlers by event name and disconnects it.
     */
    private Socket socket;
    private Activity activity;
    private static String roomString = "";

    private static final int CONNECTION_REQUEST = 1001;
    private AlertDialog alertDialog;
    private BottomNavigation bottomNavigation;
    /**
     * Holds the fragment most recently chosen from the navigation bar; every selection replaces it
     * with a new instance.
     */
    private Fragment fragment;
    private FragmentManager fragmentManager;
    /**
     * Request code that the permission request in onCreate uses and onRequestPermissionsResult
     * matches.
     */
    private static final int PERMISSIONS_ALL = 1002;

    /**
     * Read by the message handler before notifying, and by onDestroy when it decides whether to
     * clear the application's connectivity listener.
     */
    public FragmentRefreshListener getFragmentRefreshListener() {
        return fragmentRefreshListener;
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one, and passing null stops
     * refreshes.
     */
    public void setFragmentRefreshListener(FragmentRefreshListener fragmentRefreshListener) {
        this.fragmentRefreshListener = fragmentRefreshListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);


        // Runs before setContentView, so any locale change it applies is already in place when the
        // layout inflates.
        Utils.setLanguage(this);
        setContentView(R.layout.activity_home);
        isGroupLink = false;
        isDBReset = getIntent().getBooleanExtra("isDBReset", false);
        isGroupLink = getIntent().getBooleanExtra("isGroupJoin", false);
        isPush = getIntent().getBooleanExtra("isPush", false);
        this.bottomNavigation = (BottomNavigation) this.findViewById(R.id.navigation);
        this.fragmentManager = this.getSupportFragmentManager();


        // Runs only on a fresh start. After recreation the FragmentManager restores the previous
        // fragment itself, and adding CallFragment again would replace it.
        if (savedInstanceState == null) {
            FragmentTransaction ft = this.fragmentManager.beginTransaction();
            ft.replace(R.id.main_container, new CallFragment());
            ft.commit();
        }

        badgeProvider = bottomNavigation.getBadgeProvider();
        // Each selection creates a new fragment instead of reusing one, so a tab's state is not
        // kept when the user switches away and back.
        this.bottomNavigation.setOnMenuItemClickListener(new BottomNavigation.OnMenuItemSelectionListener() {
            @Override
            public void onMenuItemSelect(@IdRes int itemId, int index, boolean fromUser) {
                // Any id not listed falls back to the calls tab, so fragment is never null when it
                // is configured below.
                switch (itemId) {
                    case R.id.bbn_item1:
                        fragment = new CallFragment();
                        break;

                    case R.id.bbn_item2:
                        fragment = new ChatFragment();

                        break;

                    case R.id.bbn_item3:
                        fragment = new ContactFragment();

                        break;

                    case R.id.bbn_item4:

                        fragment = new SettingsFragment();
                        break;

                    default:
                        fragment = new CallFragment();
                        break;
                }
                fragment.setUserVisibleHint(true);
                fragment.setMenuVisibility(false);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // Pops every back stack entry, including the root, so the newly selected tab
                // starts with no history left over from another tab.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft.replace(R.id.main_container, fragment).commit();
            }

            @Override
            public void onMenuItemReselect(@IdRes int itemId, int index, boolean fromUser) {

            }
        });

        // Created before the reset and the chat request, both of which write to it.
        db = new DatabaseHandler(this);
        // With a reset, the tables are cleared and contacts are requested; the chat request below
        // is enqueued straight after without waiting, so the two replies can arrive in either
        // order.
        if (isDBReset) {
            db.resetDB();
            getContacts();
        }

        getChats();

        // The 'connected' and 'message' handlers are attached after connectToNode starts the
        // connection, and onDestroy removes them by name.
        TelefonApplication app = (TelefonApplication) getApplication();
        socket = app.getSocket();
        connectToNode();
        socket.on("connected", getConnected);
        socket.on("message", getOnlineMessages);
        socket.on("online_clients", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {

                    JSONArray jsonArr = (JSONArray) args[0];

                } catch (Exception e) {
                    Log.d("ex ", "" + e);
                }

            }
        });
        // A push launch skips the calls tab and shows chats right away, then marks index 1 as
        // selected in the bar.
        if (isPush) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ft.replace(R.id.main_container, new ChatFragment()).commit();
            this.bottomNavigation.setSelectedIndex(1, true);
        }
        // The chat arrives as JSON in the chatObj extra; the group is joined only if the user
        // accepts the dialog that createConfirm shows.
        if (isGroupLink) {
            Chat chat = new Gson().fromJson(getIntent().getStringExtra("chatObj"), Chat.class);
            String key = getIntent().getStringExtra("key");
            createConfirm(chat, key);

        }
        // The missed-call count comes from the database and is stored through Utils so that
        // getChats and manageBadges can add it to the launcher total.
        int count = db.getMissCallCount();
        Utils.setMissBadgeCount(count, this);
        if (count > 0) {
            showCallNavigationBadge();
        } else {
            hideCallNavigationBadge();
        }
        // On Android 6.0 and later, every permission in KeyValues.MANDATORY_PERMISSIONS is
        // requested in one call if any of them is missing, and the answer comes back with
        // PERMISSIONS_ALL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (!hasPermissions(HomeActivity.this, KeyValues.MANDATORY_PERMISSIONS))
                ActivityCompat.requestPermissions(this, KeyValues.MANDATORY_PERMISSIONS, PERMISSIONS_ALL);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Adds logging handlers for connect and disconnect, then opens the connection. Each call adds
     * another pair of handlers, and onDestroy removes all of them by event name.
     */
    public void connectToNode() {
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("obj connect", "" + Arrays.toString(args));
            }
        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("obj disconnect", "" + Arrays.toString(args));

            }
        });
        socket.connect();

    }

    @Override
    public void onPause() {

        super.onPause();

    }


    @Override
    public void onDestroy() {
        // off with only an event name drops every listener for that event on the shared socket,
        // including any added outside this activity, before the socket is disconnected.
        socket.off(Socket.EVENT_CONNECT);
        socket.off(Socket.EVENT_DISCONNECT);
        socket.off("calling");
        socket.off("message");
        socket.off("connected");
        socket.off("online_clients");
        socket.disconnect();
        // The application keeps the connectivity listener: drop this screen or its chats tab.
        if (ConnectivityReceiver.connectivityReceiverListener == this
                || ConnectivityReceiver.connectivityReceiverListener == getFragmentRefreshListener())
            TelefonApplication.getInstance().setConnectivityListener(null);
        super.onDestroy();
    }

    /**
     * Fetches the contact list and acts only when both the HTTP status and the meta code are 200.
     * A request failure is ignored.
     */
    private void getContacts() {
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(this);
        Call<JsonObject> call = apiInterface.getContacts();
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                    if (meta.getCode() == 200) {
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<Contact>>() {
                        }.getType();
                        List<Contact> contacts = gson.fromJson(response.body().get("data").getAsJsonArray(), listType);
                        Utils.updateContacts(HomeActivity.this, contacts);
                        List<Contact> filteredContacts = new ArrayList<>();
                        // An empty list leaves the stored contact table untouched, although
                        // Utils.updateContacts has already received it.
                        if (contacts.size() > 0) {
                            KeyValues.isNewConversation = false;
                            db.deleteDataInContactTable();

                            // Each contact is stored, and an avatar download starts when the
                            // contact has one. Only contacts that have a nickname go on to
                            // Utils.updateNicknames.
                            for (int i = 0; i < contacts.size(); i++) {
                                // The value 1 is what this path passes to the image loader;
                                // getChats passes 2 for chats.
                                if (contacts.get(i).getNumber().getUser().getAvatar() != null)
                                    new AsyncTaskLoadImage(HomeActivity.this, contacts.get(i), 1).execute(contacts.get(i).getNumber().getUser().getAvatar().getSmall());
                                db.addUser(contacts.get(i));
                                if(contacts.get(i).getNick_name() != null) {
                                    filteredContacts.add(contacts.get(i));
                                }
                                
                            }

                            Utils.updateNicknames(HomeActivity.this, filteredContacts);
                        }
                    }

                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }


    /**
     * Requests chats for the first virtual number of the stored user, with 0 as the second
     * argument. The user must have at least one virtual number, or get(0) throws on the calling
     * thread before anything is enqueued.
     */
    public void getChats() {
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(this);
        final Call<JsonObject> call = apiInterface.getChats(Utils.getGlobalUser(this).getVirtual_numbers().get(0).getId()
                , 0);
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A non-200 reply or meta code keeps the stored count. A loaded list starts the
                // total at zero.
                badgeCount = Utils.getBadgeCount(HomeActivity.this);
                if (response.code() == 200) {
                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                    if (meta.getCode() == 200) {
                        badgeCount = 0;
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<Chat>>() {
                        }.getType();
                        List<Chat> chats = gson.fromJson(response.body().get("data").getAsJsonArray(), listType);
                        try {

                            // The table is cleared before the loop, so chats the server no longer
                            // returns disappear locally. If an exception stops the loop partway,
                            // the table holds only the chats stored so far, and badgeCount counts
                            // only those.
                            db.deleteDataInChatTable();
                            for (int j = 0; j < chats.size(); j++) {
                                // Hidden chats are neither counted toward unread nor stored.
                                if (chats.get(j).isVisibility()) {
                                    badgeCount = badgeCount + chats.get(j).getUnseenMessageCount();
                                    // Type 1 chats are matched to the cached contacts by the id of
                                    // their first number; on a match, isContact is set to 1 before
                                    // the chat is stored.
                                    if (chats.get(j).getType() == 1) {
                                        List<Contact> contacts = Utils.getContacts(HomeActivity.this);
                                        if (contacts != null) {
                                            for (int k = 0; k < contacts.size(); k++) {
                                                if (contacts.get(k).getNumber().getId() ==
                                                        chats.get(j).getNumbers().get(0).getId()) {
                                                    chats.get(j).getNumbers().get(0).getUser().setIsContact(1);
                                                    break;
                                                }
                                            }
                                        }
                                        db.addChat(chats.get(j));
                                        if (chats.get(j).getNumbers().get(0).getUser().getAvatar() != null)
                                            new AsyncTaskLoadImage(HomeActivity.this, chats.get(j), 2).
                                                    execute(chats.get(j).getNumbers().get(0).getUser().getAvatar().getSmall());
                                    } else if (chats.get(j).getType() == 2) {
                                        db.addChat(chats.get(j));
                                        if (chats.get(j).getIcon() != null)
                                            new AsyncTaskLoadImage(HomeActivity.this, chats.get(j), 2).
                                                    execute(chats.get(j).getIcon().getSmall());

                                    } else {
                                        db.addChat(chats.get(j));
                                    }
                                } else {
                                    // Removing index j shifts the next chat into slot j, so j
                                    // steps back to examine it. For example, if chat 0 of 3 is
                                    // hidden, the loop revisits index 0, which now holds the
                                    // former chat 1.
                                    chats.remove(j);
                                    j--;
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                }
                Utils.setBadgeCount(badgeCount, HomeActivity.this);
                // Reads back the stored value rather than badgeCount, so the badge reflects
                // whatever Utils persisted.
                int count = Utils.getBadgeCount(HomeActivity.this);
                if (count > 0) {
                    showChatNavigationBadge();
                } else {
                    hideChatNavigationBadge();
                }
                // The launcher badge is chat unread plus missed calls: 3 unread and 2 missed show
                // 5, while a total of 0 removes the badge.
                count = count + Utils.getMissBadgeCount(HomeActivity.this);
                if (count > 0) {
                    ShortcutBadger.applyCount(HomeActivity.this, count);
                } else {
                    ShortcutBadger.removeCount(HomeActivity.this);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });

    }


    /**
     * When the server sends 'connected', announces presence by emitting 'online' with the chat key
     * of the user's first virtual number. A missing user or number throws, and the outer catch
     * logs it.
     */
    private Emitter.Listener getConnected = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {

                Log.d("getConnected", true + "");
                JSONObject obj = new JSONObject();
                try {
                    obj.put("chat_key", Utils.getGlobalUser(HomeActivity.this).getVirtual_numbers().get(0).getChat_key());
                    socket.emit("online", obj);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                Log.e("getConnected", ex.toString());
            }

        }
    };
    /**
     * Handles 'message' events. Messages flagged is_in_conversation are skipped; any other message
     * becomes a Message with status 0 and the local receive time, and its chat and unread count
     * are updated on the UI thread.
     */
    private Emitter.Listener getOnlineMessages = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {

                JSONObject obj = (JSONObject) args[0];
                Log.d("", "" + obj);
                if (!(boolean) obj.get("is_in_conversation")) {
                    final String message = (String) obj.get("message");
                    final String conversation_chat_key = (String) obj.get("conversation_chat_key");
                    final String senderKey = (String) obj.get("from");
                    final String uniqueKey = (String) obj.get("unique_key");
                    final int msgType = (int) obj.get("type");
                    // Ids are cut from the text between a marker and the first '-'. For example,
                    // "ab#42-cd" gives user 42 and "x@7-y" gives conversation 7. A missing '-' or
                    // a non-numeric result throws, the catch below logs it, and the message is
                    // dropped.
                    final int user_id = Integer.parseInt(senderKey.substring(senderKey.indexOf('#') + 1, senderKey.indexOf('-')));
                    final int conv_id = Integer.parseInt(conversation_chat_key.substring(conversation_chat_key.indexOf('@') + 1, conversation_chat_key.indexOf('-')));
                    final Message cMsg = new Message();
                    User user = new User();
                    user.setId(user_id);
                    cMsg.setMessage(message);
                    cMsg.setCreated_at(System.currentTimeMillis());
                    cMsg.setUser(user);
                    cMsg.setType(msgType);
                    cMsg.setStatus(0);
                    cMsg.setUnique_key(uniqueKey);
                    // Emitter callbacks run off the main thread, so the database writes and the
                    // listener refresh are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //update conversation and list
                            Long tsLong = System.currentTimeMillis();
                            String time = tsLong.toString();
                            // When no existing chat row is updated (a result of 0),
                            // KeyValues.isNewConversation is set to true; otherwise it is set to
                            // false. The listener refresh happens before the message row itself is
                            // inserted.
                            int isUpdated = db.updateChatMessage(cMsg, time, conv_id, true);
                            if (isUpdated == 0) {
                                KeyValues.isNewConversation = true;
                            } else {
                                KeyValues.isNewConversation = false;
                            }
                            if (getFragmentRefreshListener() != null) {
                                getFragmentRefreshListener().onRefresh();
                            }
                            db.addChatMessage(cMsg, conv_id);
                            // Each such message adds exactly one unread, so a stored 4 becomes 5,
                            // and manageBadges then refreshes both tab badges and the launcher
                            // count.
                            Utils.setBadgeCount(Utils.getBadgeCount(HomeActivity.this) + 1, HomeActivity.this);
                            manageBadges();
                        }
                    });

                }

            } catch (Exception e) {
                Log.e("messagesEx", e.toString());
            }
        }
    };
    /**
     * Callback a fragment implements to reload its list when a message arrives while no
     * conversation is open.
     */
    public interface FragmentRefreshListener {
        void onRefresh();
    }

    /**
     * Re-reads the badges from the stored counts each time the screen returns, and registers this
     * screen as the application's connectivity listener until onDestroy clears it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        manageBadges();
        TelefonApplication.getInstance().setConnectivityListener(this);
    }

    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
    }

    /**
     * Shows the group name with OK and Cancel buttons. OK passes the key to joinGroup, and Cancel
     * only closes the dialog; the anonymous listener captures key, so the key must stay
     * effectively final.
     */
    private void createConfirm(Chat chat, String key) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage("Do you want to join " + chat.getName() + " group?");

        builder.setPositiveButton(getResources().getString(R.string.okay),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        joinGroup(key);
                    }

                });

        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }

                });
        builder.show();
    }

    /**
     * Posts the first virtual number id together with the group key. A 200 reply with meta code
     * 200 opens ChatActivity for the returned chat and finishes this screen; any other outcome
     * leaves the screen as it was.
     */
    private void joinGroup(String unique_key) {

        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(this);
        JsonObject joinJson = new JsonObject();
        joinJson.addProperty("my_virtual_number_id", Utils.getGlobalUser(this).getVirtual_numbers().get(0).getId());
        joinJson.addProperty("unique_key", unique_key);
        Call<JsonObject> call = apiInterface.joinGroup(joinJson);
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.code() == 200) {
                    Meta apiData = new Gson().fromJson(response.body().get("meta"), Meta.class);
                    if (apiData.getCode() == 200) {
                        Chat chat = new Gson().fromJson(response.body().get("data"), Chat.class);
                        // The chat and a user holding only its conversation key travel to
                        // ChatActivity as JSON extras, with page set to 2.
                        Intent i = new Intent(HomeActivity.this, ChatActivity.class);
                        User user = new User();
                        user.setConversation_key(chat.getConversation_chat_key());
                        chat.setUser(user);
                        String userDetails = new Gson().toJson(user);
                        String chatDetails = new Gson().toJson(chat);
                        i.putExtra("user", userDetails);
                        i.putExtra("chat", chatDetails);
                        i.putExtra("page", 2);
                        KeyValues.isNewConversation = true;
                        startActivity(i);
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * show is called without checking first, while the hide methods check hasBadge before
     * removing.
     */
    public void showChatNavigationBadge() {
        // add a badge
        badgeProvider.show(R.id.bbn_item2);
    }

    public void hideChatNavigationBadge() {
        if (badgeProvider.hasBadge(R.id.bbn_item2))
            badgeProvider.remove(R.id.bbn_item2);
    }

    public void showCallNavigationBadge() {
        // add a badge
        badgeProvider.show(R.id.bbn_item1);
    }

    public void hideCallNavigationBadge() {
        if (badgeProvider.hasBadge(R.id.bbn_item1))
            badgeProvider.remove(R.id.bbn_item1);
    }
    /**
     * Recomputes both tab badges and the launcher total from the stored counts. Any exception is
     * printed rather than thrown, so a badge failure does not break the UI-thread message handler
     * or onResume.
     */
    public void manageBadges() {
        try {
            if (Utils.getBadgeCount(this) > 0) {
                showChatNavigationBadge();
            } else {
                hideChatNavigationBadge();
            }
            if (Utils.getMissBadgeCount(this) > 0) {
                showCallNavigationBadge();
            } else {
                hideCallNavigationBadge();
            }
            int count = Utils.getBadgeCount(this);
            count = count + Utils.getMissBadgeCount(this);
            if (count > 0) {
                ShortcutBadger.applyCount(this, count);
            } else {
                ShortcutBadger.removeCount(this);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_ALL: {

                if (grantResults.length > 0) {
                    boolean CameraPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                }

                break;
            }
        }
    }

    /**
     * Returns false at the first permission that is not granted. Below Android 6.0, with a null
     * context or array, or with an empty array, it returns true without checking anything.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }



    /**
     * The framework calls this when the user chooses to send this activity to the background, for
     * example by pressing Home.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        exitAppAnimate();
    }

    /**
     * The running task list is ordered most recent first, and only index 1, the task behind the
     * current one, is examined. If its base activity's short name contains this package name, the
     * screen finishes; with fewer than two tasks, nothing happens.
     */
    private void exitAppAnimate() {
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);

        int count = taskInfo.size();
        for (int i = 0; i < count; i++) {
            if (i == 1) {
                ActivityManager.RunningTaskInfo info = taskInfo.get(i);
                int result = info.baseActivity.toShortString().indexOf(this.getPackageName());
                if (result > -1) {
                    this.finish();
                    break;
                }
            }
        }
    }

}

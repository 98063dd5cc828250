/*
 * Runs one chat screen, either with a single contact or with a multi-member chat passed in as a
 * Chat extra. It uses a shared socket.io connection for live messages, online status and call
 * setup, and a Retrofit API for history, uploads, deletes, blocking and contacts. onCreate
 * registers the socket listeners and reads the user and optional chat from the intent, and
 * setupView then chooses between server loading and the local DatabaseHandler cache by the network
 * flag. For a one-to-one chat, getConversationKey must finish before getChatMessages and emitJoin
 * run, because both need conversationId and conversationKey; a multi-member chat already carries
 * its key. Picked files are uploaded first, and emitFile then sends the returned URLs as socket
 * messages. Several fields are static so that static methods such as onMultiDeleteMessages and
 * alterInfo can reach the buttons and chat of the most recently created screen.
 */
package com.aldemex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.aldemex.adapters.ChatMessageAdapter;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.AsyncTaskLoadImage;
import com.aldemex.common.ConnectivityReceiver;
import com.aldemex.common.DatabaseHandler;
import com.aldemex.common.FileUtils;
import com.aldemex.common.KeyValues;
import com.aldemex.common.TelefonApplication;
import com.aldemex.common.Utils;
import com.aldemex.model.Chat;
import com.aldemex.model.Contact;
import com.aldemex.model.Download;
import com.aldemex.model.Message;
import com.aldemex.model.Meta;
import com.aldemex.model.User;
import com.tuyenmonkey.mkloader.MKLoader;

import droidninja.filepicker.FilePickerBuilder;
import droidninja.filepicker.FilePickerConst;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Acts as the click, connectivity and scroll listener for its own views, so each of those
 * callbacks below branches on which view or state fired it.
 */
public class ChatActivity extends FragmentActivity
        implements View.OnClickListener, ConnectivityReceiver.ConnectivityReceiverListener, AbsListView.OnScrollListener, ChatMessageAdapter.DetailListener {

    /**
     * The socket is shared through the application object. The listeners added in onCreate are
     * removed in onDestroy by passing the very same instances, because off matches on the listener
     * object.
     */
    private Socket mSocket;
    private Socket socket;

    /**
     * Static, so it outlives a single screen. When the page extra is not 2, the object left by an
     * earlier screen is reused with only its type reset to 1. alterInfo writes recipient numbers
     * into it.
     */
    private static Chat chat = new Chat();
    /**
     * Static so that the static onMultiDeleteMessages can swap their icons; they always point at
     * the views found by the most recent setupView.
     */
    private static ImageButton ibBack, ibCall, ibVideoCall, ibMore;
    /**
     * Static context that onMultiDeleteMessages uses to load drawables; it is set in onCreate.
     */
    private static Context context;
    private ImageView ivSend, ivBtnFile;
    private EditText etMessage;
    private TextView tvName, tvStatus;

    private ListView lvChat;

    private LinearLayout llTypeChat;

    private ProgressDialog pd;
    private List<Integer> chatKeyInt = new ArrayList<>();
    private List<String> chatKeyString = new ArrayList<>();

    /**
     * True only for page 2 with a chat type other than 1. In that case recipients come from
     * chat.getNumbers() and the conversation key comes from the chat itself.
     */
    private boolean isGroup;
    private boolean isNewChat;
    /**
     * Launch mode taken from the intent extra. 2 opens an existing Chat passed as JSON, and 3
     * hides the call, video and more buttons. Any other value, including the default 0, opens a
     * one-to-one chat.
     */
    private int page;
    /**
     * Last known network state. setupView reads it once to pick server or cache loading, and every
     * call or video call tap checks it.
     */
    private static boolean isNetworkOn;


    /**
     * Key of the socket room. For a one-to-one chat it stays null until getConversationKey
     * succeeds. Each incoming message's key is compared with it to decide whether the message is
     * shown.
     */
    private String conversationKey;
    private User chatUser;
    /**
     * Numeric id used in REST paths and database rows. It is first read from the database, then
     * replaced by the server reply or, for multi-member chats, parsed out of the chat key.
     */
    private int conversationId = 0;
    /**
     * Backing list shared with the adapter. fillChat and the first server page replace its
     * contents wholesale.
     */
    private List<Message> messageList = new ArrayList<>();

    private ChatMessageAdapter chatMessageAdapter;

    String[] PERMISSIONS = {"android.Manifest.permission.CAMERA", "Manifest.permission.READ_EXTERNAL_STORAGE"};

    ///// Video Call ////
    private static final int CONNECTION_REQUEST = 1001;

    private static final int PERMISSIONS_REQUEST_TAKE_PHOTO = 124;
    private static final int PERMISSIONS_ALL = 1002;
    private static final int PERMISSIONS_FILE = 1004;
    private Activity activity;

    /**
     * Remembers which call button was tapped, so onRequestPermissionsResult can start the same
     * kind of call after the permission dialog closes.
     */
    private boolean isVideoCall;

    private User user;

    private Toolbar toolbar;

    /**
     * While true, the call button forwards the selected messages and the more button deletes them.
     */
    private static boolean isMultiDelete;
    /**
     * Set by getConversationKey reply codes 3509 or 3511. Only 3511 also sets isBlockedByMe, which
     * stops sending, attaching, calling and viewing contact info.
     */
    private static boolean isContactBlocked;
    private static boolean isBlockedByMe;

    MKLoader msgLoader;
    private boolean flagLoading;
    /**
     * Zero-based page index for getChatMessages. It advances only after a non-empty page arrives,
     * so an empty or failed page is requested again on the next scroll to the top.
     */
    private static int pagination;
    /**
     * Page size: 10 messages per request.
     */
    private static int limitCount = 10;

    private static final int SELECT_AUDIO = 1003;

    private AlertDialog.Builder imgOption;
    private DatabaseHandler db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Utils.setLanguage(this);
        setContentView(R.layout.activity_chat);

        context = ChatActivity.this;
        // Restarted at 0 because the field is static and would otherwise keep the page reached by
        // an earlier screen.
        pagination = 0;
        // Set while a page request is out, so scrolling to the top asks for no page twice.
        flagLoading = false;

        TelefonApplication app = (TelefonApplication) getApplication();
        mSocket = app.getSocket();

        // These handlers run on the socket's own thread, which is why they post every view change
        // through runOnUiThread.
        mSocket.on("online_clients", getOnlineUsers);
        mSocket.on("message", getOnlineMessagesInside);

        // Must run before setupView, which reads isNetworkOn to pick server or cache loading.
        checkConnection();

        nicknames = Utils.getNicknames(this);

        String userString = getIntent().getStringExtra("user");
        page = getIntent().getIntExtra("page", 0);

        // Page 2 replaces the static chat with the one passed as JSON. Any other page keeps the
        // previous static object and forces type 1.
        if (page == 2) {
            String chatString = getIntent().getStringExtra("chat");
            chat = new Gson().fromJson(chatString, Chat.class);
        } else {
            chat.setType(1);
        }

        // chatUser is the other party. For multi-member chats it still supplies the fallback title
        // and the database lookup of conversationId in setupView.
        chatUser = new Gson().fromJson(userString, User.class);
        // The request is emitted after the "online_clients" listener is registered and after
        // chatUser, which the reply's handler reads, is set, so the reply is not missed.
        mSocket.emit("get_online_clients");
        user = Utils.getGlobalUser(this);
        // The first virtual number serves as this user's identity everywhere below: its chat key
        // is the from field of messages and calls and is sent with join and leave. An empty
        // virtual number list throws here.
        user.setVirtual_no_id(user.getVirtual_numbers().get(0).getId());

        // activity refers to this screen. The socket and broadcast callbacks use it to post work
        // to the UI thread.
        setActivity(this);
        msgLoader = findViewById(R.id.chatLoad);
        setupView();

    }

    private void setupView() {

        // The static flags are reset because an earlier screen may have left them set.
        isMultiDelete = false;
        isContactBlocked = false;
        isBlockedByMe = false;

        toolbar = findViewById(R.id.tb_chat_window);
        tvName = toolbar.findViewById(R.id.tvUserName);
        tvStatus = toolbar.findViewById(R.id.tvUserStatus);

        ibBack = toolbar.findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);

        ibCall = toolbar.findViewById(R.id.ibCall);
        ibCall.setVisibility(View.VISIBLE);
        ibCall.setOnClickListener(this);

        ibVideoCall = toolbar.findViewById(R.id.ibVideoCall);
        ibVideoCall.setVisibility(View.VISIBLE);
        ibVideoCall.setEnabled(true);
        ibVideoCall.setOnClickListener(this);

        ibMore = toolbar.findViewById(R.id.ibMore);
        ibMore.setVisibility(View.VISIBLE);
        ibMore.setOnClickListener(this);

        llTypeChat = findViewById(R.id.llTypeChat);

        pd = Utils.getProgressDialog(this);

        ivSend = findViewById(R.id.ivBtnSend);
        ivSend.setOnClickListener(this);

        ivBtnFile = findViewById(R.id.ivBtnFile);
        ivBtnFile.setOnClickListener(this);
        etMessage = findViewById(R.id.etChat);

        lvChat = findViewById(R.id.lvChat);
        lvChat.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        Utils.setListViewHeightBasedOnChildren(lvChat);
        lvChat.setOnScrollListener(this);

        db = new DatabaseHandler(this);

        // Local id for a one-to-one chat. fillChat uses it when offline, and getConversationKey
        // replaces it when online.
        conversationId = db.getUserChatId(chatUser.getId());

        // A saved contact shows its name; anyone else shows their virtual number.
        if (chatUser.getIsContact() == 1) {
            tvName.setText(chatUser.getName());
        } else {
            tvName.setText(chatUser.getVirtual_no());
        }

        // Multi-member chat path: the status line and both call buttons are hidden, and the
        // conversation id is taken from the chat key.
        if (page == 2 && chat.getType() != 1) {

            tvStatus.setVisibility(View.GONE);

            // A missing, empty or literal "null" name falls back to the fixed title.
            if (chat.getName() != null && !chat.getName().isEmpty() && !chat.getName().equals("null")) {
                tvName.setText(chat.getName());
            } else {
                tvName.setText("Broadcast List");
            }

            isGroup = true;
            ibCall.setVisibility(View.GONE);
            ibVideoCall.setVisibility(View.GONE);

            String conversationChatKey = chat.getConversation_chat_key();
            // The id is the text between the first '@' and the first '-'. For a key "abc@42-xyz"
            // this gives 42. A key lacking either character, or with the '-' before the '@', makes
            // substring or parseInt throw, and nothing here catches it.
            conversationId = Integer.parseInt(conversationChatKey.substring(conversationChatKey.indexOf('@') + 1, conversationChatKey.indexOf('-')));

            // Clears the stored message count for this conversation now that it is open.
            db.deleteMsgCount(conversationId);
        }

        if (page == 3) {
            ibCall.setVisibility(View.GONE);
            ibVideoCall.setVisibility(View.GONE);
            ibMore.setVisibility(View.GONE);
        }

        // Online means adapter mode 1 with server loading; offline means mode 2 with only the
        // local cache. The mode is not revisited if the network changes while the screen stays
        // open.
        if (isNetworkOn) {

            chatMessageAdapter = new ChatMessageAdapter(this, messageList, user.getId(), 1, isGroup);
            lvChat.setAdapter(chatMessageAdapter);
            lvChat.smoothScrollToPosition(chatMessageAdapter.getCount() - 1);

            chatMessageAdapter.setNotifyOnChange(true);

            chatMessageAdapter.registerDataSetObserver(new DataSetObserver() {

                @Override
                public void onChanged() {
                    super.onChanged();
                    // Until the first page is in, a change moves the selection to the last row.
                    // Older pages appended at the top later leave the rows where the reader is.
                    if (pagination == 0) {
                        lvChat.setSelection(chatMessageAdapter.getCount() - 1);
                    }
                }
            });

            // A one-to-one chat must first ask the server for its key; getConversationKey then
            // loads the messages and joins the room. A multi-member chat already has its key, so
            // it loads and joins at once.
            if (!isGroup) {
                getConversationKey();
            } else {
                conversationKey = chat.getConversation_chat_key();
                getChatMessages();
                emitJoin();
            }

        } else {

            chatMessageAdapter = new ChatMessageAdapter(this, messageList, user.getId(), 2, isGroup);
            lvChat.setAdapter(chatMessageAdapter);
            lvChat.smoothScrollToPosition(chatMessageAdapter.getCount() - 1);

            chatMessageAdapter.setNotifyOnChange(true);

            chatMessageAdapter.registerDataSetObserver(new DataSetObserver() {

                @Override
                public void onChanged() {
                    super.onChanged();
                    if (pagination == 0) {
                        lvChat.setSelection(chatMessageAdapter.getCount() - 1);
                    }
                }
            });

            // Offline, the messages cached by the last first-page load are the only source.
            fillChat();
        }

        // Registered for every screen and unregistered in onDestroy.
        registerReceiver();
    }

    @Override
    public void onClick(View v) {

        if (v == ibBack) {
            finish();
            // Hides the keyboard using the back button's window token after finish has been
            // requested.
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        if (v == ivSend) {
            if (isBlockedByMe) {
                Utils.showToast(this, "You have blocked this contact.Unblock to perform action.");
            } else {
                // Whitespace-only text is rejected. sendChatMessage sends the same trimmed text.
                if (etMessage.getText().toString().trim().isEmpty()) {
                    Utils.showToast(this, getResources().getString(R.string.empty_chat_field));
                } else {

                    // Chat type 3 goes through the broadcast socket event. Every other type,
                    // including other multi-member chats, uses emit_messages.
                    if (chat.getType() == 3) {
                        sendChatMessage(3);
                    } else {
                        sendChatMessage(1);
                    }
                }
            }
        }

        if (v == ivBtnFile) {

            if (isBlockedByMe) {
                Utils.showToast(this, "You have blocked this contact.Unblock to perform action.");
            } else {
                // Runtime permission checks exist only from Android M on; earlier versions open
                // the picker directly. The request returns in onRequestPermissionsResult under
                // PERMISSIONS_FILE, which opens the picker once all permissions are granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!hasPermissions(this, KeyValues.MANDATORY_PERMISSIONS)) {
                        ActivityCompat.requestPermissions(this, KeyValues.MANDATORY_PERMISSIONS, PERMISSIONS_FILE);
                    } else {
                        showPickerOptions();
                    }
                } else {
                    showPickerOptions();
                }
            }

        }

        if (v == ibCall) {

            if (isBlockedByMe) {
                Utils.showToast(this, "You have blocked this contact.Unblock to perform action.");
            } else {
                // In selection mode this button shows the forward icon, so a tap forwards the
                // selected messages instead of calling.
                if (isMultiDelete) {
                    forwardMessage();
                } else {
                    isVideoCall = false;
                    // Voice calls start with the speaker off; takeCall sets the flag again for the
                    // chosen call type.
                    KeyValues.isSpeakerOn = false;

                    // Calls need the network. The check uses the last state delivered to
                    // setNetworkState.
                    if (!isNetworkOn) {
                        Utils.showToast(this, getResources().getString(R.string.cannot_call));
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!hasPermissions(this, KeyValues.MANDATORY_PERMISSIONS)) {
                                ActivityCompat.requestPermissions(this, KeyValues.MANDATORY_PERMISSIONS, PERMISSIONS_ALL);
                            } else {
                                takeCall(isVideoCall);
                            }
                        } else {
                            takeCall(isVideoCall);
                        }
                    }
                }
            }

        }

        // Video calls skip the isMultiDelete check, because onMultiDeleteMessages hides this
        // button while messages are selected.
        if (v == ibVideoCall) {

            if (isBlockedByMe) {
                Utils.showToast(this, "You have blocked this contact.Unblock to perform action.");
            } else {
                isVideoCall = true;
                KeyValues.isSpeakerOn = true;

                if (!isNetworkOn) {
                    Utils.showToast(this, getResources().getString(R.string.cannot_call));
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!hasPermissions(this, KeyValues.MANDATORY_PERMISSIONS)) {
                            ActivityCompat.requestPermissions(this, KeyValues.MANDATORY_PERMISSIONS, PERMISSIONS_ALL);
                        } else {
                            takeCall(isVideoCall);
                        }
                    } else {
                        takeCall(isVideoCall);
                    }
                }
            }

        }

        if (v == ibMore) {

            // In selection mode the more button shows the delete icon.
            if (isMultiDelete) {
                deleteChatMessages();
            } else {

                // Type 1: a non-contact who is not blocked gets the add-or-block dialog. Contacts
                // and blocked numbers open contact info, unless the block was made by this user.
                if (chat.getType() == 1) {
                    if (chatUser.getIsContact() != 1 && !isContactBlocked) {
                        final String[] items = {getResources().getString(R.string.add_contact),
                                getResources().getString(R.string.block_number)};
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                        builder.setTitle(getResources().getString(R.string.select_option));

                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {

                                // Item indexes follow the items array: 0 adds a contact, 1 blocks
                                // the number.
                                if (item == 0) {
                                    SaveContactName(chatUser);
                                } else if (item == 1) {
                                    blockUser(chatUser);
                                }

                            }
                        });

                        builder.show();
                    } else {
                        if (isBlockedByMe) {
                            Utils.showToast(this, "You have blocked this contact.Unblock to view contact info.");
                        } else {
                            Intent intent = new Intent(this, ViewContactActivity.class);
                            intent.putExtra("user", new Gson().toJson(chatUser));
                            intent.putExtra("page", 2);
                            intent.putExtra("isContact", true);
                            startActivity(intent);
                        }
                    }
                } else {
                    // Only type 2 chats take the admin flag from the chat; every other
                    // multi-member chat opens its info screen as admin.
                    boolean isAdmin = true;

                    if (chat.getType() == 2) {
                        isAdmin = chat.isAdmin();
                    }

                    Intent intent = new Intent(this, ViewGroupInfoActivity.class);
                    intent.putExtra("chat", new Gson().toJson(chat));
                    intent.putExtra("isAdmin", isAdmin);

                    startActivity(intent);
                }
            }

        }


    }

    private void showPickerOptions() {

        // Three choices. Each result comes back to onActivityResult under a different request
        // code.
        final String[] items = {getResources().getString(R.string.gallery), getResources().getString(R.string.documents), "Audio"};

        imgOption = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        imgOption.setTitle(getResources().getString(R.string.select_option));
        imgOption.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                String[] DOCS = {".mp3"};

                if (item == 0) {
                    // Up to 10 photos or videos, with camera support. The result returns under
                    // FilePickerConst.REQUEST_CODE_PHOTO.
                    FilePickerBuilder.getInstance().setMaxCount(10)
                            .setActivityTheme(R.style.FilePickerTheme)
                            .enableVideoPicker(true)
                            .enableCameraSupport(true)

                            .pickPhoto(ChatActivity.this);

                } else if (item == 1) {

                    // Up to 10 documents. The result returns under
                    // FilePickerConst.REQUEST_CODE_DOC.
                    FilePickerBuilder.getInstance()
                            .setMaxCount(10)
                            .setActivityTheme(R.style.FilePickerTheme)

                            .pickFile(ChatActivity.this);

                } else if (item == 2) {

                    // ACTION_OPEN_DOCUMENT does not exist below KitKat, so ACTION_GET_CONTENT with
                    // a chooser is used there. Both allow several picks and return under
                    // SELECT_AUDIO.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Intent intent = new Intent();
                        intent.setType("audio/*");
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, "Select videos"), SELECT_AUDIO);
                    } else {

                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent.setType("audio/*");
                        startActivityForResult(intent, SELECT_AUDIO);
                    }
                }
            }
        });
        imgOption.show();
    }

    /**
     * Sends the typed text over the socket only; nothing is added to the list here. The message
     * shows up when a "message" event with this conversation key reaches getOnlineMessagesInside,
     * which maps this user's own chat key back to the own user id.
     */
    private void sendChatMessage(int type) {

        JSONObject objSend = new JSONObject();
        JSONObject objInfo = new JSONObject();

        try {
            objSend.put("message", etMessage.getText().toString().trim());

            if (type == 3) {
                objSend.put("type", 3);
            } else {
                objSend.put("type", 1);
            }

            objSend.put("from", user.getVirtual_numbers().get(0).getChat_key());

            // A one-to-one chat addresses the other party's chat key. A multi-member chat
            // addresses the key of every number in the static chat, which alterInfo may have
            // changed.
            JSONArray jsonArray = new JSONArray();
            if (!isGroup) {
                jsonArray.put(chatUser.getChat_key());
            } else {
                for (int i = 0; i < chat.getNumbers().size(); i++) {
                    jsonArray.put(i, chat.getNumbers().get(i).getChat_key());
                }
            }

            objSend.put("to", jsonArray);

            objInfo.put("name", user.getName());
            objSend.put("info", objInfo);
            objSend.put("conversation_chat_key", conversationKey);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("messageSend", objSend.toString());


        // The payload is emitted even if building it threw part way, in which case the later
        // fields are missing.
        if (type == 3) {

            mSocket.emit("broadcast_messages", objSend);

        } else {

            mSocket.emit("emit_messages", objSend);
        }


        // The field is cleared at once, without waiting for any delivery confirmation.
        etMessage.setText("");
    }

    /**
     * Sends one uploaded file as a socket message. msg is a URL returned by the upload, and its
     * original_file_name query parameter names the file. Type 3 chats send type 4 and the others
     * send type 2, the file counterparts of text types 3 and 1.
     */
    private void emitFile(String msg, int type) {

        JSONObject objSend = new JSONObject();
        JSONObject objInfo = new JSONObject();

        try {
            objSend.put("message", msg);

            if (type == 3) {
                objSend.put("type", 4);
            } else {
                objSend.put("type", 2);
            }

            objSend.put("from", user.getVirtual_numbers().get(0).getChat_key());

            JSONArray jsonArray = new JSONArray();
            if (!isGroup) {
                jsonArray.put(chatUser.getChat_key());
            } else {
                for (int i = 0; i < chat.getNumbers().size(); i++) {
                    jsonArray.put(i, chat.getNumbers().get(i).getChat_key());
                }
            }

            objSend.put("to", jsonArray);

            objInfo.put("name", user.getName());
            objSend.put("info", objInfo);
            objSend.put("conversation_chat_key", conversationKey);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("fileSend", objSend.toString());

        if (type == 3) {

            mSocket.emit("broadcast_messages", objSend);

        } else {

            mSocket.emit("emit_messages", objSend);
        }


        // Copies the matching picked file into the app folder on external storage so it is present
        // locally. filePaths holds only the latest gallery or document pick, and audio picks leave
        // it empty, so audio is never copied. Only the first path containing the name is copied.
        for (String s : filePaths) {

            String fileName = Uri.parse(msg).getQueryParameter("original_file_name");

            if (s.contains(fileName)) {
                String path = File.separator + KeyValues.folder_main;

                try {
                    File destDirectory = new File(Environment.getExternalStorageDirectory() + path);
                    File destFile = new File(destDirectory, fileName);
                    // A name that would resolve outside the folder, such as one containing '../',
                    // is not copied.
                    if (isInsideDirectory(destDirectory, destFile)) {
                        copyFile(new File(s), destFile);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }

        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Loads one page of 10 messages, newest first from the server. Page 0 replaces both the list
     * and the cache, and later pages go to the adapter's append. Every failure path falls back to
     * fillChat, which replaces the list with the cached first page.
     */
    private void getChatMessages() {

        msgLoader.setVisibility(View.VISIBLE);
        flagLoading = true;

        ApiInterface api = ApiClient.getAuthenticateApiToken(this);

        // Arguments, in order: conversation id, page index, page size and sort order.
        Call<JsonObject> call = api.getChatById(conversationId, pagination, limitCount, "desc");

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {

                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);

                    if (meta.getCode() == 200) {

                        Gson gson = new Gson();

                        Type type = new TypeToken<List<Message>>() {
                        }.getType();

                        List<Message> responseArray = gson.fromJson(response.body().get("data").getAsJsonArray(), type);

                        try {
                            if (responseArray.size() > 0) {

                                // Page 0 resets this conversation's cache and stores just this
                                // page, so the offline view holds at most the newest 10 messages.
                                if (pagination == 0) {

                                    db.deleteDataInMessagesTable(conversationId);

                                    messageList.clear();

                                    // The server returns newest first, and reversing puts the
                                    // oldest at the top and the newest at the bottom. For messages
                                    // 30, 29 … 21 the list becomes 21 … 30.
                                    Collections.reverse(responseArray);

                                    messageList.addAll(responseArray);

                                    // pagination is still 0 while this notifies, so the observer
                                    // jumps to the last row; it is advanced right afterwards.
                                    chatMessageAdapter.notifyDataSetChanged();

                                    pagination++;
                                    flagLoading = false;

                                    for (int i = 0; i < responseArray.size(); i++) {
                                        db.addChatMessage(responseArray.get(i), conversationId);
                                    }

                                    msgLoader.setVisibility(View.GONE);
                                } else {
                                    ((ChatMessageAdapter) lvChat.getAdapter()).append(responseArray);

                                    // Only the first page is written to the database; pages
                                    // appended here are kept in memory alone.
                                    pagination++;
                                    flagLoading = false;
                                    msgLoader.setVisibility(View.GONE);
                                }
                            } else {
                                // An empty page leaves pagination unchanged, so reaching the top
                                // again asks for the same page.
                                msgLoader.setVisibility(View.GONE);
                                flagLoading = false;
                            }

                        } catch (Exception ee) {
                            // An exception while applying the page also falls back to the cache.
                            Log.e("error", ee.getMessage());
                            msgLoader.setVisibility(View.GONE);
                            flagLoading = false;
                            fillChat();
                        }

                    } else {
                        msgLoader.setVisibility(View.GONE);
                        flagLoading = false;

                        fillChat();
                    }
                } else {
                    msgLoader.setVisibility(View.GONE);
                    flagLoading = false;
                    fillChat();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                msgLoader.setVisibility(View.GONE);
                flagLoading = false;
                fillChat();

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();


    }

    @Override
    public void onDestroy() {

        // Removes the same listener objects registered in onCreate; otherwise the shared socket
        // would keep calling into this finished screen.
        mSocket.off("online_clients", getOnlineUsers);
        mSocket.off("message", getOnlineMessagesInside);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        // Leaves the socket room joined by emitJoin, sending the same two fields.
        JSONObject objLeave = new JSONObject();

        try {
            objLeave.put("conversation_chat_key", conversationKey);
            objLeave.put("chat_key", user.getVirtual_numbers().get(0).getChat_key());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("leave", objLeave.toString());

        mSocket.emit("leave", objLeave);

        super.onDestroy();
    }

    /**
     * Shows the locally cached messages for conversationId. A null result changes nothing. An
     * empty result only makes the list visible and keeps whatever messageList already holds.
     * Otherwise the list is replaced by the cache.
     */
    private void fillChat() {

        List<Message> cachedMessages = db.getMessagesByConversationId(conversationId);

        if (cachedMessages != null) {

            if (cachedMessages.size() == 0) {

                lvChat.setVisibility(View.VISIBLE);

            } else {

                lvChat.setVisibility(View.VISIBLE);

                messageList.clear();
                messageList.addAll(cachedMessages);

                chatMessageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the server for the conversation between this user's first virtual number and the other
     * party's. Each reply that yields a key stores it on chatUser, in the field and in the
     * database before getChatMessages and emitJoin run, because both read it.
     */
    private void getConversationKey() {

        ApiInterface api = ApiClient.getAuthenticateApiToken(this);

        JsonObject postObj = new JsonObject();
        postObj.addProperty("my_virtual_number_id", user.getVirtual_numbers().get(0).getId());
        postObj.addProperty("receiver", chatUser.getVirtual_no_id());

        Call<JsonObject> call = api.getConversationKey(postObj);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.code() == 200) {

                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);

                    if (meta.getCode() == 200) {
                        Chat chatObj = new Gson().fromJson(response.body().get("data"), Chat.class);
                        conversationId = chatObj.getId();

                        chatUser.setConversation_key(chatObj.getConversation_chat_key());
                        conversationKey = chatObj.getConversation_chat_key();
                        db.updateUserConversationKey(chatObj);

                        getChatMessages();
                        emitJoin();
                    } else if (meta.getCode() == 3509 || meta.getCode() == 3511) {

                        // Codes 3509 and 3511 carry the conversation under data.error rather than
                        // under data. The chat still loads and joins the room, but it is marked
                        // blocked.
                        Chat chatObj = new Gson().fromJson(response.body().get("data").getAsJsonObject().get("error"), Chat.class);
                        conversationId = chatObj.getId();

                        chatUser.setConversation_key(chatObj.getConversation_chat_key());
                        conversationKey = chatObj.getConversation_chat_key();
                        db.updateUserConversationKey(chatObj);

                        getChatMessages();
                        emitJoin();

                        tvStatus.setVisibility(View.GONE);
                        isContactBlocked = true;

                        // 3511 also marks the block as made by this user, which disables sending,
                        // attaching and calling.
                        if (meta.getCode() == 3511) {
                            isBlockedByMe = true;

                        }

                    } else if (meta.getCode() == 4001) {

                        // Code 4001 loads messages using the id from the database, but sets no key
                        // and joins no room. Typing is hidden, and the three toolbar buttons are
                        // disabled and dimmed to 30% opacity.
                        Utils.showToast(ChatActivity.this, getResources().getString(R.string.user_inactive));
                        getChatMessages();
                        llTypeChat.setVisibility(View.GONE);
                        ibCall.setEnabled(false);
                        ibCall.setAlpha(0.3f);
                        ibVideoCall.setEnabled(false);
                        ibVideoCall.setAlpha(0.3f);
                        ibMore.setEnabled(false);
                        ibMore.setAlpha(0.3f);

                    } else {

                        // Any other code, an HTTP error or a request failure shows the cache only.
                        fillChat();
                    }
                } else {

                    fillChat();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                fillChat();

            }
        });
    }

    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

        }
    };

    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

        }
    };

    /**
     * Handles the online_clients list. Each entry is a chat key string whose virtual number id
     * lies between '#' and the first '-'; for "x#25-y" the id is 25. A match with chatUser's
     * virtual number id shows online, and anything else shows offline. A malformed entry throws
     * and is only logged, which leaves the status unchanged.
     */
    private Emitter.Listener getOnlineUsers = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {

                JSONArray obj = (JSONArray) args[0];

                if (obj != null) {

                    boolean isOnline = false;

                    for (int i = 0; i < obj.length(); i++) {
                        String chatObj = obj.get(i).toString();

                        int virtualNoId = Integer.parseInt(chatObj.substring(chatObj.indexOf('#') + 1, chatObj.indexOf('-')));

                        // One match is enough, so the loop stops at the first.
                        if (virtualNoId == chatUser.getVirtual_no_id()) {
                            isOnline = true;
                            break;
                        }
                    }

                    if (isOnline) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvStatus.setText(getResources().getString(R.string.status_on));
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvStatus.setText(getResources().getString(R.string.status_off));
                            }
                        });
                    }
                }

            } catch (Exception ex) {
                Log.e("Ex.", ex.getMessage() + "");
            }

        }
    };


    /**
     * Handles every socket "message" event, not only those for this conversation. It builds a
     * Message and writes it to the database for the conversation named in its key. It adds the
     * message to the visible list only when that key equals conversationKey.
     */
    private Emitter.Listener getOnlineMessagesInside = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {

                JSONObject obj = (JSONObject) args[0];
                Log.d("objGetMessage", obj + "");

                final String chatMessage = (String) obj.get("message");
                final String key = (String) obj.get("conversation_chat_key");
                final String senderKey = (String) obj.get("from");
                // The cast needs an Integer. A missing field or a value of another type throws,
                // and the event is dropped after logging.
                final int realtimeType = (int) obj.get("type");
                final String uniqueKey = (String) obj.get("unique_key");
                JSONObject info = (JSONObject) obj.get("info");
                final String sender = (String) info.get("name");

                // The sender id lies between '#' and '-' of the sender key, and the conversation
                // id between '@' and '-' of the conversation key. This local conversationId
                // shadows the field.
                final int senderVirtualNoId = Integer.parseInt(senderKey.substring(senderKey.indexOf('#') + 1, senderKey.indexOf('-')));
                final int conversationId = Integer.parseInt(key.substring(key.indexOf('@') + 1, key.indexOf('-')));

                final Message cMsg = new Message();
                User user = new User();
                user.setName(sender);

                // Messages from this user's own chat key get the own user id, which is the id the
                // adapter was given. Other messages get the sender's virtual number id.
                if (senderKey.equals(ChatActivity.this.user.getVirtual_numbers().get(0).getChat_key())) {
                    user.setId(ChatActivity.this.user.getId());
                } else {
                    user.setId(senderVirtualNoId);
                }

                cMsg.setMessage(chatMessage);
                cMsg.setType(realtimeType);
                // The creation time is the local receive time, not a value read from the event.
                cMsg.setStatus(0);
                cMsg.setCreated_at(System.currentTimeMillis());
                cMsg.setUser(user);
                cMsg.setUnique_key(uniqueKey);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Long timeStamp = System.currentTimeMillis();

                        // A zero result from the update sets the shared
                        // KeyValues.isNewConversation flag to true, and any other result sets it
                        // to false. The insert follows either way.
                        int resp = db.updateChatMessage(cMsg, timeStamp.toString(), conversationId, false);

                        if (resp == 0) {
                            KeyValues.isNewConversation = true;
                        } else {
                            KeyValues.isNewConversation = false;
                        }

                        db.addChatMessage(cMsg, conversationId);
                    }
                });

                // Messages for other conversations are stored but not shown on this screen.
                if (key.equals(conversationKey)) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ChatMessageAdapter) lvChat.getAdapter()).add(cMsg);
                            lvChat.setSelection(chatMessageAdapter.getCount() - 1);
                        }
                    });
                }

            } catch (Exception ex) {
                Log.e("messagesEx", ex.toString());
            }
        }
    };

    /**
     * Joins the socket room for conversationKey under this user's first chat key. It is called
     * only after the key is known, from getConversationKey or from the multi-member path of
     * setupView. onDestroy sends the matching leave.
     */
    private void emitJoin() {

        JSONObject objJoin = new JSONObject();

        try {
            objJoin.put("conversation_chat_key", conversationKey);
            objJoin.put("chat_key", user.getVirtual_numbers().get(0).getChat_key());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("join", objJoin.toString());
        mSocket.emit("join", objJoin);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // register connection status listener
        TelefonApplication.getInstance().setConnectivityListener(this);
    }

    /**
     * Only updates the flag. An adapter created in offline mode stays in cache mode until the
     * screen is recreated.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        setNetworkState(isConnected);
    }

    /**
     * Reads the state once at startup, before the listener registered in onResume starts reporting
     * changes.
     */
    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        setNetworkState(isConnected);
    }

    // Stores the current network state
    private void setNetworkState(boolean isConnected) {

        isNetworkOn = isConnected;

    }

    int mLastFirstVisibleItem = 0;
    int currentVisibleItemCount = 0;
    /**
     * onScroll updates these values, and onScrollStateChanged reads them when scrolling stops.
     */
    int currentFirstVisibleItem = 0;
    int currentTotalItemCount = 0;

    private boolean mIsScrollingUp = true;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (currentVisibleItemCount > 0) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // Reaching the top row while idle loads the next older page, unless a page
                    // is still loading. The currentVisibleItemCount check keeps this from firing
                    // before the list has laid out any rows.
                    if (currentFirstVisibleItem == 0 && !flagLoading)

                        getChatMessages();

                    break;
            }
        }
    }

    /**
     * Only records positions; paging is decided once the scroll state becomes idle.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.currentFirstVisibleItem = firstVisibleItem;
        this.currentVisibleItemCount = visibleItemCount;
        this.currentTotalItemCount = totalItemCount;
    }

    /**
     * Starts an outgoing call: logs it in the local call table, announces it to the other party
     * over the socket and opens CallActivity. The string from Utils.getSaltString is sent as
     * room_id and also passed as the ROOMID extra, so both sides use the same room name.
     */
    private void takeCall(boolean isVideo) {

        final String salt = Utils.getSaltString();

        com.aldemex.model.Call callObj = new com.aldemex.model.Call();
        callObj.setUser(chatUser);
        callObj.setInitiated_at(System.currentTimeMillis());

        if (isVideo) {
            // Type 1 means video with the speaker on, and type 0 means voice with the speaker off.
            // The same value is sent as call_type and passed as the call_type extra.
            callObj.setType(1);
            KeyValues.isSpeakerOn = true;

        } else {
            KeyValues.isSpeakerOn = false;
            callObj.setType(0);
        }
        callObj.setStatus(2);

        db.addCall(callObj);

        JSONObject objCall = new JSONObject();
        JSONObject objCallInfo = new JSONObject();

        try {

            objCall.put("to", chatUser.getChat_key());
            objCall.put("from", user.getVirtual_numbers().get(0).getChat_key());
            objCallInfo.put("name", user.getName());
            objCallInfo.put("virtual_number", user.getVirtual_numbers().get(0).getNumber());
            objCallInfo.put("user_id", user.getId());

            objCall.put("info", objCallInfo);

            // objCallInfo is already stored inside objCall, and an org.json object keeps the value
            // it was given, so the avatar added afterwards is still sent.
            if (user.getAvatar() != null) {
                objCallInfo.put("avatar", user.getAvatar().getMedium());
            }

            if (isVideo) {
                objCall.put("call_type", 1);
            } else {
                objCall.put("call_type", 0);
            }

            objCall.put("room_id", salt);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("initiateCall", objCall.toString());
        mSocket.emit("broadcast_call", objCall);

        // The host URI becomes the intent data; the room and the call options travel as extras.
        Uri uri = Uri.parse(KeyValues.WEB_RTC_HOST);

        Intent intent = new Intent(this, com.aldemex.apprtc.CallActivity.class);

        intent.setData(uri);

        intent.putExtra("org.appspot.apprtc.ROOMID", salt);
        intent.putExtra("org.appspot.apprtc.LOOPBACK", false);
        intent.putExtra("org.appspot.apprtc.VIDEO_CALL", isVideo);
        intent.putExtra("org.appspot.apprtc.SCREENCAPTURE", false);
        intent.putExtra("org.appspot.apprtc.AUDIOCODEC", R.string.pref_audiocodec_default);

        intent.putExtra("to", chatUser.getChat_key());
        intent.putExtra("toName", chatUser.getName());
        intent.putExtra("toVN", chatUser.getVirtual_no());
        intent.putExtra("user_id", chatUser.getId());
        intent.putExtra("call_type", callObj.getType());

        startActivityForResult(intent, CONNECTION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each request code resumes the action that asked for permission: PERMISSIONS_ALL the
        // pending call and PERMISSIONS_FILE the picker. PERMISSIONS_REQUEST_TAKE_PHOTO does
        // nothing.
        switch (requestCode) {

            case PERMISSIONS_ALL:

                // Every permission the buttons asked for must be granted, not only the first.
                if (grantResults.length > 0 && hasPermissions(this, KeyValues.MANDATORY_PERMISSIONS)) {
                    takeCall(isVideoCall);
                } else {
                    Utils.showToast(ChatActivity.this, getResources().getString(R.string.permission_error));
                }
                break;

            case PERMISSIONS_FILE:
                if (grantResults.length > 0 && hasPermissions(this, KeyValues.MANDATORY_PERMISSIONS)) {
                    showPickerOptions();
                } else {
                    Utils.showToast(ChatActivity.this, getResources().getString(R.string.permission_error));
                }
                break;

            case PERMISSIONS_REQUEST_TAKE_PHOTO:

                break;
        }

    }

    /**
     * Returns false at the first permission not granted. Below Android M permissions are granted
     * at install, so it returns true; a null context or array also returns true.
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
     * Request codes the file picker library uses for its photo and document results.
     */
    private final static int LIST_SELECTED_PHOTOS = FilePickerConst.REQUEST_CODE_PHOTO;
    private final static int LIST_SELECTED_DOCS = FilePickerConst.REQUEST_CODE_DOC;
    /**
     * 20 MB, that is 20 × 1024 × 1024 bytes, as the limit on the combined size of one pick.
     */
    private final static long MAX_UPLOAD_SIZE = 20971520L;
    /**
     * Paths of the latest gallery or document pick. emitFile reads them later to copy the sent
     * files locally.
     */
    private ArrayList<String> filePaths = new ArrayList<>();

    /**
     * Handles picker results. Gallery and document picks are checked against the size limit and,
     * if within it, uploaded together in one request. Audio picks are uploaded with one request
     * per file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cleared on every result, including call and audio results, so emitFile only ever sees
        // the latest gallery or document pick.
        filePaths.clear();
        boolean fileSizeExceeded = false;
        long totalFileSize = 0;

        switch (requestCode) {
            case LIST_SELECTED_PHOTOS:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    filePaths.addAll(data.getStringArrayListExtra(FilePickerConst.KEY_SELECTED_MEDIA));

                    for (String filePath : filePaths) {
                        File file = new File(filePath);

                        // Sizes add up until a file would bring the total to 20 MB or more. For 12
                        // MB then 9 MB: 12582912 + 9437184 = 22020096, which is at least 20971520,
                        // so the whole pick is refused. A total of exactly 20 MB is refused too,
                        // and a missing file counts as length 0.
                        if ((totalFileSize + file.length()) >= MAX_UPLOAD_SIZE) {
                            fileSizeExceeded = true;
                            break;
                        } else {
                            totalFileSize += file.length();
                        }
                    }

                    if (fileSizeExceeded) {

                        Utils.showToast(this, "File size exceeded. Maximum file size allowed is 20 MB.");

                    } else {

                        try {

                            List<MultipartBody.Part> fileParts = new ArrayList<>();

                            for (String filePath : filePaths) {

                                Uri fileUri = Uri.fromFile(new File(filePath));

                                MultipartBody.Part attachment = prepareFilePart("conversations_files", Uri.parse(String.valueOf(fileUri)));

                                fileParts.add(attachment);

                            }

                            sendFiles(fileParts);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            // Same size check and single upload as the gallery branch, applied to the document
            // list.
            case LIST_SELECTED_DOCS:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    filePaths.addAll(data.getStringArrayListExtra(FilePickerConst.KEY_SELECTED_DOCS));

                    for (String filePath : filePaths) {
                        File file = new File(filePath);

                        if ((totalFileSize + file.length()) >= MAX_UPLOAD_SIZE) {
                            fileSizeExceeded = true;
                            break;
                        } else {
                            totalFileSize += file.length();
                        }
                    }

                    if (fileSizeExceeded) {

                        Utils.showToast(this, "File size exceeded. Maximum file size allowed is 20 MB.");


                    } else {

                        try {

                            List<MultipartBody.Part> fileParts = new ArrayList<>();

                            for (String filePath : filePaths) {

                                Uri fileUri = Uri.fromFile(new File(filePath));

                                MultipartBody.Part attachment = prepareFilePart("conversations_files", Uri.parse(String.valueOf(fileUri)));

                                fileParts.add(attachment);

                            }

                            sendFiles(fileParts);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }

        // Checked after the switch, because SELECT_AUDIO is not one of its cases.
        if (requestCode == SELECT_AUDIO) {

            if (resultCode == Activity.RESULT_OK) {

                Uri audioUri = data.getData();

                // A multiple selection comes as clip data, without a single data URI.
                if (audioUri == null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        // Each clip item is uploaded in its own request, and each request shows
                        // the progress dialog.
                        sendFile(data.getClipData().getItemAt(i).getUri());
                    }
                } else {
                    sendFile(audioUri);
                }

            }
        }
    }

    @NonNull
    private MultipartBody.Part prepareFilePart(String partName, Uri fileUri) {
        // use the FileUtils to get the actual file by uri
        File file = FileUtils.getFile(this, fileUri);

        // create RequestBody instance from file
        RequestBody requestFile = RequestBody.create(MediaType.parse(
                getMimeType(String.valueOf(fileUri))), file);

        // MultipartBody.Part is used to send also the actual file name
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
    }

    private MultipartBody.Part prepareFilePartCustom(String partName, Uri fileUri) {
        // use the FileUtils to get the actual file by uri
        File file = FileUtils.getFile(this, fileUri);

        // create RequestBody instance from file
        RequestBody requestFile = RequestBody.create(MediaType.parse(
                getMimeTypeFromContentUri(this, fileUri)), file);

        // MultipartBody.Part is used to send also the actual file name
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
    }


    /**
     * Uploads one audio file to this conversation. The reply's data is a list of file URLs, and
     * each is announced with emitFile, in the broadcast form for chat type 3. The progress dialog
     * closes on every outcome.
     */
    private void sendFile(Uri filePath) {

        pd.show();

        ApiInterface api = ApiClient.getAuthenticateApiToken(this);

        MultipartBody.Part attachment = prepareFilePartCustom("conversations_files", filePath);

        // finally, execute the request
        Call<JsonObject> call = api.uploadFile(conversationId, attachment);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.code() == 200) {

                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);

                    if (meta.getCode() == 200) {

                        Gson gson = new Gson();

                        Type type = new TypeToken<List<String>>() {
                        }.getType();
                        List<String> responseArray = gson.fromJson(response.body().get("data").getAsJsonArray(), type);

                        for (String msg : responseArray) {
                            String fileName = Uri.parse(msg).getQueryParameter("original_file_name");

                            Log.e("fileName", fileName);

                            if (chat.getType() == 3) {
                                emitFile(msg, 3);
                            } else {

                                emitFile(msg, 1);
                            }
                        }

                        Utils.showToast(ChatActivity.this, getResources().getString(R.string.files_sent));
                    } else {
                        Utils.showToast(ChatActivity.this, getResources().getString(R.string.default_error));
                    }
                } else {
                    Utils.showToast(ChatActivity.this, getResources().getString(R.string.default_error));
                }

                pd.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                Log.d("error", "" + t.toString());

                Utils.showToast(ChatActivity.this, getResources().getString(R.string.server_error));

                pd.dismiss();
            }
        });
    }

    /**
     * Uploads all picked gallery or document parts in one request and announces each returned URL
     * the same way as sendFile.
     */
    private void sendFiles(List<MultipartBody.Part> fileParts) {

        pd.show();

        ApiInterface api = ApiClient.getAuthenticateApiToken(this);

        // finally, execute the request
        Call<JsonObject> call = api.uploadFiles(conversationId, fileParts);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.code() == 200) {

                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);

                    if (meta.getCode() == 200) {

                        Gson gson = new Gson();

                        Type type = new TypeToken<List<String>>() {
                        }.getType();
                        List<String> responseArray = gson.fromJson(response.body().get("data").getAsJsonArray(), type);

                        for (String msg : responseArray) {
                            String fileName = Uri.parse(msg).getQueryParameter("original_file_name");

                            if (chat.getType() == 3) {
                                emitFile(msg, 3);
                            } else {
                                emitFile(msg, 1);
                            }
                        }

                        Utils.showToast(ChatActivity.this, getResources().getString(R.string.files_sent));
                    } else {
                        Utils.showToast(ChatActivity.this, getResources().getString(R.string.default_error));
                    }
                } else {
                    Utils.showToast(ChatActivity.this, getResources().getString(R.string.default_error));
                }

                pd.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                Log.d("error", "" + t.toString());

                // With no parts the multipart body cannot be built, and the call fails with this
                // message. That case gets the file error toast instead of the server error toast.
                if (t.toString().contains("Multipart body must have at least one part.")) {
                    Utils.showToast(ChatActivity.this, getResources().getString(R.string.file_error));
                } else {
                    Utils.showToast(ChatActivity.this, getResources().getString(R.string.server_error));
                }

                pd.dismiss();
            }
        });
    }

    /**
     * Fetches a file by its full URL with a plain Retrofit instance built on the API endpoint,
     * instead of the client from ApiClient.getAuthenticateApiToken. Retrofit delivers the response
     * on the main thread, so the body is written to disk in an AsyncTask. Only the log shows the
     * outcome.
     */
    private void downloadFile(String url, final String filename, final int id) {

        //this is the downloader method for the download
        ApiInterface downloadService = new Retrofit.Builder()
                .baseUrl(KeyValues.API_ENDPOINT)
                .build().create(ApiInterface.class);

        Call<ResponseBody> call = downloadService.downloadFileWithDynamicUrlAsync(url);
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                Log.d("DownloadFile", response + "");

                if (response.isSuccessful()) {
                    Log.d("DownloadFile S", "server contacted and has file");

                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... voids) {
                            boolean writtenToDisk = writeResponseBodyToDisk(response.body(), filename, id);

                            Log.d("DownloadFileS", "file download was a success? " + writtenToDisk);

                            return null;
                        }
                    }.execute();

                } else {
                    Log.d("DownloadFileE", "server contact failed");
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("error", t.toString());
            }
        });
    }

    /**
     * Streams the body into the app folder on external storage under filename, creating the folder
     * first. It returns false without writing when the name would leave the folder, and false on
     * any I/O error, including one raised while closing.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, String filename, int id) {
        try {

            File tempDirectory = new File(Environment.getExternalStorageDirectory(), KeyValues.folder_main);
            if (!tempDirectory.exists()) {
                tempDirectory.mkdirs();
            }

            String path = File.separator + KeyValues.folder_main;
            File destination = new File(Environment.getExternalStorageDirectory() + path, filename);

            if (!isInsideDirectory(new File(Environment.getExternalStorageDirectory() + path), destination)) {
                Log.e("file download e: ", "invalid file name");
                return false;
            }

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                // Copies in 4096-byte chunks until read returns -1. contentLength is only logged,
                // and it is -1 when the server sends no length.
                byte[] fileReader = new byte[4096];

                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(destination);

                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;

                    Log.d("file download: ", fileSizeDownloaded + " of " + fileSize);


                }

                // Flushed before reporting success, so buffered bytes reach the file.
                outputStream.flush();

                return true;
            } catch (IOException e) {
                Log.e("file download e: ", e.toString() + "");
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            Log.e("file download e2: ", e.toString() + "");
            return false;
        }
    }

    /**
     * Compares canonical paths, which resolve '..' and symbolic links. The separator appended to
     * the base keeps a sibling with the same prefix out. With the folder at /s/app the base is
     * "/s/app/", so /s/app/a.jpg passes, while /s/app2/a.jpg and /s/app/../a.jpg (canonically
     * /s/a.jpg) fail. Throws IOException if a canonical path cannot be computed.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Creates any missing parent folders and the target, then copies the whole source through file
     * channels starting at position 0. Opening the target for output replaces any earlier content.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.getParentFile().exists())
            destFile.getParentFile().mkdirs();

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Looks the type up from the URL's extension and returns null when no mapping is known. For
     * ".../clip.mp4" the extension looked up is mp4.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Asks the content resolver, which can return null for a Uri it has no type for.
     */
    private static String getMimeTypeFromContentUri(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        return mimeType;
    }

    /**
     * Local broadcast action this screen listens for to follow download progress.
     */
    public static final String MESSAGE_PROGRESS = "message_progress";

    /**
     * Reacts to two download states carried in a Download parcel. Progress 100 marks the message
     * at that adapter position as downloaded and shows its thumbnail. Progress 0 with a total size
     * of 0 marks it as not downloaded and shows a replay icon. Other progress values are ignored
     * here.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            if (intent.getAction().equals(MESSAGE_PROGRESS)) {

                final Download download = intent.getParcelableExtra("download");

                if (download.getProgress() == 100) {

                    if (chatMessageAdapter != null) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                chatMessageAdapter.changeMessage(download.getPosition(), true);

                                // Only a row on screen has a view to update, and its child index
                                // is the position minus the first visible position. With rows 5 to
                                // 9 on screen, position 7 is child 2.
                                int pos = lvChat.getFirstVisiblePosition();
                                int end = lvChat.getLastVisiblePosition();
                                if (download.getPosition() < pos || download.getPosition() > end) {
                                    // View is not visible - exit here
                                    return;
                                }
                                View view = lvChat.getChildAt(download.getPosition() - pos);

                                Message msg = chatMessageAdapter.getItem(download.getPosition());

                                ProgressBar pbDownloadProgress = (ProgressBar) view.findViewById(R.id.pbDownloadProgress);

                                pbDownloadProgress.setVisibility(View.GONE);

                                try {
                                    Uri uri = Uri.parse(msg.getMessage());

                                    String fileName = uri.getQueryParameter("original_file_name");
                                    String mimeType = uri.getQueryParameter("type");

                                    String path = File.separator + KeyValues.folder_main;
                                    File downloadedFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path + File.separator + fileName);

                                    if (!isInsideDirectory(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path), downloadedFile)) {
                                        return;
                                    }

                                    ImageView ivImage = (ImageView) view.findViewById(R.id.ivImage);

                                    // Video and image types reload the thumbnail from the local
                                    // file; any other type only loses its progress bar.
                                    if (mimeType.contains("video")) {

                                        Glide.with(ChatActivity.this)
                                                .load(downloadedFile)
                                                .apply(new RequestOptions()
                                                        .placeholder(R.drawable.default_video)
                                                        .error(R.drawable.default_video))
                                                .into(ivImage);

                                    } else if (mimeType.contains("image")) {
                                        Glide.with(ChatActivity.this)
                                                .load(downloadedFile)
                                                .apply(new RequestOptions()
                                                        .placeholder(R.drawable.default_image)
                                                        .error(R.drawable.default_image))
                                                .into(ivImage);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                } else if (download.getProgress() == 0 && download.getTotalFileSize() == 0) {

                    if (chatMessageAdapter != null) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Marks the message as not downloaded, and below swaps the row's
                                // action icon for the replay icon.
                                chatMessageAdapter.changeMessage(download.getPosition(), false);

                                int pos = lvChat.getFirstVisiblePosition();
                                int end = lvChat.getLastVisiblePosition();
                                if (download.getPosition() < pos || download.getPosition() > end) {
                                    // View is not visible - exit here
                                    return;
                                }
                                View view = lvChat.getChildAt(download.getPosition() - pos);

                                ProgressBar pbDownloadProgress = (ProgressBar) view.findViewById(R.id.pbDownloadProgress);
                                ImageView ivBtnOther = (ImageView) view.findViewById(R.id.ivBtnOther);

                                pbDownloadProgress.setVisibility(View.GONE);
                                ivBtnOther.setImageDrawable(getResources().getDrawable(R.drawable.ic_replay));
                            }
                        });
                    }
                }

            }
        }
    };

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent within this app reach the receiver.
     * onDestroy unregisters the same receiver.
     */
    private void registerReceiver() {

        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MESSAGE_PROGRESS);
        bManager.registerReceiver(broadcastReceiver, intentFilter);

    }

    /**
     * Replaces the recipient numbers on the static chat. The next multi-member text or file goes
     * to the chat keys of these numbers.
     */
    public static void alterInfo(List<com.aldemex.model.Number> numbers) {

        chat.setNumbers(numbers);

    }

    /**
     * Same parsing and storage as getOnlineMessagesInside, applied to a message object passed in,
     * except that no unique key is kept and the update result is ignored.
     */
    private void saveMessageToDB(JSONObject objGetMessage) {

        try {

            Log.d("broadcastMessage", objGetMessage + "");
            final String chatMessage = (String) objGetMessage.get("message");
            final String key = (String) objGetMessage.get("conversation_chat_key");
            final String senderKey = (String) objGetMessage.get("from");
            final int realtimeType = (int) objGetMessage.get("type");
            JSONObject info = (JSONObject) objGetMessage.get("info");
            final String sender = (String) info.get("name");

            final int senderVirtualNoId = Integer.parseInt(senderKey.substring(senderKey.indexOf('#') + 1, senderKey.indexOf('-')));
            final int conversationId = Integer.parseInt(key.substring(key.indexOf('@') + 1, key.indexOf('-')));

            final Message cMsg = new Message();
            User user = new User();
            user.setName(sender);

            if (senderKey.equals(this.user.getVirtual_numbers().get(0).getChat_key())) {
                user.setId(this.user.getId());
            } else {
                user.setId(senderVirtualNoId);
            }

            cMsg.setMessage(chatMessage);
            cMsg.setType(realtimeType);
            cMsg.setStatus(0);
            cMsg.setCreated_at(System.currentTimeMillis());
            cMsg.setUser(user);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Long timeStamp = System.currentTimeMillis();

                    db.updateChatMessage(cMsg, timeStamp.toString(), conversationId, false);
                    db.addChatMessage(cMsg, conversationId);
                }
            });

            if (key.equals(conversationKey)) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ChatMessageAdapter) lvChat.getAdapter()).add(cMsg);
                        lvChat.setSelection(chatMessageAdapter.getCount() - 1);
                    }
                });
            }

        } catch (Exception ex) {
            Log.e("BroadcastMessagesEx", ex.toString());
        }
    }

    /**
     * Switches the toolbar between selection mode and normal mode on the screen whose buttons the
     * static fields hold. true turns the more button into delete and the call button into forward,
     * and hides video. false restores both icons.
     */
    public static void onMultiDeleteMessages(boolean isMultiple) {

        if (isMultiple) {

            isMultiDelete = true;
            ibMore.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_delete));
            ibCall.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_forward));

            ibVideoCall.setVisibility(View.GONE);
        } else {

            isMultiDelete = false;
            ibMore.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_more_vert));
            ibCall.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_call));
            // The video call button shows again wherever the call button shows.
            ibVideoCall.setVisibility(ibCall.getVisibility());

        }

    }

    /**
     * Deletes the selected messages on the server by their unique keys. On success the screen
     * finishes and restarts with its own intent, which reloads the conversation from scratch
     * instead of removing rows in place.
     */
    private void deleteChatMessages() {

        // Selection mode, with its buttons, is left before the request, whatever its outcome.
        onMultiDeleteMessages(false);

        ApiInterface api = ApiClient.getAuthenticateApiToken(this);

        JsonObject postObj = new JsonObject();
        postObj.add("unique_keys", new Gson().toJsonTree(ChatMessageAdapter.getSelectedList()));

        Call<JsonObject> call = api.deleteMessagesById(conversationId, postObj);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.code() == 200) {
                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);

                    if (meta.getCode() == 200) {

                        finish();
                        startActivity(getIntent());

                        Utils.showToast(ChatActivity.this, getResources().getString(R.string.success_update));
                    } else {
                        Utils.showToast(ChatActivity.this, getResources().getString(R.string.default_error));
                    }

                } else {
                    Utils.showToast(ChatActivity.this, getResources().getString(R.string.default_error));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                Utils.showToast(ChatActivity.this, getResources().getString(R.string.server_error));
            }
        });
    }

    /**
     * Saved nicknames, loaded in onCreate and replaced after a contact is added.
     */
    private List<Contact> nicknames = new ArrayList<>();

    /**
     * Blocks the other party's virtual number on the server and, on success, deletes their entries
     * from the local call log. The block flags on this screen are not set here; only
     * getConversationKey reply codes set them.
     */
    private void blockUser(final User user) {

        pd.show();

        ApiInterface api = ApiClient.getAuthenticateApiToken(this);

        JsonObject postObj = new JsonObject();
        postObj.addProperty("number", user.getVirtual_no());

        Call<JsonObject> call = api.blockVirtualNumber(postObj);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.code() == 200) {

                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);

                    if (meta.getCode() == 200) {

                        db.deleteCallsByVirtualNumber(user.getVirtual_no());

                        Utils.showToast(ChatActivity.this, getResources().getString(R.string.success_update));
                    } else {
                        Utils.showToast(ChatActivity.this, getResources().getString(R.string.default_error));
                    }

                } else {
                    Utils.showToast(ChatActivity.this, getResources().getString(R.string.default_error));
                }

                pd.dismiss();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                Utils.showToast(ChatActivity.this, getResources().getString(R.string.server_error));

                pd.dismiss();
            }
        });
    }

    /**
     * Saves the other party as a contact under the given nickname. On success the contact is
     * appended to both stored lists and written to the database, and chatUser is marked as a
     * contact. The title then shows the nickname, and the next tap on more opens contact info
     * instead of the dialog. Code 3000 shows the server's message, and a non-200 HTTP reply closes
     * the dialog with no toast.
     */
    private void addToContact(final User user, final String nickName) {

        pd.show();

        ApiInterface api = ApiClient.getAuthenticateApiToken(this);

        JsonObject postObj = new JsonObject();
        postObj.addProperty("number", user.getVirtual_no());
        postObj.addProperty("nick_name", nickName);

        Call<JsonObject> call = api.addContact(postObj);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.code() == 200) {

                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);

                    if (meta.getCode() == 200) {

                        Gson gson = new Gson();

                        Type type = new TypeToken<Contact>() {
                        }.getType();

                        Contact responseObj = gson.fromJson(response.body().get("data").getAsJsonObject(), type);

                        List<Contact> contactArr = Utils.getContacts(ChatActivity.this);

                        if (contactArr == null) {
                            contactArr = new ArrayList<>();
                        }

                        contactArr.add(responseObj);

                        Utils.updateContacts(ChatActivity.this, contactArr);

                        // The avatar is fetched in the background only when the contact has one.
                        if (responseObj.getNumber().getUser().getAvatar() != null) {
                            new AsyncTaskLoadImage(ChatActivity.this, responseObj, 1).execute(responseObj.getNumber().getUser().getAvatar().getSmall());
                        }

                        db.addUser(responseObj);

                        db.changeIsContact(responseObj.getNumber().getNumber(), true);

                        tvName.setText(nickName);
                        chatUser.setIsContact(1);

                        List<Contact> nicknamesArr = Utils.getNicknames(ChatActivity.this);

                        if (nicknamesArr == null) {
                            nicknamesArr = new ArrayList<>();
                        }

                        nicknamesArr.add(responseObj);
                        nicknames = nicknamesArr;

                        Utils.updateNicknames(ChatActivity.this, nicknamesArr);

                        db.updateUserNickName(responseObj);

                        Utils.showToast(ChatActivity.this, getResources().getString(R.string.contact_add_s));
                    } else if (meta.getCode() == 3000) {
                        Utils.showToast(ChatActivity.this, meta.getMessage());
                    } else {
                        Utils.showToast(ChatActivity.this, getResources().getString(R.string.failed));
                    }

                }

                pd.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                pd.dismiss();

                Utils.showToast(ChatActivity.this, getResources().getString(R.string.server_error));
            }
        });
    }

    /**
     * Hands the selected message keys to ForwardChatActivity. They are copied into an ArrayList
     * because putStringArrayListExtra requires one. Selection mode is not left here.
     */
    private void forwardMessage() {

        Intent i = new Intent(this, ForwardChatActivity.class);

        List<String> selectedMsgs = ChatMessageAdapter.getSelectedList();

        ArrayList<String> unique_keys = new ArrayList<>();
        unique_keys.addAll(selectedMsgs);

        i.putStringArrayListExtra("message_unique_keys", unique_keys);

        startActivity(i);

    }

    /**
     * Asks for a nickname and passes the trimmed text to addToContact, even when it is empty.
     * Cancel closes the dialog without sending a request.
     */
    private void SaveContactName(final User user) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        alert.setMessage(getApplication().getResources().getString(R.string.edit_name));
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton(getApplication().getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                addToContact(user, input.getText().toString().trim());

                InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        alert.setNegativeButton(getApplication().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Called when the user sends this screen to the background by choice, such as pressing Home.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        exitAppAnimate();
    }

    /**
     * Inspects only the task at index 1 of the running task list. If that task's base activity
     * name contains this app's package, finishAffinity closes this activity and those below it in
     * its task that share its affinity. With fewer than two tasks nothing happens.
     */
    private void exitAppAnimate() {

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);

        for (int i = 0; i < taskInfo.size(); i++) {

            String baseActivityName = taskInfo.get(i).baseActivity.toShortString();
            int found = baseActivityName.indexOf(getPackageName());

            if (i == 1) {

                if (found > -1) {
                    finishAffinity();
                    break;

                }

            }

        }

    }

}

/*
 * Shows one contact's profile screen, built from a user passed as JSON in the launching intent,
 * and lets the viewer chat, start an audio or video call, block the number or set a nickname.
 * onCreate reads the intent extras and the network state, then setupView binds the views and picks
 * which controls and image source to show. onClick routes each tap: calls pass a permission check
 * and then takeCall, which stores the call locally, announces it over the shared socket and opens
 * CallActivity. Block and rename first ask in a dialog, then send an authenticated request whose
 * callback updates the stored lists and the local database. The static isNetworkOn flag is set at
 * creation and refreshed by connectivity callbacks once onResume registers this screen as the
 * listener.
 */
package com.aldemex;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.aldemex.apprtc.CallActivity;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.ConnectivityReceiver;
import com.aldemex.common.DatabaseHandler;
import com.aldemex.common.KeyValues;
import com.aldemex.common.SquareImage;
import com.aldemex.common.TelefonApplication;
import com.aldemex.common.Utils;
import com.aldemex.model.Contact;
import com.aldemex.model.Meta;
import com.aldemex.model.User;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ViewContactActivity extends FragmentActivity implements View.OnClickListener, ConnectivityReceiver.ConnectivityReceiverListener {

    private Toolbar toolbar;
    private ImageButton ibBack;
    private ImageView ivChat, ivCall, ivVideoCall, ivBlock, ivBtnEdit;
    private TextView tvName, tvStatus;
    /**
     * chatUser is the contact being viewed, decoded from the "user" extra; user is the signed-in
     * account from Utils.getGlobalUser, whose first virtual number is the caller identity in
     * takeCall.
     */
    private User chatUser, user;
    private DatabaseHandler db;
    private SquareImage ivContactImage;
    /**
     * Holds the "page" extra, default 0; the value 2 hides the edit button and makes the chat
     * button only close this screen instead of opening a new ChatActivity.
     */
    private int page;
    private TextView tvContactName, tvContactNumber;
    /**
     * isVideoCall is set on every call tap and read again in onRequestPermissionsResult, so the
     * chosen call type survives the permission dialog.
     */
    private boolean isBlockedByMe, isVideoCall, isContact;
    private Socket mSocket;
    /**
     * Request code for CallActivity; PERMISSIONS_ALL tags the runtime permission request so its
     * answer can be recognized.
     */
    private static final int CONNECTION_REQUEST = 1001;
    private static final int PERMISSIONS_ALL = 1002;
    /**
     * Static, so every instance of this activity shares it; it decides whether the contact image
     * is fetched remotely or decoded from stored data, and whether a call may start.
     */
    private static boolean isNetworkOn;
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_contact);
        // Must run before setupView, which reads isNetworkOn to choose the image source.
        checkConnection();
        String jsonUser = getIntent().getStringExtra("user");
        isContact = getIntent().getBooleanExtra("isContact", false);
        isBlockedByMe = getIntent().getBooleanExtra("isBlockedByMe", false);
        page = getIntent().getIntExtra("page", 0);
        // Every later step dereferences chatUser, so the "user" extra has to hold a serialized
        // User.
        chatUser = new Gson().fromJson(jsonUser, User.class);
        user = Utils.getGlobalUser(this);
        // The socket belongs to the application object and is shared; takeCall emits on it without
        // connecting it here.
        mSocket = ((TelefonApplication) getApplication()).getSocket();

        setupView();
    }

    private void setupView() {
        toolbar = findViewById(R.id.tb_contact_view);
        tvName = toolbar.findViewById(R.id.tvUserName);
        tvName.setText(getResources().getString(R.string.info));
        tvStatus = toolbar.findViewById(R.id.tvUserStatus);
        tvStatus.setVisibility(View.GONE);
        ibBack = toolbar.findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);

        ivChat = findViewById(R.id.ivChat);
        ivChat.setOnClickListener(this);
        ivCall = findViewById(R.id.ivCall);
        ivCall.setOnClickListener(this);
        ivVideoCall = findViewById(R.id.ivVideoCall);
        ivVideoCall.setOnClickListener(this);
        ivBlock = findViewById(R.id.ivBlock);
        ivBlock.setOnClickListener(this);
        ivBtnEdit = findViewById(R.id.ivBtnEdit);
        ivBtnEdit.setOnClickListener(this);

        ivContactImage = findViewById(R.id.ivContactImage);
        tvContactName = findViewById(R.id.tvContactName);
        tvContactNumber = findViewById(R.id.tvContactNumber);

        progressDialog = Utils.getProgressDialog(this);
        db = new DatabaseHandler(this);

        // Page 2 hides editing regardless of contact state; the non-contact branch below also
        // hides it.
        if (page == 2) {
            ivBtnEdit.setVisibility(View.GONE);
        }

        // Only a saved contact shows a name and a picture; the nickname is preferred over the name
        // whenever it is set.
        if (isContact) {
            if (chatUser.getNick_name() == null) {
                tvContactName.setText(chatUser.getName());
            } else {
                tvContactName.setText(chatUser.getNick_name());
            }
            if (chatUser.getImage() != null) {
                // Online, the large profile image is loaded from the host by the contact's id with
                // network and memory caches bypassed, so a changed picture appears at once; the
                // default avatar serves as placeholder and error image.
                if (isNetworkOn) {
                    try {
                        String url = KeyValues.HOST + "/uploads/profile_images/" + chatUser.getId() + "/l.png";
                        Picasso.with(this).load(url).error(R.drawable.user).placeholder(R.drawable.user)
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .memoryPolicy(MemoryPolicy.NO_CACHE).into(ivContactImage);
                    } catch (Exception e) {
                        ivContactImage.setImageDrawable(getResources().getDrawable(R.drawable.user));
                    }

                } else {
                    // Offline, the stored image value is decoded by Utils.getImage, and any
                    // exception falls back to the default avatar.
                    try {
                        ivContactImage.setImageBitmap(Utils.getImage(chatUser.getImage()));
                    } catch (Exception e) {
                        ivContactImage.setImageDrawable(getResources().getDrawable(R.drawable.user));
                    }
                }
            } else {
                ivContactImage.setImageDrawable(getResources().getDrawable(R.drawable.user));
            }
        } else {
            // For a non-contact the name label and edit button are hidden and the default avatar
            // is shown.
            tvContactName.setVisibility(View.GONE);
            ivBtnEdit.setVisibility(View.GONE);
            ivContactImage.setImageDrawable(getResources().getDrawable(R.drawable.user));
        }
        // The virtual number is shown in every case.
        tvContactNumber.setText(chatUser.getVirtual_no());

        // When this user already blocked the contact, the block button is hidden so it cannot be
        // blocked twice.
        if (isBlockedByMe) {
            ivBlock.setVisibility(View.GONE);
        }

    }


    @Override
    public void onClick(View v) {
        // The checks are separate ifs, but a view matches at most one field, so only one branch
        // runs per tap; finish does not return early.
        if (v == ibBack) {
            finish();
        }
        if (v == ivChat) {
            if (page == 2) {
                finish();
            } else {
                Intent intent = new Intent(this, ChatActivity.class);
                // The contact flag is set before serializing, so ChatActivity receives isContact
                // as 1 inside the JSON.
                chatUser.setIsContact(1);
                intent.putExtra("user", new Gson().toJson(chatUser));
                intent.putExtra("page", 1);
                startActivity(intent);
                finish();
            }
        }

        if (v == ivCall) {
            // Audio calls start with the speaker off and video calls with it on, through the
            // static KeyValues.isSpeakerOn set before the call screen opens.
            isVideoCall = false;
            KeyValues.isSpeakerOn = false;
            if (!isNetworkOn) {
                Utils.showToast(this, getResources().getString(R.string.cannot_call));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasPermissions(this, KeyValues.MANDATORY_PERMISSIONS)) {
                    ActivityCompat.requestPermissions(this, KeyValues.MANDATORY_PERMISSIONS, PERMISSIONS_ALL);
                } else {
                    takeCall(isVideoCall);
                }
            } else {
                takeCall(isVideoCall);
            }
        }

        if (v == ivVideoCall) {
            // Same path as the audio call, only with the video type and speaker on.
            isVideoCall = true;
            KeyValues.isSpeakerOn = true;
            if (!isNetworkOn) {
                Utils.showToast(this, getResources().getString(R.string.cannot_call));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasPermissions(this, KeyValues.MANDATORY_PERMISSIONS)) {
                    ActivityCompat.requestPermissions(this, KeyValues.MANDATORY_PERMISSIONS, PERMISSIONS_ALL);
                } else {
                    takeCall(isVideoCall);
                }
            } else {
                takeCall(isVideoCall);
            }
        }

        if (v == ivBlock) {
            // Blocking needs confirmation: only the positive button calls blockUser, the negative
            // one just cancels the dialog.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            alertDialogBuilder.setMessage(getResources().getString(R.string.block_contact));
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            blockUser();
                        }
                    });
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.show();
        }
        if (v == ivBtnEdit) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            alertDialogBuilder.setMessage(getResources().getString(R.string.edit_name));
            // Final so the positive-button listener can read the typed text; updateContact rejects
            // an empty name.
            final EditText input = new EditText(this);
            alertDialogBuilder.setView(input);
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.okay),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateContact(input.getText().toString());
                        }
                    });
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.show();

        }
    }

    private void blockUser() {

        // The progress dialog is shown before the request and dismissed in both onResponse and
        // onFailure.
        progressDialog.show();
        ApiInterface apiService = ApiClient.getAuthenticateApiToken(this);
        JsonObject param = new JsonObject();
        param.addProperty("number", chatUser.getVirtual_no());
        Call<JsonObject> blockCall = apiService.blockVirtualNumber(param);
        blockCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                // Success needs both HTTP 200 and a meta code of 200 in the body; any other case
                // shows the generic error and leaves local data unchanged.
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    Meta meta = gson.fromJson(response.body().get("meta"), Meta.class);
                    if (meta.getCode() == 200) {
                        // The contact's row is deleted from the local database by virtual number
                        // id, and the first saved contact with that number id is removed before
                        // the list is written back. The loop stops after one removal, so index
                        // shifts do not matter. Example: saved ids [5, 9, 12] and chatUser id 9
                        // remove index 1 and save [5, 12].
                        db.deleteUser(chatUser.getVirtual_no_id());
                        List<Contact> contacts = Utils.getContacts(ViewContactActivity.this);
                        if (contacts != null) {
                            for (int i = 0; i < contacts.size(); i++) {
                                if (contacts.get(i).getNumber().getId() == chatUser.getVirtual_no_id()) {
                                    contacts.remove(i);
                                    break;
                                }
                            }
                            Utils.updateContacts(ViewContactActivity.this, contacts);
                        }
                        Utils.showToast(ViewContactActivity.this, getResources().getString(R.string.success_update));
                        // The blocked contact's screen is closed once local data is updated.
                        finish();
                    } else {
                        Utils.showToast(ViewContactActivity.this, getResources().getString(R.string.default_error));
                    }
                } else {
                    Utils.showToast(ViewContactActivity.this, getResources().getString(R.string.default_error));
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                // Called when the request could not complete, such as a network error; nothing
                // local is changed.
                Utils.showToast(ViewContactActivity.this, getResources().getString(R.string.server_error));
                progressDialog.dismiss();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Registered here, on the application singleton, so connectivity changes update
        // isNetworkOn while this screen is in front.
        TelefonApplication.getInstance().setConnectivityListener(this);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        setNetworkState(isConnected);
    }

    private void setNetworkState(boolean isConnected) {
        isNetworkOn = isConnected;
    }

    private void checkConnection() {
        // This local variable shadows the static field; setNetworkState is what writes the field.
        boolean isNetworkOn = ConnectivityReceiver.isConnected();
        setNetworkState(isNetworkOn);
    }

    private void takeCall(boolean isVideoCall) {
        // A random room name from Utils.getSaltString; the same value goes into the broadcast and
        // into the CallActivity intent, so both sides join one room.
        String conRoom = Utils.getSaltString();
        // The local call record gets type 1 for video or 0 for audio, status 2 and the current
        // time, and is stored with db.addCall before any signalling.
        com.aldemex.model.Call call = new com.aldemex.model.Call();
        call.setUser(chatUser);
        call.setInitiated_at(System.currentTimeMillis());
        if (isVideoCall) {
            call.setType(1);
        } else {
            call.setType(0);
        }
        call.getUser().setIsContact(1);
        call.setStatus(2);

        db.addCall(call);

        // sendObject carries the callee's chat key, the caller's chat key, caller info, call type
        // and room id, and is emitted as "broadcast_call".
        JSONObject sendObject = new JSONObject();
        JSONObject info = new JSONObject();

        try {
            sendObject.put("to", chatUser.getChat_key());
            // Assumes the signed-in user has at least one virtual number; the first one supplies
            // both the caller chat key and the number sent in info.
            sendObject.put("from", user.getVirtual_numbers().get(0).getChat_key());
            info.put("name", user.getName());
            info.put("virtual_number", user.getVirtual_numbers().get(0).getNumber());
            info.put("user_id", user.getId());
            // The avatar field is added only when the user has one, using its medium size.
            if (user.getAvatar() != null) {
                info.put("avatar", user.getAvatar().getMedium());
            }
            sendObject.put("info", info);
            if (isVideoCall) {
                sendObject.put("call_type", 1); // video call=1, audio call=0
            } else {
                sendObject.put("call_type", 0); // video call=1, audio call=0
            }

            sendObject.put("room_id", conRoom);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("initiateCall", sendObject.toString());
        mSocket.emit("broadcast_call", sendObject);

        // The intent data is the WebRTC host URI; extras set the room, loopback and screen capture
        // off, the video flag, the default audio codec resource id, plus the callee's chat key,
        // name, number, id and the call type.
        Uri videoUri = Uri.parse(KeyValues.WEB_RTC_HOST);
        Intent intent = new Intent(this, CallActivity.class);
        intent.setData(videoUri);

        intent.putExtra("org.appspot.apprtc.ROOMID", conRoom);
        intent.putExtra("org.appspot.apprtc.LOOPBACK", false);
        intent.putExtra("org.appspot.apprtc.VIDEO_CALL", isVideoCall);
        intent.putExtra("org.appspot.apprtc.SCREENCAPTURE", false);
        intent.putExtra("org.appspot.apprtc.AUDIOCODEC", R.string.pref_audiocodec_default);
        intent.putExtra("to", chatUser.getChat_key());
        intent.putExtra("toName", chatUser.getName());
        intent.putExtra("toVN", chatUser.getVirtual_no());
        intent.putExtra("user_id", chatUser.getId());
        intent.putExtra("call_type", call.getType());
        startActivityForResult(intent, CONNECTION_REQUEST);
        // This screen finishes right after launching CallActivity, so ending the call does not
        // come back here.
        finish();
    }


    /**
     * Resumes the call that was held back by the permission request in onClick, using the stored
     * isVideoCall, once every permission it asked for is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_ALL) {
            // grantResults is empty when the request was interrupted; otherwise every mandatory
            // permission is checked again rather than reading grantResults one by one.
            if (grantResults.length > 0 && hasPermissions(this, KeyValues.MANDATORY_PERMISSIONS)) {
                takeCall(isVideoCall);
            }
        }
    }

    /**
     * Returns true below Android 6.0 or when context or permissions is null; otherwise returns
     * false at the first permission not granted. Example: with two permissions where only the
     * second is denied, the loop returns false on the second.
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

    private void updateContact(final String nickName) {
        // An empty name only shows a toast and sends nothing.
        if (nickName.isEmpty()) {
            Utils.showToast(this, getResources().getString(R.string.empty_name_field));
        } else {
            progressDialog.show();
            ApiInterface apiService = ApiClient.getAuthenticateApiToken(this);
            JsonObject param = new JsonObject();
            // The request identifies the contact by virtual number id and carries the new
            // nickname.
            param.addProperty("virtual_number_id", chatUser.getVirtual_no_id());
            param.addProperty("nick_name", nickName);
            Call<JsonObject> nameCall = apiService.updateContact(param);
            nameCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    if (response.code() == 200) {
                        Gson gson = new Gson();
                        Meta meta = gson.fromJson(response.body().get("meta"), Meta.class);
                        if (meta.getCode() == 200) {

                            // The server's returned Contact replaces any saved nickname entry with
                            // the same number id, then is appended; a missing list starts empty.
                            // Example: saved ids [3, 7] and a response for id 3 become [7, 3].
                            Contact mContact = gson.fromJson(response.body().get("data"), Contact.class);
                            List<Contact> contacts = Utils.getNicknames(ViewContactActivity.this);
                            if (contacts == null) {
                                contacts = new ArrayList<>();
                            }
                            for (int i = 0; i < contacts.size(); i++) {
                                if (contacts.get(i).getNumber().getId() == mContact.getNumber().getId()) {
                                    contacts.remove(contacts.get(i));
                                    break;
                                }
                            }
                            contacts.add(mContact);
                            Utils.updateNicknames(ViewContactActivity.this, contacts);
                            // The label shows the typed nickname, and the local database user row
                            // is updated from the returned contact.
                            tvContactName.setText(nickName);
                            db.updateUserNickName(mContact);

                            Utils.showToast(ViewContactActivity.this, getResources().getString(R.string.success_update));
                        } else {
                            Utils.showToast(ViewContactActivity.this, getResources().getString(R.string.default_error));
                        }
                    } else {
                        Utils.showToast(ViewContactActivity.this, getResources().getString(R.string.default_error));
                    }
                    progressDialog.dismiss();
                }

                @Override
                public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                    Utils.showToast(ViewContactActivity.this, getResources().getString(R.string.server_error));
                    progressDialog.dismiss();
                }
            });
        }
    }


    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        exitAppAnimate();
    }

    /**
     * Walks the running tasks, most recent first, and acts only on index 1: if that task's base
     * activity string contains this package name, finishAffinity closes this activity and the ones
     * below it in the task with the same affinity.
     */
    private void exitAppAnimate() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (int i = 0; i < runningTaskInfo.size(); i++) {
            runningTaskInfo.get(i).baseActivity.toShortString().indexOf(getPackageName());
            if (i == 1 && runningTaskInfo.get(i).baseActivity.toShortString().indexOf(getPackageName()) > -1) {
                finishAffinity();
                break;
            }
        }

    }

}

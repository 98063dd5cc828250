/*
 * Shows the incoming-call screen over the lock screen and rings until the call is answered,
 * rejected, turned into a chat, cancelled or timed out by the server, or timed out by a 25-second
 * local timer. Setup runs only once the mandatory permissions are held, either straight from
 * onCreate or from the permission result. A missed call is stored with status 1 and notify 1 and
 * refreshes the launcher badge, while an answered or rejected call is stored with status 0. Every
 * ending stops the ringing and finishes through the overridden finish, and answering hands the
 * room over to the apprtc CallActivity.
 */
package com.aldemex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.aldemex.common.ApiClient;
import com.aldemex.common.DatabaseHandler;
import com.aldemex.common.KeyValues;
import com.aldemex.common.TelefonApplication;
import com.aldemex.common.Utils;
import com.aldemex.model.Call;
import com.aldemex.model.Contact;
import com.aldemex.model.Meta;
import com.aldemex.model.Tone;
import com.aldemex.model.User;

import de.hdodenhof.circleimageview.CircleImageView;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class ViewCallActivity extends FragmentActivity {

    private Intent intent;
    /**
     * Filled from the launching intent in setUpView; to must hold a numeric id between a '#' and a
     * later '-', since the contact lookup parses that slice.
     */
    private String roomId, to, avatar, toName, toVN;
    /**
     * Created on the thread that builds the activity, the main thread, and used only to post and
     * cancel the timer Runnable.
     */
    Handler handler = new Handler();
    /**
     * isOffline decides whether this screen owns the shared socket's connection and must tear it
     * down on a missed or rejected call.
     */
    private boolean isOffline, isVideo;
    private DatabaseHandler db;
    /**
     * Created only inside the defaultRingtone != null branch, which is why every stop path checks
     * defaultRingtone before touching the player.
     */
    MediaPlayer mMediaPlayer;
    Ringtone defaultRingtone;
    /**
     * Defaults to 0 when the extra is missing and is used only to build the avatar URL and as an
     * extra for the call screen.
     */
    int user_id;
    private Socket mSocket;
    private Call call;
    /**
     * Request code given when launching CallActivity on answer.
     */
    private static final int CONNECTION_REQUEST = 1001;
    /**
     * Request code that onRequestPermissionsResult matches before running setUpView.
     */
    private static final int PERMISSIONS_ALL = 1002;
    /**
     * Points at the live ringing screen; set in setUpView and cleared in both finish and
     * onDestroy.
     */
    public static ViewCallActivity instanceVCA;
    private TextView tvCallType;
    private CircleImageView ivUserImage;
    int misCount=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_view);
        // When a permission is missing, setUpView is deferred to onRequestPermissionsResult, so
        // until then nothing rings, no timer runs and the buttons have no listeners.
        if (!hasPermissions(this, KeyValues.MANDATORY_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, KeyValues.MANDATORY_PERMISSIONS, PERMISSIONS_ALL);
        } else {
            setUpView();
        }
        // Applied in both branches so the screen wakes, stays on and shows over the keyguard even
        // while the permission dialog is up.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Built in setUpView and shown by getUserByVirtualNumber while the caller lookup runs.
     */
    private ProgressDialog pd;

    private void setUpView() {

        pd = Utils.getProgressDialog(this);
        // A tone chosen in the app takes precedence; otherwise the system's default ringtone URI
        // is used.
        Tone tone = Utils.getNotificationRingTone(getApplicationContext());

        Uri uri;
        if (tone != null) {
            uri = Uri.parse(tone.getPath());
        } else {
            uri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
        }
        // getRingtone can return null, in which case nothing rings and the MediaPlayer is never
        // created.
        defaultRingtone = RingtoneManager.getRingtone(this, uri);


        if (defaultRingtone != null) {
            // STREAM_RING makes the ringer volume and silent mode apply to this tone.
            defaultRingtone.setStreamType(AudioManager.STREAM_RING);
            try {
                defaultRingtone.play();
                // Besides the Ringtone, a MediaPlayer plays the same uri in a loop. It is started
                // only when the ring stream volume is above zero, so the ringing ends with reset(),
                // which unlike stop() holds in every state, and onDestroy releases it.
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(this, uri);
                final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    mMediaPlayer.setLooping(true);
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                }
            } catch (Exception e) {
            }
        }

        intent = getIntent();
        // Both flags default to false, so a plain online audio call is assumed when the extras are
        // missing.
        isOffline = intent.getBooleanExtra("isOffline", false);
        isVideo = intent.getBooleanExtra("isVideo", false);
        roomId = intent.getStringExtra("room_id");
        // The shared room id marks a call as active; every missed or rejected path resets it to
        // "roomID", while answering leaves it set for the call screen.
        KeyValues.roomID = roomId;
        to = intent.getStringExtra("to");
        toName = intent.getStringExtra("name");
        toVN = intent.getStringExtra("number");
        user_id = intent.getIntExtra("user_id", 0);
        avatar = intent.getStringExtra("avatar");
        Log.d("AVATAR2", avatar + user_id);
        // The Call record arrives as JSON; each ending path mutates its status and saves it
        // through db.addCall.
        call = new Gson().fromJson(intent.getStringExtra("call"), Call.class);

        instanceVCA = this;
        // 25000 ms: if no button, cancel or server timeout removes it first, the timer records the
        // call as missed after 25 seconds.
        handler.postDelayed(timer, 25000);

        db = new DatabaseHandler(this);

        mSocket = ((TelefonApplication) getApplication()).getSocket();
        // When the app was offline, this screen connects the shared socket itself and announces
        // the user as online once the server replies "connected". These listeners are removed and
        // the socket disconnected on cancel, time out (the server's or the timer's) and reject. On
        // answer the socket stays up and isOffline is passed on.
        if (isOffline) {
            mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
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
            mSocket.connect();
            mSocket.on("connected", getConnected);

        }

        // Server reports that the caller hung up: the call is stored as missed, the badge is
        // refreshed and the screen closes; the pending timer is removed by finish.
        mSocket.on("call_canceled", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("call_canceled", "true");
                call.setStatus(1);
                call.setNotify(1);
                db.addCall(call);
                setBadgeCount();
                if (defaultRingtone != null) {
                    defaultRingtone.stop();
                    mMediaPlayer.reset();
                }

                if (isOffline) {
                    mSocket.off("connected");
                    mSocket.off(Socket.EVENT_CONNECT);
                    mSocket.off(Socket.EVENT_DISCONNECT);
                    mSocket.disconnect();
                }
                KeyValues.roomID = "roomID";
                finish();
            }
        });

        // Server-side timeout follows the same steps as a cancel, so the call counts as missed
        // whether the server or the local timer ends it first.
        mSocket.on("call_time_out", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("call_time_out", "true");
                call.setStatus(1);
                call.setNotify(1);
                db.addCall(call);
                setBadgeCount();
                if (defaultRingtone != null) {
                    defaultRingtone.stop();
                    mMediaPlayer.reset();
                }

                if (isOffline) {
                    mSocket.off("connected");
                    mSocket.off(Socket.EVENT_CONNECT);
                    mSocket.off(Socket.EVENT_DISCONNECT);
                    mSocket.disconnect();
                }
                KeyValues.roomID = "roomID";
                finish();
            }
        });

        TextView tvCallerName = (TextView) findViewById(R.id.tvCallerName);
        ImageView ivReject = (ImageView) findViewById(R.id.ivReject);
        ImageView ivAnswer = (ImageView) findViewById(R.id.ivAnswer);
        ImageView ivChat = (ImageView) findViewById(R.id.ivChat);
        ivUserImage = (CircleImageView) findViewById(R.id.ivUserImage);
        tvCallType = (TextView) findViewById(R.id.tvCallType);

        // Only the label differs between video and audio; the video flag is otherwise only passed
        // on to CallActivity.
        if (isVideo) {
            tvCallType.setText(getResources().getString(R.string.incoming_video_call));
        } else {
            tvCallType.setText(getResources().getString(R.string.incoming_call));
        }

        List<Contact> contactsList = Utils.getContacts(this);

        // With an empty to, the name and picture stay as the layout defines them and isContact on
        // the call's user is left unchanged.
        if (!to.isEmpty()) {
            // the caller's number id sits between '#' and '-'
            String callerNumberId = to.substring(to.indexOf('#') + 1, to.indexOf('-'));
            boolean exists = false;
            if (contactsList != null) {
                for (int i = 0; i < contactsList.size(); i++) {
                    // For to = "u#42-7" the slice is "42", compared as the int 42 with each
                    // contact's number id; a non-numeric slice throws NumberFormatException, and a
                    // missing '#' makes indexOf return -1 so the slice starts at 0.
                    if (contactsList.get(i).getNumber().getId() == Integer.parseInt(callerNumberId)) {
                        exists = true;
                        break;
                    }
                }
            }
            // A saved contact shows its nickname when the nickname list has an entry with the same
            // number id, else the name from the intent; if the nickname list is null, the name
            // view keeps the layout's text.
            if (exists) {
                call.getUser().setIsContact(1);
                List<Contact> nickNameList = Utils.getNicknames(this);
                if (nickNameList != null) {
                    if (nickNameList.size() > 0) {
                        String name = toName;
                        for (int i = 0; i < nickNameList.size(); i++) {
                            if (nickNameList.get(i).getNumber().getId() ==
                                    Integer.parseInt(to.substring(to.indexOf('#') + 1, to.indexOf('-')))) {
                                name = nickNameList.get(i).getNick_name();
                                break;
                            }
                        }
                        tvCallerName.setText(name);
                    } else {
                        tvCallerName.setText(toName);
                    }
                }

                try {
                    // For user_id 15 this loads HOST + "/uploads/profile_images/15/m.png"; both
                    // NO_CACHE policies force a fresh download so a changed picture shows, with
                    // the user drawable as placeholder and on error.
                    String url = KeyValues.HOST + "/uploads/profile_images/" + user_id + "/m.png";
                    Picasso.with(this)
                            .load(url)
                            .error(R.drawable.user)
                            .placeholder(R.drawable.user)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .into(ivUserImage);

                } catch (Exception e) {
                    e.printStackTrace();
                    ivUserImage.setImageDrawable(getResources().getDrawable(R.drawable.user));
                }

            } else {
                call.getUser().setIsContact(0);
                // Unknown callers are shown by their virtual number rather than their name.
                tvCallerName.setText(toVN);

                String url = KeyValues.HOST + "/uploads/profile_images/" + user_id + "/m.png";
                Picasso.with(this)
                        .load(url)
                        .error(R.drawable.user)
                        .placeholder(R.drawable.user)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(ivUserImage);
            }
        }

        ivAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer is removed first so it cannot mark the call as missed while the answer
                // is handled.
                handler.removeCallbacks(timer);
                if (defaultRingtone != null) {
                    defaultRingtone.stop();
                    mMediaPlayer.reset();
                }
                JSONObject data = new JSONObject();
                try {
                    data.put("room_id", roomId);
                    data.put("to", to);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // An answered call is stored with status 0 and no notify flag, so it does not
                // count toward the missed badge.
                call.setStatus(0);
                db.addCall(call);

                Log.d("call_answer", "" + data);

                // call_answer carries the same room_id and to fields as call_reject, letting the
                // server match the reply to the ringing room.
                mSocket.emit("call_answer", data);
                Uri uri = Uri.parse(KeyValues.WEB_RTC_HOST);
                Intent intent = new Intent(ViewCallActivity.this, com.aldemex.apprtc.CallActivity.class);
                intent.setData(uri);
                intent.putExtra("org.appspot.apprtc.ROOMID", roomId);
                intent.putExtra("org.appspot.apprtc.LOOPBACK", false);
                intent.putExtra("org.appspot.apprtc.VIDEO_CALL", isVideo);
                intent.putExtra("org.appspot.apprtc.SCREENCAPTURE", false);
                intent.putExtra("org.appspot.apprtc.AUDIOCODEC", R.string.pref_audiocodec_default);
                intent.putExtra("to", to);
                intent.putExtra("toName", toName);
                intent.putExtra("toVN", toVN);
                intent.putExtra("isIncomingCall", true);
                intent.putExtra("isOffline", isOffline);
                intent.putExtra("user_id", user_id);
                // isOffline is passed on so the call screen knows the socket was connected by this
                // flow; finish right after removes this screen from the back stack.
                startActivityForResult(intent, CONNECTION_REQUEST);
                finish();
            }
        });
        ivReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rejectCall();
            }
        });
        ivChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startChat();
            }
        });
    }

    /**
     * Also reached from showChatActivity, so opening a chat declines the call in the same way as
     * the reject button.
     */
    public void rejectCall() {
        call.setStatus(0);
        db.addCall(call);
        handler.removeCallbacks(timer);
        if (defaultRingtone != null) {
            defaultRingtone.stop();
            mMediaPlayer.reset();
        }
        JSONObject data = new JSONObject();
        try {
            data.put("room_id", roomId);
            data.put("to", to);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("rejectCall", "" + data);
        // The reject is emitted before an offline socket is disconnected, so it goes out on the
        // still-open connection.
        mSocket.emit("call_reject", data);

        if (isOffline) {
            mSocket.off("connected");
            mSocket.off(Socket.EVENT_CONNECT);
            mSocket.off(Socket.EVENT_DISCONNECT);
            mSocket.disconnect();
        }
        KeyValues.roomID = "roomID";
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        if (defaultRingtone != null) {
            defaultRingtone.stop();
            mMediaPlayer.reset();
        }
        handler.removeCallbacks(timer);
        instanceVCA = null;
    }

    @Override
    public void onBackPressed() {
    }

    // Ends the ringing after the timeout and records the call as missed
    private Runnable timer = new Runnable() {
        @Override
        public void run() {
            if (defaultRingtone != null) {
                defaultRingtone.stop();
                mMediaPlayer.reset();
            }

            call.setStatus(1);
            call.setNotify(1);
            db.addCall(call);
            setBadgeCount();
            if (isOffline) {
                mSocket.off("connected");
                mSocket.off(Socket.EVENT_CONNECT);
                mSocket.off(Socket.EVENT_DISCONNECT);
                mSocket.disconnect();
            }
            KeyValues.roomID = "roomID";
            finish();
        }
    };

    @Override
    public void onDestroy() {
        // Only the listeners for call_canceled and call_time_out are removed from the
        // application's shared socket, so those events cannot reach a destroyed screen; off(event)
        // drops every listener on that event.
        super.onDestroy();
        if (mSocket != null) {
            mSocket.off("call_canceled");
            mSocket.off("call_time_out");
        }
        if (defaultRingtone != null) {
            defaultRingtone.stop();
            // release, unlike reset in finish, frees the player for good, and it is safe here
            // because no ending path runs after destruction.
            mMediaPlayer.release();
        }
        handler.removeCallbacks(timer);
        instanceVCA = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_ALL: {

                // Only the first result is checked; if it is denied, setUpView never runs and the
                // screen stays without ringing or button handlers.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setUpView();
                }
                return;
            }

        }
    }

    private static boolean hasPermissions(Context context, String... permissions) {
        // Below API 23 permissions are granted at install, so this returns true; a null context or
        // permissions array also returns true, and the first permission not granted returns false.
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
     * Once an offline-started connection is confirmed, it announces the user online with the chat
     * key of the stored user's first virtual number; an empty number list or a null user throws
     * and is caught by the outer handler.
     */
    private Emitter.Listener getConnected = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                Log.d("getConnected", "true");
                JSONObject login = new JSONObject();
                try {
                    login.put("chat_key",
                            Utils.getGlobalUser(ViewCallActivity.this)
                                    .getVirtual_numbers().get(0)
                                    .getChat_key());
                    mSocket.emit("online", login);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Log.e("getConnected", e.toString());
            }
        }
    };

    public void startChat() {
        // Opening a chat first resolves the caller's virtual number to a user record on the
        // server.
        getUserByVirtualNumber(toVN);
    }

    public void getUserByVirtualNumber(String vn) {
        pd.show();
        // The progress dialog stays up until either callback dismisses it; only HTTP 200 with meta
        // code 200 opens the chat, and any other reply closes the dialog without a message.
        ApiClient.getAuthenticateApiToken(getApplicationContext())
                .getUserByVirtualNumber(vn)
                .enqueue(new retrofit2.Callback<JsonObject>() {
                    @Override
                    public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                        pd.dismiss();
                        if (response.code() == 200) {
                            Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                            if (meta.getCode() == 200) {
                                JsonObject jsonData = response.body().get("data").getAsJsonObject();
                                Gson gson = new Gson();
                                Type type = new TypeToken<com.aldemex.model.Number>() {
                                }.getType();
                                com.aldemex.model.Number virtualNumber = gson.fromJson(jsonData, type);
                                // The chat key, id and number live on the Number object, so they
                                // are copied onto its User before it is passed to the chat screen.
                                User user = virtualNumber.getUser();
                                user.setChat_key(virtualNumber.getChat_key());
                                user.setVirtual_no_id(virtualNumber.getId());
                                user.setVirtual_no(virtualNumber.getNumber());
                                showChatActivity(user);
                            }
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                        pd.dismiss();
                        Utils.showToast(ViewCallActivity.this, getResources().getString(R.string.server_error));
                    }
                });
    }

    private void showChatActivity(User user) {
        // page 1 is sent with the serialized user; after starting the chat, rejectCall declines
        // the call and closes this screen.
        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        intent.putExtra("user", new Gson().toJson(user));
        intent.putExtra("page", 1);
        startActivity(intent);
        rejectCall();
    }

    private void setBadgeCount() {

        // For 3 missed calls in the database and 5 unread messages the launcher badge shows 8,
        // while the missed count alone is also saved through Utils.setMissBadgeCount.
        int missCallCount = db.getMissCallCount();
        int messageCount = Utils.getBadgeCount(ViewCallActivity.this);

        int totalBadge = missCallCount + messageCount;

        Utils.setMissBadgeCount(missCallCount, ViewCallActivity.this);
        ShortcutBadger.applyCount(getApplication(), totalBadge);
    }
}

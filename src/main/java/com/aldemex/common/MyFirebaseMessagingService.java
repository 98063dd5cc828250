/*
 * Handles incoming push messages: data payloads go to performNotification, which branches on the
 * "type" key, and notification payloads go to sendNotificationServer. For call pushes, the JSON
 * "data" string is parsed into a User and a Call. An answered call is then only stored in
 * DatabaseHandler and counted for the badge; any other call launches ViewCallActivity. For message
 * pushes, a notification is shown, the unread badge is stored and added to the missed-call count
 * for the launcher icon, and the message is written to the database. The static roomString and the
 * KeyValues flags are state shared with the rest of the app. Both notification paths post under
 * one ID and one channel.
 */
package com.aldemex.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.aldemex.HomeActivity;
import com.aldemex.R;
import com.aldemex.ViewCallActivity;
import com.aldemex.model.Call;
import com.aldemex.model.Message;
import com.aldemex.model.Tone;
import com.aldemex.model.User;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Both notification paths post with this one ID, so each new notification replaces the one
     * currently shown instead of stacking.
     */
    public static final int MESSAGE_NOTIFICATION_ID = 435345;
    /**
     * Local store that performNotification writes calls and chat messages to, and that
     * setBadgeCount reads the missed-call count from.
     */
    private DatabaseHandler db;
    /**
     * Room id of the last call that launched ViewCallActivity. It is static, so it lives as long
     * as the process, not just this service instance. It starts empty, so the first call push
     * always passes the room check.
     */
    private static String roomString = "";

    public MyFirebaseMessagingService() {
        db = new DatabaseHandler(this);
    }

    /**
     * A message carrying both a data payload and a notification payload goes through both paths,
     * data first, and can post two notifications under the same ID.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("ContentValues", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("ContentValues", "PushMessage data payload: " + remoteMessage.getData());
            performNotification(remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("ContentValues", "PushMessage Notification Body: " + remoteMessage.getNotification().getBody() + remoteMessage.getData().toString());
            // Only the body is passed on; getNotificationBuilderCall uses the app name as the
            // title.
            sendNotificationServer(remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Builds a notification that opens HomeActivity with "isPush" set; the flags clear the
     * existing task so HomeActivity starts fresh. PendingIntent matching ignores extras and flags,
     * so this intent and the one in sendNotificationServer count as equal under request code 0,
     * and FLAG_CANCEL_CURRENT in either method cancels the other's earlier pending intent.
     */
    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("isPush", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Uri defaultSoundUri;
        // Uses the tone the user picked if Utils returns one; otherwise it falls back to the
        // system default notification sound.
        Tone notificationTone = Utils.getNotificationMessageTone(getApplicationContext());
        if (notificationTone != null) {
            defaultSoundUri = Uri.parse(notificationTone.getPath());
        } else
            defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later the channel decides the sound and the builder's setSound is
        // ignored; below O the builder's sound is what plays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            String CHANNEL_ID = "test";
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "test",
                    NotificationManager.IMPORTANCE_HIGH
            );
            notificationChannel.setSound(
                    defaultSoundUri,
                    new AudioAttributes.Builder().setContentType(
                            AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build()
            );

            Notification notification = getNotificationBuilder(
                    title,
                    messageBody,
                    pendingIntent,
                    defaultSoundUri)
                    .setChannelId(CHANNEL_ID).build();

            // Creating a channel whose id already exists does not recreate it, so this call can
            // safely run before every notify.
            notificationManager.createNotificationChannel(notificationChannel);
            notificationManager.notify(MESSAGE_NOTIFICATION_ID, notification);
        } else if (notificationManager != null) {
            notificationManager.notify(
                    MESSAGE_NOTIFICATION_ID,
                    getNotificationBuilder(
                            title,
                            messageBody,
                            pendingIntent,
                            defaultSoundUri).build()
            );
        }
    }

    /**
     * Any exception here, such as a missing "type" key, a JSON field of the wrong type or a bad
     * number, is caught by the outer catch and only logged, so a malformed push is dropped
     * silently.
     */
    private void performNotification(Map<String, String> gcmData) {
        try {
            boolean isOfflineCall = false;
            if (gcmData.get("type").equals("OFFLINE_CALLING")) {
                isOfflineCall = true;
            }
            if (gcmData.get("type").equals("CALLING") || gcmData.get("type").equals("OFFLINE_CALLING")) {
                // The "data" value is itself a JSON string. It holds an "info" object plus
                // call_type, room_id and from.
                JSONObject data = new JSONObject(gcmData.get("data"));
                JSONObject info = (JSONObject) data.get("info");
                // The cast works only when the JSON number was parsed as an Integer; any other
                // number type throws ClassCastException, which lands in the outer catch.
                int callType = (int) data.get("call_type");
                String roomID = (String) data.get("room_id");
                String to = (String) data.get("from");

                String name = (String) info.get("name");
                String virtualNo = (String) info.get("virtual_number");
                String avatar = "";
                if (info.has("avatar")) {
                    avatar = (String) info.get("avatar");
                }
                int userID = 0;
                Log.d("AVATAR", avatar);
                // The user id is taken from the avatar URL. For example, ".../users/57/m.png"
                // split on "/m.png" gives ".../users/57", and the text after the last '/' is "57",
                // so userID = 57. With no avatar, userID stays 0.
                if (!avatar.isEmpty()) {
                    String[] tempAvatar = avatar.split("/m.png");
                    String temp = tempAvatar[0];
                    userID = Integer.parseInt(temp.substring(temp.lastIndexOf('/') + 1, temp.length()));
                    Log.d("AVATAR", "" + userID);
                }
                // The call is handled only if its room differs from the last launched one and
                // KeyValues.roomID still holds the literal "roomID". Otherwise the push is only
                // logged.
                if (!roomString.equals(roomID) && KeyValues.roomID.equals("roomID")) {
                    // A call_type of 0 is a voice call and any other value is video; the Call type
                    // is stored as 0 or 1 to match.
                    boolean isVideo = callType != 0;
                    Call potentialCall = new Call();
                    User mUser = new User();
                    mUser.setName(name);
                    mUser.setId(userID);
                    mUser.setVirtual_no(virtualNo);
                    // The id is the text between the first '#' and the first '-'. For example,
                    // "a#12-b" gives 12. If '-' is missing or comes before '#', substring throws
                    // and the push is dropped by the outer catch.
                    mUser.setVirtual_no_id(Integer.parseInt(to.substring(to.indexOf('#') + 1, to.indexOf('-'))));
                    mUser.setChat_key(to);
                    potentialCall.setUser(mUser);
                    potentialCall.setInitiated_at(System.currentTimeMillis());
                    if (isVideo)
                        potentialCall.setType(1);
                    else
                        potentialCall.setType(0);
                    // If KeyValues.normalCallStatus is "answered", no call screen is opened: the
                    // call is stored with status 1 and notify 1, and the launcher badge is
                    // recomputed. Otherwise the call gets status 0 and the call screen starts.
                    if (KeyValues.normalCallStatus.equals("answered")) {
                        potentialCall.setStatus(1);
                        potentialCall.setNotify(1);
                        db.addCall(potentialCall);
                        setBadgeCount();

                    } else {
                        potentialCall.setStatus(0);
                        // Video calls start with the speaker on and voice calls with it off.
                        if (isVideo)
                            KeyValues.isSpeakerOn = true;
                        else
                            KeyValues.isSpeakerOn = false;
                        // The room is recorded before the activity starts, so a repeated push for
                        // the same room fails the check above and does not open a second screen.
                        roomString = roomID;
                        Intent intent = new Intent(this, ViewCallActivity.class);
                        // NEW_TASK is required because the activity is started from a service
                        // context, not from an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("room_id", roomID);
                        intent.putExtra("isVideo", isVideo);
                        intent.putExtra("to", to);
                        intent.putExtra("name", name);
                        intent.putExtra("number", virtualNo);
                        intent.putExtra("avatar", avatar);
                        intent.putExtra("user_id", userID);
                        Gson gson = new Gson();
                        // The Call travels as a Gson JSON string, so the receiving activity has to
                        // deserialize it into the same model class.
                        String jsonCall = gson.toJson(potentialCall);
                        intent.putExtra("call", jsonCall);
                        intent.putExtra("isOffline", isOfflineCall);
                        startActivity(intent);
                    }
                }
                Log.d("objPushMessage", "" + gcmData.get("type"));
            } else if (gcmData.get("type").equals("MESSAGE")) {
                // The MESSAGE branch has its own catch, so its failures are logged under
                // "messagesEx" and never reach the outer handler.
                try {
                    JSONObject objMessage = new JSONObject(gcmData.get("data"));
                    JSONObject info = (JSONObject) objMessage.get("info");
                    Log.d("objMessage", "" + objMessage);
                    boolean isInConversation = (boolean) objMessage.get("is_in_conversation");
                    String message = (String) objMessage.get("message");
                    String chatKey = (String) objMessage.get("conversation_chat_key");
                    String from = (String) objMessage.get("from");
                    int type = (int) objMessage.get("type");
                    // The conversation id lies between '#' and '-' in "from", and the chat id
                    // between '@' and '-' in the chat key. For example, "a#7-b" gives 7 and
                    // "u@31-x" gives 31.
                    int conversationId = Integer.parseInt(from.substring(from.indexOf('#') + 1, from.indexOf('-')));

                    int chatId = Integer.parseInt(chatKey.substring(chatKey.indexOf('@') + 1, chatKey.indexOf('-')));
                    Message mMessage = new Message();
                    User mUser = new User();
                    String name = (String) info.get("name");
                    mUser.setId(conversationId);
                    mMessage.setMessage(message);
                    mMessage.setCreated_at(System.currentTimeMillis());
                    mMessage.setUser(mUser);
                    // Types 2 and 4 are shown with the text "File Message" instead of the message
                    // body.
                    if (type == 2 || type == 4)
                        sendNotification(name, "File Message");
                    else
                        sendNotification(name, message);

                    // The push's "badge" value is stored as the message badge, then added to the
                    // stored missed-call count for the launcher icon; for example, badge "3" with
                    // 2 missed calls shows 5. If "badge" is missing, parseInt throws after the
                    // notification has already been shown, and the message is never stored.
                    String badgeCount = gcmData.get("badge");
                    Utils.setBadgeCount(Integer.parseInt(badgeCount), this);
                    int missBadgeCount = Utils.getMissBadgeCount(this);
                    int totalBadge = missBadgeCount + Integer.parseInt(badgeCount);
                    ShortcutBadger.applyCount(getApplication(), totalBadge);
                    Long tsLong = System.currentTimeMillis();
                    String ts = tsLong.toString();
                    // The update runs before the insert, so its row count reflects the state
                    // before this message is added. A count of 0 marks the conversation as new;
                    // the message is added in both cases.
                    int updatedLines = db.updateChatMessage(mMessage, ts, chatId, true);
                    if (updatedLines == 0)
                        KeyValues.isNewConversation = true;
                    else
                        KeyValues.isNewConversation = false;
                    db.addChatMessage(mMessage, chatId);
                } catch (Exception ex) //Error in creating data object
                {
                    Log.e("messagesEx", "" + ex.toString());
                }
            }
        } catch (Exception e) {
            Log.e("objPushMessage", "" + e.getMessage());
        }

    }

    /**
     * Shows the body of a notification payload under the app name, opening HomeActivity with only
     * CLEAR_TOP and no "isPush" extra.
     */
    private void sendNotificationServer(String messageBody) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Uri defaultSoundUri;
        Tone notificationTone = Utils.getNotificationMessageTone(getApplicationContext());
        if (notificationTone != null) {
            defaultSoundUri = Uri.parse(notificationTone.getPath());
        } else
            defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            String CHANNEL_ID = "test";
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "test",
                    NotificationManager.IMPORTANCE_HIGH
            );
            // Like the sound, this badge setting only takes effect if this method is the one that
            // creates the shared channel.
            notificationChannel.setShowBadge(true);

            // Shares channel id "test" with sendNotification. Whichever method creates the channel
            // first fixes its sound; both play it as a notification.
            notificationChannel.setSound(
                    defaultSoundUri,
                    new AudioAttributes.Builder().setContentType(
                            AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build()
            );

            Notification notification = getNotificationBuilderCall(
                    messageBody,
                    pendingIntent,
                    defaultSoundUri)
                    .setChannelId(CHANNEL_ID).build();

            notificationManager.createNotificationChannel(notificationChannel);
            notificationManager.notify(MESSAGE_NOTIFICATION_ID, notification);
        } else if (notificationManager != null) {
            notificationManager.notify(
                    MESSAGE_NOTIFICATION_ID,
                    getNotificationBuilderCall(
                            messageBody,
                            pendingIntent,
                            defaultSoundUri).build()
            );
        }
    }

    /**
     * Reads the missed-call count from the database, saves it for the MESSAGE path, and shows it
     * plus the stored message badge on the launcher; for example, 4 missed calls plus a message
     * badge of 3 shows 7.
     */
    private void setBadgeCount() {
        int missCallCount = db.getMissCallCount();
        int totalBadge = Utils.getBadgeCount(this) + missCallCount;
        Utils.setMissBadgeCount(missCallCount, this);
        ShortcutBadger.applyCount(getApplication(), totalBadge);
    }

    /**
     * Builder for message notifications: the sender's name is the title, the full text is shown
     * expanded, and the notification is dismissed when tapped.
     */
    private NotificationCompat.Builder getNotificationBuilder(
            String title,
            String messageBody,
            PendingIntent pendingIntent,
            Uri defaultSoundUri) {
        return new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(messageBody))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

    }

    /**
     * Same as getNotificationBuilder, but the title is always the app name and a small badge icon
     * is requested.
     */
    private NotificationCompat.Builder getNotificationBuilderCall(
            String messageBody,
            PendingIntent pendingIntent,
            Uri defaultSoundUri) {
        return new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(messageBody))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setContentIntent(pendingIntent);

    }
}

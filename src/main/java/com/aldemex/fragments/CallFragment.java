/*
 * Shows the locally stored call log and starts outgoing calls to a virtual number typed on a
 * dialpad. The dial path runs from the toolbar dialpad button through a permission check on
 * Android M and later, then to addDialAlert, then to getCallUser, which looks the number up
 * through the API. It ends in takeCallWithNumber, which stores a call row, emits a
 * "broadcast_call" socket event and launches CallActivity with a shared room id. The static fields
 * user, mSocket, context, activity and db are filled in onCreateView and setUpView and read by the
 * static takeCallWithNumber, so that method works only after a view of this fragment has been
 * created. isForeground gates the badge reset done by fillCallList.
 */
package com.aldemex.fragments;

import android.app.Activity;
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
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.aldemex.HomeActivity;
import com.aldemex.R;
import com.aldemex.adapters.CallsAdapter;
import com.aldemex.apprtc.CallActivity;
import com.aldemex.common.ApiClient;
import com.aldemex.common.DatabaseHandler;
import com.aldemex.common.KeyValues;
import com.aldemex.common.KeyboardView;
import com.aldemex.common.TelefonApplication;
import com.aldemex.common.Utils;
import com.aldemex.model.Call;
import com.aldemex.model.Contact;
import com.aldemex.model.Meta;
import com.aldemex.model.User;

import io.socket.client.Socket;

import java.lang.reflect.Type;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Callback;
import retrofit2.Response;

public class CallFragment extends Fragment {

    private TextView tvCustomToolbarTitle, tvEmptyList;
    private Toolbar toolbar;
    private ImageButton dialpad, clear;
    private ListView listView;
    private CallsAdapter callAdapter;
    /**
     * Static so the static takeCallWithNumber can reach it; like mSocket, context, db and
     * activity, it holds whatever the most recently created view stored.
     */
    private static User user;
    private ProgressDialog pd;
    private static Socket mSocket;
    private static Context context;
    private static DatabaseHandler db;
    private static Activity activity;
    /**
     * Starts false and is set true by setUserVisibleHint; nothing in this class sets it back, so
     * once visible, every later fillCallList also clears the badges.
     */
    private boolean isForeground = false;
    /**
     * CONNECTION_REQUEST tags the CallActivity launch; PERMISSIONS_ALL is matched in
     * onRequestPermissionsResult.
     */
    private static final int CONNECTION_REQUEST = 1001, PERMISSIONS_ALL = 1002;

    public CallFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_call, null);
        // user must be set before setUpView, which reads its first virtual number for the title.
        user = Utils.getGlobalUser(getActivity());
        Utils.setLanguage(getActivity());
        mSocket = ((TelefonApplication) getActivity().getApplication()).getSocket();
        context = getActivity();
        activity = getActivity();
        setUpView(v);
        return v;
    }

    private void setUpView(View v) {
        toolbar = (Toolbar) v.findViewById(R.id.tb_calls);
        tvCustomToolbarTitle = (TextView) toolbar.findViewById(R.id.tvCustomToolbarTitle);
        // Assumes the user has at least one virtual number; get(0) on an empty list throws.
        tvCustomToolbarTitle.setText(user.getVirtual_numbers().get(0).getNumber());
        dialpad = (ImageButton) toolbar.findViewById(R.id.ibAdd);
        dialpad.setImageDrawable(getResources().getDrawable(R.drawable.ic_dialpad));
        dialpad.setVisibility(View.VISIBLE);
        dialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below M, permissions are granted at install, so the dialpad opens at once; on M
                // and later, any missing mandatory permission triggers a request instead, and the
                // dialpad then opens from onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!hasPermissions(getActivity(), KeyValues.MANDATORY_PERMISSIONS)) {
                        ActivityCompat.requestPermissions(getActivity(), KeyValues.MANDATORY_PERMISSIONS, PERMISSIONS_ALL);
                    } else {
                        addDialAlert();
                    }
                } else {
                    addDialAlert();
                }
            }
        });
        // The toolbar's ibMute button is reused here as the clear-log button.
        clear = (ImageButton) toolbar.findViewById(R.id.ibMute);
        clear.setImageDrawable(getResources().getDrawable(R.drawable.ic_clear));
        clear.setVisibility(View.VISIBLE);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearCallAlert();
            }
        });
        pd = Utils.getProgressDialog(getActivity());
        listView = (ListView) v.findViewById(R.id.lvCalls);
        tvEmptyList = (TextView) v.findViewById(R.id.tvNoItems);
        // db must exist before fillCallList runs on the next line.
        db = new DatabaseHandler(getActivity());
        fillCallList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume so that calls stored while away, such as the one
        // takeCallWithNumber adds before opening CallActivity, show up.
        fillCallList();
    }

    private void fillCallList() {
        // An empty table hides the list and the clear button and shows the empty text; otherwise a
        // new adapter is built from the full list each time.
        List<Call> allCalls = db.getAllCalls();
        if (allCalls.size() == 0) {
            listView.setVisibility(View.GONE);
            tvEmptyList.setVisibility(View.VISIBLE);
            clear.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            tvEmptyList.setVisibility(View.GONE);
            clear.setVisibility(View.VISIBLE);
            callAdapter = new CallsAdapter(getActivity(), allCalls);
            listView.setAdapter(callAdapter);
        }
        // Viewing the call log resets the missed-call badges
        if (isForeground) {
            // Missed-call notifications and their count are zeroed, then the launcher badge is set
            // from Utils.getBadgeCount: for example, a count of 3 applies 3, while 0 removes the
            // badge.
            db.clearCallNotifications();
            Utils.setMissBadgeCount(0, getContext());
            ((HomeActivity) getActivity()).hideCallNavigationBadge();
            int count = Utils.getBadgeCount(getContext());
            if (count > 0) {
                ShortcutBadger.applyCount(getContext(), count);
            } else {
                ShortcutBadger.removeCount(context);
            }
        }
    }

    private void addDialAlert() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alert_dialpad, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        KeyboardView kvDialpad = (KeyboardView) dialogView.findViewById(R.id.kvDialpad);
        // The typed number is read from the field with id password_field inside the KeyboardView.
        final EditText numberField = (EditText) kvDialpad.findViewById(R.id.password_field);
        ImageButton btnCall = (ImageButton) kvDialpad.findViewById(R.id.btnCall);
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read before dismiss, and the lookup runs asynchronously after the
                // dialog closes.
                getCallUser(numberField.getText().toString());
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void getCallUser(String number) {
        // Empty input only shows a toast; no request is sent.
        if (number.isEmpty()) {
            Utils.showToast(getActivity(), getResources().getString(R.string.empty_mobile_field));
        } else {
            // The progress dialog is dismissed in onResponse whatever the status, or in onFailure.
            pd.show();
            ApiClient.getAuthenticateApiToken(getActivity()).getUserByVirtualNumber(number).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                    // Only HTTP 200 is parsed; any other status just dismisses the progress
                    // dialog.
                    if (response.code() == 200) {
                        // The body's meta code is checked separately from the HTTP status: 200
                        // means found, 3000 or 1000 means an invalid number, and anything else is
                        // a generic failure.
                        Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                        if (meta.getCode() == 200) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<com.aldemex.model.Number>() {
                            }.getType();
                            // The data object parses into a Number holding the user plus its chat
                            // key, id and number; these are copied onto the User because
                            // takeCallWithNumber reads them from there.
                            com.aldemex.model.Number mUserNumber = gson.fromJson(response.body().get("data").getAsJsonObject(), type);
                            User searchUser = mUserNumber.getUser();
                            searchUser.setChat_key(mUserNumber.getChat_key());
                            searchUser.setVirtual_no_id(mUserNumber.getId());
                            searchUser.setVirtual_no(mUserNumber.getNumber());
                            // Call type 0 makes a voice call.
                            takeCallWithNumber(0, searchUser);
                        } else if (meta.getCode() == 3000 || meta.getCode() == 1000) {
                            // The reply can arrive after the fragment left its activity.
                            if (getActivity() != null)
                                Utils.showToast(getActivity(), getResources().getString(R.string.number_invalid));
                        } else {
                            if (getActivity() != null)
                                Utils.showToast(getActivity(), getResources().getString(R.string.failed));
                        }
                    }
                    pd.dismiss();
                }

                @Override
                public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                    pd.dismiss();
                    if (getActivity() != null)
                        Utils.showToast(getActivity(), getResources().getString(R.string.server_error));
                }
            });
        }
    }

    /**
     * Static, so it runs only on the fields set by the latest onCreateView. A callType of 1 means
     * video; any other value records type 0 and starts a non-video call, though the raw callType
     * is still sent in the socket event and the intent.
     */
    public static void takeCallWithNumber(int callType, User searchUser) {
        boolean isVideoCall = callType == 1;
        // The same random room id goes into the socket event and the CallActivity extras, so both
        // sides use one room.
        String roomId = Utils.getSaltString();
        boolean isContact = false;
        List<Contact> contactNumbers = Utils.getContacts(activity);
        if (contactNumbers != null) {
            for (int k = 0; k < contactNumbers.size(); k++) {
                // The callee counts as a contact when any stored contact has the same virtual
                // number id; the loop stops at the first match, and a null list means not a
                // contact.
                if (contactNumbers.get(k).getNumber().getId() == searchUser.getVirtual_no_id()) {
                    isContact = true;
                    break;
                }
            }
        }
        Call call = new Call();
        if (isContact) {
            searchUser.setIsContact(1);
        }
        call.setUser(searchUser);
        call.setInitiated_at(System.currentTimeMillis());
        if (isVideoCall) {
            call.setType(1);
            // Sets the shared speaker flag: on for video calls, off for voice calls.
            KeyValues.isSpeakerOn = true;
        } else {
            KeyValues.isSpeakerOn = false;
            call.setType(0);
        }
        call.setStatus(2);
        // The call is stored before signalling, so it appears in the log even if the call never
        // connects.
        db.addCall(call);
        JSONObject jsonData = new JSONObject();
        JSONObject caller_info = new JSONObject();
        try {
            jsonData.put("to", searchUser.getChat_key());
            // The caller is identified by the chat key of its first virtual number.
            jsonData.put("from", user.getVirtual_numbers().get(0).getChat_key());
            caller_info.put("name", user.getName());
            caller_info.put("virtual_number", user.getVirtual_numbers().get(0).getNumber());
            caller_info.put("user_id", user.getId());
            jsonData.put("info", caller_info);
            if (user.getAvatar() != null) {
                // caller_info was put into jsonData above; the avatar, when present, is added to
                // that same object afterwards.
                caller_info.put("avatar", user.getAvatar().getMedium());
            }
            jsonData.put("call_type", callType);
            jsonData.put("room_id", roomId);
        } catch (JSONException e) {
            // A JSONException is only printed, and the partly filled payload is still emitted.
            e.printStackTrace();
        }
        Log.d("initiateCall", jsonData.toString());
        mSocket.emit("broadcast_call", jsonData);
        // CallActivity gets the WebRTC host as its data URI, plus room and media options under the
        // apprtc extra keys and the callee's details.
        Uri uri = Uri.parse(KeyValues.WEB_RTC_HOST);

        Intent intent = new Intent(activity, CallActivity.class);
        intent.setData(uri);
        intent.putExtra("org.appspot.apprtc.ROOMID", roomId);
        intent.putExtra("org.appspot.apprtc.LOOPBACK", false);
        intent.putExtra("org.appspot.apprtc.VIDEO_CALL", isVideoCall);
        intent.putExtra("org.appspot.apprtc.SCREENCAPTURE", false);
        intent.putExtra("org.appspot.apprtc.AUDIOCODEC", R.string.pref_audiocodec_default);

        intent.putExtra("to", searchUser.getChat_key());
        intent.putExtra("toName", searchUser.getName());
        intent.putExtra("toVN", searchUser.getVirtual_no());
        intent.putExtra("user_id", searchUser.getId());
        intent.putExtra("call_type", callType);

        // Launched from the stored activity with CONNECTION_REQUEST, so the result goes to that
        // activity.
        activity.startActivityForResult(intent, CONNECTION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_ALL) {
            // Only the first result decides: if granted, the dialpad opens; otherwise a permission
            // error toast is shown.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addDialAlert();
            } else {
                Utils.showToast(getActivity(), getResources().getString(R.string.permission_error));
            }
        }
    }

    private static boolean hasPermissions(Context context, String... permissions) {
        // Returns true below M or when context or permissions is null; otherwise returns false at
        // the first permission not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void changeElements() {
        // Only shows the empty-list text; the list and the clear button are left as they are.
        tvEmptyList.setVisibility(View.VISIBLE);
    }

    private void clearCallAlert() {
        // Asks for confirmation; OK deletes every call row and refills, which switches to the
        // empty state and hides the clear button, while cancel does nothing.
        new android.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme).setMessage(getActivity().getResources().getString(R.string.clear_log)).setPositiveButton(getActivity().getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                db.deleteDataInCallTable();
                fillCallList();
            }
        }).setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only ever turns isForeground on; a hint of false leaves it unchanged.
        if (isVisibleToUser) {
            if (!isForeground) {
                isForeground = true;
            }
        }
    }
}

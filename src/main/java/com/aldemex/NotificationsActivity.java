/*
 * Lets the user pick a message notification tone, a ringtone and a vibration type, each from its
 * own single-choice dialog. onCreate loads the saved tones through Utils, and setupView shows
 * their names or a default label. Tapping a sound plays a preview and saves it through Utils at
 * once, while OK only copies the name into the row's label. The preview player and current dialog
 * are fields shared by every picker, so a new preview stops the previous one. Leaving through
 * onUserLeaveHint may close the app's activity stack.
 */
package com.aldemex;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldemex.common.Utils;
import com.aldemex.model.Tone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationsActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private TextView tvName, tvStatus;
    private ImageButton ibBack;
    private Vibrator mVibrator;
    /**
     * The most recently created picker; each Cancel handler dismisses through this field.
     */
    AlertDialog alertDialog;

    private LinearLayout llMessageTone, llRingtoneTone, llVibrate, llCallVibrate;
    private TextView tvMessageToneName, tvRingtone, tvVibrateType;
    Tone tone;
    Tone ringTone;
    Ringtone ringtone;
    /**
     * Last choices made in the pickers; they persist between openings, so OK in a reopened tone
     * dialog with no new tap still applies the earlier name.
     */
    String selectMessageTone, selectRingtone, selectVibrateType, selectPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setLanguage(this);
        // Both saved tones are read before setupView, which needs them for the labels.
        tone = Utils.getNotificationMessageTone(getApplicationContext());
        ringTone = Utils.getNotificationRingTone(getApplicationContext());
        setContentView(R.layout.activity_notifications);
        setupView();
    }

    private void setupView() {
        toolbar = (Toolbar) findViewById(R.id.tb_notifications);
        tvName = (TextView) toolbar.findViewById(R.id.tvUserName);
        tvName.setText(getResources().getString(R.string.notifications_Setting));
        tvStatus = (TextView) toolbar.findViewById(R.id.tvUserStatus);
        tvStatus.setVisibility(View.GONE);
        ibBack = (ImageButton) toolbar.findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);
        llMessageTone = (LinearLayout) findViewById(R.id.llMessageTone);
        llMessageTone.setOnClickListener(this);
        tvMessageToneName = (TextView) findViewById(R.id.tvMessageToneName);
        tvRingtone = (TextView) findViewById(R.id.tvRingtone);
        tvVibrateType = (TextView) findViewById(R.id.tvVibrateType);
        llRingtoneTone = (LinearLayout) findViewById(R.id.llRingtoneTone);
        llRingtoneTone.setOnClickListener(this);
        llVibrate = (LinearLayout) findViewById(R.id.llVibrate);
        llVibrate.setOnClickListener(this);
        llCallVibrate = (LinearLayout) findViewById(R.id.llCallVibrate);
        llCallVibrate.setOnClickListener(this);
        if (tone != null) {
            tvMessageToneName.setText(tone.getName());
        } else {
            tvMessageToneName.setText(R.string.tone_default);
        }
        if (ringTone != null) {
            tvRingtone.setText(ringTone.getName());
        } else {
            tvRingtone.setText(R.string.tone_default);
        }
    }

    /**
     * Both vibrate rows open the same dialog, which writes to the single tvVibrateType label.
     */
    @Override
    public void onClick(View v) {
        if (v == ibBack) {
            finish();
        }
        if (v == llMessageTone) {
            getMessageToneList();
        }
        if (v == llRingtoneTone) {
            getRingtoneList();
        }
        if (v == llVibrate) {
            getVibrateList();
        }
        if (v == llCallVibrate) {
            getVibrateList();
        }
    }

    /**
     * Reads each notification sound into a title-to-URI map, so sounds sharing a title collapse
     * into one entry and the last read wins. The labels and the click handler both walk the same
     * unchanged HashMap in the same order, so with labels ["B", "A"], which = 1 selects "A".
     */
    public void getMessageToneList() {
        int i = 0;
        RingtoneManager manager = new RingtoneManager(this);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = manager.getCursor();
        final Map<String, String> uriByTitle = new HashMap<String, String>();
        while (cursor.moveToNext()) {
            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            String uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
            String id = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
            // The playable URI is the base URI, "/" and the row id: base ".../media" with id "7"
            // gives ".../media/7".
            String fullUri = uri + "/" + id;
            uriByTitle.put(title, fullUri);
        }
        String[] title = new String[uriByTitle.size()];
        for (Map.Entry<String, String> m : uriByTitle.entrySet()) {
            title[i] = m.getKey();
            i++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getResources().getString(R.string.notification_tone));
        builder.setInverseBackgroundForced(true);
        // -1 starts with nothing checked, so selectMessageTone keeps its old value until a tap.
        builder.setSingleChoiceItems(title, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(uriByTitle.entrySet());
                Map.Entry<String, String> m = list.get(which);
                Uri uri = Uri.parse(m.getValue());
                if (ringtone != null) {
                    ringtone.stop();
                }
                ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                ringtone.play();
                Tone chosenTone = new Tone();
                chosenTone.setName(m.getKey());
                chosenTone.setPath(m.getValue());
                // The tone is saved on the tap itself, so a tap followed by Cancel still keeps the
                // new tone.
                Utils.setNotificationMessageTone(NotificationsActivity.this, chosenTone);
                selectMessageTone = m.getKey();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no tap the label keeps the tone it shows.
                if (selectMessageTone != null) {
                    tvMessageToneName.setText(selectMessageTone);
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Works like getMessageToneList for ringtones, but also stops the preview when the dialog
     * closes.
     */
    public void getRingtoneList() {
        int i = 0;
        RingtoneManager manager = new RingtoneManager(this);
        // TYPE_RINGTONE limits the cursor to ringtones instead of notification sounds.
        manager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor cursor = manager.getCursor();
        final Map<String, String> uriByTitle = new HashMap<String, String>();
        while (cursor.moveToNext()) {
            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            String uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
            String id = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
            String fullUri = uri + "/" + id;
            uriByTitle.put(title, fullUri);
        }
        String[] title = new String[uriByTitle.size()];
        for (Map.Entry<String, String> m : uriByTitle.entrySet()) {
            title[i] = m.getKey();
            i++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getResources().getString(R.string.ringtone));
        builder.setInverseBackgroundForced(true);
        builder.setSingleChoiceItems(title, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (ringtone != null) {
                    ringtone.stop();
                }
                List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(uriByTitle.entrySet());
                Map.Entry<String, String> m = list.get(which);
                Uri uri = Uri.parse(m.getValue());
                ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                ringtone.play();
                Tone chosenTone = new Tone();
                chosenTone.setName(m.getKey());
                chosenTone.setPath(m.getValue());
                Utils.setNotificationRingTone(NotificationsActivity.this, chosenTone);
                selectRingtone = m.getKey();
                selectPath = m.getValue();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (selectRingtone != null) {
                    tvRingtone.setText(selectRingtone);
                }
                // OK stops the preview here, while the message-tone dialog lets its preview play
                // on.
                if (ringtone != null) {
                    ringtone.stop();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                if (ringtone != null) {
                    ringtone.stop();
                }
            }
        });
        // Back or a touch outside the dialog stops the preview too.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (ringtone != null) {
                    ringtone.stop();
                }
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Offers three fixed names mapped to 300, 100 and 500; only the names are used, and a choice
     * only sets the label. Names appear in HashMap order, so "Default" need not be first.
     */
    public void getVibrateList() {
        RingtoneManager manager = new RingtoneManager(this);
        manager.setType(RingtoneManager.TYPE_RINGTONE);
        manager.getCursor();
        final Map<String, Integer> millisByName = new HashMap<String, Integer>();
        millisByName.put("Default", 300);
        millisByName.put("Short", 100);
        millisByName.put("Long", 500);
        int i = 0;

        String[] title = new String[millisByName.size()];
        for (Map.Entry<String, Integer> m : millisByName.entrySet()) {
            title[i] = m.getKey();
            i++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getResources().getString(R.string.vibrate));
        builder.setInverseBackgroundForced(true);
        // The first item shows checked, so it is the choice until another is tapped.
        selectVibrateType = title[0];
        builder.setSingleChoiceItems(title, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rebuilt from the same unchanged map, so index which matches the tapped label.
                List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(millisByName.entrySet());
                Map.Entry<String, Integer> m = list.get(which);
                selectVibrateType = m.getKey();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tvVibrateType.setText(selectVibrateType);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Android calls this when the user sends the activity to the background by choice, for example
     * with Home.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        exitAppAnimate();
    }

    // finish the app's task stack when the second running task belongs to this package
    private void exitAppAnimate() {
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        for (int i = 0; i < taskInfo.size(); i++) {
            String baseActivityName = taskInfo.get(i).baseActivity.toShortString();
            int index = baseActivityName.indexOf(this.getPackageName());
            // Only entry 1 is checked: its base activity's short name must contain this package
            // name, indexOf giving -1 otherwise. With tasks [X, Y] and Y's base in this package,
            // finishAffinity closes this activity and those below it in its task.
            if (i == 1) {
                if (index > -1) {
                    finishAffinity();
                    break;
                }
            }
        }
    }
}

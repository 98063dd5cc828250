/*
 * Settings screen whose rows open the profile, account, virtual number and notification screens,
 * plus a language picker and a logout confirmed by a dialog. setUpView wires every row to onClick,
 * which picks the action by comparing the clicked view. logout sends this device's Firebase token
 * as device_id to the server. Only when the meta code is 200 does it wipe local tokens, the stored
 * user, contacts, nicknames, badge counts and saved media, and then open the login screen.
 * selectLanguage keeps the chosen locale code and row index in fields between taps in the list and
 * the OK button, which saves both and restarts the app from its launch activity.
 */
package com.aldemex.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.aldemex.AccountActivity;
import com.aldemex.LoginActivity;
import com.aldemex.NotificationsActivity;
import com.aldemex.Profile;
import com.aldemex.R;
import com.aldemex.VirtualNumbers;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.KeyValues;
import com.aldemex.common.TelefonApplication;
import com.aldemex.common.Utils;
import com.aldemex.model.Meta;
import com.aldemex.model.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    private Toolbar toolbar;
    private TextView tvCustomToolbarTitle, tvDefaultNumber;
    private LinearLayout llSettingsProfile, llSettingsAccount, llSettingsVirtualNumbers, llSettingsLogout, llSettingsSelectLanguage, llSettingsNotifications;
    private User user;
    /**
     * Locale code such as "en" for the row now chosen in the language dialog; set before the
     * dialog opens and replaced by each tap.
     */
    String selectLanguage;
    /**
     * Row index matching selectLanguage; it is saved so the next dialog preselects the same row.
     */
    int selectLanVal;
    /**
     * Kept so the Cancel handler can dismiss the dialog it belongs to.
     */
    AlertDialog alertDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, null);
        // Loaded before setUpView, which reads the first virtual number for two labels.
        user = Utils.getGlobalUser(getActivity());
        setUpView(view);
        return view;
    }

    private void setUpView(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.tb_settings);
        tvCustomToolbarTitle = (TextView) toolbar.findViewById(R.id.tvCustomToolbarTitle);
        tvCustomToolbarTitle.setText(user.getVirtual_numbers().get(0).getNumber());
        tvDefaultNumber = (TextView) view.findViewById(R.id.tvDefaultNumber);
        // Appends to the label's layout text, giving "<label> : <number>"; each onCreateView
        // inflates a fresh view, so the suffix is added once per view.
        tvDefaultNumber.append(" : "+user.getVirtual_numbers().get(0).getNumber());
        llSettingsProfile = (LinearLayout) view.findViewById(R.id.llSettingsProfile);
        llSettingsProfile.setOnClickListener(this);
        llSettingsLogout = (LinearLayout) view.findViewById(R.id.llSettingsLogout);
        llSettingsLogout.setOnClickListener(this);
        // The account row is bound to the change-password id in the layout.
        llSettingsAccount = (LinearLayout) view.findViewById(R.id.llSettingsChangePassword);
        llSettingsAccount.setOnClickListener(this);
        llSettingsVirtualNumbers = (LinearLayout) view.findViewById(R.id.llSettingsVirtualNumbers);
        llSettingsVirtualNumbers.setOnClickListener(this);
        llSettingsSelectLanguage = (LinearLayout) view.findViewById(R.id.llSettingsSelectLanguage);
        llSettingsSelectLanguage.setOnClickListener(this);
        llSettingsNotifications = (LinearLayout) view.findViewById(R.id.llSettingsNotifications);
        llSettingsNotifications.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Independent checks; a clicked view matches at most one of them.
        if (view == llSettingsProfile)
            startActivity(new Intent(getActivity(), Profile.class));
        if (view == llSettingsAccount)
            startActivity(new Intent(getActivity(), AccountActivity.class));
        if (view == llSettingsVirtualNumbers)
            startActivity(new Intent(getActivity(), VirtualNumbers.class));
        if (view==llSettingsSelectLanguage)
            selectLanguage();
        if (view == llSettingsNotifications)
            startActivity(new Intent(getActivity(), NotificationsActivity.class));
        if (view == llSettingsLogout) {
            // Logout runs only after the user confirms; the cancel button just closes the dialog.
            new android.app.AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme)
                    .setMessage(getActivity().getResources().getString(R.string.confirm_logout))
                    .setPositiveButton(getActivity().getResources().getString(R.string.logout), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            logout();
                        }
                    })
                    .setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        }
    }

    /**
     * logout user from app
     */
    private void logout() {
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(getActivity());
        JsonObject jsonObject = new JsonObject();
        // The server is told which device's push token to drop for this session.
        jsonObject.addProperty("device_id", FirebaseInstanceId.getInstance().getToken());
        Call<JsonObject> call = apiInterface.logout(jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    Meta meta = new Gson().fromJson(response.body().get("meta"),Meta.class) ;
                    // Local data is wiped only after the server confirms; any other reply shows an
                    // error and keeps the session.
                    if (meta.getCode() == 200) {

                        Utils.clearTokens(getActivity());
                        Utils.updateGlobalUser(getActivity(), null);
                        Utils.updateContacts(getActivity(),null);
                        Utils.updateNicknames(getActivity(),null);
                        // Both stored badge counts are reset to zero, and the launcher icon badge
                        // is removed as well.
                        Utils.setBadgeCount(0, getActivity());
                        Utils.setMissBadgeCount(0, getActivity());
                        ShortcutBadger.removeCount(getActivity());
                        // A missing image file is logged, and the rest of the cleanup still runs.
                        try {
                            Utils.deleteImageFromStorage(getActivity());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        // Removes the app's folder named by KeyValues.folder_main under the
                        // external storage root.
                        Utils.deleteDirectory(getActivity(), new File(Environment.getExternalStorageDirectory(), KeyValues.folder_main));
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        // CLEAR_TOP plus finish keeps the settings screen from being reachable by
                        // Back after logout.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        getActivity().finish();
                    } else
                        Utils.showToast(getActivity(), getActivity().getResources().getString(R.string.default_error));
                } else
                    Utils.showToast(getActivity(), getActivity().getResources().getString(R.string.default_error));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure leaves all local data untouched.
                Utils.showToast(getActivity(), getActivity().getResources().getString(R.string.server_error));
            }
        });
    }

    private void selectLanguage() {

        // LinkedHashMap keeps insertion order, so position i in the labels array and in the key
        // list refer to the same language, e.g. index 2 is "Deutsch" with key "de".
        LinkedHashMap<String, String> lang = new LinkedHashMap<String, String>();
        lang.put("en", "English");
        lang.put("es", "Español");
        lang.put("de", "Deutsch");
        lang.put("fr", "Français");
        lang.put("ru", "Русский");
        lang.put("ur", "اردو");

        lang.put("hi", "हिन्दी");
        lang.put("si", "සිංහල");

        lang.put("ar", "العربية");
        lang.put("ko", "한국어");
        lang.put("ja", "日本語");
        lang.put("zh", "中文");
        lang.put("fa", "فارسی");
        lang.put("bn", "বাঙালি");
        // The labels are copied in map order to serve as dialog rows.
        String[] langType = new String[lang.size()];
        int i = 0;

        for(Map.Entry<String, String> entry : lang.entrySet()) {

            langType[i] = entry.getValue();

            i++;
        }
        // Saved row index; it must lie in 0..13 for the 14 entries above, or get throws.
        selectLanVal=Utils.getLanguageValue(getActivity());
        // OK without a tap keeps the preselected row's language.
        selectLanguage = new ArrayList<String>(lang.keySet()).get(selectLanVal);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.AlertDialogTheme);
        builder.setTitle(getResources().getString(R.string.Select_language));
        builder.setInverseBackgroundForced(true);
        // The saved index preselects its row in the list.
        builder.setSingleChoiceItems(langType, selectLanVal, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int lanValue) {

                // Rebuilds the entry list on each tap to find the entry at the tapped position.
                Map.Entry<String, String> entry = new ArrayList<>(lang.entrySet()).get(lanValue);
                // A tapped row replaces the preselected one.
                selectLanguage = entry.getKey();
                selectLanVal = lanValue;

            }
        });
        builder.setPositiveButton(getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // commit writes the locale synchronously, so the value is stored before the
                // restart below.
                TelefonApplication.getSettings(getContext())
                        .edit()
                        .putString(KeyValues.KEY_LOCALE, selectLanguage)
                        .commit();
                // The row index is saved separately, so the next dialog can preselect the same
                // row.
                Utils.setLanguageValue(getActivity(),selectLanVal);
                Context context = getContext();
                PackageManager packageManager = context.getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
                // CLEAR_TASK with NEW_TASK drops the current task and starts the launch activity
                // in a fresh one, so every screen is recreated.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);


            }
        });
        builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel saves nothing; the next opening resets both fields from the stored index.
                alertDialog.dismiss();

            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }
}

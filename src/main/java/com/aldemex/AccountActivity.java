/*
 * Shows the account settings screen: a toolbar titled with the account label and a three-row list.
 * Tapping a row opens the change-password screen, the blocked-contacts screen, or a confirmation
 * dialog for deactivation. Confirming calls deactivateUser, which posts to the authenticated API.
 * Only when both the HTTP status and the response's meta code are 200 does it wipe the stored
 * tokens, global user and stored image and return to the login screen. The list labels are filled
 * in onCreate before setupView binds them, and the click switch relies on their order. When the
 * user leaves via home, exitAppAnimate may finish the whole task.
 */
package com.aldemex;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.Utils;
import com.aldemex.model.Meta;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountActivity extends FragmentActivity implements View.OnClickListener{

    private Toolbar toolbar;
    private TextView tvName, tvStatus;
    private ProgressDialog progressDialog;
    private ImageButton ibBack;
    private ListView listView;
    /**
     * Row labels for the settings list. Their index order (0 password, 1 blocked contacts, 2
     * delete) is what the position switch in setupView depends on, so reordering them means
     * reordering the cases too.
     */
    final ArrayList<String> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is inflated and before the labels are read from resources, so any
        // language it applies is already in effect for them.
        Utils.setLanguage(AccountActivity.this);
        setContentView(R.layout.activity_account);
        list.add(getResources().getString(R.string.change_password));
        list.add(getResources().getString(R.string.blocked_contacts));
        list.add(getResources().getString(R.string.delete_account));
        setupView();
    }

    private void setupView(){

        toolbar = (Toolbar) findViewById(R.id.tb_account_activity);
        tvName = (TextView) toolbar.findViewById(R.id.tvUserName);
        tvName.setText(getResources().getString(R.string.account));
        tvStatus = (TextView) toolbar.findViewById(R.id.tvUserStatus);
        // The shared toolbar layout has a status line under the title; this screen has no status,
        // so it is removed from the layout.
        tvStatus.setVisibility(View.GONE);
        ibBack = (ImageButton) toolbar.findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);


        listView = (ListView) findViewById(R.id.lvAccountSettings);
        progressDialog = Utils.getProgressDialog(AccountActivity.this);


        // Each row is inflated from item_text_green, and its label is written into that layout's
        // list_content TextView.
        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(this, R.layout.item_text_green, R.id.list_content, list);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position){
                    case 0: //Change password
                        startActivity(new Intent(AccountActivity.this, ChangePassword.class));
                        break;
                    case 1: //Blocked contacts
                        startActivity(new Intent(AccountActivity.this, BlockedContactsActivity.class));
                        break;
                    case 2: //Delete account
                        // Deactivation starts only from the positive button; the negative button's
                        // empty handler just lets the dialog close.
                        new AlertDialog.Builder(AccountActivity.this, R.style.AlertDialogTheme).setMessage(AccountActivity.this.getResources().getString(R.string.confirm_deactivate))
                                .setPositiveButton(AccountActivity.this.getResources().getString(R.string.deactivate), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deactivateUser();
                                    }
                                })
                                .setNegativeButton(AccountActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                }
            }
        });


    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, so any other view is ignored.
        if(v == ibBack){
            finish();
        }
    }

    /**
     * The progress dialog shown here is dismissed on every path: after handling a response of any
     * status, and in onFailure for network or conversion errors.
     */
    private void deactivateUser(){
        progressDialog.show();
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(AccountActivity.this);
        apiInterface.deactivate().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.code() == 200){
                    Gson gson = new Gson();
                    JsonObject jsonObject = response.body();
                    // The API wraps its status in a meta object. An HTTP 200 whose meta code is
                    // not 200 is still treated as a failure and only shows default_error.
                    Meta meta = gson.fromJson(jsonObject.get("meta"), Meta.class);
                    if(meta.getCode() == 200){

                        // Local session data is cleared only after the server confirms. A missing
                        // stored image only prints a stack trace and does not stop the logout.
                        Utils.clearTokens(AccountActivity.this);
                        Utils.updateGlobalUser(AccountActivity.this, null);
                        try {
                            Utils.deleteImageFromStorage(AccountActivity.this);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        Intent i = new Intent(AccountActivity.this, LoginActivity.class);
                        // CLEAR_TOP removes any activities above an existing LoginActivity in the
                        // task; finish then drops this screen as well.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(i);
                        finish();

                    } else {
                        Utils.showToast(AccountActivity.this, getResources().getString(R.string.default_error));
                    }
                } else {
                    Utils.showToast(AccountActivity.this, getResources().getString(R.string.default_error));
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Utils.showToast(AccountActivity.this, getResources().getString(R.string.server_error));
                progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        exitAppAnimate();
    }

    /**
     * Looks only at the second entry of the running task list (index 1). If that task's base
     * activity short name contains this package name, finishAffinity closes every activity of this
     * affinity. In either case the loop stops there, and with fewer than two tasks nothing
     * happens.
     */
    private void exitAppAnimate(){
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (int i = 0; i < runningTaskInfos.size(); i++) {
            ActivityManager.RunningTaskInfo info = runningTaskInfos.get(i);

            String baseActivityName = info.baseActivity.toShortString();
            int pktIndex = baseActivityName.indexOf(getPackageName());
            boolean isOurBase = false;
            if (pktIndex > -1)
                isOurBase = true;

            if (i == 1) {
                if (isOurBase) {

                    finishAffinity();
                    break;
                } else {
                    break;
                }
            }
        }
    }
}

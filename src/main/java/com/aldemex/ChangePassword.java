package com.aldemex;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.Utils;
import com.aldemex.model.Meta;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the current, new and repeated password to the server, and closes only after the server
 * accepts the change.
 */
public class ChangePassword extends FragmentActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private TextView tvName, tvStatus;
    private ImageButton ibBack;
    private ProgressDialog progressDialog;
    private EditText etOldPW, etNewPW, etConfirmPW;
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated after the language has been
        // applied.
        Utils.setLanguage(this);
        setContentView(R.layout.activity_change_password);
        setupView();
    }

    private void setupView() {
        toolbar = (Toolbar) findViewById(R.id.tb_change_password);
        tvName = (TextView) toolbar.findViewById(R.id.tvUserName);
        tvName.setText(this.getResources().getString(R.string.change_password));
        tvStatus = (TextView) toolbar.findViewById(R.id.tvUserStatus);
        tvStatus.setVisibility(View.GONE);
        ibBack = (ImageButton) toolbar.findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);
        progressDialog = Utils.getProgressDialog(this);
        etOldPW=(EditText)findViewById(R.id.etOldPW);
        etNewPW=(EditText)findViewById(R.id.etNewPW);
        etConfirmPW=(EditText)findViewById(R.id.etConfirmPW);
        btnSave=(Button)findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The back and save checks are separate ifs, but a click matches at most one view.
        if (v == ibBack) {
            finish();
        }
        //if save button click
        if (v==btnSave){
        //check password empty
            if(etOldPW.getText().toString().trim().isEmpty()||etNewPW.getText().toString().trim().isEmpty()||etConfirmPW.getText().toString().trim().isEmpty()){
                // Values are trimmed first, so a field holding only spaces counts as empty and no
                // request is sent.
                Utils.showToast(this,this.getResources().getString(R.string.empty_password_fields));
            }
            else{
                //check password confirm
                if(!etNewPW.getText().toString().trim().equals(etConfirmPW.getText().toString().trim())){
                    Utils.showToast(this,this.getResources().getString(R.string.mismatch_password_fields));
                }
                else{
                    //then save password
                        savePassword();
                }

            }

        }
    }
    /**
     * All three values are trimmed the same way as in onClick. This means verify_new_password
     * always equals new_password here.
     */
    private void savePassword(){
        progressDialog.show();
        ApiInterface apiInterface=ApiClient.getAuthenticateApiToken(this);
        JsonObject object=new JsonObject();
        object.addProperty("current_password",etOldPW.getText().toString().trim());
        object.addProperty("new_password",etNewPW.getText().toString().trim());
        object.addProperty("verify_new_password",etConfirmPW.getText().toString().trim());
        Call<JsonObject> call=apiInterface.changePassword(object);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A non-200 HTTP status and an unknown meta code both show the generic
                // default_error text.
                if(response.code()==200){
                    Meta meta=new Gson().fromJson(response.body().get("meta"),Meta.class);
                    if(meta.getCode()==200){
                        //success
                        Utils.showToast(ChangePassword.this,ChangePassword.this.getResources().getString(R.string.success_update));
                        // Finishes only on success. On an error the screen stays open with the
                        // typed values kept, so the user can retry.
                        finish();
                    }
                    else if(meta.getCode()==1250){
                        //oldpassword not valid
                        etOldPW.setError(ChangePassword.this.getResources().getString(R.string.invalid_current_password));
                    }
                    else{
                        //server error
                        Utils.showToast(ChangePassword.this,ChangePassword.this.getResources().getString(R.string.default_error));
                    }
                }
                else{
                    //server error
                    Utils.showToast(ChangePassword.this,ChangePassword.this.getResources().getString(R.string.default_error));
                }
                // Reached after every branch above, so the dialog is always closed once a response
                // arrives.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // No response at all (network or parse failure) shows server_error rather than
                // default_error.
                Utils.showToast(ChangePassword.this,ChangePassword.this.getResources().getString(R.string.server_error));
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
     * On Home, if the second running task's base activity belongs to this package, every activity
     * in this task's affinity is finished.
     */
    private void exitAppAnimate(){
        ActivityManager mngr = (ActivityManager) this.getSystemService( ACTIVITY_SERVICE );
        List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(Integer.MAX_VALUE);
        for (int i = 0; i < taskList.size(); i++){
            int index = taskList.get(i).baseActivity.toShortString().indexOf(this.getPackageName());
            if(i==1 && index > -1 ){
                this.finishAffinity();
                break;
            }
        }
    }
}

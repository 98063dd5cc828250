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
 * Asks the server to send a password reset email for the entered address.
 */
public class ForgotPassword extends FragmentActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private TextView tvName, tvStatus;
    private ImageButton ibBack;
    private ProgressDialog progressDialog;
    private EditText etEmail;
    private Button btnSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setUpView();
    }

    private void setUpView() {
        toolbar = (Toolbar) findViewById(R.id.tb_forgot_password);
        tvName = (TextView) toolbar.findViewById(R.id.tvUserName);
        tvName.setText(this.getResources().getString(R.string.forgot_password));
        tvStatus = (TextView) toolbar.findViewById(R.id.tvUserStatus);
        tvStatus.setVisibility(View.GONE);
        ibBack = (ImageButton) toolbar.findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);
        progressDialog = Utils.getProgressDialog(this);
        btnSend=(Button)findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);
        etEmail=(EditText)findViewById(R.id.etEmail);
    }

    @Override
    public void onClick(View v) {
        if (v == ibBack) {
            finish();
        }
        //if send email button is click
        if(v==btnSend){
            // Trimmed, so whitespace-only input is rejected on the field before any request is
            // made.
            if(etEmail.getText().toString().trim().isEmpty()){
                etEmail.setError(this.getResources().getString(R.string.empty_email_field));
            }
            else{
                forgotPassword();
            }
        }
    }
    private void forgotPassword(){
        progressDialog.show();
        // Uses getApiToken, not getAuthenticateApiToken as the password-change screen does.
        ApiInterface apiInterface = ApiClient.getApiToken(this);
        JsonObject object = new JsonObject();
        object.addProperty("email", etEmail.getText().toString().trim());
        Call<JsonObject> call = apiInterface.forgotPassword(object);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Meta 200 closes the screen. Meta 1000 flags the email field. Meta 2002 shows a
                // toast. Any other code shows default_error.
                if(response.code()==200) {
                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                    if (meta.getCode() == 200) {
                        Utils.showToast(ForgotPassword.this, ForgotPassword.this.getResources().getString(R.string.forgot_password_email_sent));
                        finish();
                    } else if (meta.getCode() == 1000) {
                        //email not valid
                        etEmail.setError(ForgotPassword.this.getResources().getString(R.string.invalid_email));
                    } else if (meta.getCode() == 2002) {
                        //user not exist
                        Utils.showToast(ForgotPassword.this,ForgotPassword.this.getResources().getString(R.string.user_not_exist));
                    } else {
                        //server error
                        Utils.showToast(ForgotPassword.this,ForgotPassword.this.getResources().getString(R.string.default_error));
                    }
                }
                else {
                    //server error
                    Utils.showToast(ForgotPassword.this,ForgotPassword.this.getResources().getString(R.string.default_error));
                }
                // Runs after every branch, so the dialog closes whatever the response was.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Runs when no response arrives; shows server_error instead of default_error.
                Utils.showToast(ForgotPassword.this,ForgotPassword.this.getResources().getString(R.string.server_error));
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

/*
 * Walks a new account through a three-step sign-up on one screen: the user submits an email, then
 * a verification code, then a password, and each step is posted to the server while three panels
 * are swapped to match. The static status field records the current step (0 email, 1 code, 2
 * password) and decides what the Next button does. The stored global user's complete-step value (1
 * or 2) lets checkStep reopen the right panel when the screen is created again. Each request shows
 * the shared progress dialog and dismisses it in both callbacks. A successful password step stores
 * the returned user and tokens, then opens the user-details screen.
 */
package com.aldemex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaos.view.PinView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rilixtech.Country;
import com.rilixtech.CountryCodePicker;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.KeyValues;
import com.aldemex.common.Utils;
import com.aldemex.model.Meta;
import com.aldemex.model.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistrationActivity extends FragmentActivity implements View.OnClickListener {


    /**
     * The step panels; the success branches of the requests and checkStep change their visibility
     * to move between steps.
     */
    private LinearLayout llGetPhoneNumber,llValidateNumber,llPasswordConfirmation;
    private EditText etNumber,etPinCode;
    private PinView pinView;
    private CountryCodePicker ccp;
    private Button btnNext;
    private ProgressDialog progressDialog;
    /**
     * Full international number built by sendPhoneNoAlert and posted by sendPhoneNo.
     */
    private String phone;
    /**
     * Upper-case ISO code sent with the email. It starts from the picker's default, falls back to
     * "KW" if reading that throws, and follows every later picker selection.
     */
    String countryCode;
    /**
     * Passed when permissions are requested; onRequestPermissionsResult only acts on results
     * carrying this code.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;
    //to check current status when pressing next button
    public static int status;
    private EditText etPassword,etConfirmPassword,etEmail;
    /**
     * Set from the field when the email step is submitted, or from the stored user in checkStep.
     * The code, password and reset requests all send it.
     */
    private String email;
    private View view;
    private TextView tvPinReset;
    /**
     * onCreate replaces this with the stored global user, which may be absent; sendEmail and
     * checkStep test for null.
     */
    User newUser = new User();






    /**
     * The stored user must be loaded before setUpView, because setUpView ends in checkStep, which
     * reads newUser.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setLanguage(this);
        setContentView(R.layout.activity_registration);
        newUser = Utils.getGlobalUser(this);
        setUpView();
    }




    /**
     * Binds the views, applies PIN colours and the country listener, and then resumes any saved
     * step.
     */
    private void setUpView(){
        etEmail =findViewById(R.id.etEmail) ;
        etPassword = findViewById(R.id.etPassword);
        etConfirmPassword=findViewById(R.id.etConfirmPassword);
        btnNext=findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        llGetPhoneNumber=findViewById(R.id.llGetPhoneNumber);
        llValidateNumber=findViewById(R.id.llValidateNumber);
        llPasswordConfirmation=findViewById(R.id.llPasswordConfirmation);
        // Default layout is the first panel; checkStep may replace it straight after.
        llGetPhoneNumber.setVisibility(View.VISIBLE);
        llValidateNumber.setVisibility(View.GONE);
        llPasswordConfirmation.setVisibility(View.GONE);
        etPinCode=findViewById(R.id.etPinCode);
        pinView=findViewById(R.id.pinView);
        pinView.setTextColor(ResourcesCompat.getColor(getResources(),R.color.white, getTheme()));
        pinView.setTextColor(ResourcesCompat.getColorStateList(getResources(),R.color.white, getTheme()));
        pinView.setBorderColor(ResourcesCompat.getColor(getResources(),R.color.colorAccent, getTheme()));
        pinView.setBorderColor(ResourcesCompat.getColorStateList(getResources(),R.color.colorAccent, getTheme()));
        pinView.setAnimationEnable(true);
        ccp=findViewById(R.id.ccp);
        progressDialog= Utils.getProgressDialog(this);
        tvPinReset=findViewById(R.id.tvPinReset);
        tvPinReset.setOnClickListener(this);
        // If the picker's default country cannot be read, the code falls back so the email request
        // still carries a country_code.
        try {
            countryCode = ccp.getDefaultCountryNameCode().toUpperCase();
        }catch (Exception e){
            countryCode="KW";
            e.printStackTrace();
        }
        // Keeps countryCode in step with the picker, so the email request sends whatever country
        // is selected when Next is pressed.
        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country selectedCountry) {
                countryCode =selectedCountry.getIso().toUpperCase();
            }
        });
        // Runs last because it needs the bound panels and may override the default visibility set
        // above.
        checkStep();
    }

    /**
     * Next is routed by the static status, so the same button submits the email, the code or the
     * password. The reset link is checked separately and works at any step.
     */
    @Override
    public void onClick(View view) {
        if (view==btnNext){
            if (status==0){
                // Trimmed, so an entry of only spaces is rejected and the stored email has no
                // surrounding spaces.
                if (etEmail.getText().toString().trim().isEmpty()){
                    etEmail.setError(getResources().getString(R.string.empty_email_field));
                }else {
                    email = etEmail.getText().toString().trim();
                    sendEmail();
                }
            }else if (status==1){
                // Not trimmed here, so a code of only spaces passes this check; sendPinCode trims
                // it before sending.
                if (pinView.getText().toString().isEmpty()){
                    Utils.showToast(this, getResources().getString(R.string.empty_pin_field));
                }else {
                    sendPinCode();
                }
            }else if (status==2){
                // Emptiness, equality and the values sent are all on the trimmed text. For
                // example, "abc " and "abc" match and "abc" is sent, while "   " counts as empty.
                if (etPassword.getText().toString().trim().isEmpty()||etConfirmPassword.getText().toString().trim().isEmpty()) {
                    etPassword.setError(getResources().getString(R.string.empty_password_fields));
                }else if (!etPassword.getText().toString().trim().equals(etConfirmPassword.getText().toString().trim())) {
                    etPassword.setError(getResources().getString(R.string.mismatch_password_fields));
                }else {
                    sendPassword();
                }
            }
        }
        if (view==tvPinReset){
            resetPin();
        }
    }

    /**
     * True only when both READ_PHONE_STATE and READ_SMS are granted.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_SMS);
        return result == PackageManager.PERMISSION_GRANTED &&
                result1 == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for both permissions together; the result arrives in onRequestPermissionsResult with
     * PERMISSION_REQUEST_CODE.
     */
    private void requestPermission() {

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS}, PERMISSION_REQUEST_CODE);

    }

    /**
     * When both are granted it only logs. Otherwise, on API 23 and above, if the system says a
     * rationale should be shown for READ_PHONE_STATE, a dialog offers to request both permissions
     * again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0) {

                    boolean phoneStateAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // Index 1 is READ_SMS because results follow the order of the requested array:
                    // phone state first, SMS second.
                    boolean smsAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                    if (phoneStateAccepted && smsAccepted)
                        Log.d("permission","Permission Granted") ;

                    else {

                        Log.d("permission","Permission Granted") ;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Only the phone-state rationale is checked; a refused SMS permission
                            // with phone state still re-askable also reaches this dialog.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                                showMessageOKCancel("You need to allow access to both the permissions",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS},
                                                            PERMISSION_REQUEST_CODE);
                                                }
                                            }
                                        });
                                // Leaves the method; this has the same effect as reaching the
                                // break below.
                                return;
                            }

                        }

                    }
                }
                break;
        }
    }

    /**
     * OK runs the caller's listener. Cancel has no listener, so it only closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

/**
 * Asks the user to confirm the number before anything is sent. Confirm sends it, and edit closes
 * the dialog so the field can be corrected.
 */
private void sendPhoneNoAlert(){
    AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogTheme);
    // Hyphens are removed from the typed digits and the result is prefixed with the picker's code.
    // For example, with code "+965" and input "5551-2345", phone becomes "+96555512345".
    phone = ccp.getSelectedCountryCodeWithPlus()+etNumber.getText().toString().replaceAll("-","").trim();
    builder.setMessage(getResources().getString(R.string.confirm_number_1)+" "
            +phone+"."+getResources().getString(R.string.confirm_number_2));
    builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            // The dialog is closed before the request starts, so the progress dialog is not shown
            // over it.
            sendPhoneNo();

        }
    });
    builder.setNegativeButton(getResources().getString(R.string.edit_number), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    });
    builder.show();
}

    /**
     * Posts the number as mobile_number. On success it moves to the code panel.
     */
    private void sendPhoneNo(){
        progressDialog.show();
        ApiInterface apiInterface = ApiClient.getApiToken(this);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("mobile_number",phone);
        apiInterface.sendPhoneNumber(jsonObject).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Both the HTTP status and the meta code in the body must be 200 to advance. Any
                // other answer leaves the panel and status unchanged and shows no message.
                if (response.code()==200){
                    Meta meta = new Gson().fromJson(response.body().get("meta"),Meta.class);
                    if (meta.getCode()==200){
                        llGetPhoneNumber.setVisibility(View.GONE);
                        llValidateNumber.setVisibility(View.VISIBLE);
                        status=1;

                    }

                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Utils.showToast(RegistrationActivity.this,getResources().getString(R.string.server_error));
                progressDialog.dismiss();

            }
        });
    }


    /**
     * Posts the email and country code. On success it moves to the code step and records that step
     * in the stored user.
     */
    private void sendEmail(){
        progressDialog.show();
        ApiInterface apiInterface =ApiClient.getApiToken(this);
        JsonObject jsonObject =new JsonObject();
        jsonObject.addProperty("email",email );
        jsonObject.addProperty("country_code",countryCode );
        apiInterface.sendEmail(jsonObject).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code()==200){
                    Meta meta=new Gson().fromJson(response.body().get("meta"),Meta.class);
                    if (meta.getCode()==200){
                        llGetPhoneNumber.setVisibility(View.GONE);
                        llPasswordConfirmation.setVisibility(View.GONE);
                        llValidateNumber.setVisibility(View.VISIBLE);
                        // Saving step 1 with the email lets checkStep reopen the code panel and
                        // restore email after the screen is recreated. A new User is made when
                        // none was stored.
                        if(newUser!=null) {
                            newUser.setCompleteStep(1);
                            newUser.setEmail(email);
                            Utils.updateGlobalUser(RegistrationActivity.this,newUser);
                        }else{
                         newUser = new User();
                         newUser.setCompleteStep(1);
                         newUser.setEmail(email);
                            Utils.updateGlobalUser(RegistrationActivity.this,newUser);
                        }
                        status=1;

                    }else if (meta.getCode()==1000){
                        etEmail.setError(getResources().getString(R.string.invalid_email));
                    }
                    else if (meta.getCode()==2003){
                        etEmail.setError(getResources().getString(R.string.email_exists));
                    }else{
                        Utils.showToast(RegistrationActivity.this,getResources().getString(R.string.default_error));
                    }
                }else{
                    Utils.showToast(RegistrationActivity.this,getResources().getString(R.string.default_error));
                }
                progressDialog.dismiss();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Utils.showToast(RegistrationActivity.this,getResources().getString(R.string.server_error));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Posts the trimmed code together with the email through the same sendPhoneNumber call used by
     * sendPhoneNo. It advances to the password step only on meta 200.
     */
    private void sendPinCode(){
        progressDialog.show();
        ApiInterface apiInterface = ApiClient.getApiToken(this);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("verification_code",pinView.getText().toString().trim());
        jsonObject.addProperty("email",email);
        apiInterface.sendPhoneNumber(jsonObject).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code()==200){
                    Meta meta = new Gson().fromJson(response.body().get("meta"),Meta.class);
                    if (meta.getCode()==200){
                        llGetPhoneNumber.setVisibility(View.GONE);
                        llPasswordConfirmation.setVisibility(View.VISIBLE);
                        llValidateNumber.setVisibility(View.GONE);
                        //update global user object
                        newUser.setCompleteStep(2);
                        Utils.updateGlobalUser(RegistrationActivity.this,newUser);
                        status=2;
                    }else  if (meta.getCode()==1500){
                        Utils.showToast(RegistrationActivity.this,getResources().getString(R.string.invalid_code));
                    }else{
                        Utils.showToast(RegistrationActivity.this,getResources().getString(R.string.default_error));
                    }
                }else{
                    Utils.showToast(RegistrationActivity.this,getResources().getString(R.string.default_error));
                }
                progressDialog.dismiss();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Utils.showToast(RegistrationActivity.this,getResources().getString(R.string.server_error));
                progressDialog.dismiss();
            }
        });

    }

    /**
     * Posts the email, both password entries and the device's Firebase instance token through the
     * sendPinCode call. On success it stores the session and leaves this screen.
     */
    private void sendPassword(){
        progressDialog.show();
        ApiInterface apiInterface = ApiClient.getApiToken(this);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("email",email);
        jsonObject.addProperty("password",etPassword.getText().toString().trim());
        jsonObject.addProperty("verify_password",etConfirmPassword.getText().toString().trim());
        // The device token is sent as device_id, so the server can link this device to the new
        // account.
        jsonObject.addProperty("device_id", FirebaseInstanceId.getInstance().getToken());
        jsonObject.addProperty("device_type", "gcim");
        apiInterface.sendPinCode(jsonObject).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code()==200){
                    Meta meta=new Gson().fromJson(response.body().get("meta"),Meta.class);
                    if (meta.getCode()==200){
                      // The data object replaces the stored global user. Its token supplies the
                      // access and refresh values written to the preferences file named by
                      // KeyValues.
                      User user = new Gson().fromJson(response.body().get("data"),User.class);
                      Utils.updateGlobalUser(RegistrationActivity.this,user);
                     SharedPreferences sharedPreferences  =getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME,MODE_PRIVATE);
                     // Each token is written with its own edit and apply, so they are saved as two
                     // separate writes.
                     sharedPreferences.edit().putString(KeyValues.ACCESS_TOKEN,user.getToken().getAccess_token()).apply();
                     sharedPreferences.edit().putString(KeyValues.REFRESH_TOKEN,user.getToken().getRefresh_token()).apply();
                     Intent intent = new Intent(RegistrationActivity.this, UserDetailsActivity.class);
                     startActivity(intent);
                     finish();
                     // status is static and would outlive this activity. Resetting it means a
                     // later instance without a stored step starts at the email step.
                     status=0;
                    }else{
                        Utils.showToast(RegistrationActivity.this,getResources().getString(R.string.default_error));
                    }
                }else{
                    Utils.showToast(RegistrationActivity.this,getResources().getString(R.string.default_error));
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Utils.showToast(RegistrationActivity.this,getResources().getString(R.string.server_error));
                progressDialog.dismiss();
            }
        });

    }

    /**
     * super is not called, so back is swallowed at the code and password steps. Only at the email
     * step does it return to the login screen and close this one.
     */
    @Override
    public void onBackPressed() {
        if (status==0){
            startActivity(new Intent(RegistrationActivity.this,LoginActivity.class));
            finish();
        }

    }

    /**
     * Asks the server to resend or reset the code for the current email. On meta 200 it confirms
     * with a dialog and clears the typed PIN; other outcomes show an error toast.
     */
    public void resetPin(){
        progressDialog.show();
        ApiInterface apiInterface = ApiClient.getApiToken(this);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("email",email);
        apiInterface.resetPinCode(jsonObject).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code()==200) {
                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                    if(meta.getCode()==200) {
                        resetAlert();
                        pinView.setText("");
                    }else{
                        Utils.showToast(RegistrationActivity.this,getResources().getString(R.string.default_error));
                    }
                }else{
                    Utils.showToast(RegistrationActivity.this, getResources().getString(R.string.default_error));
                }
                    progressDialog.dismiss();
                }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Utils.showToast(RegistrationActivity.this,
                        getResources().getString(R.string.server_error));
            progressDialog.dismiss();
            }
        });


            }

            /**
             * The OK listener is empty; pressing it only closes the dialog.
             */
            public  void resetAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogTheme);

        builder.setMessage(getApplicationContext().getResources().getString(R.string.pin_rest_successfully));
       builder.setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialogInterface, int i) {
           }
       }).show();

            }

            /**
             * Restores the email and, for a stored step of 1 or 2, shows that step's panel and
             * sets status to match. A null user or any other step value leaves the panels and the
             * static status as they were.
             */
            public void checkStep(){
        if (newUser !=null){
            email=newUser.getEmail();
            if (newUser.getCompleteStep()==1){
                llGetPhoneNumber.setVisibility(View.GONE);
                llValidateNumber.setVisibility(View.VISIBLE);
                status=1;
            }
            // Checked after the step-1 case and not as an else branch; a value can only match one
            // of the two, so at most one panel switch happens.
            if (newUser.getCompleteStep()==2){
                llGetPhoneNumber.setVisibility(View.GONE);
                llValidateNumber.setVisibility(View.GONE);
                llPasswordConfirmation.setVisibility(View.VISIBLE);
                status=2;
            }

        }
            }





}

/*
 * Signs a user in with email and password, then sends them to the home screen with one active
 * virtual number. Log In checks the fields and login posts the credentials; on success it stores
 * the user and tokens. With one number it opens HomeActivity at once; with several it shows a
 * picker whose choice goes through setVNumber. Both paths call sendDeviceDetails for the chosen
 * number first. The screen also opens sign-up and forgot-password, and switches between Arabic and
 * English by saving a preference and recreating itself.
 */
package com.aldemex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.AsyncLoadUserImage;
import com.aldemex.common.KeyValues;
import com.aldemex.common.TelefonApplication;
import com.aldemex.common.Utils;
import com.aldemex.model.Meta;
import com.aldemex.model.User;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends FragmentActivity implements View.OnClickListener {


    private EditText etEmail, etPassword;
    private Button btnLogIn, btnSignUp;
    private TextView tvForgotPassword, tvLanguage;
    /**
     * Shared by login and setVNumber: each shows it before its request and dismisses it in both
     * callbacks.
     */
    private ProgressDialog progressDialog;
    /**
     * A field because the picker's item listener is created before the dialog exists and needs it
     * to dismiss the dialog after a choice.
     */
    AlertDialog alertDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = TelefonApplication.getSettings(this);
        // The saved locale, or English when none is stored, is applied before setContentView so
        // the layout inflates with that language's strings; switchLocale relies on this when it
        // recreates the activity.
        setLang(prefs.getString(KeyValues.KEY_LOCALE, "en"));
        setContentView(R.layout.activity_login);
        Utils.setLanguage(this);
        setUpView();
    }

    /**
     * Binds the views and routes each tappable one to this activity's onClick; the progress dialog
     * is created once here and reused for every request.
     */
    private void setUpView() {
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        btnLogIn = (Button) findViewById(R.id.btnLogIn);
        btnLogIn.setOnClickListener(this);
        btnSignUp = (Button) findViewById(R.id.btnSignIn);
        btnSignUp.setOnClickListener(this);
        tvForgotPassword = (TextView) findViewById(R.id.tvForgotPassword);
        tvForgotPassword.setOnClickListener(this);
        progressDialog = Utils.getProgressDialog(this);
        tvLanguage = (TextView) findViewById(R.id.tvLanguage);
        tvLanguage.setOnClickListener(this);
    }

    /**
     * Dispatches by comparing the tapped view with the stored fields. For Log In only the first
     * empty field is flagged: with both empty, only the email shows an error. Text of only spaces
     * counts as empty because it is trimmed first.
     */
    @Override
    public void onClick(View v) {
        if (v == btnLogIn) {
            if (etEmail.getText().toString().trim().isEmpty()) {
                etEmail.setError(getResources().getString(R.string.empty_email_field));
            } else if (etPassword.getText().toString().trim().isEmpty()) {
                etPassword.setError(getResources().getString(R.string.empty_password_field));
            }
            else {
                login();
            }
        }
        if (v == btnSignUp) {
            signUp();
        }
        if (v == tvForgotPassword) {
            Intent i = new Intent(this, ForgotPassword.class);
            startActivity(i);
        }
        if (v == tvLanguage) {
            switchLocale();
        }
    }

    /**
     * Sends the trimmed email, the password twice (also as verify_password) and this install's
     * Firebase token as device_id through sendPinCode.
     */
    private void login() {
        progressDialog.show();
        ApiInterface apiInterface = ApiClient.getApiToken(this);
        JsonObject params = new JsonObject();
        params.addProperty("email", etEmail.getText().toString().trim());
        params.addProperty("password", etPassword.getText().toString().trim());
        params.addProperty("verify_password", etPassword.getText().toString().trim());
        String deviceId = FirebaseInstanceId.getInstance().getToken();
        params.addProperty("device_id", deviceId);
        params.addProperty("device_type", "gcim");
        Call<JsonObject> call = apiInterface.sendPinCode(params);
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Success needs both HTTP 200 and a meta code of 200 in the body; when the server
                // answers but refuses, the meta code picks the message.
                if (response.code() == 200) {
                    JsonObject jo = response.body();
                    Meta meta = new Gson().fromJson(jo.get("meta"), Meta.class);
                    if (meta.getCode() == 200) {
                        User user = new Gson().fromJson(jo.get("data"), User.class);
                        // The user is stored and both badge counters reset to zero before any
                        // navigation.
                        Utils.updateGlobalUser(LoginActivity.this, user);
                        Utils.setBadgeCount(0, LoginActivity.this);
                        Utils.setMissBadgeCount(0, LoginActivity.this);
                        // Access and refresh tokens go into the app's private preferences under
                        // fixed keys, each with its own asynchronous apply.
                        SharedPreferences settings = getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
                        settings.edit().putString(KeyValues.ACCESS_TOKEN, user.getToken().getAccess_token()).apply();
                        settings.edit().putString(KeyValues.REFRESH_TOKEN, user.getToken().getRefresh_token()).apply();
                        if (user.getAvatar() != null)
                            new AsyncLoadUserImage(LoginActivity.this).execute(user.getAvatar().getMedium());
                        // With several numbers the user must pick one, and the choice continues in
                        // setVNumber. An account without a number cannot use home: its tokens are
                        // cleared and the user stays here. Otherwise index 0 is used directly.
                        if (user.getVirtual_numbers().size() > 1) {
                            showVNSelectAlert(user.getVirtual_numbers());
                            KeyValues.isNewConversation = true;
                        } else if (user.getVirtual_numbers().isEmpty()) {
                            Utils.clearTokens(LoginActivity.this);
                            Utils.showToast(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.default_error));
                        } else {
                            KeyValues.isNewConversation = true;
                            sendDeviceDetails(user.getVirtual_numbers().get(0).getId());
                            Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                            // isDBReset is set to true on both paths here that open HomeActivity;
                            // finish removes this screen so back does not return to it.
                            intent.putExtra("isDBReset", true);
                            startActivity(intent);
                            finish();
                        }
                    } else if (meta.getCode() == 1000) {
                        Utils.showToast(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.invalid_authenticate));
                    } else if (meta.getCode() == 1250) {
                        Utils.showToast(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.invalid_authenticate));
                    } else if (meta.getCode() == 2002) {
                        Utils.showToast(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.user_not_exist));
                    } else if (meta.getCode() == 2001) {
                        Utils.showToast(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.user_not_active));
                    } else {
                        Utils.showToast(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.default_error));
                    }
                } else {
                    Utils.showToast(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.default_error));
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Called when no usable response arrived, such as on a network error, and shows
                // the server error instead of the default one.
                Utils.showToast(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.server_error));
                progressDialog.dismiss();
            }
        });

    }

    /**
     * Finishing here means back from registration does not return to this screen.
     */
    private void signUp() {
        Intent i = new Intent(this, RegistrationActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Toggles on the current default language: "ar" becomes "en", and any other, for example "fr",
     * becomes "ar". commit writes synchronously so the recreated activity's onCreate reads the new
     * value.
     */
    private void switchLocale() {
        String current = Locale.getDefault().getLanguage();
        String lang = "ar".equals(current) ? "en" : "ar";
        SharedPreferences prefs = TelefonApplication.getSettings(this);
        prefs.edit().putString(KeyValues.KEY_LOCALE, lang).commit();
        recreate();
    }

    /**
     * Sets the language both as the JVM default, which switchLocale reads back, and in the
     * resource configuration used by getString and layouts. It then calls
     * ApiClient.createAuthenticateApiToken, so that call repeats on every onCreate.
     */
    private void setLang(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Resources res = getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
        ApiClient.createAuthenticateApiToken(this);
    }


    /**
     * Labels are built in the same order as numbers, so the tapped index maps straight to
     * numbers.get(which). The dialog cannot be cancelled, so it closes only through a choice.
     */
    private void showVNSelectAlert(final List<User.VirtualNumber> numbers) {
        String[] title = new String[numbers.size()];
        for (int i = 0; i < numbers.size(); i++) {
            title[i] = numbers.get(i).getNumber();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getResources().getString(R.string.select_number));
        builder.setInverseBackgroundForced(true);
        builder.setSingleChoiceItems(title, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setVNumber(numbers.get(which));
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        // Attributes are changed after show, copying the current ones and setting both dimensions
        // to MATCH_PARENT so the picker fills the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        window.setAttributes(lp);
    }

    /**
     * Sends the chosen id through the authenticated client; only on HTTP 200 with meta code 200
     * does it reorder the stored user's numbers, send device details and open HomeActivity.
     */
    private void setVNumber(final User.VirtualNumber number) {
        progressDialog.show();
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(this);
        JsonObject params = new JsonObject();
        params.addProperty("virtual_number_id", number.getId());
        Log.d("VNId", params.toString());
        Call<JsonObject> call = apiInterface.setVirtualNumber(params);
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    JsonObject jo = response.body();
                    Meta meta = new Gson().fromJson(jo.get("meta"), Meta.class);
                    if (meta.getCode() == 200) {
                        User user = Utils.getGlobalUser(LoginActivity.this);
                        List<User.VirtualNumber> numbers = user.getVirtual_numbers();
                        // move the chosen number to the front of the list
                        for (int i = 0; i < numbers.size(); i++) {
                            if (numbers.get(i).getId() == number.getId()) {
                                // A swap, not a move: with [A, B, C] and C chosen, i is 2 and the
                                // list becomes [C, B, A], so only index 0 is sure to be the
                                // choice.
                                Collections.swap(numbers, i, 0);
                                break;
                            }
                        }
                        // Index 0 now holds the chosen number, which is sent with the device
                        // details and saved first in the user.
                        sendDeviceDetails(numbers.get(0).getId());
                        user.setVirtual_numbers(numbers);
                        Utils.updateGlobalUser(LoginActivity.this, user);
                        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                        intent.putExtra("isDBReset", true);
                        startActivity(intent);
                        finish();
                    } else {
                        Utils.showToast(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.default_error));
                    }
                } else {
                    Utils.showToast(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.default_error));
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Utils.showToast(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.server_error));
                progressDialog.dismiss();

            }
        });
    }


    /**
     * Posts the virtual number id with this app's version and the device brand, model and OS
     * release through saveDeviceInfo. Both callbacks are empty, so the result is never reported or
     * retried.
     */
    private void sendDeviceDetails(int virtualNumberId) {
        PackageManager mPackageManager = getPackageManager();
        PackageInfo mPackageInfo = null;
        try {
            mPackageInfo = mPackageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        String ipAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        String app_version = mPackageInfo.versionName;
        String version_code = String.valueOf(mPackageInfo.versionCode);
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(this);
        JsonObject params = new JsonObject();
        params.addProperty("virtual_number_id", virtualNumberId);
        params.addProperty("device_type", "gcim");
        params.addProperty("device_model", Build.BRAND + " : " + Build.MODEL);
        params.addProperty("os_version", Build.VERSION.RELEASE);
        // Code first, then name: code 12 with name "2.1" gives "12 : 2.1"; brand and model are
        // joined the same way.
        params.addProperty("app_version", version_code + " : " + app_version);
        Log.d("Device Details", params.toString());
        Call<JsonObject> call = apiInterface.saveDeviceInfo(params);
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }
}

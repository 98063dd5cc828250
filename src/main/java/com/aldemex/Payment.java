/*
 * Shows the price of a subscription and lets the user pay for it in an embedded web page. onCreate
 * reads an optional reserveId extra, and getSubscription then fetches the subscription, fills in
 * the price and chains into getPaymentKey. getPaymentKey posts the subscription id, the selected
 * method and reserveId, and stores the returned key in paymentKey. Tapping the pay button calls
 * loadPayment, which opens the server's pay form for that key in wvPayment and watches its
 * navigations for the failed and success result URLs. The spinner writes the static payment_type,
 * and both the key request and the pay form URL read it at the moment they run.
 */
package com.aldemex;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.KeyValues;
import com.aldemex.common.Utils;
import com.aldemex.model.Meta;
import com.aldemex.model.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class Payment extends FragmentActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private TextView tvName;
    private TextView tvStatus;
    private ImageButton ibBack;
    private ProgressDialog progressDialog;
    private int subscriptionId;
    private User user;
    private TextView tvPrice;
    private Button btnPay;
    private Spinner paymentType;
    /**
     * Because this field is static, every instance of this screen shares it. A value chosen on one
     * visit is still in place when the screen next opens, until the spinner's listener sets it
     * again; the listener only ever writes 1 or 3.
     */
    private static int payment_type = 1;
    /**
     * Set only when getPaymentKey's response arrives, so the pay button relies on that request
     * having finished first.
     */
    public String paymentKey;
    public WebView wvPayment;
    String reserveId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        user = Utils.getGlobalUser(this);
        // "Add number" starts this screen with no extras; reserveId is then null.
        reserveId = getIntent().getStringExtra("reserveId");

        paymentType = (Spinner) findViewById(R.id.spPaymentType);
        // Maps spinner position to the method code sent to the server: position 0 gives 1 and
        // position 1 gives 3. Any other position leaves the previous value in place.
        paymentType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                    case 0:
                        payment_type = 1;
                        break;
                    case 1:
                        payment_type = 3;
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // setupView has to run before getSubscription, because the subscription callback writes to
        // tvPrice, which setupView looks up.
        setupView();
        getSubscription();
    }

    private void setupView() {
        //ToolBar
        toolbar = (Toolbar) findViewById(R.id.tb_virtual_number);
        tvName = (TextView) toolbar.findViewById(R.id.tvUserName);
        tvName.setText(getResources().getString(R.string.payment));
        tvStatus = (TextView) toolbar.findViewById(R.id.tvUserStatus);
        tvStatus.setVisibility(View.GONE);
        ibBack = (ImageButton) toolbar.findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);
        progressDialog = Utils.getProgressDialog(this);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        btnPay = (Button) findViewById(R.id.btnPay);
        btnPay.setOnClickListener(this);
        wvPayment = (WebView) findViewById(R.id.wvPayment);
    }

    @Override
    public void onClick(View v) {
        if (v == ibBack) {
            finish();
        }
        if(v == btnPay){
            loadPayment();
        }
    }

    /**
     * Builds the pay form URL from paymentKey and the payment_type current at tap time. For
     * example, key abc with method 3 gives HOST/api/payments/pay_form?key=abc&payment_method=3.
     * JavaScript is enabled before the load starts, and the client is attached right after loadUrl
     * is called.
     */
    public void loadPayment(){
        wvPayment.setVisibility(View.VISIBLE);
        wvPayment.getSettings().setJavaScriptEnabled(true);
        String url = KeyValues.HOST + "/api/payments/pay_form?key=" + paymentKey + "&payment_method=" + payment_type;
        wvPayment.loadUrl(url);
        wvPayment.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                String failed = KeyValues.HOST + "/api/payments/responce?status=failed";
                String success = KeyValues.HOST + "/api/payments/responce?status=success";
                if(url.equals(failed)){
                    // A failed payment only hides the web view, so the user stays on this screen
                    // and can tap pay again.
                    wvPayment.setVisibility(View.GONE);
                }
                else if(url.equals(success)) {
                    // On success the virtual number list is opened and this screen is finished
                    // before the completion toast is shown.
                    wvPayment.setVisibility(View.GONE);
                    Intent intent = new Intent(Payment.this, VirtualNumbers.class);
                    startActivity(intent);
                    Payment.this.finish();
                    String message = getResources().getString(R.string.payment_complete);
                    Toast.makeText(Payment.this,message, Toast.LENGTH_LONG).show();

                }else {
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Goes ahead only when both the HTTP status and the meta code are 200; any other answer is
     * dropped silently, leaving the price blank and no key requested. getPaymentKey is called
     * before the price is written, so a missing or non-text price field is only logged once the
     * key request has already gone out. A missing id stops both steps.
     */
    public void getSubscription() {
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(this);
        Call<JsonObject> call = apiInterface.getSubscriptions();
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                    if (meta.getCode() == 200) {
                        Gson gson = new Gson();
                        JsonElement jsonElement = response.body().get("data");
                        JsonObject data = jsonElement.getAsJsonObject();
                        //save data
                        try {
                            subscriptionId = data.get("id").getAsInt();
                            getPaymentKey(subscriptionId);
                            tvPrice.setText(data.get("price").getAsString() + " KWD");
                        } catch (Exception e) {
                            Log.e("error", e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure only dismisses the progress dialog; the screen stays open with
                // no price and no key.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Posts a body shaped like
     * {"subscription_id":5,"payment_method":1,"payment_for":1,"info":{"virtual_number":reserveId}}.
     * payment_method holds the payment_type in force when the subscription response arrived, which
     * can differ from the method chosen later when pay is tapped. Gson's addProperty records a
     * null reserveId as JSON null.
     */
    public void getPaymentKey(int subscription_id) {
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(this);
        JsonObject paymentDetails = new JsonObject();
        paymentDetails.addProperty("subscription_id", subscription_id);
        paymentDetails.addProperty("payment_method", payment_type);
        paymentDetails.addProperty("payment_for", 1);
        JsonObject info = new JsonObject();
        info.addProperty("virtual_number",reserveId);
        paymentDetails.add("info",new Gson().toJsonTree(info));
        Call<JsonObject> call = apiInterface.getPaymentKey(paymentDetails);
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                    // Unlike getSubscription, a non-200 meta code, a non-200 status or a network
                    // failure here shows an error and closes the screen, since no payment can
                    // proceed without a key.
                    if (meta.getCode() == 200) {
                        Gson gson = new Gson();
                        JsonElement jsonElement = response.body().get("data");
                        JsonObject data = jsonElement.getAsJsonObject();
                        //save data
                        try {
                            paymentKey = data.get("key").getAsString();
                        } catch (Exception e) {
                            Log.e("error", e.getMessage());
                        }
                    } else {
                        Utils.showToast(Payment.this, getResources().getString(R.string.default_error));
                        Payment.this.finish();
                    }
                } else {
                    Utils.showToast(Payment.this, getResources().getString(R.string.server_error));
                    Payment.this.finish();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                progressDialog.dismiss();
                Utils.showToast(Payment.this, getResources().getString(R.string.server_error));
                Payment.this.finish();
            }
        });
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        exitAppAnimate();
    }

    /**
     * Checks only the entry at index 1 of the running tasks list. If that entry's base activity
     * component string contains this package name, finishAffinity finishes this activity and the
     * activities below it in the current task that share its affinity, and the loop ends. With
     * fewer than two entries nothing happens.
     */
    private void exitAppAnimate() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);

        for (int i = 0; i < taskInfo.size(); i++) {
            String pkgName = getPackageName();
            int index = taskInfo.get(i).baseActivity.toShortString().indexOf(pkgName);
            if (i == 1) {
                final boolean packageFound = index > -1;
                if (packageFound) {
                    finishAffinity();
                    break;
                }
            }
        }
    }

}

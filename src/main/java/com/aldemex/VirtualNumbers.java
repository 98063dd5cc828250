/*
 * Shows the account's virtual numbers and lets the user check whether a typed number is free
 * before going to the payment screen. On create it fetches the number list through the
 * authenticated API client and fills the list view with a VirtualNumberAdapter. The check flow
 * runs in a fixed order: a numeric input dialog, then an availability request, then on success a
 * confirm dialog that starts Payment with the typed number and closes this screen. numberReserve
 * is a separate path that reserves a number and passes the server's id to Payment. When the user
 * leaves by their own action, exitAppAnimate may finish the whole task.
 */
package com.aldemex;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.aldemex.adapters.VirtualNumberAdapter;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.Utils;
import com.aldemex.model.Meta;

import java.lang.reflect.Type;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VirtualNumbers extends FragmentActivity implements View.OnClickListener {
    private Button btnAddNum;
    private ListView lvVirtualNum;
    private TextView tvName;
    private ImageButton ibBack;
    private TextView tvStatus;
    private Button btnCheckNum;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    /**
     * Filled from the data.id field of a successful reserve response in numberReserve and sent to
     * Payment as an int extra under the reserveId key.
     */
    int reserveId;
    /**
     * Holds the last number typed in the check dialog; getAvailableNumberAlert forwards it to
     * Payment as a String extra under the reserveId key.
     */
    String RNumber;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setLanguage(this);
        setContentView(R.layout.activity_virtual_numbers);
        // setupView must run before getVirtualNumber, because that method immediately calls show
        // on the progress dialog that setupView creates.
        setupView();
        getVirtualNumber();
    }

    private void setupView() {
        toolbar = (Toolbar) findViewById(R.id.tb_virtual_number);
        tvName = (TextView) toolbar.findViewById(R.id.tvUserName);
        // The shared toolbar layout has a user name and status line; here the name slot shows the
        // screen title and the status line is hidden.
        tvName.setText(getResources().getString(R.string.manage_virtual_numbers));
        tvStatus = (TextView) toolbar.findViewById(R.id.tvUserStatus);
        tvStatus.setVisibility(View.GONE);

        ibBack = (ImageButton) toolbar.findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);
        progressDialog = Utils.getProgressDialog(this);

        btnAddNum = (Button) findViewById(R.id.btnAddNum);
        btnAddNum.setOnClickListener(this);

        lvVirtualNum = (ListView) findViewById(R.id.lvVirtualNum);

        btnCheckNum = (Button) findViewById(R.id.btnCheckNum);
        btnCheckNum.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // These are independent checks rather than else-if, but each click matches at most one of
        // the three views.
        if (v == ibBack) {
            finish();
        }
        if (v == btnAddNum) {
            startActivity(new Intent(this, Payment.class));
        }
        if (v == btnCheckNum) {
            checkAvailableNumberAlert();
        }
    }

    /**
     * Loads the number list asynchronously with the progress dialog shown; each response and
     * failure branch dismisses the dialog, and only a non-empty list installs an adapter.
     */
    public void getVirtualNumber() {
        progressDialog.show();
        ApiInterface apiService = ApiClient.getAuthenticateApiToken(this);
        Call<JsonObject> call = apiService.getVirtualNumbers();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Success needs both HTTP 200 and an app-level meta code of 200 inside the body; a
                // 200 HTTP status alone is not enough.
                if (response.code() == 200) {
                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                    if (meta.getCode() == 200) {
                        Gson gson = new Gson();
                        // A TypeToken is used because Gson cannot recover the List element type
                        // from the erased generic at runtime.
                        Type type = new TypeToken<List<com.aldemex.model.Number>>() {
                        }.getType();
                        List<com.aldemex.model.Number> numbers = gson.fromJson(response.body().get("data").getAsJsonArray(), type);

                        try {
                            // With an empty list no adapter is set, so the list view stays blank
                            // and only the dialog is dismissed.
                            if (numbers.size() > 0) {
                                lvVirtualNum.setAdapter(new VirtualNumberAdapter(numbers, R.layout.item_virtual_number, VirtualNumbers.this));
                                progressDialog.dismiss();
                            } else {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            Log.e("error", e.getMessage());
                        }
                    } else {
                        // A non-200 meta code closes the dialog without any message to the user.
                        progressDialog.dismiss();
                    }
                } else {
                    progressDialog.dismiss();
                    Utils.showToast(VirtualNumbers.this, getResources().getString(R.string.server_error));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network or parsing failure only closes the dialog; no toast is shown here,
                // unlike the HTTP error branch.
                progressDialog.dismiss();
            }
        });
    }

    private void checkAvailableNumberAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage(getResources().getString(R.string.check_number_message));

        final EditText input = new EditText(this);
        // Numeric keyboard, centred text on API 17 and up only (setTextAlignment was added then),
        // and a hard cap of 8 characters through the length filter.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(8);
        input.setFilters(filterArray);
        builder.setView(input);

        builder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The availability request is enqueued and answered later on the main thread, so
                // RNumber is already set when the response opens the confirm dialog that reads it.
                checkAvailableNumber(input.getText().toString());
                RNumber = input.getText().toString();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void checkAvailableNumber(String number) {
        // An empty entry shows a toast and sends no request.
        if (number.isEmpty()) {
            Utils.showToast(this, getResources().getString(R.string.empty_mobile_field));
        } else {
            ApiInterface apiService = ApiClient.getAuthenticateApiToken(this);
            JsonObject jsonObject = new JsonObject();
            // The request body is a single JSON field, for example {"number":"12345678"}.
            jsonObject.addProperty("number", number);

            Call<JsonObject> call = apiService.checkNumberAvailability(jsonObject);
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (response.code() == 200) {
                        Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                        // Meta 200 means the number is free and opens the confirm dialog; 3516
                        // means it is taken; any other code is shown as an invalid request.
                        if (meta.getCode() == 200) {
                            getAvailableNumberAlert();

                        } else if (meta.getCode() == 3516) {
                            Utils.showToast(VirtualNumbers.this, getResources().getString(R.string.number_already_taken));
                        } else {
                            Utils.showToast(VirtualNumbers.this, getResources().getString(R.string.number_invalid_request));
                        }
                    } else {
                        // A non-200 HTTP status gets the generic error, while a failed call gets
                        // the server error below.
                        Utils.showToast(VirtualNumbers.this, getResources().getString(R.string.default_error));
                    }

                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Utils.showToast(VirtualNumbers.this, getResources().getString(R.string.server_error));

                }
            });
        }
    }

    private void getAvailableNumberAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage(getResources().getString(R.string.number_already_available));

        builder.setPositiveButton(getResources().getString(R.string.pay_n_buy), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(VirtualNumbers.this, Payment.class);
                    // The typed number is passed as a String under reserveId; numberReserve uses
                    // the same key with the int id from the server.
                    intent.putExtra("reserveId", RNumber);

                    startActivity(intent);
                    // Finishing here means Back from Payment does not return to this screen.
                    finish();
                } catch (Exception e) {
                    Log.e("error", e.getMessage());
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Reserves the given number and, when the meta code is 200, stores data.id in reserveId and
     * opens Payment with it; other meta or HTTP codes show nothing.
     */
    public void numberReserve(String number) {
        ApiInterface apiService = ApiClient.getAuthenticateApiToken(this);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("number", number);

        Call<JsonObject> call = apiService.checkNumberReserve(jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                    if (meta.getCode() == 200) {
                        Gson gson = new Gson();
                        JsonObject jsonObject1 = response.body().get("data").getAsJsonObject();
                        reserveId = jsonObject1.get("id").getAsInt();

                        try {
                            Intent intent = new Intent(VirtualNumbers.this, Payment.class);
                            intent.putExtra("reserveId", reserveId);

                            startActivity(intent);
                        } catch (Exception e) {
                            Log.e("error", e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // The progress dialog is dismissed even though this method never shows it.
                progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        exitAppAnimate();
    }

    // Finishes the task's activities when the second running task belongs to this app.
    private void exitAppAnimate() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        // Running tasks come back most recent first, so index 1 is the task just behind the
        // current one.
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (int i = 0; i < taskInfo.size(); i++) {
            taskInfo.get(i).baseActivity.toShortString().indexOf(this.getPackageName());
            // Only index 1 is tested; indexOf > -1 means the package name occurs somewhere in the
            // base activity's short component string, and finishAffinity then finishes this
            // activity and those below it in the task that share its affinity.
            if (i == 1 && taskInfo.get(i).baseActivity.toShortString().indexOf(this.getPackageName()) > -1) {
                this.finishAffinity();
                break;
            }
        }
    }

}

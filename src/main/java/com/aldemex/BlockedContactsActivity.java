package com.aldemex;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.aldemex.adapters.ContactsAdapter;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.Utils;
import com.aldemex.model.Meta;
import com.aldemex.model.Number;
import com.aldemex.model.User;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the numbers the server reports as blocked. Each entry is shown as a User that carries its
 * own virtual number id and number.
 */
public class BlockedContactsActivity extends FragmentActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private TextView tvName, tvStatus;
    private ImageButton ibBack;
    private ProgressDialog pd;
    private ListView listView;
    private ContactsAdapter adapter;
    private TextView tvNoItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setLanguage(this);
        setContentView(R.layout.activity_blocked_contacts);
        setupView();
        // Runs after setupView because the request callbacks use pd, listView and tvNoItems.
        getBlockList();
    }

    private void setupView() {
        toolbar = (Toolbar) findViewById(R.id.tb_blocked_contacts);
        tvName = (TextView) toolbar.findViewById(R.id.tvUserName);
        tvName.setText(getResources().getString(R.string.blocked_contacts));
        tvStatus = (TextView) toolbar.findViewById(R.id.tvUserStatus);
        tvStatus.setVisibility(View.GONE);
        ibBack = (ImageButton) toolbar.findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);
        pd = Utils.getProgressDialog(this);
        listView = (ListView) findViewById(R.id.lvBlockedContacts);
        tvNoItems=(TextView)findViewById(R.id.tvNoItems);
    }

    @Override
    public void onClick(View v) {
        if (v == ibBack) {
            finish();
        }
    }
    private void getBlockList(){
        pd.show();
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(this);
        Call<JsonObject> call = apiInterface.getBlockedNumberList();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    // The HTTP status and the meta code must both be 200 before "data" is read.
                    // Any other outcome leaves the list as it was and only dismisses the dialog.
                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                    if(meta.getCode()==200) {
                        final Type listType = new TypeToken<List<Number>>() {
                        }.getType();
                        JsonArray data = response.body().get("data").getAsJsonArray();
                        List<Number> numbers = new Gson().fromJson(data, listType);
                        List<User> users=new ArrayList<User>();
                        // Copies the Number's id and number onto its User, so each row keeps the
                        // blocked virtual number as well as the contact.
                        for(int i=0;i<numbers.size();i++){
                            User user=numbers.get(i).getUser();
                            user.setVirtual_no_id(numbers.get(i).getId());
                            user.setVirtual_no(numbers.get(i).getNumber());
                            users.add(user);
                        }
                        // An empty result hides the list and shows the tvNoItems text instead.
                        if(users.size()==0) {
                            listView.setVisibility(View.GONE);
                            tvNoItems.setVisibility(View.VISIBLE);
                        }
                        else {
                            try {
                                listView.setVisibility(View.VISIBLE);
                                tvNoItems.setVisibility(View.GONE);
                                adapter = new ContactsAdapter(BlockedContactsActivity.this, users,true);
                                listView.setAdapter(adapter);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                // Dismissed on every response path, including non-200 and non-200 meta codes, so
                // the dialog does not stay on screen.
                pd.dismiss();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pd.dismiss();
            }
        });
    }
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        exitAppAnimate();
    }
    /**
     * When the user leaves with Home, this walks the running tasks. If the second task's base
     * activity contains this package name, it finishes every activity in this task's affinity, not
     * just this screen.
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

/*
 * Lets the user pick contacts from the local database, then create a group, create a broadcast, or
 * add participants to an existing group. Which of these happens depends on the type extra the
 * caller passes: "group", "broadcast" or "addParticipants". onCreate reads that extra, and for
 * addParticipants also the chat JSON, before setUpView builds the toolbar title and fillContact
 * loads and filters the list. The done button reads the selection kept statically by
 * ContactsAdapter and sends it to one of three API calls. Each call, on an HTTP and meta code of
 * 200, opens the resulting conversation or its info screen and finishes this activity.
 */
package com.aldemex;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.aldemex.adapters.ContactsAdapter;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.DatabaseHandler;
import com.aldemex.common.KeyValues;
import com.aldemex.common.Utils;
import com.aldemex.model.Chat;
import com.aldemex.model.Meta;
import com.aldemex.model.User;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddGroupActivity extends FragmentActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private SearchView search_bar;
    private TextView tvName, tvStatus, tvEmptyList;
    private ImageButton ibBack, ibDone;
    private ListView listView;
    private ProgressDialog pd;
    private DatabaseHandler db;
    private ProgressDialog progressDialog;
    private User user;
    /**
     * Static, so the value is shared by all instances and overwritten by each onCreate. It must be
     * set before setUpView and onClick compare against it.
     */
    private static String type = "";
    private ContactsAdapter contactsAdapter;
    /**
     * Also static. It is true only when the most recently created instance was opened with type
     * addParticipants, and it decides whether fillContact hides existing members.
     */
    private static boolean isGroupAddParticipants = false;
    /**
     * Holds the existing conversation when adding participants; otherwise it stays an empty Chat
     * that is not read.
     */
    private Chat chat = new Chat();

    private List<User> users = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);
        user = Utils.getGlobalUser(AddGroupActivity.this);
        progressDialog = Utils.getProgressDialog(this);

        // The caller must supply a type extra, because equals is called on it directly here, in
        // setUpView and in onClick.
        type = getIntent().getStringExtra("type");
        if (type.equals("addParticipants")){
            String chatJson = getIntent().getStringExtra("chat");
            Gson gson = new Gson();
            // The chat arrives as Gson JSON; fillContact uses its numbers list and
            // addParticipantsToGroup uses its id.
            chat = gson.fromJson(chatJson, Chat.class);
            isGroupAddParticipants = true;
        } else {
            isGroupAddParticipants = false;
        }


        setUpView();

    }
    private void setUpView(){
        toolbar = (Toolbar) findViewById(R.id.tb_contact_view);
        tvName = (TextView) toolbar.findViewById(R.id.tvUserName);
        if (type.equals("broadcast")){
            tvName.setText(getResources().getString(R.string.create_broadcast));
        } else if (type.equals("group")){
            tvName.setText(getResources().getString(R.string.create_group));
        } else if (type.equals("addParticipants")){
            tvName.setText(getResources().getString(R.string.add_participants));
        }
        tvStatus = (TextView) toolbar.findViewById(R.id.tvUserStatus);
        tvStatus.setVisibility(View.GONE);
        // The toolbar's call button is reused as the done button and given a check icon.
        ibDone = (ImageButton) toolbar.findViewById(R.id.ibCall);
        ibDone.setVisibility(View.VISIBLE);
        ibDone.setImageDrawable(getResources().getDrawable(R.drawable.ic_done));
        ibDone.setOnClickListener(this);
        ibBack = (ImageButton) toolbar.findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);

        search_bar = (SearchView) findViewById(R.id.search_bar);
        search_bar.setVisibility(View.VISIBLE);
        listView = (ListView) findViewById(R.id.lvContacts);
        pd = Utils.getProgressDialog(this);
        db = new DatabaseHandler(AddGroupActivity.this);
        fillContact();
    }

    @Override
    public void onClick(View v) {
        if (v == ibBack){
            finish();
        }
        if (v == ibDone){
            Log.d("selected", ContactsAdapter.getSelectedCount() + ":" + ContactsAdapter.getSelectedList());

            // addParticipants accepts any non-empty selection and simply closes when nothing is
            // picked. Group and broadcast need at least two contacts: with exactly one selected,
            // the group_error toast is shown and nothing is sent.
            if (type.equals("addParticipants")){
                if (ContactsAdapter.getSelectedCount() > 0){
                    addParticipantsToGroup(ContactsAdapter.getSelectedList());
                } else {
                    finish();
                }
            } else if (ContactsAdapter.getSelectedCount() > 1){

                if (type.equals("broadcast")){
                    createBroadcast(ContactsAdapter.getSelectedList());
                } else if (type.equals("group")){
                    groupCreateAlert(ContactsAdapter.getSelectedList());
                }

            } else {
                Utils.showToast(this, getResources().getString(R.string.group_error));
            }

        }
    }

    /**
     * Replaces the users field with the database result rather than refilling the cleared list, so
     * the adapter created below is bound to that new list.
     */
    private void fillContact() {
        users.clear();

        users = db.getAllUsers();

        // Hide contacts that are already participants of the chat
        if (isGroupAddParticipants){
            // For each existing participant, the first contact with a matching virtual number id
            // is removed and the inner loop stops. For example, participants 4 and 9 with contacts
            // [4, 7, 9] leave [7]. Breaking right after remove also avoids reading past the
            // shifted index j.
            for (int i = 0; i < chat.getNumbers().size(); i++) {
                for (int j = 0; j < users.size(); j++) {
                    if (chat.getNumbers().get(i).getId() == users.get(j).getVirtual_no_id()){
                        users.remove(j);
                        break;
                    }
                }
            }
        }

        contactsAdapter = new ContactsAdapter(this, users, 2);
        contactsAdapter.setNotifyOnChange(true);
        listView.setAdapter(contactsAdapter);
        // Multiple-choice modal mode starts an action mode on the first long press and reports
        // every check change to the listener below.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The checked count is only logged. The adapter keeps its own selection through
                // toggleSelection, and onClick later reads it through ContactsAdapter's static
                // getters.
                int selectCount = listView.getCheckedItemCount();
                contactsAdapter.toggleSelection(position);
                Log.d("selected", "" + selectCount);

            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning true is what lets the action mode start at all.
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Closing the mode clears the list's checks, so the adapter's selection goes too.
                contactsAdapter.removeSelection();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False reports that the action mode's menu was not changed.
                return false;
            }
        });


        search_bar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on every keystroke through the adapter's Filter; returning false
                // leaves the default SearchView behaviour in place.
                contactsAdapter.getFilter().filter(newText);
                return false;
            }
        });

        // Visibility is decided once, from the unfiltered list at load time, so an empty search
        // result does not hide the list.
        if (users.size() == 0){
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
    }

    private void groupCreateAlert(final List<Integer> ids){
        AlertDialog.Builder alert = new AlertDialog.Builder(AddGroupActivity.this, R.style.AlertDialogTheme);

        alert.setMessage(getResources().getString(R.string.group_name));

// Set an EditText view to get user input
        final EditText input = new EditText(AddGroupActivity.this);
        // The dialog's only content is this input field, which supplies the group name.
        alert.setView(input);

        alert.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // A blank or whitespace-only name does nothing and the dialog just closes;
                // otherwise the trimmed name is what gets sent.
                if (!input.getText().toString().trim().isEmpty()){
                    createGroup(ids, input.getText().toString().trim());
                }
            }
        });


        alert.show();
    }

    /**
     * Sends the creator's first virtual number id, the group name, type group and the selected ids
     * as a receivers JSON array. On success the returned Chat is paired with a new User carrying
     * only its conversation key. Both go to ChatActivity as JSON with page 2. Any other status or
     * meta code only dismisses the progress dialog.
     */
    private void createGroup(final List<Integer> ids, String name){
        progressDialog.show();
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(AddGroupActivity.this);
        JsonObject jsonObject = new JsonObject();
        // Requires the stored user to have at least one virtual number; the first one is used as
        // the sender.
        jsonObject.addProperty("my_virtual_number_id", user.getVirtual_numbers().get(0).getId());
        jsonObject.addProperty("name", name);
        jsonObject.addProperty("type", "group");
        jsonObject.add("receivers", new Gson().toJsonTree(ids));

        apiInterface.createGroup(jsonObject).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200){
                    Gson gson = new Gson();
                    JsonObject jsonObject = response.body();
                    Meta meta = gson.fromJson(jsonObject.get("meta"), Meta.class);
                    if (meta.getCode() == 200){

                        Chat chat = gson.fromJson(response.body().get("data"), Chat.class);
                        Intent intent = new Intent(AddGroupActivity.this, ChatActivity.class);
                        User user = new User();
                        user.setConversation_key(chat.getConversation_chat_key());
                        chat.setUser(user);
                        String userJson = new Gson().toJson(user);
                        String chatJson = new Gson().toJson(chat);
                        intent.putExtra("user", userJson);
                        intent.putExtra("chat", chatJson);
                        intent.putExtra("page", 2);
                        // Raised before startActivity, so the flag is already set when
                        // ChatActivity is started.
                        KeyValues.isNewConversation = true;
                        startActivity(intent);
                        finish();
                    }
                }
                progressDialog.dismiss();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Same request and success path as createGroup, but with type broadcast and no name property.
     */
    private void createBroadcast(final List<Integer> ids){
        progressDialog.show();
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(AddGroupActivity.this);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("my_virtual_number_id", user.getVirtual_numbers().get(0).getId());
        jsonObject.addProperty("type", "broadcast");
        jsonObject.add("receivers", new Gson().toJsonTree(ids));

        apiInterface.createGroup(jsonObject).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200){
                    Gson gson = new Gson();
                    JsonObject jsonObject = response.body();
                    Meta meta = gson.fromJson(jsonObject.get("meta"), Meta.class);
                    if (meta.getCode() == 200){

                        Chat chat = gson.fromJson(response.body().get("data"), Chat.class);
                        Intent intent = new Intent(AddGroupActivity.this, ChatActivity.class);
                        User user = new User();
                        user.setConversation_key(chat.getConversation_chat_key());
                        chat.setUser(user);
                        String userJson = new Gson().toJson(user);
                        String chatJson = new Gson().toJson(chat);
                        intent.putExtra("user", userJson);
                        intent.putExtra("chat", chatJson);
                        intent.putExtra("page", 2);
                        KeyValues.isNewConversation = true;
                        startActivity(intent);
                        finish();
                    }
                }
                progressDialog.dismiss();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Posts the conversation id, with the selected ids as participants. On success
     * ChatActivity.alterInfo receives the updated number list, and the group info screen opens
     * with isAdmin true, replacing this one.
     */
    private void addParticipantsToGroup(List<Integer> ids){
        progressDialog.show();

        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(AddGroupActivity.this);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("conversation_id", chat.getId());
        jsonObject.add("participants", new Gson().toJsonTree(ids));

        apiInterface.addParticipants(jsonObject).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200){
                    Gson gson = new Gson();
                    JsonObject jsonObject = response.body();
                    Meta meta = gson.fromJson(jsonObject.get("meta"), Meta.class);
                    if (meta.getCode() == 200){

                        Chat chat = gson.fromJson(response.body().get("data"), Chat.class);
                        ChatActivity.alterInfo(chat.getNumbers());

                        Intent intent = new Intent(AddGroupActivity.this, ViewGroupInfoActivity.class);
                        intent.putExtra("chat", new Gson().toJson(chat));
                        intent.putExtra("isAdmin", true);
                        startActivity(intent);
                        finish();
                    }
                }
                progressDialog.dismiss();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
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
     * Same task check as the other screens: only index 1 of the running task list is examined.
     * finishAffinity runs when that task's base activity name contains this package name.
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

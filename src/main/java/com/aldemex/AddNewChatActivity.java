/*
 * Shows the locally stored contacts in a searchable list for starting a new message; the toolbar
 * has only a back button, with the done button hidden. setUpView builds the toolbar and opens the
 * database before fillContact loads the users. fillContact then binds them to a ContactsAdapter
 * and wires the search field to its filter. Leaving via home runs the same task check as the other
 * screens.
 */
package com.aldemex;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.aldemex.adapters.ContactsAdapter;
import com.aldemex.common.DatabaseHandler;
import com.aldemex.common.Utils;
import com.aldemex.model.Chat;
import com.aldemex.model.User;

import java.util.ArrayList;
import java.util.List;

public class AddNewChatActivity extends FragmentActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private SearchView search_bar;
    private TextView tvName, tvStatus, tvEmptyList;
    private ImageButton ibBack, ibDone;
    private ListView listView;
    private ProgressDialog pd;
    private DatabaseHandler db;
    private ProgressDialog progressDialog;
    private User user;
    private static String type = "";
    private ContactsAdapter contactsAdapter;
    private static boolean isGroupAddParticipants = false;
    private Chat chat = new Chat();

    private List<User> users = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_chat);
        user = Utils.getGlobalUser(AddNewChatActivity.this);
        progressDialog = Utils.getProgressDialog(this);

        setUpView();

    }
    private void setUpView(){
        toolbar = (Toolbar) findViewById(R.id.tb_contact_view);
        tvName = (TextView) toolbar.findViewById(R.id.tvUserName);

        // Unlike the other screens' titles, this one is a literal string rather than a resource.
        tvName.setText("Create New Message");

        tvStatus = (TextView) toolbar.findViewById(R.id.tvUserStatus);
        tvStatus.setVisibility(View.GONE);
        ibDone = (ImageButton) toolbar.findViewById(R.id.ibCall);
        // The toolbar's call button is not used here, and no click listener is attached to it.
        ibDone.setVisibility(View.GONE);
        ibBack = (ImageButton) toolbar.findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);

        search_bar = (SearchView) findViewById(R.id.search_bar);
        search_bar.setVisibility(View.VISIBLE);
        listView = (ListView) findViewById(R.id.lvContacts);
        pd = Utils.getProgressDialog(this);
        db = new DatabaseHandler(AddNewChatActivity.this);
        fillContact();
    }

    @Override
    public void onClick(View v) {
        // Only the back button has this listener, so any other view is ignored.
        if (v == ibBack){
            finish();
        }
    }

    private void fillContact() {
        users.clear();

        users = db.getAllUsers();

        // Hide contacts that are already participants of the chat
        if (isGroupAddParticipants){
            for (int i = 0; i < chat.getNumbers().size(); i++) {
                for (int j = 0; j < users.size(); j++) {
                    if (chat.getNumbers().get(i).getId() == users.get(j).getVirtual_no_id()){
                        users.remove(j);
                        break;
                    }
                }
            }
        }

        // No choice mode or item-click listener is set on the list here, unlike the group screen.
        contactsAdapter = new ContactsAdapter(this, users, 5);
        contactsAdapter.setNotifyOnChange(true);
        listView.setAdapter(contactsAdapter);


        search_bar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke refilters through the adapter's Filter; returning false keeps the
                // default SearchView handling.
                contactsAdapter.getFilter().filter(newText);
                return false;
            }
        });

        // Decided once from the full list, so a search that matches nothing leaves the list
        // visible.
        if (users.size() == 0){
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        exitAppAnimate();
    }

    /**
     * Examines only index 1 of the running task list. It calls finishAffinity when that task's
     * base activity name contains this package name, and does nothing with fewer than two tasks.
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

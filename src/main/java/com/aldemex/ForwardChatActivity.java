package com.aldemex;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldemex.adapters.ContactsAdapter;
import com.aldemex.common.DatabaseHandler;
import com.aldemex.common.TelefonApplication;
import com.aldemex.common.Utils;
import com.aldemex.model.Chat;
import com.aldemex.model.User;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the user pick contacts from the local database and forwards the messages named in the
 * intent to them over the socket.
 */
public class ForwardChatActivity extends FragmentActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private TextView tvName, tvStatus;
    private ImageButton ibBack, ibDone;
    private ListView listView;
    private ContactsAdapter contactsAdapter;
    private List<User> users = new ArrayList<>();
    private DatabaseHandler db;
    private TextView tvEmptyList;
    private SearchView search_bar;
    private ProgressDialog pd;
    private static String type = "";
    private static boolean isGroupAddParticipants = false;
    private Chat chat = new Chat();
    private ProgressDialog progressDialog;
    private User user;
    private Socket socket;
    private ArrayList<String> messageUniqueKeys;
    private String from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_chat);
        user= Utils.getGlobalUser(this);
        progressDialog=Utils.getProgressDialog(this);
        // The caller must supply this extra; sendForwardMessages iterates it to build the payload.
        messageUniqueKeys=getIntent().getStringArrayListExtra("message_unique_keys");
        // The sender is the chat key of the global user's first virtual number, so that list must
        // hold at least one entry.
        from=Utils.getGlobalUser(this).getVirtual_numbers().get(0).getChat_key();
        setUpView();
        initSocket();
    }
    private void initSocket(){
        // May be null. In that case emitForwardMessage sends nothing and leaves the screen open.
        socket=((TelefonApplication)getApplication()).getSocket();
    }
    private void setUpView() {
        toolbar = (Toolbar) findViewById(R.id.tb_contact_view);
        tvName = (TextView) toolbar.findViewById(R.id.tvUserName);
        tvName.setText(this.getResources().getString(R.string.forward_chat_message));
        tvStatus = (TextView) toolbar.findViewById(R.id.tvUserStatus);
        tvStatus.setVisibility(View.GONE);
        ibDone = (ImageButton) toolbar.findViewById(R.id.ibCall);
        ibDone.setVisibility(View.VISIBLE);
        ibDone.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_done));
        ibDone.setOnClickListener(this);

        ibBack = (ImageButton) toolbar.findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);
        search_bar = (SearchView) findViewById(R.id.search_bar);
        search_bar.setVisibility(View.VISIBLE);
        listView = (ListView) findViewById(R.id.lvContacts);
        pd = Utils.getProgressDialog(this);
        db = new DatabaseHandler(this);
        // Called last because fillContact uses listView and search_bar, which are assigned above.
        fillContact();
    }

    @Override
    public void onClick(View v) {
        if (v == ibBack) {
            finish();
        }
        if (v == ibDone) {
            // The selection lives in ContactsAdapter and is read through its static getters, not
            // from the list view.
            Log.d("selected", ContactsAdapter.getSelectedCount() + ":" + ContactsAdapter.getSelectedList());
            if (ContactsAdapter.getSelectedCount() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_select_contact), Toast.LENGTH_LONG).show();
            } else {
                List<Integer> selectedContacts = ContactsAdapter.getSelectedList();
                // Copied into an ArrayList because sendForwardMessages takes that type.
                ArrayList<Integer> receiverIds = new ArrayList<Integer>();
                receiverIds.addAll(selectedContacts);
                sendForwardMessages(receiverIds);
                Log.d("ss","sss");
            }
        }
    }
    /**
     * Builds the payload from four fields: from, message_unique_keys, an empty conversation_ids
     * array, and receiver_ids holding the chat keys of the chosen contacts.
     */
    private void sendForwardMessages(ArrayList<Integer> contactIds){
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("from",from);

            JSONArray uniqueKeysArray=new JSONArray();
            for(String item:messageUniqueKeys) {
                uniqueKeysArray.put(item);
            }
            jsonObject.put("message_unique_keys",uniqueKeysArray);
            jsonObject.put("conversation_ids",new JSONArray());
            ArrayList<String> chat_keys=getChatKeysByVirtualNumberIds(contactIds);
            JSONArray receiverIdsArray=new JSONArray();
            for(String item:chat_keys) {
                receiverIdsArray.put(item);
            }
            jsonObject.put("receiver_ids",receiverIdsArray);
            Log.d("json",jsonObject.toString());
            emitForwardMessage(jsonObject);
        }
        catch (Exception ignored){

        }
    }
    /**
     * Maps selected virtual number ids to chat keys, in the order of users rather than the order
     * of selection. Example: users [A id 5, B id 7] with ids [7, 5] gives [key of A, key of B].
     */
    private ArrayList<String> getChatKeysByVirtualNumberIds(ArrayList<Integer> ids){
        ArrayList<String> chatKeys=new ArrayList<String>();
        for(User contact:users){
            for(Integer item:ids){
                if(item==contact.getVirtual_no_id()){
                    chatKeys.add(contact.getChat_key());
                }
            }
        }
        return chatKeys;
    }
    private void fillContact() {
        users.clear();
        users = db.getAllUsers();
        // Drops users already among the chat's numbers. The break removes at most one user per
        // number.
        if (isGroupAddParticipants) {
            for (int i = 0; i < chat.getNumbers().size(); i++) {
                for (int j = 0; j < users.size(); j++) {
                    if (chat.getNumbers().get(i).getId() == users.get(j).getVirtual_no_id()) {
                        users.remove(j);
                        break;
                    }
                }
            }
        }
        contactsAdapter = new ContactsAdapter(this, users,2);
        contactsAdapter.setNotifyOnChange(true);
        listView.setAdapter(contactsAdapter);
        // Multi-select mode. Each checked-state change toggles the adapter's selection at that
        // position, which is what the Done button later reads.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                // Capture total checked items
                final int checkedCount = listView.getCheckedItemCount();
                contactsAdapter.toggleSelection(position);
                Log.d("selected", "" + checkedCount);
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Closing the mode clears the list's checks, so the adapter's selection goes too.
                contactsAdapter.removeSelection();
            }
        });

        search_bar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String querytext) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                contactsAdapter.getFilter().filter(newText);
                return false;
            }
        });
        // With no contacts in the database the list is hidden entirely.
        if (users.size() == 0) {
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
    }
    private void emitForwardMessage(final JSONObject jsonObject){
        if(socket!=null){
            // The toast and finish follow the emit at once; no reply from the server is awaited.
            socket.emit("forward_messages", jsonObject);
            Toast.makeText(getBaseContext(),getResources().getString(R.string.forward_successful),Toast.LENGTH_LONG).show();
            finish();
        }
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

/*
 * Shows the conversation list for the user's first virtual number and keeps the chat badges in
 * step with it. When the device was online at creation and KeyValues.isNewConversation is set,
 * getChats downloads the list, rewrites the local chat table and sums unseen messages into the
 * stored badge count. Otherwise fillChatList shows whatever the local table holds. The toolbar add
 * button either opens a create dialog or, in multi-delete mode, deletes the selected chats on the
 * server and then locally. Static fields let the static onMultiDelete and changeButtons restyle
 * the buttons, so onCreateView must have run before they are called.
 */
package com.aldemex.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.aldemex.AddGroupActivity;
import com.aldemex.AddNewChatActivity;
import com.aldemex.HomeActivity;
import com.aldemex.R;
import com.aldemex.adapters.ChatAdapter;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.AsyncTaskLoadImage;
import com.aldemex.common.ConnectivityReceiver;
import com.aldemex.common.DatabaseHandler;
import com.aldemex.common.KeyValues;
import com.aldemex.common.TelefonApplication;
import com.aldemex.common.Utils;
import com.aldemex.model.Chat;
import com.aldemex.model.Contact;
import com.aldemex.model.Meta;
import com.aldemex.model.User;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * HomeActivity calls onRefresh through the listener set in setUpView. The application singleton
 * calls onNetworkConnectionChanged once onResume registers this fragment.
 */
public class ChatFragment extends Fragment implements ConnectivityReceiver.ConnectivityReceiverListener,  HomeActivity.FragmentRefreshListener
{

    private Toolbar toolbar;
    private TextView tvCustomToolbarTitle;
    /**
     * Static so the static button methods can reach it. It holds the button from the most recently
     * inflated view.
     */
    private static ImageButton add;
    private ListView listView;
    private TextView tvEmptyList;
    private User user;
    private ProgressDialog pd;
    /**
     * Static for the same reason as add. It is only hidden, enabled or dimmed here; its click
     * listener does nothing.
     */
    private static ImageButton mute;
    private AlertDialog.Builder groupOption;
    private ChatAdapter chatAdapter;
    private DatabaseHandler db;
    private boolean isWorking;
    /**
     * The list last handed to an adapter, from either the server or the local table.
     */
    private List<Chat> chatList;
    /**
     * Running unseen-message total that getChats and deleteChats write back as the stored badge
     * count.
     */
    private int badgeCount=0;
    /**
     * Written by checkConnection at creation and by connectivity callbacks. setUpView reads it
     * once to choose between the server and the local table.
     */
    private static boolean isNetworkOn;
    /**
     * Decides what the add button does. It is reset to false on every onCreateView and set by
     * onMultiDelete.
     */
    private static boolean isMultiDelete;
    /**
     * Set in onCreateView and used by the network callbacks and static methods. deleteChats casts
     * it to HomeActivity, so it must come from that activity.
     */
    private static Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view=inflater.inflate(R.layout.fragment_chats,null);
        pd= Utils.getProgressDialog(getActivity());
        user= Utils.getGlobalUser(getActivity());
        // Must run before setUpView, which reads isNetworkOn to pick the data source.
        checkConnection();
        setUpView(view);
        // Assigned after setUpView has started getChats. Retrofit delivers the callback on the
        // main thread after this method returns, so the callback sees it set.
        context=getContext();
        isMultiDelete=false;
        Log.d("ChatFragment","true");
        return view;
    }


    private void setUpView(View view)
    {
        toolbar = (Toolbar) view.findViewById(R.id.tb_chats);
        tvCustomToolbarTitle = (TextView) toolbar.findViewById(R.id.tvCustomToolbarTitle);
        // Assumes the user has at least one virtual number; index 0 is the number every request in
        // this class uses.
        tvCustomToolbarTitle.setText(user.getVirtual_numbers().get(0).getNumber());
        add = (ImageButton) toolbar.findViewById(R.id.ibAdd);
        add.setImageDrawable(getResources().getDrawable(R.drawable.ic_group_add));
        add.setVisibility(View.VISIBLE);
        // One button, two actions: in multi-delete mode it deletes the selection, otherwise it
        // offers the create dialog.
        add.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (isMultiDelete)
                {
                    deleteChats();
                } else
                    {
                    alertSelectAction();
                }
            }
        });
        mute = (ImageButton) view.findViewById(R.id.ibMute);
        mute.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }
        });
        listView = (ListView) view.findViewById(R.id.lvChats);
        // Lets the list select several rows in a modal action mode, which the multi-delete flow
        // depends on.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        tvEmptyList = (TextView) view.findViewById(R.id.tvNoItems);

        db=new DatabaseHandler(getActivity());
        ((HomeActivity) getActivity()).setFragmentRefreshListener(this);
        // Goes to the server only when online and the flag is set. The flag is cleared before the
        // request, so the onResume that follows creation reads the local table instead of fetching
        // again.
        if (isNetworkOn)
            {
            if (KeyValues.isNewConversation)
                {
                KeyValues.isNewConversation=false;
                getChats();
            }
            else
                fillChatList();
        }
        else
            {
            fillChatList();
        }

    }

    /**
     * Requests the chats of the first virtual number and, on a 200 HTTP code with a 200 meta code,
     * rebuilds the table, adapter and badges. Any other reply still rewrites the badges from the
     * stored count.
     */
    public void getChats()
    {
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(getActivity());
        Call<JsonObject> chatsCall = apiInterface.getChats(user.getVirtual_numbers().get(0).getId(),0);
        chatsCall.enqueue(new Callback<JsonObject>()
        {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
            {
                // A non-200 response or meta code keeps the stored count. A loaded list resets
                // it, so totals do not pile up across refreshes.
                badgeCount = Utils.getBadgeCount(getContext());
                Gson gson;
                if (response.code() == 200)
                {
                    gson = new Gson();
                    Meta meta = gson.fromJson(response.body().get("meta"), Meta.class);
                    // Both the HTTP status and the body's meta code must be 200 before the data
                    // array is read.
                    if (meta.getCode() == 200)
                    {
                        badgeCount = 0;
                        Type listType = new TypeToken<List<Chat>>() {}.getType();
                        final List<Chat> chats = gson.fromJson(response.body().get("data").getAsJsonArray(), listType);
                        // An empty server list also empties the local table, so a later
                        // fillChatList shows the empty text too.
                        if (chats.size() == 0)
                        {
                            db.deleteDataInChatTable();
                            listView.setVisibility(View.GONE);
                            tvEmptyList.setVisibility(View.VISIBLE);
                        } else
                        {
                            try
                            {

                                // The table is cleared first so that afterwards it holds exactly
                                // the visible chats from this reply.
                                db.deleteDataInChatTable();
                                for (int i = 0; i < chats.size(); i++)
                                {
                                    // Hidden chats are removed from the list and never stored or
                                    // counted. The i-- keeps the index on the element that slid
                                    // into the gap. Example: for [A, hidden B, C], i=1 removes B,
                                    // C moves to index 1, and i-- then i++ checks index 1 again.
                                    if (chats.get(i).isVisibility())
                                    {
                                        badgeCount = badgeCount + chats.get(i).getUnseenMessageCount();
                                        // Type 1 chats are matched to stored contacts by their
                                        // first number's id before saving; type 2 chats load their
                                        // icon; any other type is only stored.
                                        if (chats.get(i).getType() == 1)
                                        {
                                            List<Contact> contactlist = Utils.getContacts((HomeActivity) context);
                                            if (contactlist != null)
                                            {
                                                for (int cont = 0; cont < contactlist.size(); cont++)
                                                {
                                                    // The first contact whose number id equals the
                                                    // chat's first number id marks that chat's user as a
                                                    // contact, and the search stops there.
                                                    if (contactlist.get(cont).getNumber().getId() == chats.get(i).getNumbers().get(0).getId())
                                                    {
                                                        chats.get(i).getNumbers().get(0).getUser().setIsContact(1);
                                                        break;
                                                    }
                                                }
                                            }
                                            db.addChat(chats.get(i));// update chat body in local database
                                            // The small avatar is fetched only when the first
                                            // number's user has one; the chat is already stored by
                                            // then.
                                            if (chats.get(i).getNumbers().get(0).getUser().getAvatar() != null)
                                            {
                                                AsyncTaskLoadImage task = new AsyncTaskLoadImage(context, chats.get(i), 2);
                                                task.execute(chats.get(i).getNumbers().get(0).getUser().getAvatar().getSmall());
                                            }
                                        } else if (chats.get(i).getType() == 2)
                                        {
                                            db.addChat(chats.get(i));
                                            if (chats.get(i).getIcon() != null)
                                            {
                                                AsyncTaskLoadImage task = new AsyncTaskLoadImage(context, chats.get(i), 2);
                                                task.execute(chats.get(i).getIcon().getSmall());

                                            }
                                        } else
                                        {
                                            db.addChat(chats.get(i));
                                        }
                                    } else
                                    {
                                        chats.remove(i);
                                        i--;
                                    }
                                }
                                listView.setVisibility(View.VISIBLE);
                                tvEmptyList.setVisibility(View.GONE);
                                // getActivity is null once the fragment is detached. The table is
                                // still rewritten, but no adapter is built.
                                if (getActivity() != null)
                                {
                                    chatList = chats;
                                    // The server path passes 1 to the adapter, while fillChatList
                                    // passes 2.
                                    chatAdapter = new ChatAdapter(getActivity(), chats,1);
                                    chatAdapter.setNotifyOnChange(true);
                                    listView.setAdapter(chatAdapter);
                                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

                                }
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Example: two visible chats with 2 and 3 unseen messages store 5. A failed meta
                // or HTTP code writes back the value just read.
                Utils.setBadgeCount(badgeCount,getContext());
                int chatCount=Utils.getBadgeCount(getContext());
                // The navigation badge follows the count just stored, not the local badgeCount
                // field.
                if (chatCount > 0)
                {

                    ((HomeActivity) getActivity()).showChatNavigationBadge();
                } else
                    {
                    if (getActivity() != null)
                    {
                        ((HomeActivity) getActivity()).hideChatNavigationBadge();
                    }
                }
                // The launcher badge adds stored missed calls to unread chats. Example: 5 unread
                // and 2 missed gives 7; 0 and 0 clears the badge.
                int callCount = Utils.getMissBadgeCount(getContext());
                int sumCount = chatCount + callCount;
                if (sumCount > 0)
                    ShortcutBadger.applyCount(context, sumCount);
                else if (getActivity() != null)
                    ShortcutBadger.removeCount(context);

            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                isWorking = false;
            }
        });

    }




    /**
     * Picks the data source from the flag alone, without checking isNetworkOn. It also registers
     * for connectivity changes each time the fragment resumes.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (KeyValues.isNewConversation)
            {
            getChats();
        }
        else
            fillChatList();
        TelefonApplication.getInstance().setConnectivityListener(this);
    }

    /**
     * Reads only the local table, so it works offline and shows what the last getChats stored.
     */
    private void fillChatList()
    {
        List<Chat> chats = db.getAllChats();
        if (chats.size() == 0)
        {
            listView.setVisibility(View.GONE);
            tvEmptyList.setVisibility(View.VISIBLE);
        }
        else
            {
            listView.setVisibility(View.VISIBLE);
            tvEmptyList.setVisibility(View.GONE);
            // When detached, the visibility still changes but the adapter and chatList are left as
            // they were.
            if (getActivity() != null)
                {
                chatList = chats;
                chatAdapter = new ChatAdapter(getActivity(), chats,2);
                chatAdapter.setNotifyOnChange(true);
                listView.setAdapter(chatAdapter);
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            }
        }

    }



    @Override
    public void onNetworkConnectionChanged(boolean isConnected)
    {
        setNetworkState(isConnected);
    }
    /**
     * Takes a one-time reading. Later changes arrive through onNetworkConnectionChanged once
     * onResume has registered the listener.
     */
    private void checkConnection()
    {
        boolean isConnected = ConnectivityReceiver.isConnected();
        setNetworkState(isConnected);
    }


    /**
     * The old adapter is notified first, then the list is reloaded the same way setUpView chooses
     * its source.
     */
    @Override
    public void onRefresh()
    {
        Log.d("onRefresh","true");
        if(chatAdapter!=null)
        {
            chatAdapter.notifyDataSetChanged();
        }
        if (KeyValues.isNewConversation)
            {
            getChats();
            // Clearing the flag after the call is enough here, because the request only runs
            // later, asynchronously.
            KeyValues.isNewConversation=false;
        }
        else
            fillChatList();
    }

    private void setNetworkState(boolean isConnected)
    {
       isNetworkOn = isConnected;
    }

    /**
     * Switches the shared add button between the delete icon and the group-add icon. Leaving the
     * mode also restores full opacity and hides mute. It dereferences the static add, mute and
     * context, so a view must already exist.
     */
    public static void onMultiDelete(boolean isVisible)
    {
        if (isVisible)
            {
            isMultiDelete=true;
            add.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_delete));
        }
        else
            {
            add.setAlpha(1f);
            isMultiDelete = false;
            add.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_group_add));
            mute.setVisibility(View.GONE);
        }
    }


    /**
     * Sends the adapter's selected conversation ids to the server and, only on a 200 meta code,
     * deletes them locally and lowers the badge. Ids are parsed to integers for the local table,
     * so a non-numeric id throws NumberFormatException before any request is made.
     */
    private void deleteChats()
    {

        List<String> selected = chatAdapter.getSelectedList();
        final List<Integer> selectedIds = new ArrayList<>();
        for (String id : selected) {
            selectedIds.add(Integer.parseInt(id));
        }
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(getActivity());
        JsonObject jsonObject=new JsonObject();
        jsonObject.addProperty("my_virtual_number_id",user.getVirtual_numbers().get(0).getId());
        Gson gson=new Gson();
        // The server receives the selection as the adapter's string list, not as the parsed
        // integers.
        jsonObject.add("conversation_ids",gson.toJsonTree(chatAdapter.getSelectedList()));
        Call<JsonObject> callDelete=apiInterface.deleteConversations(jsonObject);
        callDelete.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200)
                {
                    if (new Gson().fromJson(response.body().get("meta"), Meta.class).getCode() == 200)
                    {
                        // Local rows are removed only after the server confirms, so a failed
                        // request leaves the table unchanged.
                        db.deleteChats(selectedIds);

                        List<Chat> selectedChatList=chatAdapter.getSelectedChatList();
                        // Starts from the stored count, which also holds messages that came in
                        // after the list was loaded. The static context serves from here on, as
                        // the reply can arrive after the fragment left its activity.
                        badgeCount = Utils.getBadgeCount(context);
                        for (int i=0;i<selectedChatList.size();i++)
                            {
                            // Example: a stored count of 7 and deleted chats with 2 and 3 unseen
                            // leaves 2.
                            chatAdapter.remove(selectedChatList.get(i));
                            badgeCount = badgeCount - selectedChatList.get(i).getUnseenMessageCount();
                        }
                        chatAdapter.clearChat();


                        Utils.showToast(context, context.getResources().getString(R.string.success_delete));
                        // Clamped at zero, should the stored count be lower than the deleted
                        // chats' unseen messages.
                        if(badgeCount<0)
                        {
                            Utils.setBadgeCount(0,context);
                        }
                        else
                            Utils.setBadgeCount(badgeCount,context);
                        ((HomeActivity) context).manageBadges();
                    }
                    else
                    {
                        Utils.showToast(context,context.getResources().getString(R.string.default_error));
                    }
                }
                else
                {
                    Utils.showToast(context,context.getResources().getString(R.string.server_error));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Utils.showToast(context,context.getResources().getString(R.string.server_error));
            }
        });
    }


    /**
     * Sends the selected ids with is_mute set to 1 to mute or 2 to unmute. Unlike deleteChats, its
     * callbacks resolve getActivity and getResources when the reply arrives.
     */
    private void muteChats(boolean mute)
    {


        Log.d("SelectedChats", "" + chatAdapter.getSelectedIds().toString());
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(getActivity());
        JsonObject jsonObject=new JsonObject();
        jsonObject.addProperty("my_virtual_number_id",user.getVirtual_numbers().get(0).getId());
        Gson gson=new Gson();
        jsonObject.add("conversation_ids",gson.toJsonTree(chatAdapter.getSelectedList()));
        if(mute)
            jsonObject.addProperty("is_mute",1);
        else
            jsonObject.addProperty("is_mute",2);

        Call<JsonObject> callMute=apiInterface.muteConversations(jsonObject);
        callMute.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200)
                {
                    if (new Gson().fromJson(response.body().get("meta"), Meta.class).getCode() == 200)
                    {
                        Utils.showToast(getActivity(), getResources().getString(R.string.success_delete));
                    }
                    else
                    {
                        Utils.showToast(getActivity(),getResources().getString(R.string.default_error));
                    }
                }
                else
                {
                    Utils.showToast(getActivity(),getResources().getString(R.string.server_error));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Utils.showToast(getActivity(),getActivity().getResources().getString(R.string.server_error));
            }
        });
    }

    private void alertSelectAction()
    {
        // The option order fixes the meaning of which below: 0 group, 1 broadcast, 2 new message.
        String[] groupOptions = {getResources().getString(R.string.create_group),getResources().getString(R.string.create_broadcast),getResources().getString(R.string.create_new_message)};
        groupOption = new AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme);
        groupOption.setTitle(getResources().getString(R.string.select_option));
        groupOption.setItems(groupOptions, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               // Groups and broadcasts share AddGroupActivity and differ only in the type extra.
               if (which == 0)
               {
                    Intent intent = new Intent(getActivity(), AddGroupActivity.class);
                    intent.putExtra("type", "group");
                   startActivity(intent);
               }
               else if (which == 1)
               {
                   Intent intent = new Intent(getActivity(), AddGroupActivity.class);
                   intent.putExtra("type", "broadcast");
                   startActivity(intent);
               }
                // Though not chained with else, it can only match when neither branch above did,
                // because which holds a single index.
                if (which == 2)
                {
                    Intent intent = new Intent(getActivity(), AddNewChatActivity.class);
                    startActivity(intent);
                }

            }
        });
        groupOption.show();
    }


    /**
     * Mute is hidden in every case. Then each enabled button is shown at full opacity and each
     * disabled one dimmed to 0.3, covering all four combinations of the two flags. Like
     * onMultiDelete, it needs the static buttons to exist.
     */
    public static void changeButtons(boolean muteEnabled,boolean addDeleteEnabled)
    {
        mute.setVisibility(View.GONE);
        if(addDeleteEnabled && !muteEnabled)
        {
                mute.setEnabled(false);
                mute.setAlpha(0.3f);
                add.setEnabled(true);
                add.setAlpha(1f);


        }
        else if(muteEnabled && !addDeleteEnabled)
        {
            add.setEnabled(false);
            add.setAlpha(0.3f);
            mute.setEnabled(true);
            mute.setAlpha(1f);

        }
        else if(!muteEnabled && !addDeleteEnabled)
        {
            add.setEnabled(false);
            add.setAlpha(0.3f);
            mute.setEnabled(false);
            mute.setAlpha(0.3f);
        }
        else
        {
            add.setEnabled(true);
            add.setAlpha(1f);
            mute.setEnabled(true);
            mute.setAlpha(1f);
        }
    }

    /**
     * Shows or hides the call navigation badge from the local missed-call count. The launcher
     * badge is set to that count alone, whereas getChats adds unread chats to it.
     */
    public void getMissedCall()
    {
        int missCallCount = db.getMissCallCount();
        if (missCallCount > 0)
        {
            ((HomeActivity) getActivity()).showCallNavigationBadge();
            ShortcutBadger.applyCount(getContext(), missCallCount);
        }
        else
            {
            ((HomeActivity) getActivity()).hideCallNavigationBadge();
            ShortcutBadger.removeCount(getContext());
        }
    }



}

/*
 * Binds a list of Chat records to swipeable rows, each showing a name, last message, date, avatar,
 * mute icon and unread badge, and runs single-chat delete and mute calls plus a multi-select mode.
 * getView fills a recycled ViewHolder and attaches listeners: a tap opens ChatActivity with the
 * user and chat as JSON, while a long press, or a tap during multi-select, goes through
 * toggleSelection and then selectView. Selection state lives in static fields that ChatFragment
 * reads through the static getters, so constructing an adapter or calling clearChat resets it for
 * every reader. Delete and mute post to the server and change the local list only after both the
 * HTTP status and the response's meta code are 200.
 */
package com.aldemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.aldemex.ChatActivity;
import com.aldemex.R;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.DatabaseHandler;
import com.aldemex.common.Utils;
import com.aldemex.fragments.ChatFragment;
import com.aldemex.model.Chat;
import com.aldemex.model.Contact;
import com.aldemex.model.Meta;
import com.aldemex.model.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatAdapter extends ArrayAdapter<Chat> {
    /**
     * The same list passed to ArrayAdapter; getCount, getItem and getView read it directly, and
     * deleteChat removes from it, so the caller's list shrinks too.
     */
    private List<Chat> chats;
    private Context mContext;
    private DatabaseHandler db;
    /**
     * Loaded once in the constructor, so nicknames saved later are not seen until a new adapter is
     * built.
     */
    private List<Contact> nicknames = new ArrayList<>();
    User user;
    /**
     * Picks which Chat fields getView and the tap handler read: 1 uses getNumbers and getMessages,
     * any other value uses getUser and the flat message fields.
     */
    int mode;

    /**
     * Caches the row's child views in the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        private LinearLayout bottom_wrapper;
        private TextView name;
        private TextView message;
        private TextView date;
        private CircleImageView image;
        private LinearLayout linearLayout;
        private SwipeLayout swipeLayout;
        private RelativeLayout rlDel;
        private RelativeLayout rlMute;
        private ImageView ivMute;
        private TextView tvBadge;
    }

    /**
     * Per instance, unlike the selection fields below; true while rows are being picked, which
     * makes a tap toggle selection instead of opening the chat.
     */
    private boolean isMultiSelect;
    /**
     * These selection fields are static, so every ChatAdapter instance shares them. The
     * constructor resets ids, chatList, mSelectedItemsIds and the group and broadcast counts;
     * delChat and muteChat are set again from the counts on the next toggle.
     */
    private static SparseBooleanArray mSelectedItemsIds;
    private static List<String> ids = new ArrayList<>();
    private static List<Chat> chatList = new ArrayList<>();
    private static int groupCount;
    private static int broadcastCount;
    private static boolean delChat = true;
    private static boolean muteChat = true;


    /**
     * The context must be an Activity, because it is cast to one for the user and nickname
     * lookups.
     */
    public ChatAdapter(Context context, List<Chat> chats, int mode) {
        super(context, R.layout.fragment_chats, chats);
        this.mContext = context;
        this.chats = chats;
        this.mode = mode;
        // Replacing the map here and clearing the shared lists means a new adapter starts with
        // nothing selected for every caller of the static getters.
        mSelectedItemsIds = new SparseBooleanArray();
        ids.clear();
        chatList.clear();
        groupCount = 0;
        broadcastCount = 0;
        isMultiSelect = false;
        user = Utils.getGlobalUser((Activity) mContext);
        db = new DatabaseHandler(mContext);
        nicknames = Utils.getNicknames((Activity)mContext);
    }

    @Override
    public int getCount() {
        return chats.size();
    }

    @Override
    public Chat getItem(int position) {
        return chats.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the index of the item at the position, which equals the position unless an equal
        // chat appears earlier in the list.
        return chats.indexOf(getItem(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // A recycled row already carries its ViewHolder in its tag; every field below is set on
        // both branches so no value from the row's previous chat shows through.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_chat, null);
            viewHolder = new ViewHolder();
            viewHolder.image = (CircleImageView) convertView.findViewById(R.id.ivChatImage);
            viewHolder.name = (TextView) convertView.findViewById(R.id.tvChatName);
            viewHolder.message = (TextView) convertView.findViewById(R.id.tvChatMessage);
            viewHolder.date = (TextView) convertView.findViewById(R.id.tvChatDate);
            viewHolder.linearLayout = (LinearLayout)convertView.findViewById(R.id.ll_surface_view);
            viewHolder.bottom_wrapper = (LinearLayout)convertView.findViewById(R.id.bottom_wrapper);
            viewHolder.swipeLayout = (SwipeLayout)convertView.findViewById(R.id.swipe_layout);
            viewHolder.rlDel = (RelativeLayout)convertView.findViewById(R.id.rlDel);
            viewHolder.rlMute = (RelativeLayout)convertView.findViewById(R.id.rlMute);
            viewHolder.ivMute = (ImageView)convertView.findViewById(R.id.ivMute);
            viewHolder.tvBadge = (TextView)convertView.findViewById(R.id.tvBadge);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final Chat chat = chats.get(position);

        // A muted chat shows ic_speaker and an unmuted one ic_speaker_off; muteIndividualChat
        // flips the flag and notifyDataSetChanged redraws this icon.
        if(chat.isMute()){
            viewHolder.ivMute.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_speaker));
        }else{
            viewHolder.ivMute.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_speaker_off));
        }

        // Type 1 rows use the first entry of getNumbers, type 2 uses the chat name and icon with
        // the group drawable as fallback, and any other type is drawn as a broadcast.
        if (mode == 1) {
            if (chat.getType() == 1) {
                // Only numbers marked as contacts get a name lookup; others show the raw number
                // string.
                if (chat.getNumbers().get(0).getUser().getIsContact() == 1) {
                    if (nicknames != null) {
                        if (nicknames.size() > 0) {
                            String finalName = chat.getNumbers().get(0).getUser().getName();
                            for (int m = 0; m < nicknames.size(); m++) {
                                // Matches the nickname's number id against the chat's first number
                                // id and takes the first hit. For example, a nickname on number id
                                // 7 replaces the name of a chat whose first number has id 7.
                                if (nicknames.get(m).getNumber().getId() == chat.getNumbers().get(0).getId()) {
                                    // Writing the nickname back into the user model means the tap
                                    // handler later passes the nickname to ChatActivity as the
                                    // user's name.
                                    chat.getNumbers().get(0).getUser().setName(nicknames.get(m).getNick_name());
                                    finalName = nicknames.get(m).getNick_name();
                                    break;
                                }
                            }
                            viewHolder.name.setText(finalName);
                        } else {
                            viewHolder.name.setText(chat.getNumbers().get(0).getUser().getName());
                        }
                    } else {
                        viewHolder.name.setText(chat.getNumbers().get(0).getUser().getName());
                    }
                } else {
                    viewHolder.name.setText(chat.getNumbers().get(0).getNumber());
                }
            } else if (chat.getType() == 2) {
                viewHolder.name.setText(chat.getName());
            } else {
                // A missing, empty or literal "null" name falls back to the fixed label.
                if (chat.getName() == null || chat.getName().isEmpty() || chat.getName().equals("null")) {
                    viewHolder.name.setText("Broadcast List");
                } else {
                    viewHolder.name.setText(chat.getName());
                }
            }



            if (chat.getMessages() != null) {
                // Message types 2 and 4 show the file_message string instead of the message text.
                if(chat.getMessages().getType()== 2 || chat.getMessages().getType()== 4){
                    viewHolder.message.setText(mContext.getString(R.string.file_message));
                }else{
                    viewHolder.message.setText(chat.getMessages().getMessage());
                }
            } else {
                viewHolder.message.setText("");
            }
            // Takes the updated_at value through Utils.getDateOnly for a date-only label.
            viewHolder.date.setText(Utils.getDateOnly(chat.getUpdated_at()));
            // Picasso loads the small avatar with the user drawable as placeholder and error
            // image; if no avatar is set, or building the request throws, the user drawable is set
            // directly.
            if (chat.getType() == 1) {
                try {
                    if (chat.getNumbers().get(0).getUser().getAvatar() != null) {
                        Picasso.with(mContext)
                                .load(chat.getNumbers().get(0).getUser().getAvatar().getSmall()).error(R.drawable.user).placeholder(R.drawable.user)
                                .into(viewHolder.image);
                    } else {
                        viewHolder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.user));
                    }
                } catch (Exception e) {
                    Log.e("image error picasso", e.getMessage() + "");
                    viewHolder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.user));
                }
            } else if (chat.getType() == 2) {
                if (chat.getIcon() != null) {
                    Picasso.with(mContext)
                            .load(chat.getIcon().getSmall()).error(R.drawable.group).placeholder(R.drawable.group)
                            .into(viewHolder.image);
                } else {
                    viewHolder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.group));
                }
            } else {

                viewHolder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.broadcast));
            }
        } else {

            // Any exception while binding this mode's fields is logged and binding goes on with
            // the buttons, background and badge below.
            try {
                if (chat.getType() == 1) {
                    if (chat.getUser().getIsContact() == 1) {
                        if (nicknames != null) {
                            if (nicknames.size() > 0) {
                                String finalName = chat.getUser().getName();
                                for (int m = 0; m < nicknames.size(); m++) {
                                    // In this mode the nickname is matched against the user's
                                    // virtual_no_id rather than a number entry.
                                    if (nicknames.get(m).getNumber().getId() == chat.getUser().getVirtual_no_id()) {
                                        chat.getUser().setName(nicknames.get(m).getNick_name());
                                        finalName = nicknames.get(m).getNick_name();
                                        break;
                                    }
                                }
                                viewHolder.name.setText(finalName);
                            } else {
                                viewHolder.name.setText(chat.getNumbers().get(0).getUser().getName());
                            }
                        } else {
                            viewHolder.name.setText(chat.getUser().getName());
                        }
                    } else {
                        viewHolder.name.setText(chat.getUser().getVirtual_no());
                    }
                    try {
                        viewHolder.image.setImageBitmap(Utils.getImage(chat.getUser().getImage()));
                    } catch (Exception e) {
                        Log.e("image error", e.getMessage() + "");
                        viewHolder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.user));
                    }
                } else if (chat.getType() == 2) {
                    viewHolder.name.setText(chat.getName());
                    try {
                        viewHolder.image.setImageBitmap(Utils.getImage(chat.getUser().getImage()));
                    } catch (Exception e) {
                        viewHolder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.group));
                    }
                } else {
                    if (chat.getName() == null || chat.getName().isEmpty() || chat.getName().equals("null")) {
                        viewHolder.name.setText("Broadcast List");
                    } else {
                        viewHolder.name.setText(chat.getName());
                    }

                    viewHolder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.broadcast));
                }
                // Same file-message rule as the other mode, but read from the chat's own msg_type.
                if(chat.getMsg_type() == 2 || chat.getMsg_type() == 4){
                    viewHolder.message.setText(mContext.getString(R.string.file_message));
                }else{
                    viewHolder.message.setText(chat.getMessage());
                }
                viewHolder.date.setText(Utils.getDateOnly(chat.getUpdated_at()));
            } catch (Exception e) {
                Log.e("chat error", "" + e.getMessage());
            }
        }

        // Type 3 rows can be deleted but not muted, type 2 rows muted but not deleted, and all
        // other rows offer both.
        if (chat.getType() == 3) {
            viewHolder.rlMute.setVisibility(View.GONE);
            viewHolder.rlDel.setVisibility(View.VISIBLE);
        } else if(chat.getType() == 2){
            viewHolder.rlMute.setVisibility(View.VISIBLE);
            viewHolder.rlDel.setVisibility(View.GONE);
        } else {
            viewHolder.rlMute.setVisibility(View.VISIBLE);
            viewHolder.rlDel.setVisibility(View.VISIBLE);
        }

        viewHolder.rlDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the row is bound; deleteChat takes the chat at it
                // and removes that chat once the server answers.
                deleteChat(chat.getId(), position);
            }
        });

        viewHolder.rlMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the opposite of the current mute flag, so each tap toggles it once the
                // server confirms.
                if(chat.isMute()){
                    muteIndividualChat(chat.getId(), position, false);
                }else {
                    muteIndividualChat(chat.getId(), position, true);
                }
            }
        });

        viewHolder.linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Long press starts multi-select only for non-type-2 rows; it tells ChatFragment
                // to enter that mode and then selects this row.
                if (chat.getType() != 2) {
                    isMultiSelect = true;
                    ChatFragment.onMultiDelete(true);
                    toggleSelection(position, chat.getType(), chat.getId());

                }
                return false;
            }
        });


        viewHolder.linearLayout.setOnClickListener( (View v)-> {
            // Taps act only while the swipe layout is closed, so tapping a row with its buttons
            // revealed does nothing.
            if(viewHolder.swipeLayout.getOpenStatus()== SwipeLayout.Status.Close){
            if (isMultiSelect) {
                toggleSelection(position, chat.getType(), chat.getId());
            } else {
                Intent intent = new Intent(mContext, ChatActivity.class);
                // Subtracts this chat's unseen count from the global badge and floors at zero: 5 −
                // 3 gives 2, while 2 − 3 gives −1 and stores 0.
                int globalCount = Utils.getBadgeCount(mContext) - chat.getUnseenMessageCount();

                if(globalCount > 0){
                    Utils.setBadgeCount(globalCount, mContext);
                }else{
                    Utils.setBadgeCount(0, mContext);
                }

                User u;
                // In mode 1 the user is taken from the first number and given its number, id, chat
                // key and the conversation key; in other modes the chat's own user only gets the
                // conversation key. Non-type-1 chats get a fresh User holding the conversation key
                // and chat name.
                if(chat.getType() == 1){
                    if(mode == 1){
                        u = chat.getNumbers().get(0).getUser();
                        try{
                            u.setVirtual_no(chat.getNumbers().get(0).getNumber());
                            u.setVirtual_no_id(chat.getNumbers().get(0).getId());
                            u.setConversation_key(chat.getConversation_chat_key());
                            u.setChat_key(chat.getNumbers().get(0).getChat_key());
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else{
                        u = chat.getUser();
                        u.setConversation_key(chat.getConversation_chat_key());
                    }

                }else{
                    u = new User();
                    u.setConversation_key(chat.getConversation_chat_key());
                    u.setName(chat.getName());
                }
                // Attached before serialising so the chat JSON carries the same user as the
                // separate user extra.
                chat.setUser(u);
                String userJson = new Gson().toJson(u);
                String chatJson = new Gson().toJson(chat);
                intent.putExtra("user", userJson);
                intent.putExtra("chat", chatJson);
                intent.putExtra("page", 2);
                mContext.startActivity(intent);

            }}
        });


        // Selected rows get chat_message_default and unselected ones chat_message_send, set every
        // time so a recycled row loses the old highlight.
        if (!mSelectedItemsIds.get(position)) {
            viewHolder.linearLayout.setBackgroundResource(R.drawable.chat_message_send);
        } else {
            viewHolder.linearLayout.setBackgroundResource(R.drawable.chat_message_default);
        }

        List<com.aldemex.model.Number> numbers = chat.getInfo();

        final com.aldemex.model.Number number = numbers.get(0);

        // Zero unseen messages hides the badge and draws the message white; any other count shows
        // it and draws the message in colorGold.
        if (chat.getUnseenMessageCount() == 0) {
            viewHolder.tvBadge.setVisibility(View.GONE);
            viewHolder.tvBadge.setText("0");
            viewHolder.message.setTextColor(mContext.getResources().getColor(R.color.white));
        } else {
            viewHolder.tvBadge.setVisibility(View.VISIBLE);
            viewHolder.tvBadge.setText(""+chat.getUnseenMessageCount());
            viewHolder.message.setTextColor(mContext.getResources().getColor(R.color.colorGold));
        }

        return convertView;
    }

    /**
     * Updates the group and broadcast counts from the row's state before the toggle, derives which
     * bulk buttons ChatFragment enables, then flips the row. For example, picking one type 2 row
     * gives groupCount 1, so mute stays on and delete turns off; adding a type 3 row turns both
     * off; dropping the group row then leaves delete on and mute off. Counts are floored at zero
     * on deselect.
     */
    public void toggleSelection(int position, int type, int chatId) {
        if (!mSelectedItemsIds.get(position)) {
            if (type == 2) {
                groupCount++;
            }
            if (type == 3) {
                broadcastCount++;
            }

        } else {
            if (type == 2) {
                if(groupCount>0){
                    groupCount--;
                }
            }
            if (type == 3) {
                if(broadcastCount>0){
                    broadcastCount--;
                }
            }
        }

        if (groupCount >= 1 && broadcastCount >= 1) {
            muteChat = false;
            delChat = false;
        } else if (groupCount >= 1 && broadcastCount < 1) {
            muteChat = true;
            delChat = false;
        } else if (broadcastCount >= 1 && groupCount < 1) {
            muteChat = false;
            delChat = true;
        } else {
            muteChat = true;
            delChat = true;
        }

        ChatFragment.changeButtons(muteChat, delChat);

        // Passes the inverse of the current state, so a selected row is removed and an unselected
        // one added.
        selectView(position, !mSelectedItemsIds.get(position), chatId);

    }

    /**
     * Resets the highlight map and, through clearChat, ids, chatList and the group and broadcast
     * counts, and ends multi-select.
     */
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        clearChat();
    }

    /**
     * Keeps three parallel records: the position in the highlight map, the chat id as a String in
     * ids, and the Chat in chatList. Removal drops the first id string equal to this chat's id.
     */
    public void selectView(int position, boolean value, int chatId) {
        if (value) {
            mSelectedItemsIds.put(position, value);
            ids.add(String.valueOf(chatId));
            chatList.add(chats.get(position));
        } else {
            mSelectedItemsIds.delete(position);
            ids.remove(String.valueOf(chatId));
            chatList.remove(chats.get(position));
        }
        // Deselecting the last row ends multi-select here and in ChatFragment.
        if (getSelectedCount() == 0) {
            isMultiSelect = false;
            ChatFragment.onMultiDelete(false);
        }

        notifyDataSetChanged();
    }

    /**
     * Counts highlighted positions, which is what selectView uses to decide when multi-select
     * ends.
     */
    public static int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Returns the live shared list rather than a copy, so later selections and clearChat change
     * what the caller holds.
     */
    public static List<String> getSelectedList() {
        return ids;
    }

    public static List<Chat> getSelectedChatList() {
        return chatList;
    }

    public static SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    /**
     * The chat is taken at the captured position before the request, and that same object is
     * removed later, so removal does not rely on the position still pointing to it when the reply
     * arrives.
     */
    private void deleteChat(int id, int position) {
        final Chat chat = chats.get(position);
        ApiInterface apiClient = ApiClient.getAuthenticateApiToken(mContext);
        JsonObject jsonObject = new JsonObject();
        // The request is made on behalf of the user's first virtual number, with a one-element
        // conversation_ids array.
        jsonObject.addProperty("my_virtual_number_id", user.getVirtual_numbers().get(0).getId());
        List<Integer> conversationIds = new ArrayList<>();
        conversationIds.add(id);
        jsonObject.add("conversation_ids", new Gson().toJsonTree(conversationIds));

        apiClient.deleteConversations(jsonObject).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // A 200 status alone is not enough; the meta object in the body must also report
                // code 200 before anything local changes.
                if (response.code() == 200) {
                    Meta respModel;
                    respModel = new Gson().fromJson(response.body().get("meta"), Meta.class);

                    if (respModel.getCode() == 200) {

                        // Removes the conversation from the local database first, then from the
                        // in-memory list, and then redraws the rows.
                        db.deleteChats(conversationIds);
                        chats.remove(chat);
                        notifyDataSetChanged();
                        Utils.showToast(mContext, mContext.getResources().getString(R.string.success_delete));
                    } else {
                        Utils.showToast(mContext, mContext.getString(R.string.default_error));
                    }
                } else {
                    Utils.showToast(mContext, mContext.getString(R.string.default_error));
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Utils.showToast(mContext, mContext.getResources().getString(R.string.server_error));
            }
        });
    }

    /**
     * Sends is_mute as 1 or 0 for a single conversation id and, on a confirmed success, stores the
     * new flag on the chat captured at the given position.
     */
    private void muteIndividualChat(int id, int pos, boolean isMute) {
        final Chat chat = chats.get(pos);
        ApiInterface apiClient = ApiClient.getAuthenticateApiToken(mContext);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("my_virtual_number_id", user.getVirtual_numbers().get(0).getId());
        jsonObject.addProperty("conversation_id", id);
        if(isMute){
            jsonObject.addProperty("is_mute", 1);
        }else {
            jsonObject.addProperty("is_mute", 0);
        }

        apiClient.muteConversations(jsonObject).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.code() == 200) {
                    Meta respModel;
                    respModel = new Gson().fromJson(response.body().get("meta"), Meta.class);

                    if (respModel.getCode() == 200) {

                        // Only the local flag changes; getView reads it on the redraw to pick the
                        // speaker icon and the next toggle direction.
                        chat.setMute(isMute);


                        notifyDataSetChanged();
                        Utils.showToast(mContext, mContext.getResources().getString(R.string.success_mute));
                    } else {
                        Utils.showToast(mContext, mContext.getResources().getString(R.string.default_error));
                    }
                } else {
                    Utils.showToast(mContext, mContext.getResources().getString(R.string.default_error));
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Utils.showToast(mContext, mContext.getResources().getString(R.string.server_error));
            }
        });
    }

    /**
     * Clears the collections in place, so lists obtained earlier from getSelectedList() or
     * getSelectedChatList() become empty too, resets the group and broadcast counts and ends
     * multi-select.
     */
    public void clearChat(){
        ids.clear();
        chatList.clear();
        mSelectedItemsIds.clear();
        groupCount = 0;
        broadcastCount = 0;
        isMultiSelect = false;
        ChatFragment.onMultiDelete(false);
        notifyDataSetChanged();
    }

}

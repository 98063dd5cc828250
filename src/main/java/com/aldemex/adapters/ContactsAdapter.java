/*
 * Backs a list of users whose rows act by mode. Built with an int status, a tap opens the contact,
 * toggles selection, offers removal from a group, or opens a chat. Built with the boolean, a tap
 * offers to unblock the number. Rows are bound through a ViewHolder, and search goes through
 * ItemFilter, which reads allUsers and replaces the shown users list. Selection lives in two
 * static fields that every instance shares: a sparse array of flags and a list of ids, exposed by
 * the static getters. Delete and unblock send authenticated Retrofit calls, then update the lists,
 * the local database and stored contacts, or close the screen.
 */
package com.aldemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.aldemex.ChatActivity;
import com.aldemex.R;
import com.aldemex.ViewContactActivity;
import com.aldemex.ViewGroupInfoActivity;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.DatabaseHandler;
import com.aldemex.common.KeyValues;
import com.aldemex.common.Utils;
import com.aldemex.model.Contact;
import com.aldemex.model.Meta;
import com.aldemex.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactsAdapter extends ArrayAdapter<User> implements Filterable {

    private Context mContext;
    private List<User> users = new ArrayList<>();
    private List<User> allUsers = new ArrayList<>();
    private ItemFilter mFilter = new ItemFilter();
    /**
     * Row mode: 1 views or deletes a contact, 2 selects, 3 and 4 show an admin label instead of
     * the number with only 3 offering removal, 5 opens a chat. Any other value gives rows with no
     * click action.
     */
    private int status;
    private DatabaseHandler db;
    private User me;
    /**
     * Static, so all instances and the static getters see one selection. Row taps in mode 2 key it
     * by virtual number id.
     */
    private static SparseBooleanArray mSelectedItemsIds;
    /**
     * Virtual number ids in the order they were picked; the mode 2 tap handler adds and removes
     * entries in step with mMSelectedItemsIds.
     */
    private static List<Integer> ids = new ArrayList<>();

    /**
     * When true, getView shows only the name, number and avatar, a tap offers to unblock, and
     * status is not read.
     */
    private boolean isBlocked = false;

    /**
     * users and allUsers start as the same list. Filtering later replaces users but keeps
     * allUsers, so an empty query brings back every row.
     */
    public ContactsAdapter(Context context, List<User> list, int status) {
        super(context, R.layout.fragment_contacts, list);
        mContext = context;
        users = list;
        allUsers = list;
        this.status = status;
        // Each status-built adapter starts with no selection, which wipes any selection an earlier
        // instance left in the shared static fields.
        mSelectedItemsIds = new SparseBooleanArray();
        ids.clear();
        db = new DatabaseHandler(mContext);
        // The Context must be an Activity, or this cast throws ClassCastException.
        me = Utils.getGlobalUser((Activity) mContext);
    }

    /**
     * Used for blocked numbers; it sets neither allUsers nor the static selection fields.
     */
    public ContactsAdapter(Context context, List<User> list, boolean isBlocked) {
        super(context, R.layout.fragment_contacts, list);
        mContext = context;
        users = list;
        this.isBlocked = isBlocked;
        db = new DatabaseHandler(mContext);
        me = Utils.getGlobalUser((Activity) mContext);
    }

    @Override
    public int getCount() {
        // Count and items come from users, which publishResults replaces, not from the list handed
        // to ArrayAdapter.
        return users.size();
    }

    @Override
    public User getItem(int pos) {
        return users.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The id is the item's index in the current list, found with indexOf.
        return users.indexOf(getItem(pos));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Child views are looked up once per new row, and recycled rows reuse the holder kept in
        // their tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_contact, null);

            final ViewHolder holder = new ViewHolder();
            holder.image = convertView.findViewById(R.id.ivContactImage);
            holder.name = convertView.findViewById(R.id.tvContactName);
            holder.number = convertView.findViewById(R.id.tvContactNumber);
            holder.llContactView = convertView.findViewById(R.id.llContactView);
            convertView.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final User user = users.get(position);

        if(isBlocked) {
            holder.name.setText(user.getName());
            holder.number.setText(user.getVirtual_no());
            // Without an avatar the default picture is set directly, so a recycled row does not
            // keep the previous user's image.
            if (user.getAvatar() != null) {
                Picasso.with(mContext).load(user.getAvatar().getSmall())
                        .error(R.drawable.user).placeholder(R.drawable.user)
                        .into(holder.image);
            } else {
                holder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.user));
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unblockUserAlert(user);
                }
            });

        } else {
            // A nickname, when present, is shown instead of the real name.
            if (user.getNick_name() == null) {
                holder.name.setText(user.getName());
            } else {
                holder.name.setText(user.getNick_name());
            }

            if(status == 3 || status == 4) {
                if(user.isAdmin()) {
                    holder.number.setText("Admin");
                } else {
                    holder.number.setText("");
                }
            } else {
                holder.number.setText(user.getVirtual_no());
            }

            // Any exception here, including a null avatar when there is no stored image, falls
            // back to the default user picture.
            try {
                if(user.getImage() == null) {
                    Picasso.with(mContext).load(user.getAvatar().getSmall())
                            .error(R.drawable.user).placeholder(R.drawable.user)
                            .into(holder.image);
                } else {
                    holder.image.setImageBitmap(Utils.getImage(user.getImage()));
                }
            } catch (Exception e) {
                holder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.user));
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mode 4 and any unlisted status fall through every branch, so the tap does
                    // nothing.
                    if (status == 1) {
                        Intent intent = new Intent(mContext, ViewContactActivity.class);
                        intent.putExtra("user", new Gson().toJson(user));
                        intent.putExtra("isContact", true);
                        mContext.startActivity(intent);
                    } else if (status == 2) {
                        // Toggle selection of this contact's virtual number
                        int id = user.getVirtual_no_id();
                        // The flag is absent for an unselected id, so the put stores true.
                        // Example: with ids [7, 12], tapping 5 gives [7, 12, 5].
                        if (!mSelectedItemsIds.get(id)) {
                            mSelectedItemsIds.put(id, !mSelectedItemsIds.get(id));
                            ids.add(id);
                        } else {
                            mSelectedItemsIds.delete(id);
                            // indexOf boxes the id to find its position, and remove(int) drops
                            // that index. With ids [7, 12], tapping 12 again removes index 1 and
                            // leaves [7]. Passing id straight to remove would treat it as an
                            // index.
                            ids.remove(ids.indexOf(id));
                        }
                        // Redraws the rows so the background of the tapped row reflects its new
                        // selection state.
                        notifyDataSetChanged();
                    } else if (status == 3) {
                        int id = user.getVirtual_no_id();
                        // A tap on the row for the current user's first virtual number opens no
                        // dialog.
                        if (id != me.getVirtual_numbers().get(0).getId()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
                            builder.setMessage(mContext.getResources().getString(R.string.delete_contact));
                            builder.setPositiveButton(mContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The row leaves the list once the server has removed the
                                    // member (removeUserGroup's reply).
                                    ViewGroupInfoActivity.removeUserGroup(user.getVirtual_no_id(), position);
                                }
                            });
                            builder.setNegativeButton(mContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        }
                    } else if (status == 5) {
                        Intent intent = new Intent(mContext, ChatActivity.class);
                        User user = users.get(position);
                        intent.putExtra("user", new Gson().toJson(user));
                        intent.putExtra("page", 1);
                        mContext.startActivity(intent);
                    }
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (status == 1) {
                        deleteContactAlert(position, user);
                    }
                    // In contacts mode the long press is consumed, so no click opens the contact when
                    // the finger lifts. Elsewhere it is left to the click listener.
                    return status == 1;
                }
            });

            // Rows whose virtual number id is flagged get chat_message_default, and all others get
            // chat_message_send. Because of the else branch, recycled rows are always reset.
            if (!mSelectedItemsIds.get(user.getVirtual_no_id())) {
                holder.llContactView.setBackgroundResource(R.drawable.chat_message_send);
            } else {
                holder.llContactView.setBackgroundResource(R.drawable.chat_message_default);
            }
        }
        return convertView;
    }

    @Override
    public void add(User user) {
        // Appends to the currently shown list, which after a search is the filter's result list.
        users.add(user);
        notifyDataSetChanged();
    }

    static class ViewHolder {
        private ImageView image;
        private TextView name;
        private TextView number;
        private LinearLayout llContactView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * toggleSelection and selectView key the sparse array by whatever int the caller passes and
     * never touch ids.
     */
    public void toggleSelection(int pos) {
        selectView(pos, !mSelectedItemsIds.get(pos));
    }

    /**
     * Resets the sparse array and empties the list returned by getSelectedList.
     */
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        ids.clear();
        notifyDataSetChanged();
    }

    public void selectView(int pos, boolean flag) {
        if (flag) {
            mSelectedItemsIds.put(pos, flag);
        } else {
            mSelectedItemsIds.delete(pos);
        }
        notifyDataSetChanged();
    }

    /**
     * Counts entries in the shared sparse array, whether toggleSelection or a mode 2 tap put them
     * there.
     */
    public static int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public static List<Integer> getSelectedList() {
        // Returns the shared list itself, so later taps change what the caller holds.
        return ids;
    }

    public static SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A null or empty query yields allUsers itself, which restores every row.
            if (constraint != null && constraint.length() > 0) {
                // The name is matched without regard to case, and the number is matched against
                // the uppercased query as stored.
                String query = constraint.toString().toUpperCase();
                ArrayList<User> array = new ArrayList<>();
                for (int i = 0; i < allUsers.size(); i++) {
                    if (allUsers.get(i).getName().toUpperCase().contains(query) || allUsers.get(i).getVirtual_no().contains(query)) {
                        // Each match is a new User carrying only the id, name, number, number id,
                        // image and chat key.
                        User user = new User();
                        user.setId(allUsers.get(i).getId());
                        user.setName(allUsers.get(i).getName());
                        user.setVirtual_no(allUsers.get(i).getVirtual_no());
                        user.setVirtual_no_id(allUsers.get(i).getVirtual_no_id());
                        user.setImage(allUsers.get(i).getImage());
                        user.setChat_key(allUsers.get(i).getChat_key());
                        array.add(user);
                    }
                }
                filterResults.count = array.size();
                filterResults.values = array;
            } else {
                filterResults.count = allUsers.size();
                filterResults.values = allUsers;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering and replaces users, which getCount,
            // getItem and getView then read.
            users = (ArrayList<User>) results.values;
            notifyDataSetChanged();
        }
    }

    private void removeUser() {

    }

    /**
     * Confirming runs unblockVirtualNumber for this row's number, and cancelling just closes the
     * dialog.
     */
    private void unblockUserAlert(final User user) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
        builder.setMessage(mContext.getResources().getString(R.string.unblock_contacts));
        builder.setPositiveButton(mContext.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unblockVirtualNumber(user);
            }
        });
        builder.setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void unblockUser(User user) {
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(mContext);
        JsonObject json = new JsonObject();
        json.addProperty("user_id", user.getId());
        Call<JsonObject> call = apiInterface.userUnblock(json);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.code() == 200) {
                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                    if(meta.getCode() == 200) {
                        KeyValues.isContactRefreshNeeded = true;
                        Utils.showToast(mContext, mContext.getResources().getString(R.string.success_unblock));
                        ((Activity) mContext).finish();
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
     * Unblocks by the row's virtual number string. On success it shows a toast and finishes the
     * hosting Activity.
     */
    private void unblockVirtualNumber(final User user) {
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(mContext);
        JsonObject json = new JsonObject();
        json.addProperty("number", user.getVirtual_no());
        Call<JsonObject> call = apiInterface.unblockVirtualNumber(json);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Success needs both HTTP 200 and a meta code of 200 in the body; a network
                // failure shows the server error instead.
                if (response.code() == 200) {
                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                    if (meta.getCode() == 200) {
                        Utils.showToast(mContext, mContext.getResources().getString(R.string.success_unblock));
                        ((Activity) mContext).finish();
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
     * Uses the framework AlertDialog builder with the same theme. Only confirming starts the
     * delete request.
     */
    private void deleteContactAlert(final int pos, final User user) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
        builder.setMessage(mContext.getResources().getString(R.string.delete_contact));
        builder.setPositiveButton(mContext.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteContact(pos, user);
            }
        });
        builder.setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * The request sends only the virtual number id, and no list or store changes until the server
     * confirms.
     */
    private void deleteContact(final int pos, final User user) {
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(mContext);
        JsonObject json = new JsonObject();
        json.addProperty("virtual_number_id", user.getVirtual_no_id());
        Call<JsonObject> call = apiInterface.deleteContact(json);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.code() == 200) {
                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                    if(meta.getCode() == 200) {
                        // The contact is removed by virtual number id from the shown list and from
                        // the full list a search filters, whatever changed since the bind.
                        for (List<User> list : Arrays.asList(users, allUsers)) {
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).getVirtual_no_id() == user.getVirtual_no_id()) {
                                    list.remove(i);
                                    break;
                                }
                            }
                        }
                        // Removes the user from the local database by number id and marks the
                        // number as no longer a contact.
                        db.deleteUserByVirtualNo(user.getVirtual_no_id());
                        db.changeIsContact(user.getVirtual_no(), false);
                        // Only the first stored contact with this number id is removed, and the
                        // list is saved back. A null list is skipped.
                        List<Contact> contacts = Utils.getContacts((Activity) mContext);
                        if(contacts != null) {
                            for (int i = 0; i < contacts.size(); i++) {
                                if (contacts.get(i).getNumber().getId() == user.getVirtual_no_id()) {
                                    contacts.remove(i);
                                    break;
                                }
                            }
                            Utils.updateContacts((Activity) mContext, contacts);
                        }
                        // Stored nicknames are pruned the same way, so a deleted contact keeps no
                        // nickname.
                        List<Contact> nicknames = Utils.getNicknames((Activity) mContext);
                        if(nicknames != null) {
                            for (int j = 0; j < nicknames.size(); j++) {
                                if (nicknames.get(j).getNumber().getId() == user.getVirtual_no_id()) {
                                    nicknames.remove(j);
                                    break;
                                }
                            }
                            Utils.updateNicknames((Activity) mContext, nicknames);
                        }
                        // Redraws so the removed row disappears from the shown list.
                        notifyDataSetChanged();
                        Utils.showToast(mContext, mContext.getResources().getString(R.string.success_delete));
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
}

/*
 * Binds call log entries to list rows and handles the row actions: open chat, delete, call back,
 * and for callers not in contacts, add as a contact or block. Each row's label comes from matching
 * the caller's virtual number id against the contact list from Utils and the nickname list loaded
 * when the adapter is built. The adapter edits the same list it was given, so delete and block
 * remove items from it and then call notifyDataSetChanged. Block and add-contact go through the
 * authenticated API client and on success update the local DatabaseHandler and the Utils-stored
 * lists, showing one shared progress dialog during each request.
 */
package com.aldemex.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.aldemex.ChatActivity;
import com.aldemex.R;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.AsyncTaskLoadImage;
import com.aldemex.common.DatabaseHandler;
import com.aldemex.common.KeyValues;
import com.aldemex.common.Utils;
import com.aldemex.fragments.CallFragment;
import com.aldemex.model.Call;
import com.aldemex.model.Contact;
import com.aldemex.model.Meta;
import com.aldemex.model.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Callback;
import retrofit2.Response;

public class CallsAdapter extends ArrayAdapter<Call> {
    private Context mContext;
    /**
     * The same list instance handed to the ArrayAdapter superclass, so removing from it here
     * changes what the adapter shows after notifyDataSetChanged.
     */
    private List<Call> calls;
    private DatabaseHandler db;
    private ProgressDialog progressDialog;
    /**
     * Loaded once in the constructor and replaced only in addToContact; getView reads this cached
     * copy rather than reloading it each time.
     */
    private List<Contact> nicknames = new ArrayList<>();


    public CallsAdapter(Context context, List<Call> calls) {
        super(context, R.layout.fragment_call, calls);
        this.mContext = context;
        this.calls = calls;
        db = new DatabaseHandler(mContext);
        progressDialog = Utils.getProgressDialog(mContext);
        // The context is cast to Activity here and in several methods, so the adapter must be
        // built with an Activity or this throws ClassCastException.
        nicknames = Utils.getNicknames((Activity) mContext);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their ViewHolder in the tag, so views are looked up only when a new
        // row is inflated.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_call, null);
            ViewHolder holder = new ViewHolder();
            holder.image = (CircleImageView) convertView.findViewById(R.id.ivChatImage);
            holder.name = (TextView) convertView.findViewById(R.id.tvChatName);
            holder.date = (TextView) convertView.findViewById(R.id.tvChatDate);
            holder.ivCallType = (ImageView) convertView.findViewById(R.id.ivCallType);
            holder.ivCallStatus = (ImageView) convertView.findViewById(R.id.ivCallStatus);
            holder.swipeLayout=(SwipeLayout)convertView.findViewById(R.id.swipe_layout);
            holder.btnDelete=convertView.findViewById(R.id.delete);
            holder.btnChat=convertView.findViewById(R.id.edit_query);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        final Call call = calls.get(position);


        // Contacts are reloaded for every row bound; isContact becomes true on the first contact
        // whose number id equals the caller's virtual number id.
        List<Contact> contacts = Utils.getContacts((Activity) mContext);
        boolean isContact = false;
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i).getNumber().getId() == call.getUser().getVirtual_no_id()) {
                    isContact = true;
                    break;
                }
            }
        }
        try {
            if (isContact) {
                if (nicknames != null) {
                    if (nicknames.size() > 0) {
                        // Starts with the user's own name and switches to a nickname on an id
                        // match; setName also writes the nickname into the Call's user, so the
                        // chat intent and later binds carry it.
                        String nick_name=call.getUser().getName();
                        for (int b = 0; b < nicknames.size(); b++) {
                            if (nicknames.get(b).getNumber().getId() == call.getUser().getVirtual_no_id()) {
                                call.getUser().setName(nicknames.get(b).getNick_name());
                                nick_name=nicknames.get(b).getNick_name();
                                break;
                            }
                        }
                        holder.name.setText(nick_name);
                    } else {
                        holder.name.setText(call.getUser().getName());
                    }

                } else {
                    holder.name.setText(call.getUser().getName());
                }


            } else {
                // Callers not in contacts are labelled with their raw virtual number instead of a
                // name.
                holder.name.setText(call.getUser().getVirtual_no());
            }


            holder.date.setText(Utils.getDate(call.getInitiated_at()));

            // Status 0 shows the incoming icon, 1 the missed icon, and any other value the
            // outgoing icon.
            if (call.getStatus() == 0) {
                holder.ivCallStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_incoming_call));
            } else if (call.getStatus() == 1) {
                holder.ivCallStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_missed_call));
            } else {
                holder.ivCallStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_outgoing_call));
            }

            // Type 1 shows the video icon; every other type shows the voice call icon.
            if (call.getType() == 1) {
                holder.ivCallType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_videocam));
            } else {
                holder.ivCallType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_call));
            }
            // The avatar URL is built from the user id, for example HOST +
            // "/uploads/profile_images/42/l.png"; the default user image shows while loading and
            // on error.
            Picasso.with(mContext)
                    .load(KeyValues.HOST + "/uploads/profile_images/" + call.getUser().getId() + "/l.png")
                    .error(R.drawable.user)
                    .placeholder(R.drawable.user)
                    .into(holder.image);
        } catch (Exception ex) {
            // Any exception while filling the row is only printed, and the click listeners below
            // are still attached.
            ex.printStackTrace();
        }
        // Listeners are set again on every bind because recycled views would otherwise keep the
        // position and Call of a row shown earlier.
        holder.btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ChatActivity.class);
                intent.putExtra("user", new Gson().toJson(call.getUser()));
                // The chat screen gets the caller serialised as JSON plus a page value of 1.
                intent.putExtra("page", 1);
                mContext.startActivity(intent);
            }
        });


        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCallRecord(position, call);
            }
        });

        holder.ivCallType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a call of the same type back to this caller through a static method on
                // CallFragment.
                CallFragment.takeCallWithNumber(call.getType(), call.getUser());
            }
        });


        final boolean finalIsContact = isContact;
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The add or block menu appears only for callers not in contacts; returning false
                // leaves the long press unconsumed.
                if (!finalIsContact) {
                    showAlert(call.getUser());
                }
                return false;
            }
        });

        return convertView;
    }

    static class ViewHolder {
        private CircleImageView image;
        private TextView name;
        private TextView date;
        private ImageView ivCallType;
        private ImageView ivCallStatus;
        private SwipeLayout swipeLayout;
        private View btnChat,btnDelete;
    }

    /**
     * Removes by position from the backing list and deletes the matching row from the local
     * database by call id before refreshing.
     */
    private void deleteCallRecord(final int position, Call call) {
        calls.remove(position);
        List<Integer> deleteCall = new ArrayList<>();
        deleteCall.add(call.getId());
        db.deleteCalls(deleteCall);
        notifyDataSetChanged();
    }

    private void showAlert(final User user) {
        final CharSequence[] optionArray = {
                mContext.getResources().getString(R.string.add_contact),
                mContext.getResources().getString(R.string.block_number)};

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
        builder.setTitle(mContext.getResources().getString(R.string.select_option));
        builder.setItems(optionArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is add contact and item 1 is block, matching the order of optionArray.
                if (which == 0) {
                    SaveContactName(user);
                } else if (which == 1) {
                    blockUser(user);
                }
            }
        });

        builder.show();
    }

    private void blockUser(final User user) {
        progressDialog.show();
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(mContext);
        JsonObject jsonObject = new JsonObject();
        // The block request sends the caller's virtual number, not a user id.
        jsonObject.addProperty("number", user.getVirtual_no());
        retrofit2.Call<JsonObject> call = apiInterface.blockVirtualNumber(jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                    if (meta.getCode() == 200) {
                        notifyDataSetChanged();
                        // Removes every call from the blocked number; a-- keeps the index on the
                        // element that shifted into the removed slot, e.g. [X, X, Y] becomes [X,
                        // Y] with a back at 0, then [Y], so no entry is skipped.
                        for (int a = 0; a < calls.size(); a++) {
                            if (calls.get(a).getUser().getVirtual_no().equals(user.getVirtual_no())) {
                                calls.remove(a);
                                a--;
                            }
                        }
                        notifyDataSetChanged();
                        db.deleteCallsByVirtualNumber(user.getVirtual_no());
                        Utils.showToast(mContext, mContext.getResources().getString(R.string.success_update));
                    } else {
                        Utils.showToast(mContext, mContext.getResources().getString(R.string.default_error));
                    }
                } else {
                    Utils.showToast(mContext, mContext.getResources().getString(R.string.default_error));
                }
                // Reached on every response branch, so the dialog closes whatever the status codes
                // were.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                Utils.showToast(mContext, mContext.getResources().getString(R.string.server_error));
                progressDialog.dismiss();
            }
        });
    }

    private void addToContact(final User user,String nickName) {
        progressDialog.show();
        ApiInterface apiService = ApiClient.getAuthenticateApiToken(mContext);
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("number", user.getVirtual_no());
        // The nickname may be an empty string, since SaveContactName only trims the input.
        jsonObject.addProperty("nick_name", nickName);

        retrofit2.Call<JsonObject> call = apiService.addContact(jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                    if (meta.getCode() == 200) {

                        Gson gson = new Gson();
                        JsonObject jsonObject = response.body().get("data").getAsJsonObject();
                        Type type = new TypeToken<Contact>() {
                        }.getType();
                        Contact contact = gson.fromJson(jsonObject, type);

                        // The new contact is appended to the stored contact list, which is created
                        // if none was saved yet, and the list is then written back through Utils.
                        List<Contact> contacts = Utils.getContacts((Activity) mContext);
                        if (contacts == null)
                            contacts = new ArrayList<>();

                        contacts.add(contact);

                        Utils.updateContacts((Activity) mContext, contacts);

                        // Avatar loading runs only when the server returned one, using its small
                        // image in a background task.
                        if (contact.getNumber().getUser().getAvatar() != null) {
                            AsyncTaskLoadImage loadImageTask = new AsyncTaskLoadImage(mContext, contact, 1);
                            loadImageTask.execute(contact.getNumber().getUser().getAvatar().getSmall());
                        }

                        db.addUser(contact);

                        // Marks the number as a contact in the local database so other screens see
                        // the change.
                        db.changeIsContact(contact.getNumber().getNumber(), true);

                        List<Contact> nickname = Utils.getNicknames((Activity) mContext);
                        if (nickname == null)
                            nickname = new ArrayList<>();

                        nickname.add(contact);
                        // The field is replaced so the next getView finds the new nickname and
                        // names the row instead of showing the raw number.
                        nicknames = nickname;
                        Utils.updateNicknames((Activity) mContext, nickname);
                        db.updateUserNickName(contact);

                        notifyDataSetChanged();

                        Utils.showToast(mContext, mContext.getResources().getString(R.string.contact_add_s));
                    } else if (meta.getCode() == 3000) {
                        // Code 3000 shows the server's own message text; other non-200 meta codes
                        // show a generic failure.
                        Utils.showToast(mContext, meta.getMessage());
                    } else {
                        Utils.showToast(mContext, mContext.getResources().getString(R.string.failed));

                    }
                }
                // A non-200 HTTP status shows no message here; only the dialog is closed.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                progressDialog.dismiss();
                Utils.showToast(mContext, mContext.getResources().getString(R.string.server_error));
            }
        });
    }



    private void SaveContactName(final User user) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
        builder.setMessage(getContext().getResources().getString(R.string.edit_name));

        final EditText input = new EditText(getContext());

        builder.setView(input);

        builder.setPositiveButton(getContext().getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The trimmed text is sent as is, then the soft keyboard opened for the dialog's
                // EditText is hidden.
                addToContact(user, input.getText().toString().trim());
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        builder.setNegativeButton(getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

}

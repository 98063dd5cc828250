/*
 * Shows the signed-in user's contacts in a searchable list, with a toolbar button to add a number
 * and a row that shares an invitation. When the view is set up and again on every resume, the
 * shared flag KeyValues.isContactRefreshNeeded picks the load path. getContacts fetches the full
 * list from the server and rewrites the database table, the stored contact list and the stored
 * nicknames. fillContact rebuilds the list from the database alone. addContact posts one number
 * and, on success, appends the new contact to the stored list, the database and the adapter
 * already in the list view.
 */
package com.aldemex.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.aldemex.R;
import com.aldemex.adapters.ContactsAdapter;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.AsyncTaskLoadImage;
import com.aldemex.common.DatabaseHandler;
import com.aldemex.common.KeyValues;
import com.aldemex.common.Utils;
import com.aldemex.model.Contact;
import com.aldemex.model.Meta;
import com.aldemex.model.User;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactFragment extends Fragment implements View.OnClickListener {

    private Toolbar toolbar;
    private TextView tvCustomToolbarTitle, tvEmptyList;
    private ProgressDialog pd;
    private LinearLayout llInvite;
    private User user;

    private ImageButton add;
    private ListView listView;
    private DatabaseHandler db;
    private ContactsAdapter contactsAdapter;
    /**
     * Backs the adapter; fillContact swaps in the database list, while getContacts clears and
     * refills this same list object from the server reply.
     */
    private List<User> users = new ArrayList<>();
    private SearchView search_bar;
    /**
     * Request code that onActivityResult matches to pick out an invitation result.
     */
    private static int REQUEST_INVITE = 111;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, null);
        // Loaded before setUpView, which reads the user's first virtual number for the title.
        user = Utils.getGlobalUser(getActivity());
        setUpView(view);
        return view;

    }

    private void setUpView(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.tb_contacts);
        tvCustomToolbarTitle = (TextView) toolbar.findViewById(R.id.tvCustomToolbarTitle);
        // Needs at least one virtual number, since get(0) throws on an empty list.
        tvCustomToolbarTitle.setText(user.getVirtual_numbers().get(0).getNumber());
        add = (ImageButton) toolbar.findViewById(R.id.ibAdd);
        add.setImageDrawable(getResources().getDrawable(R.drawable.ic_person_add));
        add.setVisibility(View.VISIBLE);
        add.setOnClickListener(this);
        search_bar = (SearchView) toolbar.findViewById(R.id.search_bar);
        search_bar.setQueryHint("Search");
        search_bar.setVisibility(View.VISIBLE);
        listView = (ListView) view.findViewById(R.id.lvContacts);
        tvEmptyList = (TextView) view.findViewById(R.id.tvNoItems);
        // One dialog shared by getContacts and addContact; each shows it before a request and
        // dismisses it in its callbacks.
        pd = Utils.getProgressDialog(getActivity());
        llInvite = (LinearLayout) view.findViewById(R.id.llInvite);
        llInvite.setOnClickListener(this);
        // Created before the load choice below, because both load paths and addContact read or
        // write this database.
        db = new DatabaseHandler(getActivity());
        if (KeyValues.isContactRefreshNeeded)
            getContacts();
        else
            fillContact();

    }

    @Override
    public void onClick(View view) {
        // The two checks are independent, but a clicked view can match only one of them.
        if (view == add)
            addContactAlert();

        if (view == llInvite) {
            Intent intent = null;
            try {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.invitation_title));
                String message = getString(R.string.invitation_message)
                        + " market://details?id="
                        + getActivity().getPackageName();
                intent.putExtra(Intent.EXTRA_TEXT,
                        message);
                // The chooser lets the user pick the sending app; any exception while building or
                // starting it is caught and ignored, so the tap then does nothing.
                startActivity(Intent.createChooser(intent, getString(R.string.invitation_share)));
            } catch (Exception e) {
            }
        }
    }


    private void addContactAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme);
        alertDialogBuilder.setMessage(getResources().getString(R.string.add_contacts));
        final EditText input = new EditText(getActivity());
        // Numeric keyboard, because the value is sent as a phone number.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        // setTextAlignment exists only from API 17, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        // The length filter rejects input past 8 characters, so a ninth digit never appears in the
        // field.
        int maxLength = 8;
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        alertDialogBuilder.setView(input);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Passes the text as typed, possibly empty; addContact performs the emptiness
                // check.
                addContact(input.getText().toString());
            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Sends one number to the server and, on success, records the returned contact in every local
     * store and in the list on screen.
     */
    private void addContact(String phoneNumber) {
        // The reply can arrive after the fragment left its activity, so the callbacks keep this one.
        final Activity activity = getActivity();
        // An empty entry only shows a toast and makes no request.
        if (!phoneNumber.isEmpty()) {
            pd.show();
            ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(getActivity());
            JsonObject jsonObject = new JsonObject();
            // Request body is a JSON object with a single "number" field holding the typed digits.
            jsonObject.addProperty("number", phoneNumber);
            Call<JsonObject> callContacts = apiInterface.addContact(jsonObject);
            callContacts.enqueue(new Callback<JsonObject>() {
                @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // Any HTTP code other than 200 skips all handling and only dismisses the
                    // progress dialog, with no message.
                    if (response.code() == 200) {
                        Meta meta = new Gson().fromJson(response.body().get("meta"),Meta.class) ;
                        // Meta code 200 means the contact was added; codes 3000 and 3001 show the
                        // server's own message; any other code shows a generic failure.
                        if (meta.getCode() == 200) {
                            // An empty list means fillContact hid the list view and showed the
                            // empty text, so swap them before adding the first entry.
                            if (users.size() == 0) {
                                listView.setVisibility(View.VISIBLE);
                                tvEmptyList.setVisibility(View.GONE);
                            }
                            Type contactType = new TypeToken<Contact>() {
                            }.getType();
                            Gson gson = new Gson();
                            Contact contact = gson.fromJson(response.body().get("data").getAsJsonObject(), contactType);

                            // The stored list is null when nothing has been saved yet, so a new
                            // list is started before the contact is appended.
                            List<Contact> tempContacts = Utils.getContacts(activity);
                            if (tempContacts == null)
                                tempContacts = new ArrayList<>();

                            tempContacts.add(contact);
                            Utils.updateContacts(activity, tempContacts);
                            // The small avatar is fetched only when the user has one.
                            if (contact.getNumber().getUser().getAvatar() != null)
                                new AsyncTaskLoadImage(activity, contact, 1).execute(contact.getNumber().getUser().getAvatar().getSmall());
                            db.addUser(contact);
                            // The row is inserted first, then flagged as a contact by its number.
                            db.changeIsContact(contact.getNumber().getNumber(), true);
                            // Copies the number, its id and chat key onto the user, so the list
                            // row holds the same fields the contact carries.
                            User u = contact.getNumber().getUser();
                            u.setVirtual_no(contact.getNumber().getNumber());
                            u.setVirtual_no_id(contact.getNumber().getId());
                            u.setChat_key(contact.getNumber().getChat_key());
                            ((ContactsAdapter) listView.getAdapter()).add(u);
                            Utils.showToast(activity, activity.getResources().getString(R.string.contact_add_s));
                        } else if (meta.getCode() == 3000) {
                            Utils.showToast(activity, meta.getMessage());
                        } else if (meta.getCode() == 3001) {
                            Utils.showToast(activity, meta.getMessage());
                        } else
                            Utils.showToast(activity, activity.getResources().getString(R.string.failed));
                    }
                    // Reached after every HTTP code, so the dialog closes whether or not the
                    // contact was added.
                    pd.dismiss();
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    pd.dismiss();
                    Utils.showToast(activity, activity.getResources().getString(R.string.server_error));
                }
            });

        } else
            Utils.showToast(getActivity(), getResources().getString(R.string.empty_mobile_field));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen reloads from the server while the
        // flag is set and from the database otherwise.
        if (KeyValues.isContactRefreshNeeded)
            getContacts();
        else
            fillContact();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ContentValues", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        if (requestCode == REQUEST_INVITE) {
            if (resultCode == Activity.RESULT_OK) {
                // The ids of the invitations the user sent, logged one per line.
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                for (String id : ids) {
                    Log.d("ContentValues", "onActivityResult: sent invitation " + id);
                }
            }
        }
    }

    /**
     * Rebuilds the list from the database without a network call. It is used when no refresh is
     * needed, when the request fails, when the HTTP or meta code is not 200, or when the server
     * list is empty.
     */
    private void fillContact() {
        // Empties the old list object, which the previous adapter still holds, before the database
        // list takes its place.
        users.clear();
        users = db.getAllUsers();
        // A new adapter on every call, so the search listener below filters this latest one.
        contactsAdapter = new ContactsAdapter(getActivity(), users, 1);
        contactsAdapter.setNotifyOnChange(true);
        listView.setAdapter(contactsAdapter);
        // Each text change filters the current adapter; returning false leaves the SearchView's
        // default handling in place.
        search_bar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                contactsAdapter.getFilter().filter(newText);
                return false;
            }
        });
        // An empty database hides the list and shows the empty-list text instead.
        if (users.size() == 0) {
            listView.setVisibility(View.GONE);
            tvEmptyList.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            tvEmptyList.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the full contact list from the server and replaces the database table and the shown
     * list. A reply that arrives after the fragment left its activity is dropped; the refresh flag
     * then stays set, so the next view asks again.
     */
    public void getContacts() {
        pd.show();
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(getActivity());
        Call<JsonObject> call = apiInterface.getContacts();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Every step below needs the activity, so a reply that arrives after detaching
                // only closes the dialog.
                if (getActivity() == null) {
                    pd.dismiss();
                    return;
                }
                if (response.code() == 200) {

                    Meta meta = new Gson().fromJson(response.body().get("meta"),Meta.class) ;
                    if (meta.getCode() == 200) {
                        // Cleared only on a successful reply; failures leave it set, so the next
                        // view or resume fetches again.
                        KeyValues.isContactRefreshNeeded = false;

                        Type listType = new TypeToken<List<Contact>>() {
                        }.getType();
                        Gson gson = new Gson();
                        List<Contact> contacts = gson.fromJson(response.body().get("data").getAsJsonArray(), listType);
                        // The stored contact list is replaced by the server list as a whole, even
                        // when that list is empty.
                        Utils.updateContacts(getActivity(), contacts);
                        // Gathers only contacts whose nickname is not null, and the stored
                        // nickname list is replaced with exactly these.
                        List<Contact> nickNames = new ArrayList<Contact>();

                        // An empty server list empties the table and the stored nicknames, and the
                        // empty list is shown.
                        if (contacts.size() > 0) {
                            // The table is emptied before the inserts, so contacts removed on the
                            // server do not linger locally.
                            db.deleteDataInContactTable();
                            // Cleared in place, so the adapter shown until now sees the same list
                            // emptied and refilled.
                            users.clear();
                            for (int i = 0; i < contacts.size(); i++) {
                                users.add(contacts.get(i).getNumber().getUser());
                                if (contacts.get(i).getNumber().getUser().getAvatar() != null)
                                    new AsyncTaskLoadImage(getActivity(), contacts.get(i), 1).execute(contacts.get(i).getNumber().getUser().getAvatar().getSmall());
                                db.addUser(contacts.get(i));
                                if (contacts.get(i).getNick_name() != null)
                                    nickNames.add(contacts.get(i));
                            }
                            // Saved only after the loop has gathered every nickname.
                            Utils.updateNicknames(getActivity(), nickNames);
                            contactsAdapter = new ContactsAdapter(getActivity(), users, 1);
                            contactsAdapter.setNotifyOnChange(true);
                            listView.setAdapter(contactsAdapter);
                            search_bar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                @Override
                                public boolean onQueryTextSubmit(String query) {
                                    return false;
                                }

                                @Override
                                public boolean onQueryTextChange(String newText) {
                                    contactsAdapter.getFilter().filter(newText);
                                    return false;
                                }
                            });
                            if (users.size() == 0) {
                                listView.setVisibility(View.GONE);
                                tvEmptyList.setVisibility(View.VISIBLE);
                            } else {
                                listView.setVisibility(View.VISIBLE);
                                tvEmptyList.setVisibility(View.GONE);
                            }
                        } else {
                            // An empty server list empties both the table and the stored
                            // nicknames, then fillContact shows the empty state from the now empty
                            // database.
                            db.deleteDataInContactTable();
                            Utils.updateNicknames(getActivity(), nickNames);
                            fillContact();
                        }

                    } else
                        fillContact();
                } else
                    fillContact();
                // Dismissed after each branch above, including the fallbacks to fillContact.
                pd.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A failed request falls back to the database only while the fragment is still
                // attached.
                if (getActivity() != null)
                    fillContact();
                pd.dismiss();
            }
        });
    }

}

/*
 * Shows and edits the info screen of a group or broadcast conversation that arrives as JSON in the
 * "chat" intent extra. onCreate parses it, and setupView fills the toolbar, header and member
 * list, picking admin or member controls from the "isAdmin" extra. Clicks go through onClick to
 * dialogs that rename the group, change its icon, delete the conversation, or copy, share and
 * revoke its invite link; each server action is an asynchronous API call whose reply updates the
 * view or shows a toast. A new icon comes from the gallery or camera through onActivityResult, is
 * scaled, Base64-encoded into img, and then sent by editGroupDetails together with the current
 * name. Static users, conversationId and activity fields let the static removeUserGroup, which has
 * no instance of its own, reach the most recently created screen.
 */
package com.aldemex;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.aldemex.adapters.ContactsAdapter;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.KeyValues;
import com.aldemex.common.Utils;
import com.aldemex.model.Chat;
import com.aldemex.model.Meta;
import com.aldemex.model.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ViewGroupInfoActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView tvName, tvStatus, tvLink, tvContactName;
    private LinearLayout llEditPic, llLink;
    private ImageButton ibBack, ibAdd, ibDel;
    private ImageView ivBtnEdit, ivContactImage, ivLink;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private ContactsAdapter contactsAdapter;
    /**
     * Shared by every instance because it is static. setupView clears and refills it,
     * ContactsAdapter is built on this same list, and removeUserGroup removes from it, so a
     * removal shows in the list view once notifyDataSetChanged runs.
     */
    private static List<User> users = new ArrayList<User>();
    private ListView listView;
    private Bitmap bitmap;
    /**
     * Holds "noImage" until a picture is picked, and the Base64 JPEG after that. editGroupDetails
     * adds the "icon" property only when img differs from that value. Nothing resets img after an
     * upload, so a later rename sends the same icon again.
     */
    private String img = "noImage";
    private AlertDialog.Builder imgOption;
    private Chat chat;
    /**
     * Records the image source chosen in showImgOptions: 0 is the gallery and 1 is the camera.
     * onRequestPermissionsResult uses it to launch that source once permission arrives. The
     * starting value 2 matches neither branch, so nothing launches before a choice is made.
     */
    private int option = 2;
    private boolean isAdmin;
    /**
     * Kept as a field so the item listener built in linkAlert can dismiss the dialog it belongs
     * to.
     */
    AlertDialog alertDialog;
    /**
     * conversationId and activity are static and are overwritten by every onCreate, so they always
     * refer to the screen created most recently.
     */
    private static int conversationId;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to recognise
     * the reply.
     */
    private final static int PERMISSIONS_REQUEST_TAKE_PHOTO = 124;
    private static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_group_info);
        // Gson turns the "chat" extra into a Chat. If the extra is absent, fromJson returns null
        // and getId below fails, so callers must supply it.
        String chatString = getIntent().getStringExtra("chat");
        isAdmin = getIntent().getBooleanExtra("isAdmin", false);
        chat = new Gson().fromJson(chatString, Chat.class);
        conversationId = chat.getId();
        // Set before setupView, so the adapter's rows can call removeUserGroup with activity
        // already pointing here.
        activity = this;
        setupView();
    }

    /**
     * Binds the views and wires every clickable one to onClick. It then shapes the header by chat
     * type and admin flag, and fills the shared users list for the adapter.
     */
    private void setupView() {
        progressDialog = Utils.getProgressDialog(this);
        toolbar = (Toolbar) findViewById(R.id.tb_group_view);
        tvName = (TextView) toolbar.findViewById(R.id.tvUserName);
        tvName.setText(getResources().getString(R.string.info));
        ibBack = (ImageButton) toolbar.findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);
        // The toolbar's ibMore and ibCall buttons are reused here as the add-participants and
        // delete buttons, with new icons.
        ibAdd = (ImageButton) toolbar.findViewById(R.id.ibMore);
        ibAdd.setImageDrawable(getResources().getDrawable(R.drawable.ic_group_add));
        ibAdd.setOnClickListener(this);
        ibAdd.setVisibility(View.VISIBLE);
        ibDel = (ImageButton) toolbar.findViewById(R.id.ibCall);
        ibDel.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete));
        ibDel.setOnClickListener(this);
        ibDel.setVisibility(View.VISIBLE);
        tvStatus = (TextView) toolbar.findViewById(R.id.tvUserStatus);
        tvStatus.setVisibility(View.GONE);
        ivContactImage = (ImageView) findViewById(R.id.ivContactImage);
        llEditPic = (LinearLayout) findViewById(R.id.llEditPic);
        llLink = (LinearLayout) findViewById(R.id.llLink);
        llEditPic.setOnClickListener(this);
        tvContactName = (TextView) findViewById(R.id.tvContactName);
        ivBtnEdit = (ImageView) findViewById(R.id.ivBtnEdit);
        ivBtnEdit.setOnClickListener(this);
        tvLink = (TextView) findViewById(R.id.tvLink);
        ivLink = (ImageView) findViewById(R.id.ivLink);
        ivLink.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.lvGroup);
        // Tells ContactsAdapter how to render rows: 3 when the caller is an admin and 4 otherwise.
        // The adapter decides what each value means. Non-admins also lose the add button and the
        // link row.
        int type = 3;
        if (!isAdmin) {
            ibAdd.setVisibility(View.GONE);
            llLink.setVisibility(View.GONE);
            type = 4;
        }
        // Type 2 is handled as a group, with a link, a name and a server icon. Type 3 is a
        // broadcast list with no link row. Any other type keeps the header views as the layout
        // defines them.
        if (chat.getType() == 2) {
            // Sets the shared KeyValues.isNewConversation flag to true for group chats only.
            KeyValues.isNewConversation = true;
            tvLink.setText(chat.getLink());
            ibDel.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete));
            tvContactName.setText(chat.getName());
            ivContactImage.setImageDrawable(getResources().getDrawable(R.drawable.group));
            // Only the group branch makes the image clickable, so only groups offer the gallery or
            // camera icon change.
            ivContactImage.setOnClickListener(this);
            // The icon URL depends only on conversationId, so both Picasso caches are bypassed to
            // show an icon that was just uploaded to the same path. The group drawable is shown
            // while loading and if the load fails.
            Picasso.with(this)
                    .load(KeyValues.HOST + "/uploads/conversations/" + conversationId + "/l.png")
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .placeholder(getResources().getDrawable(R.drawable.group))
                    .error(getResources().getDrawable(R.drawable.group))
                    .into(ivContactImage);
        } else if (chat.getType() == 3) {
            llLink.setVisibility(View.GONE);
            ibDel.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete));
            // A broadcast list with no name falls back to the generic broadcast-list label.
            if (chat.getName() != null)
                tvContactName.setText(chat.getName());
            else
                tvContactName.setText(getResources().getString(R.string.text_broadcast_list));
            ivContactImage.setImageDrawable(getResources().getDrawable(R.drawable.broadcast));
        }
        // Clearing first keeps a recreated screen from appending a second copy of the members to
        // the static list.
        users.clear();
        for (int i = 0; i < chat.getInfo().size(); i++) {
            User user = chat.getInfo().get(i).getUser();
            // Each member's User takes the info entry's id as virtual_no_id and its admin flag.
            // removeUserGroup later finds rows to delete by that id.
            user.setVirtual_no_id(chat.getInfo().get(i).getId());
            user.setAdmin(chat.getInfo().get(i).isAdmin());
            users.add(user);
        }
        contactsAdapter = new ContactsAdapter(this, users, type);
        contactsAdapter.notifyDataSetChanged();
        listView.setAdapter(contactsAdapter);
    }

    @Override
    public void onClick(View view) {
        // The checks are separate ifs, but they compare distinct view references, so at most one
        // action runs per click.
        if (view == ibBack)
            finish();
        if (view == ivBtnEdit)
            editName();
        if (view == ibAdd)
            addParticipants();
        if (view == ibDel)
            deleteChatAlert();
        if (view == ivLink)
            linkAlert();
        if (view == ivContactImage)
            showImgOptions();
    }

    /**
     * Asks for a new name in a dialog with a plain EditText. OK passes the raw text to
     * editGroupDetails, which rejects only a zero-length name, so a name of only spaces is sent.
     */
    private void editName() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        alert.setMessage("Please enter group name");
        final EditText input = new EditText(this);
        alert.setView(input);
        alert.setPositiveButton(getResources().getString(R.string.okay),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        editGroupDetails(input.getText().toString());
                    }
                });
        alert.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        alert.show();
    }

    /**
     * Item 0 picks the gallery and item 1 the camera. From Android 6.0, camera and storage
     * permission are checked together. If either is missing, both are requested and the launch
     * waits for onRequestPermissionsResult, guided by option. Request code 2 is the gallery and 0
     * is the camera, as matched in onActivityResult.
     */
    public void showImgOptions() {
        String[] options = {getResources().getString(R.string.gallery), getResources().getString(R.string.camera)};
        imgOption = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        imgOption.setTitle(getResources().getString(R.string.select_option));
        imgOption.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    option = 0;
                } else if (which == 1) {
                    option = 1;
                }
                // Before Android 6.0 permissions are granted at install, so the chosen source
                // launches at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
                    //check permission to acces storage and camera. if it is true launch function else ask for permission
                    if (!hasPermissions(ViewGroupInfoActivity.this, PERMISSIONS)) {
                        ActivityCompat.requestPermissions(ViewGroupInfoActivity.this, PERMISSIONS, PERMISSIONS_REQUEST_TAKE_PHOTO);
                    } else {
                        if (which == 0) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(intent, 2);
                        } else if (which == 1) {
                            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                            startActivityForResult(cameraIntent, 0);
                        }
                    }
                } else {
                    //if it is a version older than 6.0 just launch function
                    if (which == 0) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intent, 2);
                    } else if (which == 1) {
                        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(cameraIntent, 0);
                    }
                }
            }
        });
        imgOption.show();
    }

    /**
     * Passes the whole chat as JSON to AddGroupActivity in "addParticipants" mode, then finishes
     * this screen so that it is rebuilt from fresh data if opened again.
     */
    private void addParticipants() {
        Intent intent = new Intent(this, AddGroupActivity.class);
        intent.putExtra("type", "addParticipants");
        intent.putExtra("chat", new Gson().toJson(chat));
        startActivity(intent);
        finish();
    }

    /**
     * Used both for renaming and for icon uploads. The icon path passes chat's current name, so
     * the server always receives a name along with the icon. An empty name shows a toast and
     * returns before the progress dialog appears.
     */
    private void editGroupDetails(String name) {
        if (name.isEmpty()) {
            Utils.showToast(this, getResources().getString(R.string.empty_name_field));
            return;
        }
        // Shown before the request is queued and dismissed in both callbacks, so it closes whether
        // the call succeeds, is refused, or fails to connect.
        progressDialog.show();
        final ApiInterface apiService = ApiClient.getAuthenticateApiToken(this);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("conversation_id", conversationId);
        jsonObject.addProperty("name", name);
        if (!img.equals("noImage"))
            jsonObject.addProperty("icon", img);
        Call<JsonObject> call = apiService.editGroup(jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Success needs HTTP 200 and a meta code of 200 in the body. If either is missing,
                // default_error is shown and the view stays as it was.
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    JsonElement meta = response.body().get("meta");
                    Meta metaClass = gson.fromJson(meta, Meta.class);
                    if (metaClass.getCode() == 200) {
                        // The new icon is read back from the server path rather than from the
                        // local bitmap, bypassing caches as setupView does.
                        if (!img.equals("noImage")) {
                            Picasso.with(ViewGroupInfoActivity.this)
                                    .load(KeyValues.HOST + "/uploads/conversations/" + conversationId + "/l.png")
                                    .networkPolicy(NetworkPolicy.NO_CACHE)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .placeholder(getResources().getDrawable(R.drawable.group))
                                    .into(ivContactImage);
                        }
                        tvContactName.setText(name);
                        // Keeping chat in step means later icon uploads and addParticipants send
                        // the new name rather than the old one.
                        chat.setName(name);
                        Utils.showToast(ViewGroupInfoActivity.this, getResources().getString(R.string.success_update));
                    } else {
                        Utils.showToast(ViewGroupInfoActivity.this, getResources().getString(R.string.default_error));
                    }
                } else {
                    Utils.showToast(ViewGroupInfoActivity.this, getResources().getString(R.string.default_error));
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Utils.showToast(ViewGroupInfoActivity.this, getResources().getString(R.string.server_error));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * This method is static, so it works only through the static activity and conversationId
     * fields, which are set by the most recent onCreate. The request is asynchronous, so its
     * outcome is known only in the reply: on success the member's row leaves the list there.
     */
    public static void removeUserGroup(final int virNoId, int position) {
        final ApiInterface apiService = ApiClient.getAuthenticateApiToken(activity);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("conversation_id", conversationId);
        // The server takes a list of participants, so the single virtual number id is wrapped as a
        // one-element list, e.g. [42]. The position argument is not sent.
        List<Integer> list = new ArrayList<Integer>();
        list.add(virNoId);
        jsonObject.add("participants", new Gson().toJsonTree(list));
        Call<JsonObject> call = apiService.removeParticipants(jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    JsonElement meta = response.body().get("meta");
                    Meta metaClass = gson.fromJson(meta, Meta.class);
                    if (metaClass.getCode() == 200) {
                        JsonElement data = response.body().get("data");
                        Chat chatObj = gson.fromJson(data, Chat.class);
                        // Passes the numbers from the chat returned in "data" to
                        // ChatActivity.alterInfo, so that screen receives the server's updated
                        // participant numbers.
                        ChatActivity.alterInfo(chatObj.getNumbers());
                        // Removes the first row whose virtual_no_id matches and then stops. If no
                        // row matches, the list is unchanged, but the success toast still appears.
                        for (int i = 0; i < users.size(); i++) {
                            if (users.get(i).getVirtual_no_id() == virNoId) {
                                users.remove(i);
                                break;
                            }
                        }
                        ((ViewGroupInfoActivity) activity).contactsAdapter.notifyDataSetChanged();
                        Utils.showToast(activity, activity.getResources().getString(R.string.success_update));
                    } else {
                        Utils.showToast(activity, activity.getResources().getString(R.string.default_error));
                    }
                } else {
                    Utils.showToast(activity, activity.getResources().getString(R.string.default_error));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Utils.showToast(activity, activity.getResources().getString(R.string.server_error));
            }
        });
    }

    /**
     * Asks for confirmation first. Only OK reaches deleteChat, and Cancel closes the dialog
     * without a request.
     */
    private void deleteChatAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage(getResources().getString(R.string.delete_group));
        builder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteChat();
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
     * Identifies the caller by the first virtual number of the global user and sends this chat's
     * id as a one-element conversation_ids list.
     */
    private void deleteChat() {
        final ApiInterface apiService = ApiClient.getAuthenticateApiToken(this);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("my_virtual_number_id", Utils.getGlobalUser(this).getVirtual_numbers().get(0).getId());
        List<Integer> list = new ArrayList<Integer>();
        list.add(chat.getId());
        jsonObject.add("conversation_ids", new Gson().toJsonTree(list));
        Call<JsonObject> call = apiService.deleteConversations(jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    JsonElement meta = response.body().get("meta");
                    Meta metaClass = gson.fromJson(meta, Meta.class);
                    if (metaClass.getCode() == 200) {
                        // On success, HomeActivity starts with CLEAR_TOP. If an instance is
                        // already in the task, the activities above it, this one included, are
                        // removed.
                        Intent intent = new Intent(ViewGroupInfoActivity.this, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        Utils.showToast(ViewGroupInfoActivity.this, getResources().getString(R.string.success_delete));
                    } else {
                        Utils.showToast(ViewGroupInfoActivity.this, getResources().getString(R.string.default_error));
                    }
                } else {
                    Utils.showToast(ViewGroupInfoActivity.this, getResources().getString(R.string.default_error));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Utils.showToast(activity, activity.getResources().getString(R.string.server_error));
            }
        });
    }

    /**
     * Offers copy, share and revoke for the invite link. Because the dialog is not cancelable and
     * has no buttons, only choosing an item closes it, and each choice dismisses it after its
     * action runs.
     */
    private void linkAlert() {
        CharSequence[] items = new CharSequence[]{getResources().getString(R.string.copy_link), getResources().getString(R.string.share_link), getResources().getString(R.string.revoke_link)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getResources().getString(R.string.select_number));
        builder.setInverseBackgroundForced(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    copyLink();
                } else if (which == 1) {
                    shareLink();
                } else if (which == 2) {
                    revokeLink();
                }
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Puts chat's current link on the clipboard as plain text. After revokeLink succeeds, this is
     * the new link.
     */
    private void copyLink() {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText("test", chat.getLink());
        clipboard.setPrimaryClip(clip);
        Utils.showToast(this, getResources().getString(R.string.copy_clipboard));
    }

    /**
     * Offers the link through a system chooser for text/plain ACTION_SEND. Any exception is
     * printed, and the screen stays as it was.
     */
    private void shareLink() {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, chat.getLink());
            startActivity(Intent.createChooser(share, getString(R.string.invitation_share)));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks the server to replace the group's invite link, using the caller's first virtual number
     * and this conversation's id.
     */
    private void revokeLink() {
        final ApiInterface apiService = ApiClient.getAuthenticateApiToken(this);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("my_virtual_number_id", Utils.getGlobalUser(this).getVirtual_numbers().get(0).getId());
        jsonObject.addProperty("conversation_id", chat.getId());
        Call<JsonObject> call = apiService.revokeGroupLink(jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    JsonElement meta = response.body().get("meta");
                    Meta metaClass = gson.fromJson(meta, Meta.class);
                    if (metaClass.getCode() == 200) {
                        JsonElement data = response.body().get("data");
                        // The whole chat is replaced by the server's copy, so name, link and
                        // members now come from the response. Only the link text is refreshed on
                        // screen.
                        chat = gson.fromJson(data, Chat.class);
                        tvLink.setText(chat.getLink());
                        Utils.showToast(ViewGroupInfoActivity.this, getResources().getString(R.string.success_update));
                    } else {
                        Utils.showToast(ViewGroupInfoActivity.this, getResources().getString(R.string.default_error));
                    }
                } else {
                    Utils.showToast(ViewGroupInfoActivity.this, getResources().getString(R.string.default_error));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Utils.showToast(activity, activity.getResources().getString(R.string.server_error));
            }
        });
    }

    /**
     * Both successful paths store the image in bitmap and img and then call editGroupDetails with
     * the current name. A cancelled pick returns another result code and changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the camera, which returns a small bitmap in the "data" extra rather
        // than a file.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            bitmap = (Bitmap) data.getExtras().get("data");
            img = encodeTobase64(bitmap);
            editGroupDetails(chat.getName());
        }
        // Request code 2 is the gallery. The picked URI is downscaled by decodeUri before
        // encoding, unlike the camera thumbnail.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = data.getData();
            try {
                // A file that is no picture decodes to null and leaves the icon as it was.
                Bitmap picked = decodeUri(selectedImageUri);
                if (picked != null) {
                    bitmap = picked;
                    img = encodeTobase64(bitmap);
                    editGroupDetails(chat.getName());
                }
            } catch (IOException e) {
                // An unreadable URI, for example, ends here with the default error toast, and img
                // keeps its earlier value.
                e.printStackTrace();
                Utils.showToast(this, getResources().getString(R.string.default_error));
            }
        }
    }

    /**
     * Decodes in two passes. The first reads only the dimensions, and the second decodes with a
     * power-of-two sample size. Halving continues while both halved sides stay at least 1000, so
     * images up to 1999 px on either side decode at full size. If the bounds cannot be read,
     * outWidth is -1, scale stays 1 and the second decode returns null.
     */
    private Bitmap decodeUri(Uri selectedImage) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
            BitmapFactory.decodeStream(in, null, o);
        }
        final int REQUIRED_SIZE = 1000;
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while (true) {
            // Example: 4000x3000 halves once to 2000x1500 with scale 2. The next halves would be
            // 1000x750, and 750 is below 1000, so the loop stops and the image decodes at about
            // 2000x1500.
            if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        // The stream is opened a second time because the bounds-only pass above has already
        // consumed the first one. Each stream is closed once decoded.
        try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
            return BitmapFactory.decodeStream(in, null, o2);
        }
    }

    /**
     * Compresses at JPEG quality 100 and encodes with NO_WRAP, so the result is one line with no
     * newlines and can go straight into a JSON string property.
     */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b, Base64.NO_WRAP);
        return imageEncoded;
    }

    /**
     * Only grantResults[0] is checked. Results come back in request order, so that is the camera
     * permission. If it is denied, nothing launches and no message is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_TAKE_PHOTO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (option == 0) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, 2);
                } else if (option == 1) {
                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(cameraIntent, 0);
                }
            }
        }
    }

    /**
     * Returns true below Android 6.0, or when context or permissions is null. Otherwise it returns
     * false at the first permission not yet granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        exitAppAnimate();
    }

    /**
     * getRunningTasks lists tasks newest first, but only the entry at index 1 is acted on. If its
     * base activity's short component string contains this app's package name, finishAffinity
     * closes this activity and those below it with the same affinity, and the loop stops.
     */
    private void exitAppAnimate() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        for (int i = 0; i < taskInfo.size(); i++) {
            int test = taskInfo.get(i).baseActivity.toShortString().indexOf(this.getPackageName());
            if (i == 1 && taskInfo.get(i).baseActivity.toShortString().indexOf(this.getPackageName()) > -1) {
                finishAffinity();
                break;
            }
        }
    }
}

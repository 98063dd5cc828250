/*
 * Shows a list of chat messages as rows, each placed left or right by comparing its sender id with
 * userId (mirrored for Arabic, Urdu and Persian) and given a sender name in group chats. For
 * messages of types 2 and 4, getView reads the file details from the message URL, checks for a
 * local copy under external storage and derives a status. That status picks the icon and what a
 * tap does: open the file, start DownloadService or show an error. Selection is held in two static
 * structures, a position map and a list of unique keys, that selectView keeps in step.
 * ChatActivity is told when multi-select starts and ends, and outside code reads the selection
 * through the static getters.
 */
package com.aldemex.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.aldemex.ChatActivity;
import com.aldemex.R;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.DownloadService;
import com.aldemex.common.KeyValues;
import com.aldemex.common.Utils;
import com.aldemex.model.Message;
import com.aldemex.model.Meta;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatMessageAdapter extends ArrayAdapter<Message> {

    /**
     * Static, so every instance of the adapter and any caller of the static getters share one map.
     * Its keys are list positions, not message ids, so they must be shifted whenever rows are
     * inserted ahead of them, as append does.
     */
    private static SparseBooleanArray mSelectedItemsIds;
    private Context mContext;
    private List<Message> messages;
    /**
     * userId is compared with each message's sender id to decide whether a row is the user's own
     * message.
     */
    int mode, userId;
    private boolean isGroup;
    private DetailListener detailListener;
    private boolean isMultiSelect;
    /**
     * Read once when the adapter is built, so a later locale change does not flip bubble alignment
     * until a new adapter is created.
     */
    Locale currentLocale = Locale.getDefault();
    /**
     * Unique keys of the selected messages, kept in the same order as the selections were made.
     * selectView updates it together with mSelectedItemsIds.
     */
    private static List<String> ids = new ArrayList<>();

    public interface DetailListener {
    }

    /**
     * The constructor resets the static selection, so a new adapter starts with nothing selected
     * even if an older one had rows selected.
     */
    public ChatMessageAdapter(Context mContext, List<Message> messages, int userId, int mode, boolean isGroup) {
        // The same list object is handed to ArrayAdapter, so its add and addAll write into
        // messages; append depends on this.
        super(mContext, R.layout.activity_chat, messages);
        this.mContext = mContext;
        this.messages = messages;
        this.mode = mode;
        this.userId = userId;
        this.isGroup = isGroup;
        mSelectedItemsIds = new SparseBooleanArray();
        ids.clear();
        isMultiSelect = false;
    }


    public void setDetailListener(DetailListener detailListener) {
        this.detailListener = detailListener;
    }

    @Override
    public int getCount() {
        // The count comes from the list the adapter was built with, so outside changes to that
        // list appear after notifyDataSetChanged.
        return messages.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A holder is created only when a row is inflated. Recycled rows keep the previous
        // message's visibility, listeners and image, so each branch below must set them again.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_chat_message, null);
            ViewHolder ch = new ViewHolder();
            ch.message = (TextView) v.findViewById(R.id.tvChatMessage);
            ch.seen = (TextView) v.findViewById(R.id.tvChatSeen);
            ch.date = (TextView) v.findViewById(R.id.tvChatDate);
            ch.llChatMessage = (LinearLayout) v.findViewById(R.id.llChatMessage);
            ch.ivOther = v.findViewById(R.id.ivBtnOther);
            ch.pbDownloadProgress = v.findViewById(R.id.pbDownloadProgress);
            ch.ivImage = v.findViewById(R.id.ivImage);
            ch.name = v.findViewById(R.id.tvChatSender);
            v.setTag(ch);
        }
        final ViewHolder holder = (ViewHolder) v.getTag();
        final Message message = messages.get(position);

        // Type 5 rows are centred with the default background and show only text. The click and
        // long-click handlers leave them out of selection.
        if (message.getType() == 5) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            holder.llChatMessage.setLayoutParams(params);
            holder.llChatMessage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.chat_message_default));
            holder.message.setText(message.getMessage());
            holder.message.setVisibility(View.VISIBLE);
            holder.date.setVisibility(View.GONE);
            holder.ivImage.setVisibility(View.GONE);
            holder.ivOther.setVisibility(View.GONE);
            holder.pbDownloadProgress.setVisibility(View.GONE);
            holder.name.setVisibility(View.GONE);
            // Clears any listener left on a recycled row by an earlier file or text message.
            holder.llChatMessage.setOnClickListener(null);

        } else {
            holder.date.setVisibility(View.VISIBLE);
            holder.name.setVisibility(View.VISIBLE);
            boolean isOwn;
            // Right-to-left languages mirror the bubble alignment
            if ("ar".equals(currentLocale.getLanguage()) || "ur".equals(currentLocale.getLanguage()) || "fa".equals(currentLocale.getLanguage())) {
                // Another user's message gets chat_background_one and the user's own gets
                // chat_background_two. Only the side is mirrored for right-to-left languages.
                if (messages.get(position).getUser().getId() != userId) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.RIGHT;
                    holder.llChatMessage.setLayoutParams(params);
                    holder.llChatMessage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.chat_background_one));
                    isOwn = false;
                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.LEFT;
                    holder.llChatMessage.setLayoutParams(params);
                    holder.llChatMessage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.chat_background_two));
                    isOwn = true;
                }
            } else {
                if (messages.get(position).getUser().getId() != userId) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.LEFT;
                    holder.llChatMessage.setLayoutParams(params);
                    holder.llChatMessage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.chat_background_one));
                    isOwn = false;
                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.RIGHT;
                    holder.llChatMessage.setLayoutParams(params);
                    holder.llChatMessage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.chat_background_two));
                    isOwn = true;
                }
            }

            // The sender's name is shown only in group chats and only for other people's messages.
            if (isGroup && !isOwn) {
                holder.name.setText(messages.get(position).getUser().getName());
                holder.name.setVisibility(View.VISIBLE);
            } else {
                holder.name.setVisibility(View.GONE);
            }

            // For these types the message text is a URL whose query carries original_file_name,
            // type and Expires. Expires is compared in seconds: with Expires=1000 and a current
            // time of 2000 s, another user's message with no local file gets status 4.
            if (message.getType() == 2 || message.getType() == 4) {
                holder.message.setVisibility(View.GONE);
                Uri uri = Uri.parse(message.getMessage());
                String contentFilename = "";
                long expires = 0;
                String type = "";
                // The parameters are read in order. If Expires is missing or not a number, parsing
                // throws, expires stays 0 and the file counts as never expiring, while the values
                // read before it are kept. A missing type counts as an empty one.
                try {
                    contentFilename = uri.getQueryParameter("original_file_name");
                    type = uri.getQueryParameter("type");
                    expires = Long.parseLong(uri.getQueryParameter("Expires"));
                } catch (Exception e) {
                }
                if (type == null) {
                    type = "";
                }
                holder.message.setText(contentFilename);
                // Only the last path segment is kept, so "a/b/c.jpg" becomes "c.jpg". A missing
                // name gives null, and the path then ends in "null".
                final String fileName = baseName(contentFilename);
                final String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + KeyValues.folder_main + File.separator + fileName;
                final File file = new File(filePath);
                // Status is derived again on every bind. A local file always gives 2. Without one,
                // own messages get 5. Other people's messages get 4 once Expires is nonzero and in
                // the past, and otherwise 0, or keep 3 after a failed download.
                if (isOwn) {
                    if (!file.exists()) {
                        message.setStatus(5);
                    } else {
                        message.setStatus(2);
                    }
                } else {
                    if (expires < System.currentTimeMillis() / 1000L && expires != 0) {
                        if (!file.exists()) {
                            message.setStatus(4);
                        } else {
                            message.setStatus(2);
                        }
                    } else if (!file.exists()) {
                        if (message.getStatus() != 3) {
                            message.setStatus(0);
                        }
                    } else {
                        message.setStatus(2);
                    }
                }
                int status = message.getStatus();
                // Status 0 shows a download icon and status 3 a retry icon. Other statuses hide
                // the button. The progress bar is hidden on every bind and is shown only by the
                // tap handler below.
                if (status == 0 || status == 3) {
                    if (status == 0) {
                        holder.ivOther.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_file_download));
                    } else {
                        holder.ivOther.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_replay));
                    }
                    holder.ivOther.setVisibility(View.VISIBLE);
                    holder.pbDownloadProgress.setVisibility(View.GONE);
                } else {
                    holder.ivOther.setVisibility(View.GONE);
                    holder.pbDownloadProgress.setVisibility(View.GONE);
                }
                // Statuses 0, 4 and 5 have no local file, so a placeholder is drawn for the kind
                // of file. Otherwise videos and images are loaded from the file itself, with the
                // placeholder used on error. Matching is by substring, so "video/mp4" counts as
                // video.
                if (status == 0 || status == 4 || status == 5) {
                    if (type.contains("video")) {
                        Glide.with(mContext).load(R.drawable.default_video).into(holder.ivImage);
                    } else if (type.contains("image")) {
                        Glide.with(mContext).load(R.drawable.default_image).into(holder.ivImage);
                    } else {
                        Glide.with(mContext).load(R.drawable.default_file).into(holder.ivImage);
                    }
                } else {
                    if (type.contains("video")) {
                        Glide.with(mContext).load(file).apply(new RequestOptions().placeholder(R.drawable.default_video).error(R.drawable.default_video)).into(holder.ivImage);
                    } else if (type.contains("image")) {
                        Glide.with(mContext).load(file).apply(new RequestOptions().placeholder(R.drawable.default_image).error(R.drawable.default_image)).into(holder.ivImage);
                    } else {
                        Glide.with(mContext).load(R.drawable.default_file).into(holder.ivImage);
                    }
                }
                holder.ivImage.setVisibility(View.VISIBLE);
                holder.llChatMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In multi-select a tap toggles selection instead of opening or
                        // downloading the file.
                        if (isMultiSelect) {
                            if (message.getType() != 5) {
                                toggleSelection(position, message);
                            }
                        } else {
                            // The file is shared through FileProvider with the authority package
                            // name + ".provider". If no MIME type is found or no app can open the
                            // file, the exception is caught and a toast is shown.
                            if (message.getStatus() == 2) {
                                try {
                                    Uri fileUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(fileUri, getMimeType(filePath));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    mContext.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Utils.showToast(mContext, "Cannot open file.");
                                }
                            } else if (message.getStatus() == 0 || message.getStatus() == 3) {
                                // The service gets the URL, the message id and the row position.
                                // That position is the same index changeMessage takes. The row
                                // switches to the progress bar right away.
                                Intent i = new Intent(mContext, DownloadService.class);
                                i.putExtra("url", message.getMessage());
                                i.putExtra("id", message.getId());
                                i.putExtra("position", position);
                                mContext.startService(i);
                                holder.ivOther.setVisibility(View.GONE);
                                holder.pbDownloadProgress.setVisibility(View.VISIBLE);
                            } else {
                                // Statuses 4 and 5 mean there is no local file and nothing to
                                // fetch, so only an error toast is shown.
                                Utils.showToast(mContext, mContext.getString(R.string.files_error));
                            }
                        }
                    }
                });
            } else {
                // Text rows do nothing but toggle selection on a tap, whether or not multi-select
                // is active.
                holder.message.setVisibility(View.VISIBLE);
                holder.message.setText(message.getMessage());
                holder.ivOther.setVisibility(View.GONE);
                holder.ivImage.setVisibility(View.GONE);
                holder.llChatMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (message.getType() != 5) {
                            toggleSelection(position, message);
                        }
                    }
                });
            }
        }
        // The date is set for every row, including type 5, where the date view is hidden.
        holder.date.setText(Utils.getDate(message.getCreated_at()));


        // A long click on any message except type 5 turns on multi-select, selects or deselects
        // this row and tells ChatActivity to enter delete mode.
        holder.llChatMessage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (message.getType() != 5) {
                    isMultiSelect = true;
                    toggleSelection(position, message);
                    ChatActivity.onMultiDeleteMessages(true);
                }
                return false;
            }
        });

        // The highlight comes from the position map. It is cleared on rows that are not selected
        // so recycled views don't keep it.
        if (!mSelectedItemsIds.get(position)) {
            v.setBackground(null);
        } else {
            v.setBackgroundResource(R.color.light_gray);
        }
        return v;
    }

    /**
     * Flips the current state of this position and passes the message's unique key so both
     * selection structures change together.
     */
    public void toggleSelection(int position, Message message) {
        selectView(position, !mSelectedItemsIds.get(position), message.getUnique_key());
    }

    /**
     * Replaces the position map, empties the ids list and ends multi-select.
     */
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        ids.clear();
        isMultiSelect = false;
        ChatActivity.onMultiDeleteMessages(false);
        notifyDataSetChanged();
    }

    /**
     * Adding puts the position in the map and appends the key. Removing deletes the position and
     * the first matching key. When the count reaches zero, multi-select ends and ChatActivity is
     * told to leave delete mode.
     */
    public void selectView(int position, boolean value, String uniqueKey) {
        if (value) {
            mSelectedItemsIds.put(position, value);
            ids.add(uniqueKey);
        } else {
            mSelectedItemsIds.delete(position);
            ids.remove(uniqueKey);
        }
        if (getSelectedCount() == 0) {
            isMultiSelect = false;
            ChatActivity.onMultiDeleteMessages(false);
        }
        Log.d("dshfbshjd", ids.toString() + "");
        notifyDataSetChanged();
    }

    /**
     * The count is the number of selected positions in the shared static map.
     */
    public static int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Returns the live list, not a copy, so callers see later selections and removeSelection
     * clearing it.
     */
    public static List<String> getSelectedList() {
        return ids;
    }

    /**
     * Returns the live position map. removeSelection and append replace it, so a reference taken
     * earlier goes stale.
     */
    public static SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    @Override
    public void add(Message object) {
        // Appends at the end of the shared list and redraws.
        this.messages.add(object);
        notifyDataSetChanged();
    }

    /**
     * New messages are placed ahead of the existing ones, in reverse order. For example, [a,b]
     * plus [c,d] becomes [b,a], then [b,a,c,d], then [d,c,a,b]. This works because
     * ArrayAdapter.addAll writes into the same list as messages. Selected positions move down by the
     * number of messages placed ahead of them.
     */
    public void append(List<Message> newMessages) {
        SparseBooleanArray shifted = new SparseBooleanArray();
        for (int i = 0; i < mSelectedItemsIds.size(); i++) {
            shifted.put(mSelectedItemsIds.keyAt(i) + newMessages.size(), true);
        }
        mSelectedItemsIds = shifted;
        Collections.reverse(this.messages);
        addAll(newMessages);
        Collections.reverse(this.messages);
        notifyDataSetChanged();
    }

    /**
     * Sends {"status": n} for message id through changeMessageStatus on the authenticated client.
     * The response meta is parsed, but a success does not change any state in this adapter.
     */
    private void updateStatus(final int id, final int status) {
        ApiInterface endPoints = ApiClient.getAuthenticateApiToken(mContext);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("status", status);
        Call<JsonObject> call = endPoints.changeMessageStatus(id, jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                if (response.code() == 200 && meta.getCode() == 200) {
                    Gson gson = new Gson();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d("error", "" + t.toString());
            }
        });
    }

    /**
     * Caches the row's view lookups in the row's tag so findViewById runs only on inflate.
     */
    static class ViewHolder {
        private TextView message;
        private TextView seen;
        private LinearLayout llChatMessage;
        private TextView date;
        private ProgressBar pbDownloadProgress;
        private ImageView ivOther;
        private ImageView ivImage;
        private TextView name;
    }

    /**
     * Records a download result for a position: 2 for success, 3 for failure. It does not redraw.
     * On the next bind, 2 stays only if the file exists, and 3 is kept only while there is no file
     * and Expires has not passed. An out-of-range position is caught and only printed.
     */
    public void changeMessage(int position, boolean success) {
        try {
            final Message message = messages.get(position);
            if (success) {
                message.setStatus(2);
            } else {
                message.setStatus(3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes null through, so getView's parse fallback still works when there is no file name.
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    /**
     * Looks up the MIME type from the path's extension, so "/x/photo.jpg" gives "jpg" and then
     * "image/jpeg". An unknown or empty extension gives null.
     */
    private static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

}

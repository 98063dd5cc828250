/*
 * Lists social media providers with their avatar, name and current link, and lets the user set a
 * link by tapping a row. A tap opens a dialog with a text field. saveLink sends a non-blank entry
 * to the server with the provider id. On success, the returned user replaces the global user and
 * the row is redrawn with the new link. The Context must be an Activity, because saveLink casts it
 * to store that user.
 */
package com.aldemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.aldemex.R;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.Utils;
import com.aldemex.model.Meta;
import com.aldemex.model.SocialMediaProvider;
import com.aldemex.model.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SocialMediaProviderAdapter extends ArrayAdapter<SocialMediaProvider> {

    /**
     * The same list handed to ArrayAdapter; getView reads rows from it by position and saveLink
     * writes back into it.
     */
    private List<SocialMediaProvider> list;
    private Context mContext;

    public SocialMediaProviderAdapter(Context context, List<SocialMediaProvider> list) {
        super(context, R.layout.fragment_chats, list);
        mContext = context;
        this.list = list;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Child views are looked up once per new row, and recycled rows reuse the holder kept
            // in their tag.
            convertView = inflater.inflate(R.layout.item_media_provider, null);

            final ViewHolder holder = new ViewHolder();
            holder.image = convertView.findViewById(R.id.ivChatImage);
            holder.name = convertView.findViewById(R.id.tvChatName);
            holder.link = convertView.findViewById(R.id.tvChatMessage);

            convertView.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();
        // The provider and position are captured by the click listener, so each row's dialog acts
        // on its own entry.
        final SocialMediaProvider provider = list.get(position);

        // The image placeholder shows while loading and stays if the avatar fails to load.
        Picasso.with(mContext).load(provider.getAvatar()).error(R.drawable.image_placeholder)
                .placeholder(R.drawable.image_placeholder).into(holder.image);

        holder.name.setText(provider.getName());

        // A null link shows no text, so a recycled row drops the link it showed before.
        holder.link.setText(provider.getLink());

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert(provider, position);
            }
        });
        return convertView;
    }

    static class ViewHolder {
        private TextView name;
        private ImageView image;
        private TextView link;
    }

    private void showAlert(final SocialMediaProvider provider, final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
        builder.setMessage(mContext.getResources().getString(R.string.social_add) + " : " + provider.getName());
        final EditText input = new EditText(mContext);
        // Text alignment exists only from API 17, so older devices keep the default alignment.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        builder.setView(input);

        builder.setPositiveButton(mContext.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Blank or whitespace-only input shows a toast and sends nothing. Other input is
                // sent as typed, without trimming.
                if(input.getText().toString().trim().isEmpty()) {
                    Utils.showToast(mContext, mContext.getResources().getString(R.string.empty_field));
                } else {
                    saveLink(input.getText().toString(), pos, provider);
                }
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

    private void saveLink(final String link, final int pos, final SocialMediaProvider provider) {
        ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(mContext);
        JsonObject json = new JsonObject();
        json.addProperty("provider_id", provider.getProvider_id());
        json.addProperty("link", link);
        Call<JsonObject> call = apiInterface.updateSocialLink(json);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Success needs HTTP 200 and a meta code of 200. Meta code 1000 shows the
                // invalid-link message, and any other code shows the default error.
                if(response.code() == 200) {
                    Gson gson = new Gson();
                    Meta meta = gson.fromJson(response.body().get("meta"), Meta.class);
                    if(meta.getCode() == 200) {
                        // The response's data object is parsed as the updated user and stored as
                        // the global user.
                        User user = gson.fromJson(response.body().get("data"), User.class);
                        Utils.updateGlobalUser((Activity) mContext, user);
                        SocialMediaProvider current = list.get(pos);
                        // The new link is stored on the tapped provider, and notifyDataSetChanged
                        // redraws the row so it shows the link.
                        provider.setLink(link);
                        list.set(pos, current);
                        notifyDataSetChanged();
                        Utils.showToast(mContext, mContext.getResources().getString(R.string.success_update));
                    } else if(meta.getCode() == 1000) {
                        Utils.showToast(mContext, mContext.getResources().getString(R.string.link_invalid));
                    } else {
                        Utils.showToast(mContext, mContext.getString(R.string.default_error));
                    }
                } else {
                    Utils.showToast(mContext, mContext.getString(R.string.default_error));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure shows the server error, and the row keeps its old link.
                Utils.showToast(mContext, mContext.getResources().getString(R.string.server_error));
            }
        });
    }
}

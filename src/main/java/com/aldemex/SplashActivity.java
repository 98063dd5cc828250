/*
 * Decides which screen opens at launch, using the stored user, the stored access token and any
 * deep link that started the activity. Without a token, it routes to login or registration from
 * the stored user's completion step. With a token and a connection, it fetches the user from the
 * API, moves the last-used virtual number to the front, saves the user and opens home. When a
 * group link was opened, it first asks the server to validate the group key. The fields url and
 * isGroupLink are set in onCreate and read later inside the asynchronous user-details callback.
 */
package com.aldemex;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.AsyncLoadUserImage;
import com.aldemex.common.ConnectivityReceiver;
import com.aldemex.common.KeyValues;
import com.aldemex.common.TelefonApplication;
import com.aldemex.common.Utils;
import com.aldemex.model.Chat;
import com.aldemex.model.Meta;
import com.aldemex.model.User;

import java.net.URL;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

//This is Splash Activity
//On Splash screen authentication has been checked
public class SplashActivity extends FragmentActivity implements ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Stored user read from preferences in onCreate and used only to choose the route when no
     * access token exists.
     */
    User user;
    /**
     * Deep-link address rebuilt in onCreate, whose path later supplies the group key.
     */
    private URL url = null;
    /**
     * Static, so it outlives the instance; onCreate resets it on every launch so a stale link is
     * not reused.
     */
    private static boolean isGroupLink = false;
    /**
     * Last connectivity state, written by checkConnection and by the connectivity listener
     * callback.
     */
    private static boolean isNetworkOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_splash);

        //Deep linking for group links
        isGroupLink = false;  // A flag that trigger deep linking code
        // The intent's action and data decide whether this launch came from a view link or from
        // the launcher.
        Intent intent = getIntent();
        Uri data = intent.getData();
        String action = intent.getAction();
        try {
            if (Intent.ACTION_VIEW.equals(action)) {
                // Only scheme, host and path are kept; port, query and fragment are dropped. If
                // the intent has no data, or the URL cannot be built, the catch below leaves
                // isGroupLink false.
                url = new URL(data.getScheme(), data.getHost(), data.getPath());
                if (url.getPath() != null) {
                    isGroupLink = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        user = Utils.getGlobalUser(this); // find user info from preferences
        String accessToken=Utils.getAccessToken(this); // find unique credentials that is used to access API
        // No stored token means no API session, so the route depends only on how far the stored
        // user got through sign-up.
        if(accessToken.isEmpty()) { //if there is no credentials found
            if (user == null) { // null user means user not loggedin yet
                Intent intnt = new Intent(this, LoginActivity.class); //redirect user to login page
                startActivity(intnt);
                finish();
            } else {
                // Completion steps 1 and 2 resume registration; any other step, such as 0 or 3,
                // goes to login instead.
                if (user.getCompleteStep() == 1 || user.getCompleteStep() == 2) { //Redirect user to registration page
                    Intent intnt = new Intent(this, RegistrationActivity.class);
                    startActivity(intnt);
                    finish();
                } else {
                    Intent intnt = new Intent(this, LoginActivity.class);
                    startActivity(intnt);
                    finish();
                }
            }
        }
        else //If there was credentials found
        {
            // With a token and a connection, the user is refreshed from the server first. Offline,
            // home opens at once with the cached data and isDBReset false.
            if (checkConnection()) { //Check internet connectivity
                getUserDetails();
            } else {
                Intent intnt = new Intent(this, HomeActivity.class); //Open home screen
                intnt.putExtra("isDBReset", false);
                startActivity(intnt);
                finish();
            }
        }
    }

    //get user details
    private void getUserDetails() {
        // Builds the client with the stored token, so the server identifies the user from it.
        ApiInterface service = ApiClient.getAuthenticateApiToken(this);
        Call<JsonObject> call = service.getUserDetails(); //call for api
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // Both the HTTP status and the body's meta code must be 200. A meta code other
                // than 200 sends the user to login, a non-200 HTTP status opens home, and a
                // network failure also opens home.
                if (response.code() == 200 && response.isSuccessful()) {

                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);

                    if (meta.getCode() == 200) {
                        User user = new Gson().fromJson(response.body().get("data"), User.class);

                        // The token's virtual number id marks the number used last. Its entry is
                        // swapped to index 0, which joinGroup later reads. Example: ids [5, 9, 12]
                        // with token id 12 swap indexes 2 and 0, giving [12, 9, 5]. If no id
                        // matches, the order is left unchanged.
                        int v_number_id=user.getToken().getVirtualNumberId();
                        List<User.VirtualNumber> VirtualNumbersList=user.getVirtual_numbers();
                        for(int i=0;i<VirtualNumbersList.size();i++){
                            if(VirtualNumbersList.get(i).getId()==v_number_id){
                                Collections.swap(VirtualNumbersList,i,0);//change the index of the virtual address that is last used
                                break;
                            }
                        }
                        user.setVirtual_numbers(VirtualNumbersList);
                        // Saved before any navigation, so the next screen reads the refreshed user
                        // and the reordered list.
                        Utils.updateGlobalUser(SplashActivity.this, user); //update user details

                        if(user.getAvatar() != null){
                            // Only the medium-size avatar is fetched, and only when the user has
                            // an avatar.
                            new AsyncLoadUserImage(SplashActivity.this).execute(user.getAvatar().getMedium());//Load image in cache
                        }

                        if(isGroupLink){ //If deep linking is true
                            // The key is the text after the last slash. Example: the path
                            // "/group/K1" gives n = 6 and key "K1". A path that ends in a slash
                            // gives an empty key.
                            int n = url.getPath().lastIndexOf("/");
                            String key = url.getPath().substring((n +1));//Find the group link

                            //Check if the group link is valid or not
                            validateGroup(key);
                        }else{
                            Intent intnt = new Intent(SplashActivity.this, HomeActivity.class);
                            // The shared flag is raised before home opens, as it is on the login
                            // route below.
                            KeyValues.isNewConversation=true;
                            intnt.putExtra("isDBReset", false);
                            startActivity(intnt);
                            finish();
                        }
                    } else  {

                        Intent intnt = new Intent(SplashActivity.this, LoginActivity.class);
                        KeyValues.isNewConversation=true;
                        startActivity(intnt);
                        finish();
                    }

                } else {
                    // A non-200 HTTP status still opens home, but without the isDBReset extra.
                    Intent intnt = new Intent(SplashActivity.this, HomeActivity.class);
                    startActivity(intnt);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // On a network failure the app keeps working from cached data instead of blocking
                // at the splash screen.
                Intent intnt = new Intent(SplashActivity.this, HomeActivity.class);
                startActivity(intnt);
                finish();
            }
        });

    }


    @Override
    protected void onResume() {
        // Registration happens on each resume, so this activity becomes the listener again after
        // another screen has set its own.
        super.onResume();
        // register connection status listener
        TelefonApplication.getInstance().setConnectivityListener(this);
    }

    /**
     * Callback will be triggered when there is change in
     * network connection
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        setNetworkState(isConnected);
    }


    //Check internet connectivity
    private boolean checkConnection() {

        // Queries the current connection once and records it, so the static state matches the
        // answer returned.
        boolean isConnected = ConnectivityReceiver.isConnected();
        setNetworkState(isConnected);

        return isConnected;
    }

    private void setNetworkState(boolean isConnected) {
        SplashActivity.isNetworkOn = isConnected;

    }

    //Validate group links
    private void validateGroup(final String key) {

        // Asks the server whether the group key is valid. Only when both status checks pass does
        // home receive isGroupJoin, the chat and the key; every other outcome opens home with
        // isDBReset false alone.
        ApiInterface service = ApiClient.getAuthenticateApiToken(this);
        Call<JsonObject> call = service.validateGroupLink(key);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200 && response.isSuccessful()) {

                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                    if (meta.getCode() == 200) {


                        // The chat is turned back into a JSON string below, because the intent
                        // extra carries it as a string.
                        Chat chat = new Gson().fromJson(response.body().get("data"), Chat.class);


                        Intent intnt = new Intent(SplashActivity.this, HomeActivity.class);
                        intnt.putExtra("isDBReset", false);
                        intnt.putExtra("isGroupJoin", true);
                        intnt.putExtra("chatObj", new Gson().toJson(chat));
                        intnt.putExtra("key", key);
                        startActivity(intnt);
                        finish();
                    } else {
                        Intent intnt = new Intent(SplashActivity.this, HomeActivity.class);
                        intnt.putExtra("isDBReset", false);
                        startActivity(intnt);
                        finish();
                    }

                } else {
                    Intent intnt = new Intent(SplashActivity.this, HomeActivity.class);
                    intnt.putExtra("isDBReset", false);
                    startActivity(intnt);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Intent intnt = new Intent(SplashActivity.this, HomeActivity.class);
                intnt.putExtra("isDBReset", false);
                startActivity(intnt);
                finish();
            }
        });
    }

    //Confirm group
    private void createConfirm(final Chat chat, final String key) {
        // Shows a yes/no dialog named after the group. Yes calls joinGroup with the key; cancel
        // only closes the dialog and leaves this activity open.
        final AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this, R.style.AlertDialogTheme);
        builder.setMessage("Do you want to join " + chat.getName() + " group?");

        builder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                joinGroup(key);
            }
        });


        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });


        builder.show();
    }

    //Join group
    private void joinGroup(String uniqueKey) {

        // Joins the group as the user's front virtual number, then opens the chat screen on
        // success or home on any failure.
        ApiInterface service = ApiClient.getAuthenticateApiToken(this);
        JsonObject params = new JsonObject();

        // Expects at least one stored virtual number; index 0 is the one getUserDetails moved to
        // the front.
        params.addProperty("my_virtual_number_id", Utils.getGlobalUser(SplashActivity.this).getVirtual_numbers().get(0).getId());
        params.addProperty("unique_key", uniqueKey);

        Call<JsonObject> call = service.joinGroup(params);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Unlike the other calls, this one checks only the HTTP status code, not
                // isSuccessful.
                if (response.code() == 200) {

                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                    if (meta.getCode() == 200) {
                        final Chat chat = new Gson().fromJson(response.body().get("data"), Chat.class);

                        Intent intent = new Intent(SplashActivity.this, ChatActivity.class);
                        // A new user object carries only the conversation key. It is attached to
                        // the chat and also sent on its own, so ChatActivity gets the key from
                        // both extras.
                        User user = new User();
                        user.setConversation_key(chat.getConversation_chat_key());
                        chat.setUser(user);
                        String user_json = new Gson().toJson(user);
                        String chat_json = new Gson().toJson(chat);
                        intent.putExtra("user", user_json);
                        intent.putExtra("chat", chat_json);
                        // The page extra of 2 is passed to ChatActivity as given.
                        intent.putExtra("page", 2);
                        KeyValues.isNewConversation = true;
                        startActivity(intent);
                        SplashActivity.this.finish();
                        finish();
                    } else {
                        // A meta code other than 200 falls back to home with isDBReset false, the
                        // same as an HTTP or network failure.
                        Intent intnt = new Intent(SplashActivity.this, HomeActivity.class);
                        intnt.putExtra("isDBReset", false);
                        startActivity(intnt);
                        finish();
                    }

                } else {
                    Intent intnt = new Intent(SplashActivity.this, HomeActivity.class);
                    intnt.putExtra("isDBReset", false);
                    startActivity(intnt);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                Intent intnt = new Intent(SplashActivity.this, HomeActivity.class);
                intnt.putExtra("isDBReset", false);
                startActivity(intnt);
                finish();
            }
        });
    }
}

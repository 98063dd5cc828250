/*
 * Declares the backend's REST calls for Retrofit. Each method maps to a path relative to the base
 * URL that ApiClient supplies, and request bodies and replies are converted by Gson as JsonObject,
 * except for the streamed download. Nothing is sent until the returned Call is executed or
 * enqueued. Whether a call carries the token header depends only on which ApiClient service it is
 * invoked through.
 */
package com.aldemex.common;

import com.google.gson.JsonObject;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The backend's REST calls. Every reply is {"meta":{"code":..,"message":..},"data":..}.
 */
public interface ApiInterface {

    // Sign-up, log in and password.
    @POST("register/email")
    Call<JsonObject> sendEmail(@Body JsonObject body);

    @POST("register/verify")
    Call<JsonObject> sendPhoneNumber(@Body JsonObject body);

    @POST("register/pin/reset")
    Call<JsonObject> resetPinCode(@Body JsonObject body);

    @POST("login")
    Call<JsonObject> sendPinCode(@Body JsonObject body);

    @POST("password/forgot")
    Call<JsonObject> forgotPassword(@Body JsonObject body);

    @POST("password/change")
    Call<JsonObject> changePassword(@Body JsonObject body);

    @POST("logout")
    Call<JsonObject> logout(@Body JsonObject body);

    // The signed-in user.
    @GET("user")
    Call<JsonObject> getUserDetails();

    @POST("user/details")
    Call<JsonObject> sendUserDetails(@Body JsonObject body);

    @POST("user/social")
    Call<JsonObject> updateSocialLink(@Body JsonObject body);

    /**
     * Unlike every other POST here, this one carries neither a body nor parts.
     */
    @POST("user/deactivate")
    Call<JsonObject> deactivate();

    @POST("user/unblock")
    Call<JsonObject> userUnblock(@Body JsonObject body);

    @POST("devices")
    Call<JsonObject> saveDeviceInfo(@Body JsonObject body);

    // Virtual numbers.
    @GET("numbers")
    Call<JsonObject> getVirtualNumbers();

    @POST("numbers/default")
    Call<JsonObject> setVirtualNumber(@Body JsonObject body);

    @POST("numbers/check")
    Call<JsonObject> checkNumberAvailability(@Body JsonObject body);

    @POST("numbers/reserve")
    Call<JsonObject> checkNumberReserve(@Body JsonObject body);

    /**
     * Retrofit percent-encodes the value into this single path segment, so a '/' in it cannot
     * split the route.
     */
    @GET("numbers/find/{number}")
    Call<JsonObject> getUserByVirtualNumber(@Path("number") String number);

    @POST("numbers/block")
    Call<JsonObject> blockVirtualNumber(@Body JsonObject body);

    @POST("numbers/unblock")
    Call<JsonObject> unblockVirtualNumber(@Body JsonObject body);

    @GET("numbers/blocked")
    Call<JsonObject> getBlockedNumberList();

    // Contacts.
    @GET("contacts")
    Call<JsonObject> getContacts();

    @POST("contacts")
    Call<JsonObject> addContact(@Body JsonObject body);

    @POST("contacts/update")
    Call<JsonObject> updateContact(@Body JsonObject body);

    @POST("contacts/delete")
    Call<JsonObject> deleteContact(@Body JsonObject body);

    // Conversations and messages.
    @GET("numbers/{virtual_number_id}/conversations")
    Call<JsonObject> getChats(@Path("virtual_number_id") int virtualNumberId, @Query("page") int page);

    @POST("conversations/key")
    Call<JsonObject> getConversationKey(@Body JsonObject body);

    /**
     * order is passed through as given; a null order makes Retrofit leave that query parameter
     * out, while the int parameters are always sent.
     */
    @GET("conversations/{id}/messages")
    Call<JsonObject> getChatById(@Path("id") int conversationId, @Query("page") int page,
                                 @Query("limit") int limit, @Query("order") String order);

    /**
     * Deletion is a POST that carries a JSON body, not an HTTP DELETE, as it is for contacts,
     * conversations and group participants.
     */
    @POST("conversations/{id}/messages/delete")
    Call<JsonObject> deleteMessagesById(@Path("id") int conversationId, @Body JsonObject body);

    @POST("messages/{id}/status")
    Call<JsonObject> changeMessageStatus(@Path("id") int id, @Body JsonObject body);

    @Multipart
    @POST("conversations/{id}/files")
    Call<JsonObject> uploadFiles(@Path("id") int conversationId, @Part List<MultipartBody.Part> files);

    @Multipart
    @POST("conversations/{id}/files")
    Call<JsonObject> uploadFile(@Path("id") int conversationId, @Part MultipartBody.Part file);

    @Streaming
    @GET
    Call<ResponseBody> downloadFileWithDynamicUrlAsync(@Url String fileUrl);

    @POST("conversations/delete")
    Call<JsonObject> deleteConversations(@Body JsonObject body);

    @POST("conversations/mute")
    Call<JsonObject> muteConversations(@Body JsonObject body);

    // Groups and broadcast lists.
    @POST("groups")
    Call<JsonObject> createGroup(@Body JsonObject body);

    @POST("groups/edit")
    Call<JsonObject> editGroup(@Body JsonObject body);

    @POST("groups/participants/add")
    Call<JsonObject> addParticipants(@Body JsonObject body);

    @POST("groups/participants/remove")
    Call<JsonObject> removeParticipants(@Body JsonObject body);

    @POST("groups/link/revoke")
    Call<JsonObject> revokeGroupLink(@Body JsonObject body);

    @GET("groups/link/{key}")
    Call<JsonObject> validateGroupLink(@Path("key") String key);

    @POST("groups/join")
    Call<JsonObject> joinGroup(@Body JsonObject body);

    // Payment of a new number.
    @GET("subscriptions")
    Call<JsonObject> getSubscriptions();

    @POST("payments/key")
    Call<JsonObject> getPaymentKey(@Body JsonObject body);
}

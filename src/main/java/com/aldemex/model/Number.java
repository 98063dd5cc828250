/*
 * Read-only serializable record of a phone number entry with its owner, chat key, creation time,
 * admin flag and unseen count. It has no setters, so its fields are filled only through
 * deserialization such as Gson's field mapping.
 */
package com.aldemex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Number implements Serializable {

    private int id;
    private String number;
    private int status;
    private boolean is_default;
    /**
     * Filled from the JSON key "is_online", though isVisible() is the accessor that returns it.
     */
    @SerializedName("is_online")
    private boolean is_visible;
    private User user;
    private String chat_key;
    @SerializedName("created_at")
    private long date;
    @SerializedName("is_admin")
    private boolean admin;
    private int unseen_message_count;

    public int getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public int getStatus() {
        return status;
    }

    public boolean isDefault() {
        return is_default;
    }

    public boolean isVisible() {
        return is_visible;
    }

    public User getUser() {
        return user;
    }

    public String getChat_key() {
        return chat_key;
    }

    public long getDate() {
        return date;
    }

    public boolean isAdmin() {
        return admin;
    }

    public int getUnseenMessageCount() {
        return unseen_message_count;
    }

}

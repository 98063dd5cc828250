package com.aldemex.model;

import java.io.Serializable;

/**
 * One chat message. type: 1 text, 2 file, 3 broadcast text, 4 broadcast file, 5 notice; for
 * files the message is the file's URL. status is kept locally (download state of a file).
 */
public class Message implements Serializable {

    private int id;
    private String message;
    private int type;
    private int status;
    private long created_at;
    private User user;
    private String unique_key;

    public Message() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getUnique_key() {
        return unique_key;
    }

    public void setUnique_key(String unique_key) {
        this.unique_key = unique_key;
    }
}

/*
 * Serializable holder for a single call record: an id, the start time and duration as longs,
 * integer type, status and notify codes, and the linked User. Each field has a plain getter and
 * setter with no validation or conversion.
 */
package com.aldemex.model;

import java.io.Serializable;

public class Call implements Serializable {

    private int id;
    private long initiated_at;
    private int type;
    private int status;
    private long duration;
    /**
     * Held by reference, so Java serialization of a Call also writes this User and everything it
     * reaches.
     */
    private User user;
    private int notify;

    public int getId() {
        return id;
    }

    public long getInitiated_at() {
        return initiated_at;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public long getDuration() {
        return duration;
    }

    public User getUser() {
        return user;
    }

    public int getNotify() {
        return notify;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInitiated_at(long initiated_at) {
        this.initiated_at = initiated_at;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setNotify(int notify) {
        this.notify = notify;
    }
}

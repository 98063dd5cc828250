/*
 * Serializable chat record that Gson can fill from JSON, each field taking the JSON key equal to
 * its name unless @SerializedName gives another. It holds the conversation key, last message text,
 * a single message and a message list, member numbers and flags. Getters return fields as stored,
 * except getName, which turns null into an empty string. setUpdated_at parses text into the long
 * timestamp.
 */
package com.aldemex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Chat implements Serializable {

    private int id;
    private long updated_at;
    private String conversation_chat_key;
    private String message;
    /**
     * Number here resolves to com.aldemex.model.Number, not java.lang.Number, because a class in
     * the same package shadows the implicit java.lang import.
     */
    private List<Number> numbers;
    private User user;
    private List<Message> message_list;
    private int msg_type;
    private int type;
    private int status;
    private String name;
    private boolean visibility;
    /**
     * Same element type as numbers, so both lists carry com.aldemex.model.Number entries.
     */
    private List<Number> info;
    /**
     * Gson reads and writes this field under the key "is_admin", not "admin"; mute below works the
     * same way with "is_mute".
     */
    @SerializedName("is_admin")
    private boolean admin;
    @SerializedName("is_mute")
    private boolean mute;
    private String link;
    /**
     * Unlike its neighbours this field is package-private, so classes in com.aldemex.model can
     * also read or write it directly.
     */
    @SerializedName("unseen_message_count")
    int unseenMessageCount;
    private Avatar icon;
    private String unique_key;
    /**
     * A single Message, separate from message_list; it has no setter, so it is filled only through
     * deserialization.
     */
    private Message messages;


    public int getId() {
        return id;
    }

    public long getUpdated_at() {
        return updated_at;
    }

    public List<Number> getNumbers() {
        return numbers;
    }

    public Message getMessages() {
        return messages;
    }

    public String getConversation_chat_key() {
        return conversation_chat_key;
    }

    public String getMessage() {
        return message;
    }

    public User getUser() {
        return user;
    }

    public List<Message> getMessage_list() {
        return message_list;
    }

    public int getMsg_type() {
        return msg_type;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Callers never get null here: an unset name comes back as "", so string methods can run on
     * the result without a check.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public boolean isVisibility() {
        return visibility;
    }

    public List<Number> getInfo() {
        return info;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isMute() {
        return mute;
    }

    public String getLink() {
        return link;
    }

    public String getUnique_key() {
        return unique_key;
    }

    public Avatar getIcon() {
        return icon;
    }

    public int getUnseenMessageCount() {
        return unseenMessageCount;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Takes text and stores a long, e.g. "12345" becomes 12345L; null, empty or non-numeric input
     * throws NumberFormatException and leaves the old value in place.
     */
    public void setUpdated_at(String updatedAt) {
        this.updated_at = Long.parseLong(updatedAt);
    }

    public void setNumbers(List<Number> numbers) {
        this.numbers = numbers;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setConversation_chat_key(String conversation_chat_key) {
        this.conversation_chat_key = conversation_chat_key;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setMessage_list(List<Message> message_list) {
        this.message_list = message_list;
    }

    public void setMsg_type(int msg_type) {
        this.msg_type = msg_type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public void setInfo(List<Number> info) {
        this.info = info;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setUnique_key(String unique_key) {
        this.unique_key = unique_key;
    }

    public void setUnseenMessageCount(int unseenMessageCount) {
        this.unseenMessageCount = unseenMessageCount;
    }

    public void setIcon(Avatar icon) {
        this.icon = icon;
    }
}

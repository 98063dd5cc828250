package com.aldemex.model;

/**
 * The "meta" part of every server reply: a result code and its message.
 */
public class Meta {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

package com.aldemex.model;

/**
 * A saved contact: its own id, the nickname given to it and the virtual number it names.
 */
public class Contact {

    private int id;
    private String nick_name;
    private Number number;

    public int getId() {
        return id;
    }

    public String getNick_name() {
        return nick_name;
    }

    public Number getNumber() {
        return number;
    }
}

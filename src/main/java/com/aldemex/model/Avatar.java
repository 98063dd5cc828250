package com.aldemex.model;

import java.io.Serializable;

/**
 * Image URLs of a user's photo or a group's icon, in two sizes.
 */
public class Avatar implements Serializable {

    private String small;
    private String medium;

    public String getSmall() {
        return small;
    }

    public String getMedium() {
        return medium;
    }
}

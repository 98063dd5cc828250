package com.aldemex.model;

import java.io.Serializable;

/**
 * A social network the user can link a profile of: its icon, name and the user's link.
 */
public class SocialMediaProvider implements Serializable {

    private int provider_id;
    private String name;
    private String avatar;
    private String link;

    public int getProvider_id() {
        return provider_id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}

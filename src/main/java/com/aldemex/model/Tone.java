package com.aldemex.model;

/**
 * A chosen notification sound: its title and its content URI.
 */
public class Tone {

    private String name;
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}

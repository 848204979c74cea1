/*
 * Holds a chat participant's id, name and avatar exactly as given, so ChatKit can read them
 * through the IUser getters; nothing is checked or defaulted, so null values pass straight
 * through.
 */
package com.brilelia.sspaiandroid.activities.Message.models;

import com.stfalcon.chatkit.commons.models.IUser;

/**
 * The author of a chat bubble, as ChatKit sees it.
 */
public class User implements IUser {
    private String id;
    private String name;
    private String avatar;

    public User(String id, String name, String avatar, boolean online) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }
}

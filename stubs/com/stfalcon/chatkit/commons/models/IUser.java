// A small stand-in written for this project: replaces IUser of ChatKit (com.stfalcon.chatkit),
// which no registry serves.
package com.stfalcon.chatkit.commons.models;

/** The author of a message. */
public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}

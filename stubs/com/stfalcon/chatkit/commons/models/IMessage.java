// A small stand-in written for this project: replaces IMessage of ChatKit (com.stfalcon.chatkit),
// which no registry serves.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

/** A message shown by MessagesListAdapter. */
public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}

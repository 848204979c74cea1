// A small stand-in written for this project: replaces MessageContentType of ChatKit
// (com.stfalcon.chatkit), which no registry serves.
package com.stfalcon.chatkit.commons.models;

/** A message with content beside its text. */
public interface MessageContentType extends IMessage {

    /** A message that shows a picture while its url is non-null. */
    interface Image extends IMessage {
        String getImageUrl();
    }
}

// A small stand-in written for this project: replaces ImageLoader of ChatKit
// (com.stfalcon.chatkit), which no registry serves.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

/** Loads avatars and message pictures into image views for the messages list. */
public interface ImageLoader {
    void loadImage(ImageView imageView, String url);
}

// A small stand-in written for this project: replaces FlexDirection of Google's flexbox library
// (com.google.android.flexbox), which registries serve only in AndroidX builds.
package com.google.android.flexbox;

/** The direction items are placed in; only ROW is laid out by these stand-ins. */
public @interface FlexDirection {
    int ROW = 0;
    int ROW_REVERSE = 1;
    int COLUMN = 2;
    int COLUMN_REVERSE = 3;
}

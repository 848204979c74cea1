// A small stand-in written for this project: replaces OnFlingOverListener of Scrollable
// (ru.noties.scrollable), which no registry serves.
package ru.noties.scrollable;

/** Gets the rest of a fling that ScrollableLayout could not use once fully scrolled. */
public interface OnFlingOverListener {
    void onFlingOver(int y, long duration);
}

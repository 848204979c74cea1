// A small stand-in written for this project: replaces OnScrollChangedListener of Scrollable
// (ru.noties.scrollable), which no registry serves.
package ru.noties.scrollable;

/** Told each time ScrollableLayout's scroll changes: the new and old y and the greatest y. */
public interface OnScrollChangedListener {
    void onScrollChanged(int y, int oldY, int maxY);
}

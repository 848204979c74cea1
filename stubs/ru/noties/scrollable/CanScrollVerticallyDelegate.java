// A small stand-in written for this project: replaces CanScrollVerticallyDelegate of Scrollable
// (ru.noties.scrollable), which no registry serves.
package ru.noties.scrollable;

/** Tells ScrollableLayout whether the inner scrolling content can still scroll that way. */
public interface CanScrollVerticallyDelegate {
    boolean canScrollVertically(int direction);
}

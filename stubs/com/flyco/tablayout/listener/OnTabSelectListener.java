// A small stand-in written for this project: replaces OnTabSelectListener of FlycoTabLayout
// (com.flyco.tablayout), which no registry serves without AndroidX.
package com.flyco.tablayout.listener;

/** Told when a tab is tapped: onTabSelect for another tab, onTabReselect for the current one. */
public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}

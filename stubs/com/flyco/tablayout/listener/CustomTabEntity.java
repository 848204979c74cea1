// A small stand-in written for this project: replaces CustomTabEntity of FlycoTabLayout
// (com.flyco.tablayout), which no registry serves without AndroidX.
package com.flyco.tablayout.listener;

/** One tab of a CommonTabLayout: its title and its selected and unselected icons. */
public interface CustomTabEntity {
    String getTabTitle();

    int getTabSelectedIcon();

    int getTabUnselectedIcon();
}

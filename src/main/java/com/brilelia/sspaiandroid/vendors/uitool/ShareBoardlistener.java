package com.brilelia.sspaiandroid.vendors.uitool;

/**
 * Called with the chosen entry and its platform name.
 */
public interface ShareBoardlistener {
    void onclick(SnsPlatform snsPlatform, String platformname);
}

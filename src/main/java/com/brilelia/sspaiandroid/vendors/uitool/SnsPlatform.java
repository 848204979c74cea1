package com.brilelia.sspaiandroid.vendors.uitool;

/**
 * One entry of the share board: the platform name passed back on click, the text shown under the
 * icon and the icon's drawable id.
 */
public class SnsPlatform {
    private final String keyword;
    private final String showWord;
    private final int icon;

    public SnsPlatform(String keyword, String showWord, int icon) {
        this.keyword = keyword;
        this.showWord = showWord;
        this.icon = icon;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getShowWord() {
        return showWord;
    }

    public int getIcon() {
        return icon;
    }
}

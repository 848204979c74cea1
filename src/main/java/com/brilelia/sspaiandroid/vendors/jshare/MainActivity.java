/*
 * Turns a share platform name into a share board entry with a display label and an Android system
 * icon. The name itself is passed unchanged as the entry's first constructor argument.
 */
package com.brilelia.sspaiandroid.vendors.jshare;

import com.brilelia.sspaiandroid.vendors.uitool.SnsPlatform;

/**
 * Makes the share board entries for JShare platform names and the app's own entries.
 */
public class MainActivity {

    public static SnsPlatform createSnsPlatform(String platformName) {
        String showWord = platformName;
        int icon = android.R.drawable.ic_menu_share;
        // A null name throws NullPointerException at this switch, and a name with no case keeps
        // itself as its label and the generic share icon. The three social names change only the
        // label; the other two change only the icon.
        switch (platformName) {
            case "Wechat":
                showWord = "微信";
                break;
            case "WechatMoments":
                showWord = "朋友圈";
                break;
            case "SinaWeibo":
                showWord = "新浪微博";
                break;
            case "复制链接":
                icon = android.R.drawable.ic_menu_edit;
                break;
            case "更多":
                icon = android.R.drawable.ic_menu_more;
                break;
        }
        return new SnsPlatform(platformName, showWord, icon);
    }
}

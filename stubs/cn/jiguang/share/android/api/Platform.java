// Small stand-in written for this project: replaces the JShare SDK's Platform
// (cn.jiguang.share.android.api): a share/sign-in platform known by its name.
package cn.jiguang.share.android.api;

public class Platform {

    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_SHARE = 9;

    private final String name;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Platform{name=" + name + "}";
    }
}

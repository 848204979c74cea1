// Small stand-in written for this project: replaces the JShare SDK's BaseResponseInfo
// (cn.jiguang.share.android.model): the base of what authorize answers.
package cn.jiguang.share.android.model;

public class BaseResponseInfo {

    private final String originData;

    public BaseResponseInfo(String originData) {
        this.originData = originData;
    }

    public String getOriginData() {
        return originData;
    }
}

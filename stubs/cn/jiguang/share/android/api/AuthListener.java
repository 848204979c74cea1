// Small stand-in written for this project: replaces the JShare SDK's AuthListener
// (cn.jiguang.share.android.api): the result of a sign-in (authorize).
package cn.jiguang.share.android.api;

import cn.jiguang.share.android.model.BaseResponseInfo;

public interface AuthListener {
    void onComplete(Platform platform, int action, BaseResponseInfo data);

    void onError(Platform platform, int action, int errorCode, Throwable error);

    void onCancel(Platform platform, int action);
}

// Small stand-in written for this project: replaces the JShare SDK's AccessTokenInfo
// (cn.jiguang.share.android.model): the token a successful authorize answers.
package cn.jiguang.share.android.model;

/**
 * Immutable record an authorize answers with; toString prints only openid and expiresIn, keeping
 * token out.
 */
public class AccessTokenInfo extends BaseResponseInfo {

    private final String token;
    private final long expiresIn;
    private final String refeshToken;
    private final String openid;

    public AccessTokenInfo(String token, long expiresIn, String refeshToken, String openid, String originData) {
        super(originData);
        this.token = token;
        this.expiresIn = expiresIn;
        this.refeshToken = refeshToken;
        this.openid = openid;
    }

    public String getToken() {
        return token;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getRefeshToken() {
        return refeshToken;
    }

    public String getOpenid() {
        return openid;
    }

    @Override
    public String toString() {
        return "AccessTokenInfo{openid=" + openid + ", expiresIn=" + expiresIn + "}";
    }
}

/*
 * Mutable holder for one login attempt or a saved login record; every field is a string except
 * defaultLogin. Nothing is checked or derived here, and callers decide which fields matter. For an
 * account login, LoginFragment fills userName, the typed password, the StringUtils.md5 result of
 * that password in userPassword, and isLogin set to "1". It then hands the object to
 * ApiClient.accountLogin together with a UserLoginCallback.
 */
package com.melrolor.sdk.api.bean;

/**
 * 登录请求和本地保存的登录记录
 */
public class UserLogin {
    private String userName;
    /**
     * The password as typed, kept beside its hashed form in userPassword; the two are set
     * separately and nothing here keeps them in step.
     */
    private String password;
    private String userPassword;
    private String verifyCode;
    /**
     * A string flag rather than a boolean; the only value shown being set is "1".
     */
    private String isLogin;
    private String source;
    private String openid;
    private String unionid;
    private String accessToken;
    private String nickname;
    private String sex;
    private String country;
    private String province;
    private String headimgurl;
    /**
     * Stored as a string, with no format enforced here.
     */
    private String dateTime;
    private String sdkType;
    /**
     * The only field not of type String; it defaults to false and has a setter but no getter in
     * this class.
     */
    private boolean defaultLogin;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public String getIsLogin() {
        return isLogin;
    }

    public void setIsLogin(String isLogin) {
        this.isLogin = isLogin;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getSdkType() {
        return sdkType;
    }

    public void setSdkType(String sdkType) {
        this.sdkType = sdkType;
    }

    public void setDefaultLogin(boolean defaultLogin) {
        this.defaultLogin = defaultLogin;
    }

    /** 不含密码 */
    @Override
    public String toString() {
        // Besides the two passwords, verifyCode, accessToken, sex and the location fields are also
        // left out; null fields print as "null".
        return "UserLogin{userName=" + userName + ", source=" + source + ", openid=" + openid
                + ", unionid=" + unionid + ", nickname=" + nickname + ", dateTime=" + dateTime + "}";
    }
}

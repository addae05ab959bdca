/*
 * Implements Parcelable so it can travel inside an Intent. writeToParcel writes the fields in a
 * fixed order, and CREATOR rebuilds an object through the Parcel constructor, which reads them
 * back in that same order. Thirteen string fields and the is_register flag are stored as given;
 * nothing is validated or derived. Instances are what GameCallback.loginNotify and
 * FragmentCallback.onLoginSuccess hand on.
 */
package com.melrolor.sdk.api.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 登录用户，登录页把它放进结果 Intent 交给游戏
 */
public class Users implements Parcelable {
    private String user_id;
    private String nickname;
    private String headimgurl;
    private String source;
    private String sign;
    private String unionid;
    private String game_url;
    private String timestamp;
    private String verifytime;
    private String verifysign;
    private String idcard_status;
    private String idcard_force_verify;
    private String reg_id;
    private boolean is_register;

    public Users() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A Parcel has no field
     * names, so adding, removing or reordering a field on one side without the other shifts every
     * later value into the wrong field.
     */
    protected Users(Parcel in) {
        user_id = in.readString();
        nickname = in.readString();
        headimgurl = in.readString();
        source = in.readString();
        sign = in.readString();
        unionid = in.readString();
        game_url = in.readString();
        timestamp = in.readString();
        verifytime = in.readString();
        verifysign = in.readString();
        idcard_status = in.readString();
        idcard_force_verify = in.readString();
        reg_id = in.readString();
        // is_register travels as one byte: any nonzero byte reads back as true, and writeToParcel
        // writes 1 or 0.
        is_register = in.readByte() != 0;
    }

    /**
     * Android looks up this public static CREATOR field by name when unparcelling, so it must keep
     * this name and stay public and static.
     */
    public static final Creator<Users> CREATOR = new Creator<Users>() {
        @Override
        public Users createFromParcel(Parcel in) {
            return new Users(in);
        }

        @Override
        public Users[] newArray(int size) {
            // Returns an array of nulls of the requested size, as the Parcelable contract expects.
            return new Users[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors; all content is strings and one byte.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Users(Parcel); null strings are written as
        // null and read back as null.
        dest.writeString(user_id);
        dest.writeString(nickname);
        dest.writeString(headimgurl);
        dest.writeString(source);
        dest.writeString(sign);
        dest.writeString(unionid);
        dest.writeString(game_url);
        dest.writeString(timestamp);
        dest.writeString(verifytime);
        dest.writeString(verifysign);
        dest.writeString(idcard_status);
        dest.writeString(idcard_force_verify);
        dest.writeString(reg_id);
        dest.writeByte((byte) (is_register ? 1 : 0));
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getGame_url() {
        return game_url;
    }

    public void setGame_url(String game_url) {
        this.game_url = game_url;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getVerifytime() {
        return verifytime;
    }

    public void setVerifytime(String verifytime) {
        this.verifytime = verifytime;
    }

    public String getVerifysign() {
        return verifysign;
    }

    public void setVerifysign(String verifysign) {
        this.verifysign = verifysign;
    }

    public String getIdcard_status() {
        return idcard_status;
    }

    public void setIdcard_status(String idcard_status) {
        this.idcard_status = idcard_status;
    }

    public String getIdcard_force_verify() {
        return idcard_force_verify;
    }

    public void setIdcard_force_verify(String idcard_force_verify) {
        this.idcard_force_verify = idcard_force_verify;
    }

    public String getReg_id() {
        return reg_id;
    }

    public void setReg_id(String reg_id) {
        this.reg_id = reg_id;
    }

    public boolean is_register() {
        return is_register;
    }

    public void setIs_register(boolean is_register) {
        this.is_register = is_register;
    }

    @Override
    public String toString() {
        // Prints only identity and status fields; sign, verifysign, timestamp, verifytime,
        // game_url and the other fields are left out.
        return "Users{user_id=" + user_id + ", nickname=" + nickname + ", source=" + source
                + ", is_register=" + is_register + ", idcard_status=" + idcard_status + "}";
    }
}

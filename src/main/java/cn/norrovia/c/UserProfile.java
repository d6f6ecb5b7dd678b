/*
 * Mutable holder for a channel user's uid, nickname, gender and avatar URL. Strings default to ""
 * and gender to 0, so a field is null only if a setter stores null.
 */
package cn.norrovia.c;

/**
 * 渠道用户信息
 */
public class UserProfile {
    private String uid = "";
    private String nickName = "";
    private int gender = 0;
    private String avatarUrl = "";

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}

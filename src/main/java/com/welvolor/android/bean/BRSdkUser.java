/*
 * Holds the logged-in user delivered through onLoginFinished as three immutable strings; the
 * example prints only uid and userName.
 */
package com.welvolor.android.bean;

/**
 * 登录用户
 */
public class BRSdkUser {
    /**
     * All three values are set only by the constructor and never change afterwards.
     */
    private final String uid;
    private final String userName;
    private final String token;

    public BRSdkUser(String uid, String userName, String token) {
        this.uid = uid;
        this.userName = userName;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }
}

/*
 * Holds the login answer as nested read-only objects. The user's uid and token sit under
 * getData().getUser(), while the user name comes from a separate UserInfo. Account holds the
 * registration and welfare-timing state, and ControlGuide exposes its fields publicly instead of
 * through getters.
 */
package com.welvolor.android.data;

import java.util.List;

/**
 * 登录结果
 */
public class BRLoginResult {
    private UserInfo userInfo;
    /**
     * Reached as getData().getUser() for the uid and token, two levels below the result.
     */
    private Data data;
    private ControlGuide controlGuide;
    private Account account;

    public UserInfo getUserInfo() { return userInfo; }
    public Data getData() { return data; }
    public ControlGuide getControlGuide() { return controlGuide; }
    /**
     * SdkConfig.getAccount returns this object from the stored result, so it is read only after a
     * login.
     */
    public Account getAccount() { return account; }

    public static class UserInfo {
        private String userName;

        public String getUserName() { return userName; }
    }

    public static class Data {
        private User user;

        public User getUser() { return user; }
    }

    public static class User {
        private String uid;
        private String token;

        public String getUid() { return uid; }
        public String getToken() { return token; }
    }

    /**
     * 操作引导
     */
    public static class ControlGuide {
        /**
         * Public and mutable, unlike the private fields of the other nested classes.
         */
        public WelfareTips welfareTips;

        public static class WelfareTips {
            public String key;
            public List<GuideImage> list;
        }

        public static class GuideImage {
            public String portPic;
            public String landPic;
        }
    }

    /**
     * 账号状态
     */
    public static class Account {
        private boolean registered;
        private boolean needsBindPrompt;
        /**
         * An int of milliseconds, e.g. 60000 is one minute.
         */
        private int welfareInterval;

        public boolean isRegistered() { return registered; }
        public boolean needsBindPrompt() { return needsBindPrompt; }
        /** Milliseconds until the next welfare request. */
        public int getWelfareInterval() { return welfareInterval; }
    }
}

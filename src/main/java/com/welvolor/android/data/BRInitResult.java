/*
 * Holds the init answer as read-only values with getters and no setters. Its debug flag is what
 * SdkConfig.isDebugEnabled reports once an init result is stored.
 */
package com.welvolor.android.data;

import java.util.Map;

/**
 * 初始化结果
 */
public class BRInitResult {
    /**
     * Read through isDebugEnabled, which SdkConfig uses for its own debug check.
     */
    private boolean debug;
    private boolean confirm;
    private String boxPackage;
    private String boxUrl;
    /**
     * Maps a platform key to its value; null when the answer carried no platforms.
     */
    private Map<String, String> platforms;
    private String userCenterUrl;

    public boolean isDebugEnabled() { return debug; }
    public boolean isConfirmRequired() { return confirm; }
    public String getBoxPackage() { return boxPackage; }
    public String getBoxUrl() { return boxUrl; }
    /** Third-party login platforms offered, by key (e.g. "google"). */
    public Map<String, String> getPlatforms() { return platforms; }
    public String getUserCenterUrl() { return userCenterUrl; }
}

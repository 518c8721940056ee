/*
 * Holds the role data a game reports through onUpRole, built with setters that each return this so
 * a whole role fits in one expression. Every field is a string except createTime, which is a long,
 * and the gender and report event, which are enums. The two enums expose the values in the form
 * other code reads them: Event as its constant name and Gender as a fixed number. A role built
 * without setGender or setRoleEvent reports gender unknown and event login.
 */
package com.welvolor.android.bean;

/**
 * 角色信息
 */
public class BRSdkRole {
    /**
     * 上报事件
     */
    public enum Event {
        create, login, upgrade;

        /**
         * Returns the constant's own name, e.g. upgrade gives "upgrade", so renaming a constant
         * changes the value it reports.
         */
        public String value() {
            return name();
        }
    }

    /**
     * 角色性别
     */
    public enum Gender {
        /**
         * Fixed codes: unknown 0, male 1, female 2, so female.value() returns 2.
         */
        unknown(0), male(1), female(2);

        private final int value;

        Gender(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Every field stays null until it is set, apart from the ones with initializers below.
     */
    private String roleId;
    private String roleName;
    /**
     * Levels are strings, e.g. "12" in the example.
     */
    private String roleLevel;
    private String vipLevel;
    private String serverId;
    private String serverName;
    private String balance;
    private String rolePower;
    private String partyId;
    private String partyName;
    private String reincarnation;
    private String profession;
    /**
     * Zero until setCreateTime is called.
     */
    private long createTime;
    /**
     * Defaults to unknown rather than null, so getGender returns a constant even when it was never
     * set.
     */
    private Gender gender = Gender.unknown;
    /**
     * Defaults to login, the event a role gets when setRoleEvent is not called.
     */
    private Event roleEvent = Event.login;

    public String getRoleId() { return roleId; }
    public BRSdkRole setRoleId(String roleId) { this.roleId = roleId; return this; }
    public String getRoleName() { return roleName; }
    public BRSdkRole setRoleName(String roleName) { this.roleName = roleName; return this; }
    public String getRoleLevel() { return roleLevel; }
    public BRSdkRole setRoleLevel(String roleLevel) { this.roleLevel = roleLevel; return this; }
    public String getVipLevel() { return vipLevel; }
    public BRSdkRole setVipLevel(String vipLevel) { this.vipLevel = vipLevel; return this; }
    public String getServerId() { return serverId; }
    public BRSdkRole setServerId(String serverId) { this.serverId = serverId; return this; }
    public String getServerName() { return serverName; }
    public BRSdkRole setServerName(String serverName) { this.serverName = serverName; return this; }
    public String getBalance() { return balance; }
    public BRSdkRole setBalance(String balance) { this.balance = balance; return this; }
    public String getRolePower() { return rolePower; }
    public BRSdkRole setRolePower(String rolePower) { this.rolePower = rolePower; return this; }
    public String getPartyId() { return partyId; }
    public BRSdkRole setPartyId(String partyId) { this.partyId = partyId; return this; }
    public String getPartyName() { return partyName; }
    public BRSdkRole setPartyName(String partyName) { this.partyName = partyName; return this; }
    public String getReincarnation() { return reincarnation; }
    public BRSdkRole setReincarnation(String reincarnation) { this.reincarnation = reincarnation; return this; }
    public String getProfession() { return profession; }
    public BRSdkRole setProfession(String profession) { this.profession = profession; return this; }
    public long getCreateTime() { return createTime; }
    public BRSdkRole setCreateTime(long createTime) { this.createTime = createTime; return this; }
    public Gender getGender() { return gender; }
    public BRSdkRole setGender(Gender gender) { this.gender = gender; return this; }
    public Event getRoleEvent() { return roleEvent; }
    public BRSdkRole setRoleEvent(Event roleEvent) { this.roleEvent = roleEvent; return this; }
}

/*
 * Holds the current player's role and zone fields as plain strings, filled by
 * VendorSDK.setPlayerInfo.
 */
package com.torbenix.unisdk.bbgame;

public class RoleData {
    public String roleId;
    public String roleName;
    public String roleLevel;
    public String zoneId;
    public String zoneName;
}

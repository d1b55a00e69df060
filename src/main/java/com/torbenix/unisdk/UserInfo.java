/*
 * Plain holder of a logged-in account, passed to AuthListener callbacks.
 */
package com.torbenix.unisdk;

public class UserInfo {
    public String channel;
    public String channelProductCode;
    public String userId;
    public String token;
}

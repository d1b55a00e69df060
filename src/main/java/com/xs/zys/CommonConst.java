/*
 * Status codes stored in the SDK controller's init and login flags.
 */
package com.xs.zys;

public class CommonConst {
	
	public static final int SUCC = 1;
	public static final int FAIL = 2;
	public static final int LOGOUT = 3;
}

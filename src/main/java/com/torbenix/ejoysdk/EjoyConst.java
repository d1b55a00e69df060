/*
 * Two fixed int constants, named as request codes for sign-in and billing purchase.
 */
package com.torbenix.ejoysdk;

public class EjoyConst {
    public static final int RC_GOOGLE_PLAY_LOGIN_SIGN_IN = 9001;
    public static final int RC_GOOGLE_PLAY_BILLING_PURCHASE = 9101;

}

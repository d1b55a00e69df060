/*
 * Holds one permission-name string constant for code in this package.
 */
package com.facebook.common;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.bbgame.cayshgp.hk.permission.C2D_MESSAGE";
    }
}

/*
 * Holds a single permission-name constant; it has no behavior.
 */
package com.torbenix.unisdk.jf;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.bbgame.cayshgp.hk.permission.C2D_MESSAGE";
    }
}

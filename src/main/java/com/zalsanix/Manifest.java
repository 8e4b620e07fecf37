/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code.
 */
package com.zalsanix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalsanix.permission.C2D_MESSAGE";
    }
}

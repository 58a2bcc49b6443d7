/*
 * Holds the package's C2D_MESSAGE permission name as a compile-time constant.
 */
package com.fendeno.speaktexttrial;

public final class Manifest {
    public static final class Permission {
        public static final java.lang.String C2D_MESSAGE = "com.fendeno.speaktexttrial.permission.C2D_MESSAGE";
    }
}

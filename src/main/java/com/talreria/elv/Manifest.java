/*
 * Exposes the package's permission name as a compile-time string constant.
 */
package com.talreria.elv;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.talreria.elv.permission.C2D_MESSAGE";
    }
}

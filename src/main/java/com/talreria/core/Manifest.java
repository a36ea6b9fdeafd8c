/*
 * Exposes the C2D_MESSAGE permission name as a string constant.
 */
package com.talreria.core;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talreria.elv.permission.C2D_MESSAGE";
    }
}

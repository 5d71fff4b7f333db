/*
 * Holds one permission name string as a constant for other code to reference.
 */
package com.dorbelio.amoresparaiso;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.programmingtechniques.gcmdemo.permission.C2D_MESSAGE";
    }
}

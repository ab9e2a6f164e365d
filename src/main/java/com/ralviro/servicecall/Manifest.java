/*
 * Holds the app's cloud-to-device message permission name as a constant.
 */
package com.ralviro.servicecall;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralviro.servicecall.permission.C2D_MESSAGE";
    }
}

/*
 * Holds the app's custom JPush message permission name as a constant.
 */
package com.zalsavo.zombies;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE="com.zalsavo.zombies.permission.JPUSH_MESSAGE";
    }
}

/*
 * Exposes one custom permission name as a string constant.
 */
package com.solvito.wantiku;

public final class Manifest {
    public static final class permission {
        /**
         * Prefix matches APPLICATION_ID in BuildConfig, not this package name.
         */
        public static final String JPUSH_MESSAGE="com.solvito.WNKGWyuan.permission.JPUSH_MESSAGE";
    }
}

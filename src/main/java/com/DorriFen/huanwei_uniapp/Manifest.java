/*
 * Holds app-specific permission names for push messaging and push providers, each prefixed with
 * the package name. Because this class shares the package, code here writes android.Manifest to
 * reach platform permissions.
 */
package com.DorriFen.huanwei_uniapp;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.DorriFen.huanwei_uniapp.permission.JPUSH_MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.DorriFen.huanwei_uniapp.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG = "com.DorriFen.huanwei_uniapp.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER = "com.DorriFen.huanwei_uniapp.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER = "com.DorriFen.huanwei_uniapp.permission.PUSH_WRITE_PROVIDER";
    }
}

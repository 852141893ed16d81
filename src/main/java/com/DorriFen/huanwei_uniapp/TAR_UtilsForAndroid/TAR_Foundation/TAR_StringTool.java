/*
 * Null-tolerant emptiness check; a string of only spaces counts as non-empty.
 */
package com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_Foundation;

public class TAR_StringTool {
    //null 或空串
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}

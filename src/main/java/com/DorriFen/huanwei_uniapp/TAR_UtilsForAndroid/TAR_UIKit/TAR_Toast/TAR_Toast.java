package com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_UIKit.TAR_Toast;

import android.content.Context;
import android.widget.Toast;

public class TAR_Toast {
    /**
     * One Toast is shared, so a new message replaces the text of the current toast instead of
     * queueing another. The application context of the first call is kept for all later calls.
     */
    private static Toast toast;

    public static void showToast(Context context, String message) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        toast.show();
    }
}

// Stand-in for Luban's OnCompressListener (top.zibin.luban), which no registry serves.
// Luban calls it on the main thread: onStart before each file, then onSuccess or onError.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {

    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}

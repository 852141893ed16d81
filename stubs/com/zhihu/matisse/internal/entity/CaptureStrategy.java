// Stand-in for Matisse's CaptureStrategy (com.zhihu.matisse.internal.entity), which no registry
// serves. Holds where a camera shot would be stored (public or private folder) and the
// FileProvider authority; the app passes one to SelectionCreator.captureStrategy(..).
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {

    public final boolean isPublic;
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}

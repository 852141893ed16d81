// Stand-in for Matisse's GlideEngine (com.zhihu.matisse.engine.impl), which no registry serves.
// The app only hands one to SelectionCreator.imageEngine(..). The stand-in picker is the
// system's document picker, which draws its own thumbnails, so there is nothing to load here.
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}

package com.DorriFen.huanwei_uniapp.view;

import android.animation.TimeInterpolator;

/**
 * 三次方缓入缓出插值器.
 * @see android.view.animation.LinearInterpolator
 * @see android.view.animation.BounceInterpolator
 * @see android.view.animation.CycleInterpolator
 * @see android.view.animation.AccelerateInterpolator
 */
public class EaseInOutCubicInterpolator implements TimeInterpolator {

    /*
     * f(x) =
     * 0.5 {2x}^{3}, 0≤x<0.5
     * 0.5 {2x-2}^{3} + 1, 0.5≤x≤1
     */
    @Override
    public float getInterpolation(float x) {
        // Doubling maps each half of the input onto one cubic; x=0.25 becomes 0.5 and returns
        // 0.0625.
        x *= 2;
        if (x < 1) {
            return 0.5f * x * x * x;
        } else {
            // Shifting by 2 makes the second half end at exactly 1: x=1 becomes 0 and returns 1.
            x -= 2;
            return 0.5f * x * x * x + 1;
        }
    }

}

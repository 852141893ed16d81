/*
 * Indeterminate circular spinner. startAnim runs an endless 1.5-second ValueAnimator from 0 to 1
 * with EaseInOutCubicInterpolator; each frame stores the value in mProgress and redraws, and
 * onDraw turns mProgress into an arc. stopAnim cancels and drops the animator, and startAnim calls
 * it first, so a restart never leaves two animators running.
 */
package com.DorriFen.huanwei_uniapp.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形加载进度
 */
public class CircleProgress extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private ValueAnimator mAnimator;
    //当前进度 0~1
    private float mProgress = 0f;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.parseColor("#3F51B5"));
        mPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by half the stroke width, so the stroke's outer edge stays inside a
        // square as wide as the view's shorter side.
        float half = mPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        // For example, progress 0.5 starts the arc at 90° (the bottom) and sweeps 180°; at 1.0 it
        // starts at 270° and sweeps a full circle, then the next round begins again at -90° (the
        // top) with zero sweep.
        mRect.set(half, half, size - half, size - half);
        //进度弧线随进度一边转动一边变长
        canvas.drawArc(mRect, 360 * mProgress - 90, 360 * mProgress, false, mPaint);
    }

    public void startAnim() {
        stopAnim();
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(1500);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new EaseInOutCubicInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void stopAnim() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }
}

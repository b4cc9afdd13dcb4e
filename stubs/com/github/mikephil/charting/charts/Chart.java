package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's Chart (the chart library is not served): a plain View that keeps
 * the data it is given (getData) and draws it without styling. Shared here: the description
 * (bottom right), the legend (one colour box and x label per entry, along the bottom), the value
 * texts, and animateXY, which grows the drawing from nothing over the longer of the two durations.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<?>>> extends View {
    protected T mData;
    protected String mDescription = "";
    protected boolean mDrawLegend = true;
    protected boolean mDrawYValues = true;
    protected float mPhase = 1f;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mDensity;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mValuePaint.setTextSize(10 * mDensity);
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setDrawLegend(boolean enabled) {
        mDrawLegend = enabled;
    }

    public void setDrawYValues(boolean enabled) {
        mDrawYValues = enabled;
    }

    public void setValueTextColor(int color) {
        mValuePaint.setColor(color);
    }

    /** Size in dp. */
    public void setValueTextSize(float size) {
        mValuePaint.setTextSize(size * mDensity);
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(Math.max(durationMillisX, durationMillisY));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                mPhase = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /** Height left for the chart itself above the legend and description. */
    protected float contentBottom() {
        return getHeight() - 20 * mDensity;
    }

    protected static String format(float value) {
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(10 * mDensity);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(mDescription, getWidth() - 4 * mDensity, getHeight() - 4 * mDensity, mPaint);
        mPaint.setTextAlign(Paint.Align.LEFT);
        if (mData == null || !mDrawLegend) return;
        List<String> labels = mData.getXVals();
        float x = 4 * mDensity, y = getHeight() - 4 * mDensity;
        for (int i = 0; i < labels.size(); i++) {
            mPaint.setColor(mData.getDataSet().getColor(i));
            canvas.drawRect(x, y - 8 * mDensity, x + 8 * mDensity, y, mPaint);
            mPaint.setColor(Color.DKGRAY);
            canvas.drawText(labels.get(i), x + 10 * mDensity, y, mPaint);
            x += 14 * mDensity + mPaint.measureText(labels.get(i));
        }
    }
}

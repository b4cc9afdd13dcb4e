package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Stand-in for MPAndroidChart's BarChart (the chart library is not served): one bar per entry at
 * its x index, its height in proportion to the largest value, in the data set's colours, with its
 * value inside the top of the bar (or above it) and, when enabled, its x label below, a grey grid
 * background, vertical grid lines, a shadow over the bar's whole height and a darker side face.
 */
public class BarChart extends Chart<BarData> {
    private boolean m3DEnabled = true;
    private boolean mDrawGridBackground = true;
    private boolean mDrawMarkerViews = true;
    private boolean mDrawBarShadow = true;
    private boolean mDrawValueAboveBar = true;
    private boolean mDrawVerticalGrid = true;
    private boolean mDrawXLabels = true;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void set3DEnabled(boolean enabled) {
        m3DEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDrawMarkerViews(boolean enabled) {
        mDrawMarkerViews = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    public void setDrawVerticalGrid(boolean enabled) {
        mDrawVerticalGrid = enabled;
    }

    public void setDrawXLabels(boolean enabled) {
        mDrawXLabels = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = 16 * mDensity, bottom = contentBottom() - (mDrawXLabels ? 14 * mDensity : 0);
        if (mDrawGridBackground) {
            mPaint.setColor(0xFFF0F0F0);
            canvas.drawRect(0, top, getWidth(), bottom, mPaint);
        }
        if (mData == null || mData.getXVals().isEmpty()) return;
        BarDataSet set = mData.getDataSet();
        float slot = getWidth() / (float) mData.getXVals().size(), max = set.getYMax();
        for (int i = 0; mDrawVerticalGrid && i <= mData.getXVals().size(); i++) {
            mPaint.setColor(Color.LTGRAY);
            canvas.drawLine(i * slot, top, i * slot, bottom, mPaint);
        }
        for (BarEntry e : set.getYVals()) {
            float left = e.getXIndex() * slot + slot * 0.15f, right = left + slot * 0.7f;
            float barTop = max <= 0 ? bottom : bottom - (bottom - top) * e.getVal() / max * mPhase;
            if (mDrawBarShadow) {
                mPaint.setColor(0x22000000);
                canvas.drawRect(left, top, right, bottom, mPaint);
            }
            mPaint.setColor(set.getColor(e.getXIndex()));
            canvas.drawRect(left, barTop, right, bottom, mPaint);
            if (m3DEnabled) {
                mPaint.setColor(0x44000000);
                canvas.drawRect(right - slot * 0.1f, barTop, right, bottom, mPaint);
            }
            mValuePaint.setTextAlign(Paint.Align.CENTER);
            if (mDrawYValues)
                canvas.drawText(format(e.getVal()), (left + right) / 2, mDrawValueAboveBar ? barTop - 2 * mDensity : barTop + mValuePaint.getTextSize(), mValuePaint);
            if (mDrawXLabels && e.getXIndex() < mData.getXVals().size()) {
                mPaint.setColor(Color.DKGRAY);
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mData.getXVals().get(e.getXIndex()), (left + right) / 2, bottom + 12 * mDensity, mPaint);
                mPaint.setTextAlign(Paint.Align.LEFT);
            }
        }
    }
}

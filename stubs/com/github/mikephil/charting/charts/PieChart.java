package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.Highlight;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's PieChart (the chart library is not served): one slice per entry,
 * its angle in proportion to the value, in the data set's colours, with a white hole of
 * holeRadius percent, and on each slice its x label and its value (or share in percent).
 */
public class PieChart extends Chart<PieData> {
    private float mHoleRadius = 50f;
    private boolean mDrawXValues = true;
    private boolean mRotationEnabled = true;
    private boolean mUsePercentValues = false;
    private Highlight[] mHighlighted;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** In percent of the radius. */
    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    public void setDrawXValues(boolean enabled) {
        mDrawXValues = enabled;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    /** null clears the highlight. */
    public void highlightValues(Highlight[] highs) {
        mHighlighted = highs;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) return;
        PieDataSet set = mData.getDataSet();
        List<Entry> entries = set.getYVals();
        float total = set.getYValueSum();
        if (total <= 0) return;
        float radius = Math.min(getWidth(), contentBottom()) / 2f - 4 * mDensity;
        float cx = getWidth() / 2f, cy = contentBottom() / 2f;
        RectF box = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float angle = 270f;
        for (Entry e : entries) {
            float sweep = 360f * e.getVal() / total * mPhase;
            mPaint.setColor(set.getColor(e.getXIndex()));
            canvas.drawArc(box, angle + set.getSliceSpace() / 2, Math.max(0, sweep - set.getSliceSpace()), true, mPaint);
            double middle = Math.toRadians(angle + sweep / 2);
            float tx = cx + (float) Math.cos(middle) * radius * 0.75f, ty = cy + (float) Math.sin(middle) * radius * 0.75f;
            String text = mDrawYValues ? (mUsePercentValues ? format(Math.round(e.getVal() / total * 1000) / 10f) + " %" : format(e.getVal())) : "";
            if (mDrawXValues && e.getXIndex() < mData.getXVals().size()) text = mData.getXVals().get(e.getXIndex()) + " " + text;
            mValuePaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text.trim(), tx, ty, mValuePaint);
            angle += sweep;
        }
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius * mHoleRadius / 100f, mPaint);
    }
}

package com.pelrelio.parent.planner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * With a wrap_content height the grid is measured against an effectively unbounded AT_MOST limit,
 * so it takes the height of all its rows rather than scrolling internally.
 */
public class GridPlannerApps extends GridView {

    public GridPlannerApps(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSpec;

        if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            // The great Android "hackatlon", the love, the magic.
            // The two leftmost bits in the height measure spec have
            // a special meaning, hence we can't use them to describe height.
            heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                    MeasureSpec.AT_MOST);
        } else {
            // Any other height should be respected as is.
            heightSpec = heightMeasureSpec;
        }

        super.onMeasure(widthMeasureSpec, heightSpec);
    }

}

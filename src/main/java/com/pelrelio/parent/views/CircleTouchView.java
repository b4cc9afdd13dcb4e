package com.pelrelio.parent.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Draws a translucent circle filling the view (the area a map circle is drawn on). */
public class CircleTouchView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x552196F3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}

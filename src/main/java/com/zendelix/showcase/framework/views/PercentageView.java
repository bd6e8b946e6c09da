// A horizontal bar: the first percentage in one colour, the rest in another.
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

/**
 * Draws {@code percentage} (0..100, clamped) of its width in {@code colorOne} and the rest in
 * {@code colorTwo}. Both colours are colour resource ids; 0 leaves that part undrawn.
 */
public class PercentageView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @ColorRes private int colorOne = 0;
    @ColorRes private int colorTwo = android.R.color.darker_gray;
    private int percentage = 0;

    public PercentageView(Context context) {
        this(context, null);
    }

    public PercentageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getColorOne() {
        return colorOne;
    }

    public void setColorOne(@ColorRes int colorOne) {
        this.colorOne = colorOne;
        invalidate();
    }

    public int getColorTwo() {
        return colorTwo;
    }

    public void setColorTwo(@ColorRes int colorTwo) {
        this.colorTwo = colorTwo;
        invalidate();
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        float split = left + (right - left) * Math.max(0, Math.min(100, percentage)) / 100f;
        drawPart(canvas, colorOne, left, split, top, bottom);
        drawPart(canvas, colorTwo, split, right, top, bottom);
    }

    private void drawPart(Canvas canvas, @ColorRes int color, float from, float to, int top, int bottom) {
        if (color == 0 || to <= from) return;
        paint.setColor(ContextCompat.getColor(getContext(), color));
        canvas.drawRect(from, top, to, bottom, paint);
    }
}

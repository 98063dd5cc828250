/*
 * Custom Android View whose three constructors all route through init, which builds an
 * anti-aliased, left-aligned TextPaint. onDraw then works out the drawable area inside the padding
 * on each draw pass.
 */
package com.aldemex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class CustomBadge extends View {
    private float mTextWidth;
    private float mTextHeight;
    private TextPaint mTextPaint;

    /**
     * The extension of parent class with three constructor
     * 1. With Context
     * 2. With Context and AttributeSet
     * 3. With Context, AttributeSet and style
     */
    public CustomBadge(Context context) {
        super(context);
        init(null, 0);
    }

    public CustomBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CustomBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Initial method for the init value or assign value
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Anti-aliasing smooths glyph edges, and LEFT alignment makes the x passed to drawText
        // mark where the text starts rather than its centre.
        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        invalidateTextPaintAndMeasurements();
    }

    private void invalidateTextPaintAndMeasurements() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Content size is the view size minus padding on both sides, e.g. a 100 px wide view with
        // 8 px left and right padding gives contentWidth 84.
        super.onDraw(canvas);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;
    }
}

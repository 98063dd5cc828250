/*
 * An ImageView that measures itself as a square, with the side set by the width constraint.
 */
package com.aldemex.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImage extends ImageView {
    public SquareImage(Context context) {
        super(context);
    }

    public SquareImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so the height spec from the layout is
        // ignored and the height always matches the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}

/*
 * Stand-in for the PinView library (com.chaos.view), not served here: an EditText for a numeric
 * PIN. Only what the app calls: the view constructors (it is used in a layout), setTextColor and
 * getText (inherited), setBorderColor and setAnimationEnable. The border colour is kept as the
 * tint of the field's underline; a typed digit makes the field pop briefly when animation is on.
 */
package com.chaos.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;

public class PinView extends AppCompatEditText {

    private static final long POP_DURATION_MS = 80;
    private static final float POP_SCALE = 1.05f;

    private boolean animationEnable;

    public PinView(Context context) {
        super(context);
        init();
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // Filters also apply to setText, so text set in code is kept to digits as well. Filters
        // from the layout (a maxLength) are kept.
        InputFilter[] old = getFilters();
        InputFilter[] filters = new InputFilter[old.length + 1];
        System.arraycopy(old, 0, filters, 0, old.length);
        filters[old.length] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                StringBuilder digits = null;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (c >= '0' && c <= '9') {
                        if (digits != null) {
                            digits.append(c);
                        }
                    } else if (digits == null) {
                        digits = new StringBuilder(source.subSequence(start, i));
                    }
                }
                // null keeps the source as it is.
                return digits == null ? null : digits.toString();
            }
        };
        setFilters(filters);
    }

    public void setBorderColor(int color) {
        setBorderColor(ColorStateList.valueOf(color));
    }

    public void setBorderColor(ColorStateList colors) {
        if (colors == null) {
            throw new NullPointerException("colors must not be null");
        }
        // AppCompat tints its own background; a platform tint would be overridden by it.
        setSupportBackgroundTintList(colors);
    }

    public void setAnimationEnable(boolean enable) {
        animationEnable = enable;
        if (!enable) {
            animate().cancel();
            setScaleX(1f);
            setScaleY(1f);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Called from the super constructor too, before the fields are set.
        if (animationEnable && lengthAfter > lengthBefore && isAttachedToWindow()) {
            animate().cancel();
            animate().scaleX(POP_SCALE).scaleY(POP_SCALE).setDuration(POP_DURATION_MS)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            animate().scaleX(1f).scaleY(1f).setDuration(POP_DURATION_MS);
                        }
                    });
        }
    }
}

/*
 * A ScrollView that neither intercepts nor handles events while more than one pointer is down,
 * leaving a pinch to its children; single-pointer events go to ScrollView's own handling.
 */
package com.lansarel.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class PinchAwareScrollView extends ScrollView {

    public PinchAwareScrollView(Context context) {
        super(context);
    }

    public PinchAwareScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinchAwareScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev != null && ev.getPointerCount() > 1) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A multi-pointer event that reaches this view directly is declined rather than scrolled.
        if (ev != null && ev.getPointerCount() > 1) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}

/*
 * Sizes a VideoView so it shows the video frame's aspect ratio inside the width and height it is
 * offered. setVideoSize records the frame size and requests a new layout. onMeasure then keeps one
 * offered side and shrinks the other to match that ratio. Until both the frame and the offered
 * sizes are positive, the view takes the offered size unchanged.
 */
package com.lansarel.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import androidx.annotation.Nullable;

/**
 * {@link android.widget.VideoView}, который измеряет себя по пропорциям кадра внутри доступного размера.
 */
public final class CenteredVideoView extends VideoView {

    private int videoWidth;
    private int videoHeight;

    public CenteredVideoView(Context context) {
        super(context);
    }

    public CenteredVideoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CenteredVideoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVideoSize(int w, int h) {
        // Negative sizes become 0, which turns aspect fitting off until a positive size is set
        // again.
        this.videoWidth = Math.max(0, w);
        this.videoHeight = Math.max(0, h);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int chatW = MeasureSpec.getSize(widthMeasureSpec);
        int chatH = MeasureSpec.getSize(heightMeasureSpec);
        // The measure spec modes are ignored; only the sizes count, so an UNSPECIFIED spec of size
        // 0 falls back to plain measurement.
        if (videoWidth > 0 && videoHeight > 0 && chatW > 0 && chatH > 0) {
            float videoAspect = videoWidth / (float) videoHeight;
            float chatAspect = chatW / (float) chatH;
            int finalW = chatW;
            int finalH = chatH;
            // A wider video keeps the width: a 640x480 frame (ratio 1.333) in 1080x1920 becomes
            // 1080x810. A narrower one keeps the height: a 480x640 frame in 1080x1080 becomes
            // 810x1080.
            if (videoAspect > chatAspect) {
                finalH = Math.round(chatW / videoAspect);
            } else {
                finalW = Math.round(chatH * videoAspect);
            }
            setMeasuredDimension(finalW, finalH);
        } else {
            setMeasuredDimension(chatW, chatH);
        }
    }
}

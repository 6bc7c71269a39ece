package com.dravinex.weather.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that fills all the space its parent gives it instead of keeping the video's aspect.
 */
public class fullScreenVideoView extends VideoView {

    public fullScreenVideoView(Context context) {
        super(context);
    }

    public fullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public fullScreenVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}

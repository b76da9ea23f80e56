/*
 * A ProgressBar drawn a quarter turn from its normal orientation.
 */
package com.app.sesh.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarView extends ProgressBar {

    public ProgressBarView(Context context) {
        super(context);
    }

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        canvas.save();
        // Rotating 270 degrees clockwise about the centre draws a bar that fills left to right as
        // filling bottom to top; save and restore keep the rotation out of later drawing on the
        // canvas.
        canvas.rotate(270, width / 2, height / 2);
        super.draw(canvas);
        canvas.restore();
    }
}

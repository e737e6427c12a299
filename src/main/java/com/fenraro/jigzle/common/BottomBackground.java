/*
 * Sets this image view's height so its drawable, stretched to the device's larger dimension in
 * width, keeps its aspect ratio.
 */
package com.fenraro.jigzle.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class BottomBackground extends ImageView {
    private int largerDimension;

    public BottomBackground(Context context, AttributeSet attrs) {
        super(context, attrs);

        largerDimension = DeviceUtils.getLargerDimension(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This needs a drawable (for example from src) with a nonzero intrinsic width.
        Drawable defaultBg = getDrawable();
        int w = defaultBg.getIntrinsicWidth();
        int h = defaultBg.getIntrinsicHeight();
        // Multiplying before dividing keeps precision. For example, a 1000x200 drawable with a
        // larger dimension of 1920 gives 1920*200/1000 = 384.
        int realh = largerDimension * h / w;

        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height = realh;
        setLayoutParams(lp);
    }
}

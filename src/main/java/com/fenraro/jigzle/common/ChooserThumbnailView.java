/*
 * Thumbnail view for chooser tiles that puts the image in a square frame whose padding grows with
 * the view's height, sizes the image to the frame's inside, and ignores touches outside the frame.
 */
package com.fenraro.jigzle.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class ChooserThumbnailView extends ThumbnailView {

    public ChooserThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initLayout(Context context) {
        inflate(context, R.layout.chooser_thumbnail_view, this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // E.g. a height of 200 with a framePercentage of 0.05 gives a 10 px border; the padding is
        // set after measuring, so it applies from the next pass.
        int border = (int) (getMeasuredHeight() * framePercentage);
        frame.setPadding(border, border, border, border);
    }

    @Override
    public void setSize(int widthInPixels, int heightInPixels) {
        // The image gets the given size minus the frame's padding on each side.
        setImageSize(widthInPixels - frame.getPaddingLeft() - frame.getPaddingRight(),
                heightInPixels - frame.getPaddingTop() - frame.getPaddingBottom());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the frame are consumed with no action, so only the framed area reacts.
        if (frame.getLeft() <= event.getX() && event.getX() <= frame.getRight() &&
                frame.getTop() <= event.getY() && event.getY() <= frame.getBottom())
            return super.onTouchEvent(event);
        else
            return true;
    }

    public static class Frame extends RelativeLayout {

        public Frame(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measures square from the smaller spec: 300 wide by 200 high becomes 200 by 200.
            int desiredSpec =
                    MeasureSpec.getSize(widthMeasureSpec) >= MeasureSpec.getSize(heightMeasureSpec) ?
                            heightMeasureSpec : widthMeasureSpec;
            super.onMeasure(desiredSpec, desiredSpec);
        }
    }
}

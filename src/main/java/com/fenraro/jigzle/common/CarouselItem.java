/*
 * Adds two text fields and an update callback to a thumbnail layout used in a carousel. Subclasses
 * fill info1 and info2 when thumbnail data arrives. Releasing the thumbnail clears both and
 * notifies the listener so the carousel can refresh the item.
 */
package com.fenraro.jigzle.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Item in a Carousel.  This is a ThumbnailLayout with text.
 */
public abstract class CarouselItem extends ThumbnailLayout {

    /**
     * Empty until a subclass fills them, so readers get "" rather than null.
     */
    protected String info1 = "";
    protected String info2 = "";

    protected Carousel.ItemUpdateListener updateListener = null;

    public CarouselItem(Context context, FileThumbnailLoader thumbnailLoader) {
        super(context, thumbnailLoader);

        // inflate UI
        View.inflate(context, R.layout.carousel_item, this);
        thumbnailView = (ThumbnailView) findViewById(R.id.thumbnailView);
    }

    public void setAlpha(int alpha) {
        thumbnailView.setAlpha(alpha);
    }

    public void setThumbnailSize(int width, int height) {
        thumbnailView.setSize(width, height);
    }

    public void setThumbnailGravity(int gravity) {
        ViewGroup.LayoutParams layoutParams = thumbnailView.getLayoutParams();
        // The cast assumes the thumbnail sits in a LinearLayout. The params are reassigned only
        // when the gravity changes, which avoids a needless relayout.
        if (((LinearLayout.LayoutParams)layoutParams).gravity != gravity) {
            ((LinearLayout.LayoutParams)layoutParams).gravity = gravity;
            thumbnailView.setLayoutParams(layoutParams);
        }
    }

    public PuzzleBitmap getImage() {
        return thumbnailView.getImage();
    }

    public String getInfo1() {
        return info1;
    }

    public String getInfo2() {
        return info2;
    }

    public void setOnItemUpdateListener(Carousel.ItemUpdateListener listener) {
        updateListener = listener;
    }

    @Override
    protected void releaseThumbnail() {
        super.releaseThumbnail();
        info1 = "";
        info2 = "";
        // Notification comes after the texts are cleared, so the listener sees the empty values.
        if (updateListener != null) {
            updateListener.onItemUpdate(this);
        }
    }

    @Override
    public void setThumbnailData(ThumbnailLoader.DecodedImage data) {
        super.setThumbnailData(data);
    }
}

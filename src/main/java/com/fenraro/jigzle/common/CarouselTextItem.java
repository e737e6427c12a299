package com.fenraro.jigzle.common;

import android.content.Context;

/**
 * Item in a carousel consisting of a thumbnail image with an associated description text
 */
public class CarouselTextItem extends CarouselItem {
    private Context context;
    private PuzzleCatalog catalog;

    public CarouselTextItem(Context context, FileThumbnailLoader thumbnailLoader) {
        super(context, thumbnailLoader);
        this.context = context;
        this.catalog = new PuzzleCatalog(context);
    }

    @Override
    public void setThumbnailData(ThumbnailLoader.DecodedImage data) {
        // data must be a FileThumbnailLoader.ImageWithHeader whose type the catalog knows,
        // because puzzleInfo is used without a check.
        super.setThumbnailData(data);
        PuzzleCatalog.PuzzleInfo puzzleInfo = catalog.findPuzzle(
                ((FileThumbnailLoader.ImageWithHeader)data).type);
        info1 = context.getResources().getString(puzzleInfo.descriptionRes);
        // Listeners are notified only after info1 is set.
        if (updateListener != null) updateListener.onItemUpdate(this);
    }
}

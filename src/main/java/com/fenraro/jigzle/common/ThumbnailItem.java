package com.fenraro.jigzle.common;

import android.content.Context;

public class ThumbnailItem extends CarouselItem {
	private Context context;
	private PuzzleCatalog catalog;

	public ThumbnailItem(Context _context, FileThumbnailLoader loader) {
		super(_context, loader);
		context = _context;
		catalog = new PuzzleCatalog(context);
	}

	@Override
	public void setThumbnailData(ThumbnailLoader.DecodedImage imageWithHeader) {
		super.setThumbnailData(imageWithHeader);
		info1 = ((FileThumbnailLoader.ImageWithHeader)imageWithHeader).title;
		info2 = ((FileThumbnailLoader.ImageWithHeader)imageWithHeader).artist;
		// When the header has neither title nor artist, the catalog description for the stored
		// type is shown instead. Listeners are notified only after both fields are set.
		if (info1.equals("") && info2.equals("")) {
			PuzzleCatalog.PuzzleInfo puzzleInfo = catalog.findPuzzle(((FileThumbnailLoader.ImageWithHeader)imageWithHeader).type);
			info1 = context.getResources().getString(puzzleInfo.descriptionRes);
		}
		if (updateListener != null) {
			updateListener.onItemUpdate(this);
		}
	}
}

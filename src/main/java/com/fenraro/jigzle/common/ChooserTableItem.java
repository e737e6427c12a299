package com.fenraro.jigzle.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.View;
import android.widget.TextView;

/**
 * View of one item in a ChooserTable.  This view displays a thumbnail
 * along with a description.
 */
public class ChooserTableItem extends ThumbnailLayout {
    private int index;

    /**
     * These drawables are static. The first constructed item loads them once, and every item then
     * shares them.
     */
    private static boolean drawablesLoaded = false;
    private static Drawable pictureBackground;
    private static Drawable thumbnailBackground;
    private static LayerDrawable customThumbnailBackground;

    private TextView descriptionView;

    /**
     * Initialize this class with desired drawables
     * @param context Context
     */
    private static void initDrawables(Context context) {
        // Only the first caller's context is used. Later calls return at once, whatever context
        // they pass.
        if (!drawablesLoaded) {
            AppCompatDrawableManager drawableManager = AppCompatDrawableManager.get();
            pictureBackground = drawableManager.getDrawable(context, R.drawable.picture_background);
            thumbnailBackground = drawableManager.getDrawable(context, R.drawable.thumbnail_background);
            Drawable microsdDrawable = drawableManager.getDrawable(context, R.drawable.microsd);
            // The cast requires custom_thumbnail_background to be a layer-list drawable.
            customThumbnailBackground = (LayerDrawable) drawableManager.getDrawable(context,
                    R.drawable.custom_thumbnail_background);
            // The microsd drawable replaces whatever the resource defines for the layer with id
            // top.
            customThumbnailBackground.setDrawableByLayerId(R.id.top, microsdDrawable);
            drawablesLoaded = true;
        }
    }

    /**
     * Create the object
     * @param context Context
     * @param thumbnailLoader FileThumbnailLoader to load thumbnail images
     * @param index item index
     */
    public ChooserTableItem(Context context, FileThumbnailLoader thumbnailLoader, int index) {
        super(context, thumbnailLoader);

        // Must run before setFrameDrawable below, which reads pictureBackground.
        initDrawables(context);

        // inflate UI
        View.inflate(context, R.layout.chooser_table_item, this);
        thumbnailView = (ThumbnailView) findViewById(R.id.thumbnail);
        descriptionView = (TextView) findViewById(R.id.description);
        thumbnailView.setSize(512, 512);
        thumbnailView.setFrameDrawable(pictureBackground);

        this.index = index;
    }

    /**
     * Set description text
     * @param resId resource ID of string description
     */
    public void setText(int resId) {
        descriptionView.setText(resId);
    }

    /**
     * Get item index
     * @return index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Get the ThumbnailView used to display a thumbnail image
     * @return ThumbnailView
     */
    public ThumbnailView getThumbnailView() {
        return thumbnailView;
    }

    /**
     * Set item drawables
     * @param isCustom if true, use the custom thumbnail background, else the regular one
     */
    public void setDrawables(boolean isCustom) {
        // Custom items get the layered background that carries the microsd layer. All other items
        // get the plain thumbnail background.
        if (isCustom) {
            thumbnailView.setImageBackground(customThumbnailBackground);
        } else {
            thumbnailView.setImageBackground(thumbnailBackground);
        }
    }
}

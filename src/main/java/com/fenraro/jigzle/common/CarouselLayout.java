package com.fenraro.jigzle.common;

/**
 * Basic layout object for use in a carousel.
 */
public abstract class CarouselLayout {

    /**
     * Refresh the layout
     */
    public abstract void refresh();

    /**
     * Release any resources used by this object
     */
    public abstract void release();

    /**
     * Reset the layout. Does nothing by default.
     */
    public void reset() {}

    /**
     * Get the number of items in this layout
     * @return the item count
     */
    public abstract int getCount();

    /**
     * Obtain an item to use in this layout.
     * @param number the item number
     * @param currentItem an existing item, or null
     * @param carousel the carousel that the item is being retrieved for
     * @param viewIndex the child position at which a reused item is attached (-1 appends)
     * @return an item for the layout
     */
    public abstract CarouselItem obtainItem(int number, CarouselItem currentItem, Carousel carousel, int viewIndex);
}

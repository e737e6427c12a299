/*
 * Shows a horizontal carousel of items from a CarouselLayout adapter, keeping the item at
 * currentIndex and up to three neighbours on each side as children, in adapter order. A drag, and
 * the fling after a release, shift the centre item by scrollOffset, a fraction of itemSpacing.
 * Once the shift passes half a step, the window slides one item: the far child is recycled through
 * ViewPool and the adapter supplies the new edge item. layoutItems places the children,
 * getChildDrawingOrder draws the centre on top, and getChildStaticTransformation shrinks and fades
 * items by their distance from the centre.
 */
package com.fenraro.jigzle.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import java.util.ArrayList;

public class Carousel extends RelativeLayout {

    /**
     * Scratch objects shared by every Carousel instance and reused by getChildrenRect instead of
     * allocating; scratchMatrix is reset for each child.
     */
    private static Matrix scratchMatrix = new Matrix();
    private static float[] scratchPoints = new float[2];

    private CarouselLayout adapter = null;
    private int currentIndex = 0;
    /**
     * Child position of the item at currentIndex; the children are that item plus up to three
     * adapter neighbours each side in adapter order, so it ranges from 0 to 3.
     */
    private int centerChildIndex = 0;
    private ViewPool viewPool = new ViewPool();
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    /**
     * Shift of the centre item in units of itemSpacing, at most 0.5 in either direction; positive
     * moves the items right, toward the previous index.
     */
    private float scrollOffset = 0f;
    private int targetIndex = 0;
    private int centerX;
    private int centerY;
    private PreloadedActivity.InfoChangedListener infoListener = null;
    private ItemUpdateListener itemUpdateListener = null;
    private ItemClickListener itemClickListener = null;
    private String lastInfo1 = "";
    private String lastInfo2 = "";
    private int fixedHeightSpec;
    private boolean tracking = false;
    private int itemsHeight;
    private int itemSpacing;
    private GestureDetector gestureDetector;
    /**
     * X position where tracking began or where the last one-item step happened; drag and fling
     * distances are measured from it, so they add up until the next step.
     */
    private float lastTouchX;

    public Carousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        velocityTracker = VelocityTracker.obtain();

        // E.g. a smaller dimension of 1080 gives items 540 px high and a spacing of 90 px between
        // neighbouring items.
        itemsHeight = (int) (DeviceUtils.getSmallerDimension(context) * 0.5f);
        itemSpacing = (int) (itemsHeight * 0.167f);
        fixedHeightSpec = MeasureSpec.makeMeasureSpec(itemsHeight, MeasureSpec.EXACTLY);
        // Lets getChildDrawingOrder decide the paint order so the centre item is drawn over its
        // neighbours.
        setChildrenDrawingOrderEnabled(true);
        scroller = new Scroller(context);
        // The detector only recognises single taps; dragging and flinging are handled in
        // onTouchEvent and scrollRunnable.
        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // onTouchEvent returns before feeding the detector when there are no children, so
                // a centre child exists here.
                CarouselItem view = (CarouselItem) getChildAt(centerChildIndex);
                if (view.getImage() != null) {
                    Rect r = new Rect();
                    view.getHitRect(r);
                    // A tap counts only inside the centre item's hit rectangle, and only when that
                    // item has an image.
                    if (r.contains((int) e.getX(), (int) e.getY())) {
                        if (itemClickListener != null) {
                            playSoundEffect(SoundEffectConstants.CLICK);
                            itemClickListener.onItemClick(view);
                        }

                    }
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    public CarouselItem getCenterView() {
        return getChildCount() > 0 ? ((CarouselItem) getChildAt(centerChildIndex)) : null;

    }

    public int getCurrentItemIndex() {
        return currentIndex;
    }

    /**
     * A defaultIndex at or beyond the item count falls back to 0. Children are built at once, and
     * only newly created views get itemUpdateListener, so setOnInfoChangedListener should be
     * called first.
     */
    public void setAdapter(CarouselLayout adapter, int defaultIndex) {
        this.adapter = adapter;
        if (defaultIndex < adapter.getCount())
            currentIndex = defaultIndex;
        else
            currentIndex = 0;
        prepareItems(null);
    }

    public int getItemsHeight() {
        return itemsHeight;
    }

    /**
     * Slides the window one item left; it must run before currentIndex is decremented, since it
     * works from the old index. If three children lie right of the centre, the last one is
     * detached into the pool, then the item three places left of the new centre is inserted at
     * view index 0.
     */
    private void loadLeftItem() {
        if (getChildCount() - centerChildIndex > 3) {
            CarouselItem removeView = (CarouselItem) getChildAt(getChildCount() - 1);
            detachViewFromParent(removeView);
            viewPool.recycle(removeView);
        }
        // currentIndex - 4 is the new index minus three: moving from item 10 to 9 loads item 6.
        int newItem = currentIndex - 4;
        if (newItem >= 0) {
            CarouselItem recycledView = viewPool.obtain();
            CarouselItem child = adapter.obtainItem(newItem, recycledView, this, 0);
            // A pooled view is not added here; it goes to the adapter together with the target
            // view index 0.
            if (recycledView == null) {
                addView(child, 0);
                child.setOnItemUpdateListener(itemUpdateListener);
            }
            // The insertion at index 0 pushes the centre one place right, cancelling the decrement
            // below; without an insertion the centre moves one place left.
            centerChildIndex++;
        }
        centerChildIndex--;
    }

    /**
     * Slides the window one item right, also before currentIndex is incremented. With three
     * children left of the centre, child 0 is recycled and the centre position drops by one; item
     * currentIndex + 4 is appended if it exists. E.g. centre 3 on item 10: child 0 goes, item 14
     * is appended, and after the final increment child 3 holds item 11.
     */
    private void loadRightItem() {
        if (centerChildIndex >= 3) {
            CarouselItem removeView = (CarouselItem) getChildAt(0);
            detachViewFromParent(removeView);
            viewPool.recycle(removeView);
            centerChildIndex--;
        }

        int newItem = currentIndex + 4;
        if (newItem < adapter.getCount()) {
            CarouselItem recycledView = viewPool.obtain();
            CarouselItem child = adapter.obtainItem(newItem, recycledView, this, -1);
            if (recycledView == null) {
                addView(child, -1);
                child.setOnItemUpdateListener(itemUpdateListener);
            }
        }
        centerChildIndex++;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no children there is nothing to drag or tap, but the event is still consumed.
        if (getChildCount() == 0) return true;

        gestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // here we should determine whether the tap is on the bitmap,
                // and ignore it otherwise
                Rect r = getChildrenRect();
                // Only presses within the horizontal span of the scaled children start a drag; the
                // vertical position is not checked.
                if (r.left <= event.getX() && event.getX() <= r.right) {
                    // start tracking
                    velocityTracker.clear();
                    velocityTracker.addMovement(event);
                    // A press stops a running fling; scrollRunnable then finds the scroller
                    // finished and resets the offset.
                    scroller.forceFinished(true);
                    lastTouchX = event.getX();
                    tracking = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) break;
                velocityTracker.addMovement(event);
                // lastTouchX only moves on a step, so this is the total drag since the last step.
                float increment = event.getX() - lastTouchX;
                if (increment != 0f) {
                    if (increment > 0)
                        targetIndex = currentIndex - 1;
                    else
                        targetIndex = currentIndex + 1;
                    // A drag of 2.5 spacings equals 1.0; with spacing 90, a 45 px drag gives 0.2
                    // and a step needs more than 112.5 px.
                    float percentage = Math.abs(increment / itemSpacing / 2.5f);
                    // Past either end the percentage is capped at 0.25, so the items only stretch
                    // a little and never step beyond the first or last item.
                    if (targetIndex == -1 || targetIndex == adapter.getCount()) {
                        if (percentage > 0.25f) {
                            percentage = 0.25f;
                        }
                    }
                    // Past half a step the window slides, lastTouchX moves here and the offset
                    // restarts at zero for the new centre.
                    if (percentage > 0.5f) {
                        lastTouchX = event.getX();
                        if (targetIndex > currentIndex)
                            loadRightItem();
                        else
                            loadLeftItem();
                        currentIndex = targetIndex;
                        scrollOffset = 0;
                    } else
                        scrollOffset = percentage * (currentIndex - targetIndex);

                    layoutItems(scrollOffset);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!tracking) break;
                velocityTracker.addMovement(event);
                // Velocity is in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                // The fling starts from the release point with no bounds, so scroller.getCurrX()
                // stays comparable with lastTouchX in scrollRunnable, which carries the motion on.
                scroller.fling((int) event.getX(), (int) event.getY(),
                        Math.round(velocityTracker.getXVelocity()), Math.round(velocityTracker.getYVelocity()),
                        Integer.MIN_VALUE, Integer.MAX_VALUE,
                        Integer.MIN_VALUE, Integer.MAX_VALUE);
                post(scrollRunnable);
                tracking = false;
                break;
        }
        return true;
    }

    //*********************************************************************************************//
    // measure and layout items

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always exactly itemsHeight.
        super.onMeasure(widthMeasureSpec, fixedHeightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The centre point is only recomputed when the layout bounds change.
        if (changed) {
            centerX = (r - l) / 2;
            centerY = (b - t) / 2;
        }

        layoutItems(scrollOffset);
    }

    /**
     * Places the centre child at centerX shifted by offset * itemSpacing and centred vertically,
     * then puts each other child in a slot one itemSpacing wide, delta slots to its side; the
     * scaling is applied later at draw time.
     */
    private void layoutItems(float offset) {
        // Invalidated before the empty check so the carousel redraws even after all children were
        // detached.
        invalidate();
        if (getChildCount() == 0) return;

        final CarouselItem centerView = (CarouselItem) getChildAt(centerChildIndex);
        int centerViewWidth = centerView.getMeasuredWidth();
        int centerViewHeight = centerView.getMeasuredHeight();
        // E.g. centerX 540, spacing 90, offset 0.3: the midpoint is 567, so a 360 px wide centre
        // item spans 387 to 747.
        int midPointOffset = (int) (centerX + itemSpacing * offset);

        int left = midPointOffset - centerViewWidth / 2;
        int right = midPointOffset + centerViewWidth / 2;
        int top = centerY - centerViewHeight / 2;
        int bottom = top + centerViewHeight;
        centerView.invalidate();
        centerView.layout(left, top, right, bottom);

        // The listener is told only when either info string differs from the values last reported,
        // not on every layout pass.
        if (infoListener != null) {
            if (!lastInfo1.equals(centerView.getInfo1()) || !lastInfo2.equals(centerView.getInfo2())) {
                lastInfo1 = centerView.getInfo1();
                lastInfo2 = centerView.getInfo2();
                infoListener.onInfoChanged(lastInfo1, lastInfo2);
            }
        }

        // Side children keep their measured height but get a slot only itemSpacing wide, aligned
        // to the centre's top.
        for (int i = 0; i < getChildCount(); i++) {
            if (i == centerChildIndex) continue;
            final CarouselItem child = (CarouselItem) getChildAt(i);
            int delta = Math.abs(centerChildIndex - i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (i < centerChildIndex) {
                // With left 387 and spacing 90, the neighbour one place left spans 297 to 387 and
                // the next 207 to 297.
                int childLeft = left - delta * itemSpacing;
                child.setThumbnailGravity(Gravity.LEFT);
                child.layout(childLeft, top, childLeft + itemSpacing, top + childHeight);
                child.invalidate();
            } else {
                int childRight = right + delta * itemSpacing;
                child.setThumbnailGravity(Gravity.RIGHT);
                child.layout(childRight - itemSpacing, top, childRight, top + childHeight);
                child.invalidate();
            }
        }
    }

    /**
     * Returns the horizontal span covered by all children under the same scaling as
     * getChildStaticTransformation, with the centre child's unscaled top and bottom; onTouchEvent
     * uses it to decide whether a press starts a drag.
     */
    private Rect getChildrenRect() {
        // neighbouring views overlap, so it isn't enough to know the width of each view;
        // we also have to take into account that the centers of the child views may be
        // moved to the left or to the right, depending on the scroll direction

        int midPoint = (int) (centerX + scrollOffset * itemSpacing);

        // will contain the result
        int left = midPoint;
        // Both edges start at the midpoint, so the span always contains it.
        int right = midPoint;

        View center = getChildAt(centerChildIndex);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            // Distance of the child from the centre in items: its position difference plus the
            // centre's current shift, so even the centre child is non-zero while shifted.
            float relativeIndex = (centerChildIndex - i) + (float) (centerX - (center.getLeft() + center.getRight()) / 2) / itemSpacing;
            scratchMatrix.reset();
            float scale = 1f;
            if (relativeIndex != 0) {
                // like getChildStaticTransformation below
                scale = (float) (Math.pow(0.9f, Math.abs(relativeIndex)));
                // E.g. two places away the scale is 0.81, and the translation pulls the left edge
                // 19% of the way toward midPoint and drops it by half the height it loses, keeping
                // it vertically centred.
                scratchMatrix.setScale(scale, scale);
                if (relativeIndex > 0)
                    scratchMatrix.postTranslate((float) (midPoint - child.getLeft()) * (1 - scale), child.getHeight() * (1 - scale) / 2);
                else
                    scratchMatrix.postTranslate((float) -(child.getLeft() - midPoint) * (1 - scale), child.getHeight() * (1 - scale) / 2);
            }

            // use the top left point
            scratchPoints[0] = 0;

            // transform this point
            scratchMatrix.mapPoints(scratchPoints);
            // Only the mapped x is used. E.g. a child at left 207, 90 wide, scale 0.81, midPoint
            // 567: x = 207 + 0.19 * 360 = 275 and its right edge is about 347.
            int x = (int) (child.getLeft() + scratchPoints[0]);

            // also need to take into account the scaling done by scratchMatrix
            int childRight = (int) (scale * child.getWidth() + x);
            if (x < left) {
                left = x;
            }
            if (childRight > right) {
                right = childRight;
            }
        }

        return new Rect(left, center.getTop(), right, center.getBottom());
    }

    /**
     * Draws left children in order, then right children from the far end inward, and the centre
     * last; with 7 children and centre 3 the order is 0, 1, 2, 6, 5, 4, 3.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        if (i < centerChildIndex) return i;
        if (i == centerChildIndex) return childCount - 1;
        else return centerChildIndex + (childCount - 1) - i;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        final View centerView = getChildAt(centerChildIndex);

        // Same distance measure as in getChildrenRect, so the drawn size and the touch span agree.
        float relativeDelta = (centerChildIndex - indexOfChild(child)) +
                (float) (centerX - (centerView.getLeft() + centerView.getRight()) / 2) / itemSpacing;

        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        Matrix matrix = t.getMatrix();
        float scale = 1;
        if (relativeDelta != 0.0f) {
            scale = (float) (Math.pow(0.9f, Math.abs(relativeDelta)));
            matrix.setScale(scale, scale);
            // The shifted centre midpoint, toward which the child is pulled as it shrinks.
            int left = (int) (centerX + scrollOffset * itemSpacing);
            if (relativeDelta > 0)
                matrix.postTranslate((float) (left - child.getLeft()) * (1 - scale), child.getHeight() * (1 - scale) / 2);
            else
                matrix.postTranslate((float) -(child.getLeft() - left) * (1 - scale), child.getHeight() * (1 - scale) / 2);
        }

        // Alpha falls with the square of the scale: 255 for the centre at rest, about 206 one item
        // away and about 167 two away.
        int alpha = 255;
        ((CarouselItem) child).setAlpha((int) (scale * (alpha * scale)));

        // Returning true makes the view system apply this matrix to the child.
        return true;
    }

    //*********************************************************************************************//

    public void setOnInfoChangedListener(PreloadedActivity.InfoChangedListener listener) {
        // Also builds itemUpdateListener, which only reaches items created after this call; it
        // forwards an item's info when its tag, read as an Integer, equals currentIndex.
        infoListener = listener;
        itemUpdateListener = new ItemUpdateListener() {
            @Override
            public void onItemUpdate(CarouselItem item) {
                if (currentIndex == (Integer) item.getTag())
                    infoListener.onInfoChanged(item.getInfo1(), item.getInfo2());
            }
        };
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Advances a fling, reposting itself while the scroller is moving and applying the same
     * percentage and step rules as ACTION_MOVE, measured from lastTouchX.
     */
    private Runnable scrollRunnable = new Runnable() {

        public void run() {
            if (scroller.computeScrollOffset()) {
                float increment = scroller.getCurrX() - lastTouchX;
                if (increment == 0) {
                    post(this);
                } else {
                    if (increment > 0) {
                        if (currentIndex >= 0)
                            targetIndex = currentIndex - 1;
                    } else {
                        if (currentIndex < adapter.getCount())
                            targetIndex = currentIndex + 1;
                    }
                    if (currentIndex != targetIndex) {
                        float percentage = Math.abs(increment / itemSpacing / 2.5f);
                        // At either end the fling is ended once the cap is hit, so motion stops
                        // instead of pulling past the last item.
                        if (targetIndex == -1 || targetIndex == adapter.getCount()) {
                            if (percentage > 0.25f) {
                                percentage = 0.25f;
                                scroller.forceFinished(true);
                            }
                        }
                        // Unlike ACTION_MOVE, exactly half a step is enough here.
                        if (percentage >= 0.5f) {
                            lastTouchX = scroller.getCurrX();
                            if (targetIndex > currentIndex)
                                loadRightItem();
                            else
                                loadLeftItem();
                            currentIndex = targetIndex;
                            scrollOffset = 0f;
                        } else {
                            scrollOffset = percentage * (currentIndex - targetIndex);
                        }
                        layoutItems(scrollOffset);
                    }
                    post(this);
                }
            } else {
                // When the fling ends, any partial shift is dropped and the centre snaps back to
                // rest on currentIndex.
                removeCallbacks(this);
                // make sure that the targetIndex equals currentIndex
                targetIndex = currentIndex;
                scrollOffset = 0f;
                layoutItems(scrollOffset);
            }
        }
    };

    /**
     * Both loading calls forward to the adapter, so setAdapter must have run first.
     */
    public void pauseLoading() {
        adapter.release();
    }

    public void resumeLoading() {
        adapter.refresh();
    }

    /**
     * Builds the children for the window around currentIndex, clamped into range: with 20 items
     * and currentIndex 1, items 0 to 4 are added and the centre is child 1. An empty adapter
     * leaves no children.
     */
    private void prepareItems(ThumbnailLayout.ThumbnailAvailableListener listener) {
        if (adapter.getCount() == 0) return;
        setStaticTransformationsEnabled(false);
        // position in adapter of left-most visible item
        if (currentIndex >= adapter.getCount())
            currentIndex = adapter.getCount() - 1;
        int startIndex = currentIndex - 3;
        if (startIndex < 0) startIndex = 0;
        int endIndex = currentIndex + 3;
        if (endIndex >= adapter.getCount()) endIndex = adapter.getCount() - 1;
        // index in Carousel of the center item
        centerChildIndex = currentIndex - startIndex;
        // The centre item is added first, at index 0, so the caller's listener goes to it; each
        // later insert at its offset from startIndex lands in place, leaving all children in
        // adapter order.
        addItemView(currentIndex, 0).setOnTopThumbnailAvailableListener(listener);
        for (int i = startIndex; i <= endIndex; i++) {
            if (i != currentIndex) {
                addItemView(i, i - startIndex);
            }
        }
        setStaticTransformationsEnabled(true);
    }

    private CarouselItem addItemView(int adapterIndex, int viewIndex) {
        // An empty pool yields null; the adapter then creates the view and it is added here with
        // the update listener, while a pooled view goes to the adapter with viewIndex instead.
        CarouselItem recycledView = viewPool.obtain();
        CarouselItem child = adapter.obtainItem(adapterIndex, recycledView, this, viewIndex);
        if (recycledView == null) {
            addView(child, viewIndex);
            child.setOnItemUpdateListener(itemUpdateListener);
        }
        return child;
    }

    /**
     * Detaches every child into the pool at once, then rebuilds the window around index on a later
     * pass of the message queue, after the adapter is reset; index is clamped in prepareItems.
     */
    public void setCurrentIndex(final int index, final ThumbnailLayout.ThumbnailAvailableListener listener) {
        while (getChildCount() > 0) {
            CarouselItem child = (CarouselItem) getChildAt(0);
            detachViewFromParent(child);
            viewPool.recycle(child);
        }
        post(new Runnable() {
            @Override
            public void run() {
                adapter.reset();
                currentIndex = index;
                prepareItems(listener);
                requestLayout();
            }
        });
    }

    /**
     * Re-attaches a view removed with detachViewFromParent, as pooled views are, at viewIndex with
     * its existing layout parameters.
     */
    public void attachItemView(CarouselItem child, int viewIndex) {
        attachViewToParent(child, viewIndex, child.getLayoutParams());
    }

    public interface ItemUpdateListener {
        public void onItemUpdate(CarouselItem item);
    }

    public interface ItemClickListener {
        public void onItemClick(CarouselItem item);
    }

    /**
     * First-in, first-out store of detached items; obtain returns null when empty, which callers
     * take as the signal to create a view.
     */
    private class ViewPool {
        ArrayList<CarouselItem> views = new ArrayList<CarouselItem>();

        public void recycle(CarouselItem view) {
            views.add(view);
        }

        public CarouselItem obtain() {
            //noinspection SimplifiableIfStatement
            if (views.size() == 0)
                return null;
            else
                return views.remove(0);
        }
    }
}

/*
 * Shows a jigsaw puzzle as a large square board of Chunk views that the user can drag, pan, fling
 * and pinch-zoom, and it merges chunks that snap together until one is left. Loading runs through
 * a PuzzleFactory, whose callbacks arrive here; onLoaded sizes the board, restores or scatters the
 * chunks, and then tells the PuzzleBoardListener. onTouchEvent handles two-finger pinches itself
 * through scaleAround and passes single-finger events to a TouchGestureDetector. That detector's
 * callbacks select a chunk, drag it or pan, start flings, and merge chunks on release. The
 * scrollX/scrollY copy of the scroll position and the chunks list, whose order matches the child
 * z-order, are shared by all of these paths.
 */
package com.fenraro.jigzle.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

/**
 * Canvas representing a puzzle.
 */
public class PuzzleBoard extends ViewGroup implements PuzzleFactory.Listener {
    /**
     * Static scratch shapes reused by hit testing and drag clipping. Each holds only a transient
     * value within one call, so every board instance shares the same objects.
     */
    private static RectF touchRect = new RectF();
    private static RectF chunkRect = new RectF();
    private static PointF chunkCenter = new PointF();
    private static PointF targetPoint = new PointF();
    private static PointF startPoint = new PointF();
    private static PointF endPoint = new PointF();

    private Drawable backgroundDrawable;
    private String backgroundResourceName;
    private float backgroundScaleFactor;
    private FileLocation fileLocation;
    private Context context;
    private TouchGestureDetector gestureDetector;
    private PuzzleFactory factory;
    /**
     * Order matches the child drawing order: the last entry is frontmost. bringToFront moves an
     * entry to the end, and findChunkAt scans from the end.
     */
    private ArrayList<Chunk> chunks = new ArrayList<Chunk>();
    /**
     * The chunk being dragged and the offset from its top-left corner to the grabbed point. It is
     * null while panning or when nothing is held.
     */
    private ChunkHit selected;
    /**
     * Polygon form of boardRect, used to clip drag segments. scaleAround resizes it together with
     * boardRect.
     */
    private Geometry.RectPolygon boardLimits;
    /**
     * Playable area in board pixels: inset by boardMargin on every side and starting below the
     * game bar at the top.
     */
    private RectF boardRect;
    private boolean ready = false;
    private boolean rotating;
    private float scaleFactor;
    /**
     * A negative value means no pinch baseline has been recorded for the current two-finger touch.
     */
    private float pinchStartDistance = -1.0f;
    private float pinchStartScale;
    private PointF pinchCenter = new PointF();
    /**
     * The board's own copy of the scroll position, kept within 0..boardWidth-viewWidth and
     * 0..boardHeight-viewHeight. flingRunnable only updates it when the fling ends.
     */
    private int scrollX;
    private int scrollY;
    private int viewWidth;
    private int viewHeight;
    private Scroller scroller;
    private Runnable flingRunnable;
    private float boardWidth;
    private float boardHeight;
    private float density;
    private float screenFactor;
    private boolean moved;
    private boolean panning;
    private float touchWidth;
    private float touchHeight;
    private float touchHalfWidth;
    private float touchHalfHeight;
    private int barHeight;
    private SoundPool soundPool;
    private int soundId;
    private boolean screenLocked = false;
    private boolean startUpright;
    private boolean restoring;
    private long initTime;
    private PuzzleBitmap puzzleImage;
    private PuzzleBoardListener listener = null;
    /**
     * Set on each two-finger event. Single-finger events arriving within 300 ms of it are dropped
     * and set tapPending.
     */
    private long lastTouchTime = 0;
    private boolean tapPending = false;
    private int orientation;
    private int edgeMargin;
    private float minPinchDistance;
    private boolean paused = false;
    private float baseSize;
    private float unitSize;
    private boolean pinching = false;
    private float boardMargin;
    /**
     * A squared speed limit compared with velocityX²+velocityY² in onScroll. Only slower drags try
     * to snap in mid-move.
     */
    private float dropThreshold;
    private float maxScale;
    /**
     * Set by onOrientationChanged and consumed by the next onLayout.
     */
    private boolean resizePending = false;
    private boolean soundOn;

    /**
     * Result of findChunkAt: the chunk that was hit and the grab offset measured from the chunk's
     * left/top.
     */
    private static class ChunkHit {
        Chunk chunk;
        PointF offset = new PointF();
    }

    public PuzzleBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDimensions(context);

        this.context = context;
        setWillNotDraw(false);
        float density = context.getResources().getDisplayMetrics().density;
        // Squared so it can be compared with a squared velocity without a square root. For
        // example, density 2 gives 3600, which means a speed below 60.
        dropThreshold = 900.0f * density * density;
        // A single-stream pool for the drop tick. playDropSound plays it, and onDetachedFromWindow
        // releases the pool.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(context, R.raw.tick, 1);

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        orientation = getResources().getConfiguration().orientation;

        scroller = new Scroller(context);
        // Drives a fling frame by frame. Each run takes the Scroller's total travel since the
        // start and scrolls to scrollX minus that travel, leaving scrollX unchanged. When the
        // Scroller reports it is finished, the last delta is committed into scrollX/scrollY. A
        // forceFinished in onDown therefore makes the next run commit the position reached so far.
        flingRunnable = new Runnable() {
            private int deltaX, deltaY;

            @Override
            public void run() {
                if (scroller.computeScrollOffset()) {
                    deltaX = scroller.getCurrX() - scroller.getStartX();
                    deltaY = scroller.getCurrY() - scroller.getStartY();

                    // Moving the content by deltaX lowers the scroll by deltaX, so the delta is
                    // capped to keep the view on the board. For example, scrollX 100 with a travel
                    // of 150 caps deltaX at 100, which scrolls to 0.
                    if (scrollX - deltaX < 0) {
                        deltaX = scrollX;
                    }
                    if (scrollX - deltaX + viewWidth > boardWidth) {
                        deltaX = Math.round(scrollX + viewWidth - boardWidth);
                    }
                    if (scrollY - deltaY < 0) {
                        deltaY = scrollY;
                    }
                    if (scrollY - deltaY + viewHeight > boardHeight) {
                        deltaY = Math.round(scrollY + viewHeight - boardHeight);
                    }
                    scrollTo(scrollX - deltaX, scrollY - deltaY);
                    // Reposts itself every frame until the Scroller finishes.
                    post(this);
                } else {
                    scrollX -= deltaX;
                    scrollY -= deltaY;
                }
            }
        };

        // Every callback returns true so the detector keeps consuming the rest of the gesture.
        gestureDetector = new TouchGestureDetector(context, new TouchGestureDetector.GestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                if (listener != null) {
                    listener.onBoardInteractionStart();
                }
                // A touch during a fling only stops the fling and skips hit testing. selected and
                // panning stay as the previous gesture left them.
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                } else {
                    // Converts view coordinates to board coordinates by adding the scroll offset.
                    int eventX = Math.round(event.getX()) + scrollX;
                    int eventY = Math.round(event.getY()) + scrollY;

                    // A hit raises the chunk and starts a drag. A miss turns the gesture into a
                    // pan.
                    selected = findChunkAt(eventX, eventY);
                    if (selected != null) {
                        bringToFront(selected.chunk);
                        panning = false;
                    } else {
                        panning = true;
                    }
                }
                return true;
            }

            @Override
            public boolean onTap(MotionEvent event) {
                // Marks a tap so that onUp rotates the held chunk when rotation mode is on.
                moved = true;
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The fling is expressed in screen coordinates from the down point with no bounds.
                // flingRunnable applies its own board clamping.
                if (panning && !screenLocked) {
                    scroller.fling(Math.round(e1.getX()), Math.round(e1.getY()),
                            Math.round(velocityX), Math.round(velocityY),
                            Integer.MIN_VALUE, Integer.MAX_VALUE,
                            Integer.MIN_VALUE, Integer.MAX_VALUE);
                    post(flingRunnable);
                }
                return true;
            }

            @Override
            public boolean onUp(MotionEvent event) {
                if (listener != null) {
                    listener.onBoardInteractionEnd();
                }
                if (selected != null) {
                    // A tap on a chunk in rotation mode turns it one step, with boardRect passed
                    // as the limit.
                    if (rotating && moved) {
                        selected.chunk.rotateNext(boardRect);
                    }
                    // On release, the held chunk is merged into the first sibling it can snap to.
                    // The merged piece leaves both the view tree and the list, and the survivor is
                    // raised.
                    Chunk intersecting = findOverlappingChunk(selected.chunk);
                    if (intersecting != null) {
                        intersecting.mergeWith(selected.chunk);
                        intersecting.undoMove();
                        removeView(selected.chunk);
                        chunks.remove(selected.chunk);
                        bringToFront(intersecting);
                        playDropSound();

                        // A single remaining chunk means every piece has been merged, so the
                        // puzzle is solved.
                        if (chunks.size() == 1 && listener != null) {
                            listener.onSolved();
                        }

                        // Requests a collection half a second later, after the removed chunk is
                        // dropped.
                        scheduleGc(500);
                    }
                    selected = null;
                }
                moved = false;

                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY,
                                    float velocityX, float velocityY) {
                if (selected != null) {
                    // chunkCenter is the grabbed point in board coordinates, and targetPoint is
                    // where this scroll step would move it.
                    chunkCenter.x = selected.chunk.getLeft() + selected.offset.x;
                    chunkCenter.y = selected.chunk.getTop() + selected.offset.y;
                    targetPoint.x = chunkCenter.x - distanceX;
                    targetPoint.y = chunkCenter.y - distanceY;

                    boolean startInside, endInside, endPointHandled = false, arrivedAtEdge = false;

                    // Keep the dragged point inside the board, clipping the move at the board edge
                    if (!boardRect.contains(targetPoint.x, targetPoint.y)) {
                        // Crossings of the move segment with the board outline, in the order
                        // Geometry.clipPolygon returns them.
                        ArrayList<PointF> intersectionList = Geometry.clipPolygon(boardLimits.xs, boardLimits.ys,
                                chunkCenter, targetPoint);

                        startInside = boardRect.contains(chunkCenter.x, chunkCenter.y);
                        // Moving from inside to outside: the first crossing becomes the target, so
                        // the point stops on the edge, and the drag ends after this step.
                        if (startInside) {
                            if (intersectionList.size() > 0) {
                                PointF nearestIntersection = intersectionList.get(0);
                                targetPoint.x = nearestIntersection.x;
                                targetPoint.y = nearestIntersection.y;
                                endPointHandled = true;
                            }
                        } else {
                            // Starting outside with at least two crossings, the segment passes
                            // through the board. The target becomes the crossing farthest from the
                            // start.
                            if (intersectionList.size() >= 2) {
                                float farthestDistance = 0.0f;
                                for (PointF intersection : intersectionList) {
                                    float distance = Geometry.distance(chunkCenter, intersection);
                                    if (distance > farthestDistance) {
                                        targetPoint.x = intersection.x;
                                        targetPoint.y = intersection.y;
                                        endPointHandled = true;
                                        farthestDistance = distance;
                                    }
                                }
                            } else {
                                // Fewer than two crossings: a copy of the segment is passed
                                // through Geometry.limitSegment and clipped again. endInside
                                // becomes true only when the target is nearer than the start to
                                // the first crossing. With no crossings at all the move is
                                // refused.
                                startPoint.set(chunkCenter);
                                endPoint.set(targetPoint);
                                Geometry.limitSegment(startPoint, endPoint, 100000.0f, 0.5f);

                                ArrayList<PointF> allIntersectionList = Geometry.clipPolygon(boardLimits.xs, boardLimits.ys,
                                        startPoint, endPoint);

                                if (allIntersectionList.size() == 0) {
                                    endInside = false;
                                } else {
                                    PointF nearestIntersection = allIntersectionList.get(0);
                                    endInside = Geometry.distance(targetPoint, nearestIntersection) <
                                            Geometry.distance(chunkCenter, nearestIntersection);
                                }
                                if (!endInside) {
                                    arrivedAtEdge = true;
                                }
                            }
                        }
                    }

                    // The chunk is laid out so its grabbed point lands on the target, using its
                    // scaled size.
                    if (!arrivedAtEdge) {
                        int left = Math.round(targetPoint.x - selected.offset.x);
                        int top = Math.round(targetPoint.y - selected.offset.y);
                        selected.chunk.layout(left,
                                top,
                                left + selected.chunk.getScaledWidth(),
                                top + selected.chunk.getScaledHeight());

                        // Slow drags snap in mid-move using the same merge sequence as onUp.
                        // Clearing selected means the rest of the gesture and onUp leave the
                        // merged piece alone.
                        float velocitySquare = velocityX * velocityX + velocityY * velocityY;
                        if (velocitySquare < dropThreshold) {
                            Chunk matchingSibling = findOverlappingChunk(selected.chunk);
                            if (matchingSibling != null) {
                                matchingSibling.mergeWith(selected.chunk);
                                matchingSibling.undoMove();
                                removeView(selected.chunk);
                                chunks.remove(selected.chunk);
                                selected = null;
                                bringToFront(matchingSibling);
                                playDropSound();

                                if (chunks.size() == 1 && listener != null) {
                                    listener.onSolved();
                                }

                                scheduleGc(500);
                            }
                        }

                    }
                    // After the drag is stopped at or beyond the edge, both selection and panning
                    // are cleared. The rest of this gesture does nothing until the next down.
                    if (arrivedAtEdge || endPointHandled) {
                        selected = null;
                        panning = false;
                    }
                } else if (panning && !screenLocked) {
                    // Content follows the finger, so the scroll moves by the opposite of the
                    // delta. The delta is clamped exactly as in flingRunnable, and scrollX/scrollY
                    // stay in sync with scrollTo.
                    int deltaX = Math.round(-distanceX);
                    int deltaY = Math.round(-distanceY);
                    if (scrollX - deltaX < 0) {
                        deltaX = scrollX;
                    }
                    if (scrollX - deltaX + viewWidth > boardWidth) {
                        deltaX = Math.round(scrollX + viewWidth - boardWidth);
                    }
                    if (scrollY - deltaY < 0) {
                        deltaY = scrollY;
                    }
                    if (scrollY - deltaY + viewHeight > boardHeight) {
                        deltaY = Math.round(scrollY + viewHeight - boardHeight);
                    }
                    scrollX -= deltaX;
                    scrollY -= deltaY;
                    scrollTo(scrollX, scrollY);
                }
                return true;
            }
        });
    }

    /**
     * Converts fixed sizes to pixels with the device density. For example, density 2 gives an
     * edgeMargin of 20 px and a minimum pinch distance of 14 px.
     */
    public void loadDimensions(Context context) {
        density = DeviceUtils.getDensity(context);
        screenFactor = DeviceUtils.getDensityFactor(context);
        barHeight = context.getResources().getDimensionPixelSize(
                R.dimen.game_bar_height);

        edgeMargin = (int) (10 * density);
        minPinchDistance = 7 * density;
    }

    /**
     * Loading is asynchronous. Results come back through onLoaded, onError, onCancelled and
     * onProgress, which forward them to the PuzzleBoardListener. cancelLoading relies on the
     * factory that this call creates.
     */
    public void loadPuzzle(FileLocation fileLocation, Game.LoadMode loadMode) {
        this.fileLocation = fileLocation;
        factory = new PuzzleFactory(this);
        factory.execute(getContext(), fileLocation, loadMode);
    }

    public void cancelLoading() {
        factory.cancel(true);
    }

    public void setOnPuzzleBoardListener(PuzzleBoardListener listener) {
        this.listener = listener;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * While paused, every event is consumed with no effect. Two fingers on an unlocked board
     * pinch-zoom. Other events reset the pinch state and go to the gesture detector, except those
     * within 300 ms of the last two-finger event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (paused) {
            return true;
        }

        long currentTime = event.getEventTime();

        if (event.getPointerCount() > 1 && !screenLocked) {
            selected = null;
            tapPending = false;
            lastTouchTime = currentTime;
            float dx = event.getX(0) - event.getX(1);
            float dy = event.getY(0) - event.getY(1);
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            // Fingers closer than minPinchDistance are ignored, which also keeps the baseline
            // distance away from tiny divisors.
            if (distance < minPinchDistance) {
                return true;
            }
            // The first usable two-finger event only records the baseline distance and the
            // midpoint. Later events scale by the ratio to the baseline; for example, a baseline
            // of 200 and a distance of 260 give an increment of 1.3.
            if (pinchStartDistance < 0.0f) {
                pinchStartDistance = distance;
                pinchCenter.x = (event.getX(0) + event.getX(1)) / 2.0f;
                pinchCenter.y = (event.getY(0) + event.getY(1)) / 2.0f;
            } else {
                if (!pinching) {
                    pinching = true;
                    pinchStartScale = scaleFactor;
                }
                // The pinch midpoint is converted to board coordinates. The baseline is moved only
                // when scaleAround actually changed the scale, so inside the snap zone near 1.0
                // the ratio keeps building against the older baseline.
                if (scaleAround(distance / pinchStartDistance,
                        scrollX + pinchCenter.x, scrollY + pinchCenter.y)) {
                    pinchStartDistance = distance;
                    pinchCenter.x = (event.getX(0) + event.getX(1)) / 2.0f;
                    pinchCenter.y = (event.getY(0) + event.getY(1)) / 2.0f;
                }
            }
        } else {
            // Once a finger lifts, zooming out may have pushed chunks past the shrunken board
            // edges, so they are pulled back in.
            pinchStartDistance = -1.0f;
            if (pinching) {
                pinching = false;
                if (scaleFactor < pinchStartScale) {
                    keepChunksInBounds();
                }
            }
            if (currentTime - lastTouchTime < 300) {
                tapPending = true;
            } else {
                if (tapPending) {
                    // The first event forwarded after a pinch is rewritten as a down, so the
                    // detector begins a fresh gesture instead of continuing a stale one.
                    event.setAction(MotionEvent.ACTION_DOWN);
                    tapPending = false;
                }
                gestureDetector.onTouchEvent(event);
            }
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        soundPool.release();
    }

    public RectF getBoardRect() {
        return boardRect;
    }

    public FileLocation getFileLocation() {
        return fileLocation;
    }

    public boolean isRotating() {
        return rotating;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public float getBackgroundScaleFactor() {
        return backgroundScaleFactor;
    }

    public int getViewCenterX() {
        return scrollX + viewWidth / 2;
    }

    public int getViewCenterY() {
        return scrollY + viewHeight / 2;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getBackgroundResourceName() {
        return backgroundResourceName;
    }

    public void setScreenLock(boolean lock) {
        screenLocked = lock;
    }

    public boolean isScreenLocked() {
        return screenLocked;
    }

    public boolean isRestoring() {
        return restoring;
    }

    public long getInitTime() {
        return initTime;
    }

    public PuzzleBitmap getPuzzleImage() {
        return puzzleImage;
    }

    /**
     * The touch area is the thumb ellipse drawable scaled by 0.5 plus 0.05 per step. For example,
     * step 10 gives the drawable's own size, which updateTouchRadius then scales by the zoom.
     */
    public void setTouchAreaSize(int touchAreaSize) {
        final float minSize = 0.5f;
        final float increment = 0.05f;

        float size = minSize + increment * touchAreaSize;

        Drawable drawable = context.getResources().getDrawable(R.drawable.thumb_outer_ellipse);
        touchWidth = size * drawable.getIntrinsicWidth();
        touchHeight = size * drawable.getIntrinsicHeight();

        updateTouchRadius();
    }

    /**
     * Half extents of the fuzzy touch rectangle used by findChunkAt. They grow and shrink with
     * scaleFactor.
     */
    private void updateTouchRadius() {
        touchHalfWidth = scaleFactor * touchWidth / 2.0f;
        touchHalfHeight = scaleFactor * touchHeight / 2.0f;
    }

    /**
     * unitSize is 0.2 × baseSize, and both the margin and the square board side are divided by it.
     * For example, baseSize 1, scaleFactor 1 and a larger screen dimension of 1920 give a 9600 px
     * board and a margin of 5 × edgeMargin.
     */
    @Override
    public void onLoaded(PuzzleFactory.PuzzleData puzzleData) {
        baseSize = puzzleData.scale;
        scaleFactor = puzzleData.savedScaleFactor;
        backgroundScaleFactor = puzzleData.savedBackgroundScaleFactor;
        rotating = puzzleData.rotating;
        gestureDetector.setTouchSlopEnabled(rotating);
        startUpright = puzzleData.unscaled;
        restoring = puzzleData.resumed;
        screenLocked = puzzleData.screenLocked;
        initTime = puzzleData.savedTime;
        puzzleImage = puzzleData.bitmap;

        unitSize = 0.2f * baseSize;
        maxScale = 3.0f;
        boardMargin = scaleFactor * edgeMargin / unitSize;
        boardWidth = boardHeight = DeviceUtils.getLargerDimension(context) * scaleFactor / unitSize;
        boardRect = new RectF(boardMargin, boardMargin + barHeight, boardWidth - boardMargin, boardHeight - boardMargin);
        boardLimits = new Geometry.RectPolygon(boardRect);

        // The view size is read here, so the view needs to have been laid out by the time loading
        // finishes.
        viewWidth = getWidth();
        viewHeight = getHeight();
        updateTouchRadius();

        TypedArray backgrounds = getResources().obtainTypedArray(R.array.gameBackgrounds);

        if (puzzleData.resumed) {
            // The background is restored by matching its saved name. If no name matches, none is
            // set and onDraw draws no background.
            for (int i = 0; i < backgrounds.length(); i++) {
                if (backgrounds.getString(i).equals(puzzleData.savedBackgroundName)) {
                    setBackground(backgrounds.getDrawable(i), backgrounds.getString(i));
                    break;
                }
            }

            // The saved centre is clamped so the view stays on the board.
            scrollX = puzzleData.savedCenterX - viewWidth / 2;
            if (scrollX < 0) {
                scrollX = 0;
            } else if (scrollX + viewWidth > boardWidth) {
                scrollX = (int) (boardWidth - viewWidth);
            }

            scrollY = puzzleData.savedCenterY - viewHeight / 2;
            if (scrollY < 0) {
                scrollY = 0;
            } else if (scrollY + viewHeight > boardHeight) {
                scrollY = (int) (boardHeight - viewHeight);
            }
            scrollTo(scrollX, scrollY);

            // Chunks are drained in saved order, so the restored z-order matches the saved list.
            while (puzzleData.chunks.size() > 0) {
                Chunk chunk = puzzleData.chunks.remove(0);
                addView(chunk);
                chunks.add(chunk);
            }
        } else {
            // A new game uses the first background and centres the view on the board.
            setBackground(backgrounds.getDrawable(0), backgrounds.getString(0));

            scrollX = (int) ((boardWidth - viewWidth) / 2);
            scrollY = (int) ((boardHeight - viewHeight) / 2);
            scrollTo(scrollX, scrollY);

            Random random = new Random();
            // The larger of one grid cell's width and height at the current scale. The scatter
            // grid is inset from the view edges by this amount.
            int chunkRandomRange = Math.max(
                    (int) (puzzleData.levelInfo.width / puzzleData.levelInfo.columns * scaleFactor),
                    (int) (puzzleData.levelInfo.height / puzzleData.levelInfo.rows * scaleFactor)
            );
            float spread = puzzleData.levelInfo.initPercOfScreen;
            int numRows, numColumns, leftX, topY, xGap, yGap;
            // Chunks are scattered on a grid over the visible area. In landscape the rows and
            // columns swap, and spread limits the used height in portrait or the used width in
            // landscape. For example, portrait with viewHeight 1600, bar 100, spread 0.6, range
            // 100 and 4 rows gives a yGap of (1600-100-640-200)/3 = 220.
            if (viewWidth < viewHeight) {
                numRows = puzzleData.levelInfo.rows;
                numColumns = puzzleData.levelInfo.columns;
                leftX = scrollX + chunkRandomRange;
                topY = scrollY + barHeight + chunkRandomRange;
                xGap = (viewWidth - chunkRandomRange * 2) / (numColumns - 1);
                yGap = (int) ((viewHeight - barHeight - (1.0f - spread) * viewHeight - chunkRandomRange * 2) / (numRows - 1));
            } else {
                numRows = puzzleData.levelInfo.columns;
                numColumns = puzzleData.levelInfo.rows;
                leftX = scrollX + chunkRandomRange;
                topY = scrollY + barHeight + chunkRandomRange;
                xGap = (int) ((viewWidth * spread - chunkRandomRange * 2) / (numColumns - 1));
                yGap = (viewHeight - barHeight - chunkRandomRange * 2) / (numRows - 1);
            }

            for (int row = 0; row < numRows; row++) {
                int y = topY + row * yGap;
                for (int column = 0; column < numColumns; column++) {
                    // Each grid cell takes a random remaining chunk. It is jittered by up to a
                    // quarter of its size in a random direction, and placeWithin is given
                    // boardRect as the limit.
                    int randomChunkIndex = random.nextInt(puzzleData.chunks.size());
                    Chunk chunk = puzzleData.chunks.remove(randomChunkIndex);
                    int finalChunkRandomXOffset = (2 * random.nextInt(2) - 1) *
                            random.nextInt(chunk.getScaledWidth() / 4);
                    int finalChunkRandomYOffset = (2 * random.nextInt(2) - 1) *
                            random.nextInt(chunk.getScaledHeight() / 4);
                    chunk.placeWithin(leftX + column * xGap - chunk.getScaledWidth() / 2 + finalChunkRandomXOffset,
                            y - chunk.getScaledHeight() / 2 + finalChunkRandomYOffset,
                            boardRect);
                    addView(chunk);
                    chunks.add(chunk);
                }
            }
        }

        // Scrollbars are enabled only now, because their range depends on the board size computed
        // above.
        backgrounds.recycle();
        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);

        // ready gates onOrientationChanged, so resizes before loading finishes are ignored.
        ready = true;

        if (listener != null) {
            listener.onLoaded();
        }
    }

    @Override
    public void onError(String errorMessage) {
        if (listener != null) {
            listener.onError(errorMessage);
        }
    }

    @Override
    public void onCancelled() {
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public void onProgress(int percent) {
        if (listener != null) {
            listener.onProgress(percent);
        }
    }

    /**
     * Touch slop is enabled only in rotation mode. Turning rotation on gives each chunk a random
     * quarter turn. Turning it off sets every chunk to step 0, or to step 1 unless the puzzle was
     * loaded unscaled.
     */
    public void setRotating(boolean rotating) {
        this.rotating = rotating;
        gestureDetector.setTouchSlopEnabled(rotating);
        if (rotating) {
            Random random = new Random();
            for (Chunk chunk : chunks) {
                chunk.rotateTo(random.nextInt(4), boardRect);
            }
            Toast toast = Toast.makeText(context, R.string.rotation_help,
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            int finalAngle = startUpright ? 0 : 1;
            for (Chunk chunk : chunks) {
                chunk.rotateTo(finalAngle, boardRect);
            }
        }
    }

    /**
     * Scans from the frontmost chunk and prefers groups with fewer children. An exact pixel hit on
     * a group of under 6 pieces is returned at once; larger exact hits are kept while smaller ones
     * are still sought. A fuzzy hit, where the touch rectangle meets a piece's bounds, replaces an
     * earlier one only if that earlier one has 6 or more children and the new one has fewer. The
     * exact hit wins unless the fuzzy hit has fewer children. For example, a 10-piece group under
     * the finger loses to a single piece caught by the touch area.
     */
    private ChunkHit findChunkAt(int x, int y) {
        Chunk chunk;
        ChunkHit exactHit = null;
        ChunkHit fuzzyHit = null;
        ArrayList<RectF> hitRectList;
        RectF rect;
        int count;

        touchRect.set(x - touchHalfWidth, y - touchHalfHeight,
                x + touchHalfWidth, y + touchHalfHeight);
        count = chunks.size();
        while (--count >= 0) {
            chunk = chunks.get(count);
            int chunkSize = chunk.getChildCount();
            if (exactHit == null || chunkSize < exactHit.chunk.getChildCount()) {
                chunkRect.set(chunk.getLeft(), chunk.getTop(), chunk.getRight(), chunk.getBottom());
                if (chunkRect.contains(x, y) && chunk.containsPoint(x, y)) {
                    exactHit = new ChunkHit();
                    exactHit.chunk = chunk;
                    exactHit.offset.x = x - chunk.getLeft();
                    exactHit.offset.y = y - chunk.getTop();

                    // Small groups stop the scan. A large exact hit skips the fuzzy test for that
                    // chunk and keeps looking for a smaller group.
                    if (chunkSize < 6) {
                        return exactHit;
                    }
                    continue;
                }
            }
            if (fuzzyHit == null || (6 <= fuzzyHit.chunk.getChildCount() &&
                    chunkSize < fuzzyHit.chunk.getChildCount())) {
                hitRectList = chunk.computeBoundsAt(chunk.getLeft(), chunk.getTop());
                for (int i = 0; i < hitRectList.size(); i++) {
                    rect = hitRectList.get(i);
                    if (Geometry.intersectsRectCircle(touchRect, rect)) {
                        fuzzyHit = new ChunkHit();
                        fuzzyHit.chunk = chunk;
                        // A fuzzy hit grabs the centre of the touched piece rect rather than the
                        // finger position.
                        fuzzyHit.offset.x = (rect.left + rect.right) / 2.0f - chunk.getLeft();
                        fuzzyHit.offset.y = (rect.top + rect.bottom) / 2.0f - chunk.getTop();
                        break;
                    }
                }
            }
        }
        if (exactHit != null) {
            if (fuzzyHit == null) {
                fuzzyHit = exactHit;
            } else if (fuzzyHit.chunk.getChildCount() >= exactHit.chunk.getChildCount()) {
                fuzzyHit = exactHit;
            }
        }

        return fuzzyHit;
    }

    /**
     * Returns the first sibling, in getSiblings order, that the chunk can snap to, or null if
     * there is none.
     */
    public Chunk findOverlappingChunk(Chunk chunk) {
        for (Chunk sibling : chunk.getSiblings()) {
            if (chunk.isSnappableTo(sibling)) {
                return sibling;
            }
        }

        return null;
    }

    private void scheduleGc(long delay) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                System.gc();
            }
        }, delay);
    }

    private void playDropSound() {
        if (soundOn) {
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }

    /**
     * Keeps the child drawing order and the chunks list order in step, so that the frontmost chunk
     * is last in both.
     */
    private void bringToFront(Chunk chunk) {
        bringChildToFront(chunk);
        invalidate(chunk.getLeft(), chunk.getTop(), chunk.getRight(), chunk.getBottom());
        int index = chunks.indexOf(chunk);
        if (index < chunks.size() - 1) {
            chunks.add(chunks.remove(index));
        }
    }

    /**
     * Children are not laid out here, because chunks position themselves through layout calls
     * during drags and placement. After an orientation change, the board point at the old view
     * centre is kept centred and then clamped. For example, a centre x of 1000 with a new width of
     * 1200 gives scrollX 400.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (resizePending) {
            resizePending = false;
            int viewCenterX = scrollX + viewWidth / 2;
            int viewCenterY = scrollY + viewHeight / 2;
            viewWidth = r - l;
            viewHeight = b - t;
            scrollX = viewCenterX - viewWidth / 2;
            scrollY = viewCenterY - viewHeight / 2;
            if (scrollX < 0) {
                scrollX = 0;
            } else if (scrollX + viewWidth > boardWidth) {
                scrollX = (int) (boardWidth - viewWidth);
            }

            if (scrollY < 0) {
                scrollY = 0;
            } else if (scrollY + viewHeight > boardHeight) {
                scrollY = (int) (boardHeight - viewHeight);
            }

            scrollTo(scrollX, scrollY);
        }
    }

    /**
     * An unchanged name is a no-op. The bounds form a square of 4 × the larger screen dimension ×
     * maxScale, plus 1, so the background covers the board after onDraw's scaling.
     */
    public void setBackground(Drawable drawable, String resourceName) {
        if (!resourceName.equals(backgroundResourceName)) {
            backgroundResourceName = resourceName;
            backgroundDrawable = drawable;
            backgroundDrawable.setBounds(0, 0,
                    (int) (4 * DeviceUtils.getLargerDimension(context) * maxScale) + 1,
                    (int) (4 * DeviceUtils.getLargerDimension(context) * maxScale) + 1);
            invalidate();
        }
    }

    /**
     * The increment is clamped so the board never becomes smaller than the view and the scale
     * never exceeds maxScale. A result within 0.1 of 1.0 snaps to exactly 1.0 and returns false.
     */
    private boolean scaleAround(float scaleFactorIncrement, float x, float y) {
        if (boardWidth * scaleFactorIncrement < viewWidth) {
            scaleFactorIncrement = viewWidth / boardWidth;
        }
        if (boardHeight * scaleFactorIncrement < viewHeight) {
            scaleFactorIncrement = viewHeight / boardHeight;
        }
        if (scaleFactor * scaleFactorIncrement > maxScale) {
            scaleFactorIncrement = maxScale / scaleFactor;
        }

        boolean scaled;
        if (Math.abs(1.0f - scaleFactor * scaleFactorIncrement) < 0.1f) {
            scaleFactorIncrement = 1.0f / scaleFactor;
            scaleFactor = 1.0f;
            scaled = false;
        } else {
            scaleFactor *= scaleFactorIncrement;
            scaled = true;
        }
        // The background scale follows the zoom relative to the puzzle's base size, adjusted by
        // the device density factor.
        backgroundScaleFactor = scaleFactor / baseSize * screenFactor;

        for (Chunk chunk : chunks) {
            chunk.setScale(scaleFactor, scaleFactorIncrement);
        }
        boardWidth *= scaleFactorIncrement;
        boardHeight *= scaleFactorIncrement;
        boardMargin *= scaleFactorIncrement;
        // Creates the board rectangle and its polygon if they are not set yet; otherwise it
        // updates them in place.
        if (boardRect != null) {
            boardRect.set(boardMargin, boardMargin + barHeight,
                    boardWidth - boardMargin, boardHeight - boardMargin);
        } else {
            boardRect = new RectF(boardMargin, boardMargin + barHeight,
                    boardWidth - boardMargin, boardHeight - boardMargin);
        }
        if (boardLimits != null) {
            boardLimits.setRect(boardRect);
        } else {
            boardLimits = new Geometry.RectPolygon(boardRect);
        }
        updateTouchRadius();

        // Keeps the board point (x, y) fixed on screen. For example, scrollX 100, x 400 and an
        // increment of 1.5 give 300: the point moves to 600 and still sits 300 px from the view's
        // left edge.
        scrollX = Math.round(scrollX - (1.0f - scaleFactorIncrement) * x);
        scrollY = Math.round(scrollY - (1.0f - scaleFactorIncrement) * y);

        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX + viewWidth > boardWidth) {
            scrollX = (int) (boardWidth - viewWidth);
        }
        if (scrollY < 0) {
            scrollY = 0;
        } else if (scrollY + viewHeight > boardHeight) {
            scrollY = (int) (boardHeight - viewHeight);
        }
        scrollTo(scrollX, scrollY);

        return scaled;
    }

    /**
     * Used after zooming out, when the shrunken boardRect may no longer contain some chunks.
     */
    private void keepChunksInBounds() {
        for (Chunk chunk : chunks) {
            if (!boardRect.contains(chunk.getBoundingRect())) {
                chunk.moveIntoBounds(boardRect);
            }
        }
    }

    /**
     * Only marks the pending resize. The recentring happens in the next onLayout, using the new
     * size.
     */
    public void onOrientationChanged() {
        if (ready) {
            resizePending = true;
            orientation = getResources().getConfiguration().orientation;
        }
    }

    /**
     * Scrollbar metrics come from the board's own scroll state and board size, not from the View's
     * scroll fields.
     */
    @Override
    protected int computeVerticalScrollOffset() {
        return scrollY;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return (int) boardHeight;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return viewHeight;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return scrollX;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return (int) boardWidth;
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return viewWidth;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Solved means every piece has been merged into one chunk.
     */
    public boolean isSolved() {
        return (chunks.size() == 1);
    }

    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
    }

    /**
     * Draws only the scaled background. The chunks are children and are drawn by the ViewGroup's
     * child dispatch.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(backgroundScaleFactor, backgroundScaleFactor);
        if (backgroundDrawable != null) {
            backgroundDrawable.draw(canvas);
        }
        canvas.restore();
    }

    /**
     * Callbacks to the owner: interaction start and end come from gesture down and up, the loading
     * callbacks are forwarded from PuzzleFactory, and onSolved fires when one chunk remains.
     */
    public interface PuzzleBoardListener {
        public void onBoardInteractionStart();

        public void onBoardInteractionEnd();

        public void onLoaded();

        public void onProgress(int percent);

        public void onError(String message);

        public void onCancelled();

        public void onSolved();
    }
}

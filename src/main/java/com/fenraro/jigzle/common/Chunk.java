/*
 * Displays one or more joined puzzle pieces as a view group that can be turned in quarter turns,
 * scaled, moved, snapped to a neighbour and merged with it. Static configure must run before any
 * chunk is built or redrawn: it sets the board images, the board rectangle, the scale and the
 * shadow and stroke settings. redraw turns the Assembly outline into a mask and a blurred shadow
 * in shared scratch bitmaps, then has a native routine compose each ClipView child's bitmap, which
 * dispatchDraw copies onto the canvas. The static paths, matrices and rectangles are reused by
 * every instance, so what they hold lasts only until the next call.
 */
package com.fenraro.jigzle.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Xfermode;
import android.util.Log;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;

public class Chunk extends ViewGroup {

	/**
	 * Board images picked by rotation in redraw; the first entry also sets boardRect in configure.
	 */
	private static PuzzleBitmap[] pieceBitmaps;
	/**
	 * Tolerance in pixels, checked in isSnappableTo against offsets that have already been divided
	 * by scale.
	 */
	private static float snapDistance;
	private static Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private static Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Bitmap shadowBitmap;
	private static Canvas shadowCanvas;
	private static Bitmap maskBitmap;
	private static Canvas maskCanvas;
	/**
	 * shadowDx/shadowDy go to the native composer, while shadowOffsetX/Y move the shadow path in
	 * redraw.
	 */
	private static int shadowDx;
	private static int shadowDy;
	private static float shadowOffsetX;
	private static float shadowOffsetY;
	private static Rect boardRect = new Rect();
	private static RectF tempRect = new RectF();
	private static Xfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	private static Path basePath = new Path();
	private static Path pieceTempPath = new Path();
	private static Matrix drawMatrix = new Matrix();
	private static Rect oldRect = new Rect();
	private static Region clipRegion = new Region();
	private static Region tempRegion = new Region();
	private static Rect scratchRect = new Rect();
	private static Paint clearPaint = new Paint();
	private static RectF scratchRectF = new RectF();
	/**
	 * Shared by all chunks, so setScale on any one instance changes it for every chunk.
	 */
	private static float scale;

	static {
		// Round caps and joins give an even band when the stroke clears the mask along corners of
		// the outline.
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}


	/**
	 * Quarter turns; every switch in this class handles only 0 to 3.
	 */
	private int rotation;
	/**
	 * Source area in board coordinates: outline bounds grown by 13 px per side, then clipped to
	 * boardRect.
	 */
	private Rect origRect;
	private boolean swapAxes;
	private Matrix rotationMatrix; // corresponds to the current rotation
	private Assembly shape;

	/**
	 * Uses the even-odd rule, so any area covered by an even number of contours is left unfilled.
	 */
	private Path outlinePath;
	/**
	 * Set by updatePath from the root polygon's centroid.
	 */
	private float[] originPoints = new float[2]; // the center of rotation in 
												 // points coordinates
	private float[] centerPoints = new float[2]; // the translated center
	private ArrayList<Integer> pieceIndexes;
	private HashSet<Chunk> siblings;
	/**
	 * One rectangle per merged piece in board coordinates; transformedRects is a matching list
	 * that computeBoundsAt overwrites.
	 */
	private ArrayList<RectF> boundRects;
	private ArrayList<RectF> transformedRects;
	/**
	 * Clip views registered by addPieceView; mergeWith uses them to choose which children to
	 * recompose.
	 */
	private HashSet<ClipView> pieceViews;

	public static void configure(Context context, PuzzleBitmap[] bitmaps,
								 PuzzleFactory.PuzzleData data) {
		// Allocated once, sized for the largest catalog puzzle plus 32 px, and reused for every
		// later puzzle.
		if (maskBitmap == null) {
			PuzzleCatalog catalog = new PuzzleCatalog(context);
			int maxWidth = catalog.getMaxWidth();
			int maxHeight = catalog.getMaxHeight();
			maskBitmap = Bitmap.createBitmap(maxWidth + 32, maxHeight + 32, Bitmap.Config.ALPHA_8);
			maskCanvas = new Canvas(maskBitmap);
			shadowBitmap = Bitmap.createBitmap(maxWidth + 32, maxHeight + 32, Bitmap.Config.ALPHA_8);
			shadowCanvas = new Canvas(shadowBitmap);
		}
		pieceBitmaps = bitmaps;
		boardRect.set(0, 0, bitmaps[0].width(), bitmaps[0].height());
		scale = data.savedScaleFactor;
		shadowDx = data.levelInfo.shadowDx;
		shadowOffsetX = data.levelInfo.shadowOffsetX;
		shadowOffsetY = data.levelInfo.shadowOffsetY;
		shadowDy = data.levelInfo.shadowDy;
		blurPaint.setMaskFilter(new BlurMaskFilter(data.levelInfo.shadowBlurRadius, BlurMaskFilter.Blur.NORMAL));
		blurPaint.setColor(Color.argb(data.levelInfo.shadowIntensity, 0, 0, 0));
		strokePaint.setStrokeWidth(data.levelInfo.alphaStrokeWidth);
	}

	/**
	 * Float division keeps fractions; for example, code 50 gives 50*12/100+6 = 12 dp, which is 24
	 * px at density 2, and code 0 gives 6 dp.
	 */
	public static void setSnapDistance(Context context, int snapDistanceCode) {
		// in dp, scaled by the screen density
		snapDistance = ((float) (snapDistanceCode * 12) / 100 + 6) * DeviceUtils.getDensity(context);
		Log.i("Chunk", "SNAP DISTANCE = " + ((float) (snapDistanceCode * 12) / 100 + 6));
	}

	/**
	 * Requires configure first, since boardRect and the scratch paths must already hold the
	 * puzzle's values.
	 */
	public Chunk(Context context, Assembly shape, int rotation, int pieceIndex) {
		super(context);

		this.pieceIndexes = new ArrayList<Integer>(); 
		this.pieceIndexes.add(pieceIndex);
		this.rotationMatrix = new Matrix();
		this.outlinePath = new Path();
		this.shape = shape;
		this.rotation = rotation; 
		this.swapAxes = (rotation % 2 == 1);
		// Bounds are taken from the root polygon only.
		shape.getRoot().toPath(basePath);
		basePath.computeBounds(tempRect, true);
		boundRects = new ArrayList<RectF>();
		transformedRects = new ArrayList<RectF>();
		boundRects.add(new RectF(tempRect));
		transformedRects.add(new RectF());
		origRect = new Rect();
		tempRect.roundOut(origRect);

		int radius = 13;
		origRect.inset(-radius, -radius);
		origRect.intersect(boardRect);
		pieceViews = new HashSet<ClipView>();
		siblings = new HashSet<Chunk>();

		// Laid out at unscaled size; callers resize through setScale or placeWithin.
		layout(0, 0, origRect.width(), origRect.height());
		addView(new ClipView(context, origRect));
		outlinePath.setFillType(Path.FillType.EVEN_ODD);
	}

	public int getChunkRotation() {
		return rotation;
	}

	public ArrayList<Integer> getPiecesIndexes() {
		return pieceIndexes;
	}

	/**
	 * Also stores the root centroid in originPoints, which rotateTo uses as the pivot.
	 */
	public void updatePath() {
		outlinePath.setFillType(Path.FillType.EVEN_ODD);
		this.shape.getRoot().toPath(outlinePath);
		ArrayList<Polygon> others = shape.getOthers();
		for (int i = 0; i < others.size(); i++) {
			others.get(i).toPath(pieceTempPath);
			outlinePath.addPath(pieceTempPath);
		}
		shape.getRoot().computeCentroid(originPoints);
	}
		
	/**
	 * Paints and place the clips.
	 *
	 * @param redrawPath	whether the outlinePath is obsolete and has to be recomputed
	 * @param forceAllClips	whether all clips have to be repainted
	 */
	public void redraw(boolean redrawPath, boolean forceAllClips) {
		if (redrawPath) {
			updatePath();
		}
		int deltaX = 0;
		int deltaY = 0;
		int width = boardRect.width();
		int height = boardRect.height();
		// Turning by 90·rotation moves the board into negative coordinates; deltaX/deltaY add the
		// board size back. The shadow offset is turned the opposite way, so after rotation it
		// lands at (shadowOffsetX, shadowOffsetY) on screen; for case 1, (offY, -offX) turned 90°
		// becomes (offX, offY).
		switch (rotation) {
			case 0:
				drawMatrix.setTranslate(shadowOffsetX, shadowOffsetY);
				break;
			case 1:
				drawMatrix.setTranslate(shadowOffsetY, -shadowOffsetX);
				deltaX = height;
				break;
			case 2:
				drawMatrix.setTranslate(-shadowOffsetX, -shadowOffsetY);
				deltaX = width;
				deltaY = height;
				break;
			case 3:
				drawMatrix.setTranslate(-shadowOffsetY, shadowOffsetX);
				deltaY = width;
		}
		rotationMatrix.reset();
		rotationMatrix.postRotate(90 * rotation);
		rotationMatrix.postTranslate(deltaX, deltaY);
		tempRect.set(origRect);
		rotationMatrix.mapRect(tempRect);
		// Shifts the turned origRect so its top-left corner becomes (0,0), the chunk's local
		// origin.
		rotationMatrix.postTranslate(-tempRect.left, -tempRect.top);

		// The outline is filled first, then stroked with CLEAR, which removes a band half the
		// stroke width wide on each side of every edge.
		maskBitmap.eraseColor(Color.TRANSPARENT);
		strokePaint.setStyle(Paint.Style.FILL);
		strokePaint.setXfermode(null);
		maskCanvas.drawPath(outlinePath, strokePaint);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setXfermode(clearMode);
		maskCanvas.drawPath(outlinePath, strokePaint);
		// drawMatrix holds only the shadow translation here; updateMatrix overwrites it at the
		// end.
		shadowCanvas.setMatrix(drawMatrix);
		shadowBitmap.eraseColor(Color.TRANSPARENT);
		blurPaint.setStyle(Paint.Style.FILL);
		shadowCanvas.drawPath(outlinePath, blurPaint);

		for (int i = 0; i < getChildCount(); i++) {
			ClipView view = (ClipView) getChildAt(i);
			Rect originalRect = view.getOrigRect();
			int destLeft;
			int destTop;
			int destWidth;
			int destHeight;
			// Maps each child's board rectangle into the turned local frame. For example, with
			// rotation 1, origRect (0,0,100,50) and child (10,5,40,30), the result is left
			// 50-30=20, top 10, width 25, height 30.
			switch (rotation) {
				case 0:
					destLeft = originalRect.left - origRect.left;
					destTop = originalRect.top - origRect.top;
					destWidth = originalRect.width();
					destHeight = originalRect.height();
					break;
				case 1:
					destLeft = origRect.bottom - originalRect.bottom;
					destTop = originalRect.left - origRect.left;
					destWidth = originalRect.height();
					destHeight = originalRect.width();
					break;
				case 2:
					destLeft = origRect.right - originalRect.right;
					destTop = origRect.bottom - originalRect.bottom;
					destWidth = originalRect.width();
					destHeight = originalRect.height();
					break;
				case 3:
					destLeft = originalRect.top - origRect.top;
					destTop = origRect.right - originalRect.right;
					destWidth = originalRect.height();
					destHeight = originalRect.width();
					break;
				default:
					destLeft = 0;
					destTop = 0;
					destWidth = width;
					destHeight = height;
			}
			view.setRects(destLeft, destTop, destLeft + destWidth, destTop + destHeight, swapAxes, scale);
		}

		clipRegion.setEmpty();
		for (int i = 0; i < getChildCount(); i++) {
			ClipView view = (ClipView) getChildAt(i);
			// Only stale clips are recomposed unless all are forced, as rotation does.
			if (forceAllClips || view.isInvalid()) {
				int rotation = this.rotation % 4;
				Rect rect = view.getOrigRect();
				nativeMakePieceImage(view.getBitmap(), maskBitmap, shadowBitmap, pieceBitmaps[rotation],
							 shadowDx, shadowDy, rect.left, rect.top, rect.right, rect.bottom, this.rotation);
			    view.setInvalid(false);
			}
			// Each child gets the union of the in-view rectangles of the children before it.
			view.setClipExclusion(clipRegion);
			clipRegion.op(view.getInViewRect(), Region.Op.UNION);
		}

		updateMatrix();
	}

	/**
	 * Rotation followed by scale gives view-local coordinates; the centroid mapped this way gives
	 * centerPoints.
	 */
	private void updateMatrix() {
		drawMatrix.set(rotationMatrix);
		drawMatrix.postScale(scale, scale);
		drawMatrix.mapPoints(centerPoints, originPoints);
	}

	public int getScaledWidth() {
		if (rotation % 2 != 0) {
			return Math.round(origRect.height() * scale);
		}
		return Math.round(origRect.width() * scale);
	}

	public int getScaledHeight() {
		if (rotation % 2 != 0) {
			return Math.round(origRect.width() * scale);
		}
		return Math.round(origRect.height() * scale);
	}

	/**
	 * Returns the shared list, which the next call overwrites.
	 */
	public ArrayList<RectF> computeBoundsAt(int x, int y) {
		drawMatrix.set(rotationMatrix);
		drawMatrix.postScale(scale, scale);
		drawMatrix.postTranslate(x, y);
		for (int i = 0; i < boundRects.size(); i++) {
			drawMatrix.mapRect(transformedRects.get(i), boundRects.get(i));
		}
		return transformedRects;
	}

	public ArrayList<RectF> getBoundRectangles() {
		return boundRects;
	}

	/**
	 * ratio rescales the current position, while the new size comes from the new scale.
	 */
	public void setScale(float scale, float ratio) {
		Chunk.scale = scale;
		int deltaX = Math.round(getLeft() * ratio);
		int deltaY = Math.round(getTop() * ratio);
		for (int i = 0; i < getChildCount(); i++) {
			ClipView child = (ClipView) getChildAt(i);
			child.setScale(Chunk.scale);
			child.mapClipRects();
		}
		updateMatrix();
		layout(deltaX, deltaY, deltaX + getScaledWidth(), deltaY + getScaledHeight());
		invalidate();
	}

	/**
	 * Children are never laid out, because dispatchDraw paints their bitmaps directly.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	public int getAbsXCenter() {
		return getLeft() + Math.round(centerPoints[0]);
	}

	public int getAbsYCenter() {
		return getTop() + Math.round(centerPoints[1]);
	}

	/**
	 * Adding 4 keeps the result non-negative for adjustments down to -4; for example, rotation 0
	 * with adjustment -1 gives 3.
	 */
	public void setInitRot(int rotAdjust) {
		rotation = ((rotation + rotAdjust) + 4) % 4;
		swapAxes = (rotation % 2 == 1);
	}

	public int getRot() {
		return rotation;
	}

	public void rotateNext(RectF bounds) {
		rotateTo(rotation + 1, bounds);
	}

	/**
	 * The pivot is mapped with the old matrix, then redraw rebuilds the matrix for the new
	 * rotation and the pivot is mapped again. Moving the view by the difference keeps the pivot at
	 * the same spot on screen. The rotation % 4 wraps rotateNext from 3 back to 0.
	 */
	public void rotateAroundPoint(float absXOrigin, float absYOrigin, int rotation, RectF bounds) {
		this.rotation = (rotation % 4);
		swapAxes = (this.rotation % 2 == 1);

		float[] srcPoints = {absXOrigin, absYOrigin};
		drawMatrix.set(rotationMatrix);
		drawMatrix.postScale(scale, scale);
		drawMatrix.mapPoints(srcPoints);
		
		redraw(false, true);

		float[] dstPoints = {absXOrigin, absYOrigin};
		drawMatrix.set(rotationMatrix);
		drawMatrix.postScale(scale, scale);
		drawMatrix.mapPoints(dstPoints);

		int left = (int) (getLeft() + srcPoints[0] - dstPoints[0]);
		int top = (int) (getTop() + srcPoints[1] - dstPoints[1]);
		placeWithin(left, top, bounds);
	}

	public void rotateTo(int rotation, RectF bounds) {
		rotateAroundPoint(originPoints[0], originPoints[1], rotation, bounds);
	}

	/**
	 * Does nothing if any piece rectangle touches bounds; otherwise the whole view rectangle is
	 * pushed inside. getBoundingRect returns the shared tempRect.
	 */
	public void moveIntoBounds(RectF bounds) {
		int deltaX = getLeft();
		int deltaY = getTop();
		ArrayList<RectF> rects = computeBoundsAt(deltaX, deltaY);
		boolean fits = false;
		for (RectF r : rects) {
			if (RectF.intersects(r, bounds)) {
				fits = true;
				break;
			}
		}
		if (!fits) {
			RectF fullRect = getBoundingRect();
			if (fullRect.left < bounds.left) {
				deltaX += (bounds.left - fullRect.left);
			}
			if (fullRect.right > bounds.right) {
				deltaX -= (fullRect.right - bounds.right);
			}
			if (fullRect.top < bounds.top) {
				deltaY += (bounds.top - fullRect.top);
			}
			if (fullRect.bottom > bounds.bottom) {
				deltaY -= (fullRect.bottom - bounds.bottom);
			}
			layout(deltaX, deltaY, deltaX + getScaledWidth(), deltaY + getScaledHeight());
			invalidate();
		}
	}

	/**
	 * Without bounds the position is used as is. Otherwise the union of piece rectangles at the
	 * target is shifted inside; for example, left -30 against bounds.left 0 adds 30 to deltaX.
	 */
	public void placeWithin(int deltaX, int deltaY, RectF bounds) {
		if (bounds != null) {
			ArrayList<RectF> rects = computeBoundsAt(deltaX, deltaY);
			boolean fits = false;
			for (RectF r : rects) {
				if (RectF.intersects(r, bounds)) {
					fits = true;
					break;
				}
			}
			if (!fits) {
				RectF fullRect = new RectF();
				for (RectF r : rects) {
					fullRect.union(r);
				}
				if (fullRect.left < bounds.left) {
					deltaX += (bounds.left - fullRect.left);
				}
				if (fullRect.right > bounds.right) {
					deltaX -= (fullRect.right - bounds.right);
				}
				if (fullRect.top < bounds.top) {
					deltaY += (bounds.top - fullRect.top);
				}
				if (fullRect.bottom > bounds.bottom) {
					deltaY -= (fullRect.bottom - bounds.bottom);
				}
			}
		}
		layout(deltaX, deltaY, deltaX + getScaledWidth(), deltaY + getScaledHeight());
		invalidate();
	}

	public RectF getBoundingRect() {
		tempRect.set(getLeft(), getTop(), getRight(), getBottom());
		return tempRect;
	}

	/**
	 * Both chunks must have the same rotation. The screen offset between their views is turned
	 * back into the board frame and divided by scale, then compared with the offset between their
	 * origRects. For example, at rotation 0 with origRect lefts 100 and 40 (difference 60) and
	 * views 118 px apart at scale 2, the scaled offset is 59, which is within snap distance.
	 */
	public boolean isSnappableTo(Chunk other) {
		if (rotation != other.rotation) {
			return false;
		}
		int originX = 0;
		int originY = 0;
		int x = getLeft();
		int y = getTop();
		int otherX = other.getLeft();
		int otherY = other.getTop();
		float deltaX = origRect.left - other.origRect.left;
		float deltaY = origRect.top - other.origRect.top;
		int shiftX;
		int shiftY;
		switch(rotation) {
			case 0:
				originX = x - otherX;
				originY = y - otherY;
				break;
			case 1:
				shiftX = x + getWidth() - otherX - other.getWidth();
				originX = y - otherY;
				originY = -shiftX;
				break;
			case 2:
				shiftX = x + getWidth() - otherX - other.getWidth();
				shiftY = y + getHeight() - otherY - other.getHeight();
				originX = -shiftX;
				originY = -shiftY;
				break;
			case 3:
				shiftY = y + getHeight() - otherY - other.getHeight();
				originX = -shiftY;
				originY = x - otherX;
				break;
		}
		// Both axes must be within snapDistance.
		if (Math.abs(originX / scale - deltaX) < snapDistance && Math.abs(originY / scale - deltaY) < snapDistance) {
			return true;
		}
		return false;
	}

	/**
	 * oldRect keeps the previous source area for undoMove. Neighbours of the absorbed chunk are
	 * relinked to this chunk, and its rectangles and child views move over. The added
	 * transformedRects are the same objects, not copies.
	 */
	public void mergeWith(Chunk chunk) {
		pieceIndexes.addAll(chunk.pieceIndexes);
		oldRect.set(origRect);
		shape = shape.merge(chunk.shape);
		shape.getRoot().toPath(basePath);
		basePath.computeBounds(tempRect, true);
		tempRect.roundOut(origRect);
		origRect.inset(-13, -13);
		origRect.intersect(boardRect);
		for (Chunk otherSibling : chunk.siblings) {
			if (otherSibling != this) {
				siblings.add(otherSibling);
				otherSibling.siblings.remove(chunk);
				otherSibling.siblings.add(this);
			}
		}
		siblings.remove(chunk);
		boundRects.addAll(chunk.boundRects);
		transformedRects.addAll(chunk.transformedRects);
		// Children on either side that the other chunk registered as piece views are marked for
		// recomposition.
		for (int i = 0; i < getChildCount(); i++) {
			ClipView view = (ClipView) getChildAt(i);
			if (chunk.pieceViews.contains(view)) {
				view.setInvalid(true);
			}
		}
		for (int i = 0; i < chunk.getChildCount(); i++) {
			ClipView view = (ClipView) chunk.getChildAt(i);
			if (pieceViews.contains(view)) {
				view.setInvalid(true);
			}
		}		
		// Detaching always takes index 0, so the loop ends when the other chunk has no children
		// left.
		while (chunk.getChildCount() > 0) {
			ClipView child = (ClipView) chunk.getChildAt(0);
			chunk.detachViewFromParent(child);
			addView(child);
		}
		pieceViews.addAll(chunk.pieceViews);
	}

	/**
	 * Offsets the view by how far origRect's turned top-left moved when mergeWith grew it, scaled,
	 * so existing pieces stay where they were on screen. For example, at rotation 0 with
	 * oldRect.left 50 and a new left of 20, x is 30, which becomes 60 at scale 2.
	 */
	public void undoMove() {
		int left = getLeft();
		int top = getTop();
		int x;
		int y;
		switch (rotation) {
			case 0:
				x = oldRect.left - origRect.left;
				y = oldRect.top - origRect.top;
				break;
			case 1:
				x = origRect.bottom - oldRect.bottom;
				y = oldRect.left - origRect.left;
				break;
			case 2:
				x = origRect.right - oldRect.right;
				y = origRect.bottom - oldRect.bottom;
				break;
			case 3:
				x = oldRect.top - origRect.top;
				y = origRect.right - oldRect.right;
				break;
			default:
				x = 0;
				y = 0;
		}
		x = (int) (x * scale);
		y = (int) (y * scale);
		layout(left - x, top - y, left - x + getScaledWidth(), top - y + getScaledHeight());
		invalidate();
		redraw(true, false);
	}

	public HashSet<Chunk> getSiblings() {
		return siblings;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// For odd rotations the canvas is turned 90° about the view origin before each clip's
		// source rectangles are copied to their mapped rectangles.
		if (swapAxes) {
			canvas.save();
			canvas.rotate(90);
		}
		for (int i = 0; i < getChildCount(); i++) {
			ClipView clip = (ClipView) getChildAt(i);
			Bitmap bitmap = clip.getBitmap();
			for (int j = 0; j < clip.getRectsCount(); j++) {
				Rect source = clip.getClipRect(j);
				Rect mappedClipRect = clip.getMappedClipRect(j);
				canvas.drawBitmap(bitmap, source, mappedClipRect, bitmapPaint);
			}
		}
		if (swapAxes) {
			canvas.restore();
		}
	}

	/**
	 * Converts to view-local coordinates; a hit on any child counts.
	 */
	public boolean containsPoint(int x, int y) {
		x -= getLeft();
		y -= getTop();
		for (int i = 0; i < getChildCount(); i++) {
			ClipView clip = (ClipView) getChildAt(i);
			if (clip.hitTest(x, y)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares every pair of contours and returns on the first shared edge.
	 */
	public boolean sharesPieceWith(Chunk other) {
		ArrayList<Polygon> thisContours = shape.toList();
		ArrayList<Polygon> otherContours = other.shape.toList();
		for (Polygon me : thisContours) {
			for (Polygon he : otherContours) {
				if (me.hasSharedEdge(he)) {
					return true;
				}
			}
		}
		return false;
	}

	public Rect getOrigRect() {
		return origRect;
	}

	public void addSibling(Chunk other) {
		siblings.add(other);
	}

	/**
	 * Registers only the first child of the given chunk.
	 */
	public void addPieceView(Chunk piece) {
		pieceViews.add((ClipView) piece.getChildAt(0));
	}

	public Assembly getShape() {
		return shape;
	}

	private native void nativeMakePieceImage(Bitmap viewBitmap, Bitmap maskBitmap, Bitmap shadowBitmap,
											 PuzzleBitmap pieceBitmap, int shadowDx, int shadowDy,
											 int left, int top, int right, int bottom, int rot);
}

/*
 * A view sized to an original rectangle whose drawing-cache bitmap serves as a pixel mask for hit
 * testing. setRects places it in board coordinates (inViewRect), optionally turned -90°, and
 * setScale derives the scaled bounds and the matrix used for clip rectangles. setClipExclusion
 * splits the part of inViewRect outside an exclusion region into rectangles, kept both raw and
 * mapped through that matrix. clipRegion, tmpRect and tmpRectF are static and shared by every
 * instance, so results held in them last only until the next call that reuses them.
 */
package com.fenraro.jigzle.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.view.View;

import java.util.ArrayList;

// View used for clipping
public class ClipView extends View {
	
	/**
	 * Shared scratch objects. getClipRect returns tmpRect itself, so a caller must copy it before
	 * calling again.
	 */
	private static Region clipRegion = new Region(); 
	private static Rect tmpRect = new Rect();
	private static RectF tmpRectF = new RectF();
	private float scale;
	private boolean flipped;
	private Rect origRect, inViewRect = new Rect();
	private RectF scaledRectF = new RectF();
	private Matrix rotateMatrix = new Matrix();
	private Matrix scaleMatrix = new Matrix();
	private boolean invalid = true;
	private ArrayList<Rect> clipRects = new ArrayList<Rect>();
	private ArrayList<Rect> mappedClipRects = new ArrayList<Rect>();
	private Bitmap bitmap;

	public ClipView(Context context, Rect orig) {
		super(context);
		origRect = new Rect(orig);
		// Laying out at the original size before enabling the drawing cache gives the cached
		// bitmap those dimensions.
		layout(0, 0, origRect.width(), origRect.height());
		setDrawingCacheEnabled(true);
		bitmap = getDrawingCache();
		setRects(0, 0, origRect.width(), origRect.height(), false, 1f);
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setRects(int left, int top, int right, int bottom, boolean rotate, float scale) {
		flipped = rotate;
		// Rotating -90° sends (x, y) to (y, -x), and the shift by the width moves it to (y, width
		// - x). For example, with width 100, (10, 20) becomes (20, 90).
		rotateMatrix.setRotate(-90);
		rotateMatrix.postTranslate(0, right - left);
		inViewRect.set(left, top, right, bottom);
		setScale(scale);
	}
	
	public void setScale(float newScale) {
		scale = newScale;
		// Each edge is rounded on its own. For example, inViewRect (10, 20, 110, 70) at scale 1.5
		// gives (15, 30, 165, 105).
		scaledRectF.set(
				Math.round(inViewRect.left * newScale),
				Math.round(inViewRect.top * newScale),
				Math.round(inViewRect.right * newScale),
				Math.round(inViewRect.bottom * newScale));
		// Unlike rotateMatrix, this matrix has no translation, so a flipped mapping gives (y·s,
		// -x·s).
		if (flipped) {
			scaleMatrix.setRotate(-90);
		}
		else {
			scaleMatrix.reset();
		}
		scaleMatrix.postScale(newScale, newScale);
	}

	public Rect getOrigRect() {
		return origRect;
	}

	public Rect getInViewRect() {
		return inViewRect;
	}
	
	public void setInvalid(boolean _invalid) {
		invalid = _invalid;
	}
	
	public boolean isInvalid() {
		return invalid;
	}

	public void setClipExclusion(Region clipExclusion) {
		// The region is inViewRect minus the exclusion, and the iterator splits it into
		// rectangles. Each rectangle gets a parallel slot in mappedClipRects. If the exclusion
		// covers all of inViewRect, both lists end up empty.
		clipRegion.set(inViewRect);
		clipRegion.op(clipExclusion, Region.Op.DIFFERENCE);
		clipRects.clear();
		mappedClipRects.clear();
		for(RegionIterator it = new RegionIterator(clipRegion); it.next(tmpRect);) {
			clipRects.add(new Rect(tmpRect));
			mappedClipRects.add(new Rect());
		}
		mapClipRects();
	}
	
	/**
	 * Uses the current scaleMatrix, so it must be called again after setScale or setRects for the
	 * mapped rectangles to follow.
	 */
	public void mapClipRects() {
		for (int i = 0; i < clipRects.size(); i++) {
			tmpRect.set(clipRects.get(i));
			tmpRectF.set(tmpRect);
			scaleMatrix.mapRect(tmpRectF);
			tmpRectF.round(mappedClipRects.get(i));
		}
	}

	public int getRectsCount() {
		return clipRects.size();
	}

	public Rect getClipRect(int rectNr) {
		tmpRect.set(clipRects.get(rectNr));
		// Moves the rectangle into view-local coordinates, then, when flipped, into the rotated
		// frame.
		tmpRect.offset(-inViewRect.left, -inViewRect.top);
		if (flipped) {
			tmpRectF.set(tmpRect);
			rotateMatrix.mapRect(tmpRectF);
			tmpRectF.round(tmpRect);
		}
		return tmpRect;
	}
	
	public Rect getMappedClipRect(int rectNr) {
		return mappedClipRects.get(rectNr);
	}

	public boolean hitTest(int x, int y) {
		if (scaledRectF.contains(x, y)) {
			// The flipped case inverts the rotation. For example, at scale 2 with dx 10, dy 40 and
			// bitmap height 50, px = 20 and py = 50 - 1 - 5 = 44.
			float dx = x - scaledRectF.left, dy = y - scaledRectF.top;
			int px, py;
			if (flipped) {
				px = (int)(dy / scale);
				py = bitmap.getHeight() - 1 - (int)(dx / scale);
			}
			else {
				px = (int) (dx / scale);
				py = (int) (dy / scale);
			}
			try {
				int pixel = bitmap.getPixel(px, py);
				// Only the alpha byte is tested, so any non-zero alpha counts as a hit. Exceptions
				// from getPixel, such as out-of-range coordinates, are printed and count as a
				// miss.
				if ((pixel & 0xff000000) != 0) {
					return true;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
}

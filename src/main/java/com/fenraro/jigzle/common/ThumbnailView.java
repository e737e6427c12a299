/*
 * Shows a PuzzleBitmap inside a padded frame, inflated from a layout that must provide views with
 * the ids frame and image. setSize takes the frame's padding from the height and gives the rest to
 * the inner Image. Image measures itself to its desired size, shrinking it to fit the measure
 * spec, and keeps a scale matrix that onDraw uses to draw each tile.
 */
package com.fenraro.jigzle.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ThumbnailView extends RelativeLayout {
	protected float framePercentage;
	protected RelativeLayout frame;
	private Image image;

	public ThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Thumbnail);
		// Frame thickness as a fraction of the height; it is read with base 1, so 4% is the
		// default.
		framePercentage = a.getFraction(R.styleable.Thumbnail_framePercentage, 1, 1, 0.04f);
		a.recycle();
		initLayout(context);
		// These lookups need initLayout to have inflated the layout first; a subclass that
		// overrides initLayout must provide both ids.
		frame = (RelativeLayout) findViewById(R.id.frame);
		image = (Image) findViewById(R.id.image);
	}

	protected void initLayout(Context context) {
		inflate(context, R.layout.thumbnail_view, this);
	}

	public void setFrameDrawable(Drawable drawable) {
		frame.setBackgroundDrawable(drawable);
	}

	public void setImageBackground(Drawable drawable) {
		image.setBackgroundDrawable(drawable);
	}

	/**
	 * The padding is the same on all four sides: a 200-pixel height at 0.04 gives 8, so the image
	 * gets width minus 16 and height 184.
	 */
	public void setSize(int width, int height) {
		int b = (int) (height * framePercentage);
		frame.setPadding(b, b, b, b);
		width -= b * 2;
		height -= b * 2;
		setImageSize(width, height);
	}

	public void setImageSize(int width, int height) {
		image.setDesiredSize(width, height);
		image.invalidate();
		image.requestLayout();
	}

	public void setImage(PuzzleBitmap puzzleBitmap) {
		image.setPuzzleBitmap(puzzleBitmap);
		// The desired size becomes the bitmap's own pixel size, replacing any size set by setSize.
		setImageSize(puzzleBitmap.width(), puzzleBitmap.height());
	}

	public void clearImage() {
		if (image.getPuzzleBitmap() != null)
			image.setPuzzleBitmap(null);
	}

	public PuzzleBitmap getImage() {
		return image.getPuzzleBitmap();
	}

	public int getImageWidth() {
		return image.getDesiredWidth();
	}

	public int getImageHeight() {
		return image.getDesiredHeight();
	}

	public static class Image extends View {
		/**
		 * Scratch rectangles are static, so all Image instances share them.
		 */
		private static RectF tmpRectF = new RectF();
		private static Rect tmpRect = new Rect();
		private static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		protected int desiredWidth;
		protected int desiredHeight;
		private PuzzleBitmap puzzleBitmap = null;
		protected Matrix matrix = new Matrix();
		protected Matrix inverseMatrix = new Matrix();
		private int alpha = 255;

		@SuppressLint("NewApi")
		public Image(Context context, AttributeSet attrs) {
			super(context, attrs);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		protected void setDesiredSize(int width, int height) {
			desiredWidth = width;
			desiredHeight = height;
		}

		protected int getDesiredWidth() {
			return desiredWidth;
		}

		protected int getDesiredHeight() {
			return desiredHeight;
		}

		protected PuzzleBitmap getPuzzleBitmap() {
			return puzzleBitmap;
		}

		protected void setPuzzleBitmap(PuzzleBitmap puzzleBitmap) {
			this.puzzleBitmap = puzzleBitmap;
			invalidate();
		}

		/**
		 * With a layered background the alpha goes only to the layer with id top if there is one,
		 * otherwise to the whole background; the bitmap tiles also use it.
		 */
		protected void setAlpha(int value) {
			alpha = value;
			Drawable d = getBackground();
			if (d != null) {
				if (d instanceof LayerDrawable) {
					Drawable l = ((LayerDrawable) d).findDrawableByLayerId(R.id.top);
					if (l != null)
						l.setAlpha(alpha);
					else
						d.setAlpha(alpha);
				} else
					d.setAlpha(alpha);
			}
			invalidate();
		}

		protected void setBackgroundLevel(int value) {
			Drawable d = getBackground();
			if (d != null)
				d.setLevel(value);
		}

		/**
		 * Scales the desired size down to fit the spec while keeping its aspect ratio. Example:
		 * desired 200x100 in a 100x100 spec gives ratio min(0.5, 1) = 0.5 and 100x50. The matrix
		 * then maps bitmap pixels to view pixels.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = desiredWidth;
			int height = desiredHeight;
			float ratioWidth = puzzleBitmap == null ? 1f : ((float) desiredWidth / puzzleBitmap.width());
			float ratioHeight = puzzleBitmap == null ? 1f : ((float) desiredHeight / puzzleBitmap.height());
			int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
			if (width > measuredWidth || height > measuredHeight) {
				float ratio = Math.min((float) measuredWidth / width, (float) measuredHeight / height);
				matrix.setScale(ratioWidth * ratio, ratioHeight * ratio);
				matrix.invert(inverseMatrix);
				width *= ratio;
				height *= ratio;
			} else {
				matrix.setScale(ratioWidth, ratioHeight);
				matrix.invert(inverseMatrix);
			}
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Nothing is drawn over the background when there is no bitmap.
			if (puzzleBitmap == null)
				return;
			getLocalVisibleRect(tmpRect);
			tmpRectF.set(tmpRect);
			inverseMatrix.mapRect(tmpRectF);
			Rect rect = puzzleBitmap.toTileRect(null);
			// Each tile's bitmap rectangle is mapped by the matrix and rounded into tmpRect, which
			// serves as the destination on the canvas.
			for (int row = rect.top; row < rect.bottom; row++) {
				for (int col = rect.left; col < rect.right; col++) {
					PuzzleBitmap.TileBuffer tile = puzzleBitmap.copyTile(row, col, alpha);
					matrix.mapRect(tile.rectF);
					tile.rectF.round(tmpRect);
					canvas.drawBitmap(tile.bitmap, tile.rect, tmpRect, paint);
				}
			}
		}
	}
}

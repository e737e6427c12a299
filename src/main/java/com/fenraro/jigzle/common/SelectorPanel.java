/*
 * Lets the user place a picture over part of a board image and crop the part it covers. The panel
 * forwards each call to an inner PuzzleView. PuzzleView draws the board bitmap scaled to fit its
 * measure spec, and lays out a child PreviewView that draws the picture at the current scale. Zoom
 * buttons, pinches and drags change that scale or move the preview, and each move records its
 * centre so a later layout pass can re-place it. A board must be set with setImage and laid out
 * before loadImage, and getImagePortion maps the preview's bounds back to board pixels.
 */
package com.fenraro.jigzle.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SelectorPanel extends LinearLayout {
	private PuzzleView puzzleView = null;
	/**
	 * Two pointers closer together than this many pixels are not treated as a pinch.
	 */
	private float minPinchDistance;
	private Context context;

	public enum Orientation {
		Portrait, Landscape
	};

	@SuppressLint("NewApi")
	public SelectorPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Seven density-independent pixels, converted to pixels with the device density.
		this.minPinchDistance = 7 * DeviceUtils.getDensity(context);
		// Draws in a software layer on API 11 and later; the call is skipped on older versions,
		// where it does not exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		puzzleView = new PuzzleView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		int border = getResources().getDimensionPixelSize(
				R.dimen.default_border);
		params.setMargins(border, border, border, border);
		// The puzzle view is inserted as the first child, with the default_border margin on all
		// four sides.
		addView(puzzleView, 0, params);
	}

	public void setImage(PuzzleBitmap puzzleBitmap) {
		puzzleView.setBitmap(puzzleBitmap);
	}

	public void loadImage(PuzzleBitmap puzzleBitmap, Orientation orientation) {
		puzzleView.setPicture(puzzleBitmap, orientation);
	}

	public void resetImage() {
		puzzleView.clearPicture();
	}

	public void setShapeOrientation(Orientation orientation) {
		puzzleView.fitToOrientation(orientation);
	}

	public void zoomIn() {
		puzzleView.zoomIn();
	}

	public void zoomOut() {
		puzzleView.zoomOut();
	}

	/**
	 * Spacing is the number of view pixels one zoom step adds to or removes from the preview's
	 * width (its height in landscape).
	 */
	public void resetSpacing() {
		puzzleView.setSpacing(2);
	}

	/**
	 * Doubling from the reset value gives steps of 2, 4, 8 and so on; there is no upper limit
	 * here.
	 */
	public void increaseSpacing() {
		puzzleView.setSpacing(puzzleView.getSpacing() * 2);
	}

	/**
	 * Needs a board from setImage and a completed layout, since the crop is computed from the
	 * preview's laid-out bounds.
	 */
	public PuzzleBitmap getImagePortion() {
		return puzzleView.computeVisiblePortion();
	}

	/**
	 * Draws the board and hosts the preview, and keeps in its fields the scale, focus and gesture
	 * state that all placement methods share.
	 */
	private class PuzzleView extends ViewGroup {
		private PuzzleBitmap bitmap = null;
		private PuzzleBitmap resizedBitmap = null;
		private PuzzleBitmap scaledBitmap = null;
		private boolean dragging = false;
		private int lastTouchX;
		private int lastTouchY;
		/**
		 * Factor from board bitmap pixels to this view's pixels, set in onMeasure.
		 */
		private double ratioWidth;
		/**
		 * Size of the picture as passed to setPicture, before any downscaling for the preview.
		 */
		private double imageWidth;
		private double imageHeight;
		private int measuredWidth;
		private int measuredHeight;
		private PreviewView preview;
		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		/**
		 * Centre of the preview as a fraction of this view's width and height, so it survives a
		 * change of measured size.
		 */
		private float focusX = 0.5f;
		private float focusY = 0.5f;
		/**
		 * Picture pixels per board pixel; scale is kept between minScale and maxFitScale, and
		 * maxFitScale is the largest value at which the picture still fits the board.
		 */
		private double scale;
		private double minScale;
		private double maxFitScale;
		private int spacing = 2;
		/**
		 * Finger distance at the last pinch step, or -1 while no pinch has started.
		 */
		private float pinchStartDistance = -1;
		private PointF pinchCenter = new PointF();
		/**
		 * Set when a pinch started outside the preview; further multi-touch events are then
		 * consumed without zooming.
		 */
		private boolean pinching = false;
		/**
		 * Time of the last multi-touch event, used to swallow single-pointer events that trail a
		 * pinch.
		 */
		private long lastTouchTime = 0;
		private boolean tapPending = false;

		private PuzzleView(Context context) {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			preview = new PreviewView(context);
			addView(preview);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Fits the board into the spec while keeping its aspect ratio: a 1000x500 board in a
			// 400x400 spec gives ratioWidth min(0.4, 0.8) = 0.4 and a 400x200 view. With no board
			// the previous size is kept, 0x0 at first.
			if (bitmap != null) {
				int width = MeasureSpec.getSize(widthMeasureSpec);
				int height = MeasureSpec.getSize(heightMeasureSpec);
				double originalWidth = bitmap.width();
				double originalHeight = bitmap.height();
				ratioWidth = Math.min(width / originalWidth, height
						/ originalHeight);
				measuredWidth = (int) Math.round(ratioWidth * originalWidth);
				measuredHeight = (int) Math.round(ratioWidth * originalHeight);
			}
			setMeasuredDimension(measuredWidth, measuredHeight);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// The resized copy is rebuilt only for a new picture or a new measured size, not on
			// every layout pass.
			if (bitmap != null && (resizedBitmap == null
					|| resizedBitmap.width() != measuredWidth
					|| resizedBitmap.height() != measuredHeight))
				resizedBitmap = PuzzleBitmap.scaled(bitmap, measuredWidth,
						measuredHeight, PuzzleBitmap.ResampleFilter.Linear);

			// Re-places the preview after a layout: its size is picture size times ratioWidth
			// times scale, with width and height swapped in landscape. It is centred on the stored
			// focus and pushed back inside the view.
			if (scaledBitmap != null) {
				int previewWidth;
				int previewHeight;
				if (preview.orientation == Orientation.Portrait) {
					previewWidth = (int) Math.round(imageWidth * ratioWidth
							* scale);
					previewHeight = (int) Math.round(imageHeight * ratioWidth
							* scale);
				} else {
					previewWidth = (int) (imageHeight * ratioWidth * scale);
					previewHeight = (int) (imageWidth * ratioWidth * scale);
				}
				// A focus of 0.5 in a 400-pixel-wide view puts the centre at 200; a 160-pixel
				// preview then starts at 120.
				float centerX = focusX * measuredWidth;
				float centerY = focusY * measuredHeight;
				int left = (int) (centerX - (previewWidth / 2));
				int top = (int) (centerY - (previewHeight / 2));
				if (left < 0)
					left = 0;
				else if (left + previewWidth > measuredWidth)
					left = measuredWidth - previewWidth;
				if (top < 0)
					top = 0;
				else if (top + previewHeight > measuredHeight)
					top = measuredHeight - previewHeight;
				preview.layout(left, top, left + previewWidth, top
						+ previewHeight);
				updateFocus();
			}
		}

		/**
		 * Converts the preview's bounds from view pixels to board pixels. With the view 400 wide,
		 * the board 1000 wide and the preview at left 100 and width 200, this gives x 250 and
		 * width 500.
		 */
		private PuzzleBitmap computeVisiblePortion() {
			double x = ((double) preview.getLeft()) / getWidth()
					* bitmap.width();
			double y = ((double) preview.getTop()) / getHeight()
					* bitmap.height();
			double width = ((double) preview.getWidth()) / getWidth()
					* bitmap.width();
			double height = ((double) preview.getHeight()) / getHeight()
					* bitmap.height();
			int _x = (int) Math.round(x);
			int _y = (int) Math.round(y);
			int _width = (int) Math.round(width);
			int _height = (int) Math.round(height);
			// Rounding can push the crop one pixel past the board's edge; it is shifted back so
			// that it keeps its size.
			if (_x + _width > bitmap.width())
				_x = bitmap.width() - _width;
			if (_y + _height > bitmap.height())
				_y = bitmap.height() - _height;
			return PuzzleBitmap.cropped(bitmap, _x, _y, _width, _height);
		}

		private void setBitmap(PuzzleBitmap bitmap) {
			this.bitmap = bitmap;
			resizedBitmap = null;
			requestLayout();
		}

		private void setPicture(PuzzleBitmap puzzleBitmap,
				Orientation orientation) {
			// The screen's short and long sides are used so the limit is the same in either device
			// orientation.
			int width = DeviceUtils.getScreenWidth(context);
			int height = DeviceUtils.getScreenHeight(context);
			int minSW = Math.min(width, height);
			int maxSW = Math.max(width, height);
			imageWidth = puzzleBitmap.width();
			imageHeight = puzzleBitmap.height();
			// Only shrinks: a 2160x1920 picture on a 1080x1920 screen gets ratio min(0.5, 1.0) =
			// 0.5 and becomes 1080x960. Smaller pictures are used as they are.
			double ratio = Math.min(minSW / imageWidth, maxSW / imageHeight);
			if (ratio < 1)
				scaledBitmap = PuzzleBitmap.scaled(puzzleBitmap, (int) (imageWidth * ratio), (int) (imageHeight * ratio), PuzzleBitmap.ResampleFilter.Linear);
			else
				scaledBitmap = puzzleBitmap;
			preview.setBitmap(scaledBitmap);
			// fitToOrientation needs imageWidth and imageHeight set above, and bitmap and
			// resizedBitmap already created.
			fitToOrientation(orientation);
			requestLayout();
		}

		/**
		 * Collapses the preview to an empty rectangle; onLayout leaves it alone while scaledBitmap
		 * is null.
		 */
		private void clearPicture() {
			scaledBitmap = null;
			preview.setBitmap(null);
			preview.layout(0, 0, 0, 0);
		}

		/**
		 * Resets zoom for the given orientation and centres the preview on the board.
		 */
		private void fitToOrientation(Orientation orientation) {
			double widthFitScale;
			double heightFitScale;
			if (orientation == Orientation.Portrait) {
				// How many board pixels per picture pixel fit across and down; landscape swaps the
				// picture's sides because the preview shows it turned a quarter turn.
				widthFitScale = bitmap.width() / imageWidth;
				heightFitScale = bitmap.height() / imageHeight;
			} else {
				widthFitScale = bitmap.width() / imageHeight;
				heightFitScale = bitmap.height() / imageWidth;
			}
			maxFitScale = Math.min(widthFitScale, heightFitScale);
			// The starting scale is one picture pixel per board pixel, or the full-fit scale if
			// the picture is bigger than the board. Example: a 1000x500 board and a 400x400
			// portrait picture give 2.5 and 1.25, so maxFitScale is 1.25 and minScale is 1; with
			// ratioWidth 0.4 the preview is 160x160.
			minScale = maxFitScale < 1 ? maxFitScale : 1;
			scale = minScale;
			int previewWidth;
			int previewHeight;
			if (orientation == Orientation.Portrait) {
				previewWidth = (int) Math.round(imageWidth * ratioWidth
						* scale);
				previewHeight = (int) Math.round(imageHeight * ratioWidth
						* scale);
			} else {
				previewWidth = (int) Math.round(imageHeight * ratioWidth
						* scale);
				previewHeight = (int) Math.round(imageWidth * ratioWidth
						* scale);
			}
			preview.setOrientation(orientation);
			// Centres the preview; resizedBitmap has the measured size once layout has run.
			int left = (resizedBitmap.width() - previewWidth) / 2;
			int top = (resizedBitmap.height() - previewHeight) / 2;
			preview.layout(left, top, left + previewWidth, top + previewHeight);
			updateFocus();
		}

		public void setSpacing(int spacing) {
			this.spacing = spacing;
		}

		public int getSpacing() {
			return spacing;
		}

		/**
		 * Grows the preview by spacing pixels, up to maxFitScale, keeping its centre and pushing
		 * it back inside the view. From a 160-pixel-wide preview with imageWidth times ratioWidth
		 * equal to 160 and spacing 2, scale becomes 162 / 160 = 1.0125.
		 */
		private void zoomIn() {
			int previewWidth;
			int previewHeight;
			if (preview.orientation == Orientation.Portrait) {
				scale = (preview.getWidth() + spacing)
						/ (imageWidth * ratioWidth);
				if (scale > maxFitScale)
					scale = maxFitScale;
				previewWidth = (int) Math.round(imageWidth * ratioWidth * scale);
				previewHeight = (int) Math
						.round(imageHeight * ratioWidth * scale);
			} else {
				// In landscape the picture's width runs along the preview's height, so the height
				// is the side that is grown.
				scale = (preview.getHeight() + spacing)
						/ (imageWidth * ratioWidth);
				if (scale > maxFitScale)
					scale = maxFitScale;
				previewWidth = (int) Math
						.round(imageHeight * ratioWidth * scale);
				previewHeight = (int) Math.round(imageWidth * ratioWidth * scale);
			}
			// Both the old centre and the new size are read before the preview is laid out again.
			int oldCenterX = (preview.getLeft() + preview.getRight()) / 2;
			int oldCenterY = (preview.getTop() + preview.getBottom()) / 2;
			int left = oldCenterX - previewWidth / 2;
			int top = oldCenterY - previewHeight / 2;
			if (left < 0)
				left = 0;
			else if (left + previewWidth > getWidth())
				left = getWidth() - previewWidth;
			if (top < 0)
				top = 0;
			else if (top + previewHeight > getHeight())
				top = getHeight() - previewHeight;
			preview.layout(left, top, left + previewWidth, top + previewHeight);
			updateFocus();
		}

		/**
		 * Shrinks the preview by spacing pixels, down to minScale, keeping its centre.
		 */
		private void zoomOut() {
			int previewWidth;
			int previewHeight;
			if (preview.orientation == Orientation.Portrait) {
				scale = (preview.getWidth() - spacing)
						/ (imageWidth * ratioWidth);
				if (scale < minScale)
					scale = minScale;
				previewWidth = (int) Math.round(imageWidth * ratioWidth * scale);
				previewHeight = (int) Math
						.round(imageHeight * ratioWidth * scale);
			} else {
				scale = (preview.getHeight() - spacing)
						/ (imageWidth * ratioWidth);
				if (scale < minScale)
					scale = minScale;
				previewWidth = (int) Math
						.round(imageHeight * ratioWidth * scale);
				previewHeight = (int) Math.round(imageWidth * ratioWidth * scale);
			}
			int oldCenterX = (preview.getLeft() + preview.getRight()) / 2;
			int oldCenterY = (preview.getTop() + preview.getBottom()) / 2;
			int left = oldCenterX - previewWidth / 2;
			int top = oldCenterY - previewHeight / 2;
			preview.layout(left, top, left + previewWidth, top + previewHeight);
			updateFocus();
		}

		/**
		 * Scales the preview around a fixed point within the bounds minScale..maxFitScale. The new
		 * left is offsetX - (offsetX - left) * factor, so offset 200, left 100 and factor 1.5 give
		 * 50; a clamped scale moves it by the factor actually applied. Nothing moves if clamping
		 * leaves the scale unchanged.
		 */
		private void scaleAt(float factor, float offsetX, float offsetY) {
			double oldScale = scale;
			scale *= factor;
			if (scale < minScale)
				scale = minScale;
			else if (scale > maxFitScale)
				scale = maxFitScale;
			if (scale != oldScale) {
				factor = (float) (scale / oldScale);
				int previewWidth;
				int previewHeight;
				if (preview.orientation == Orientation.Portrait) {
					previewWidth = (int) Math.round(imageWidth * ratioWidth
							* scale);
					previewHeight = (int) Math.round(imageHeight * ratioWidth
							* scale);
				} else {
					previewWidth = (int) Math.round(imageHeight * ratioWidth
							* scale);
					previewHeight = (int) Math.round(imageWidth * ratioWidth
							* scale);
				}
				int left = Math.round(offsetX
						- (offsetX - preview.getLeft()) * factor);
				int top = Math.round(offsetY
						- (offsetY - preview.getTop()) * factor);
				if (left < 0)
					left = 0;
				else if (left + previewWidth > getWidth())
					left = getWidth() - previewWidth;
				if (top < 0)
					top = 0;
				else if (top + previewHeight > getHeight())
					top = getHeight() - previewHeight;
				preview.layout(left, top, left + previewWidth, top
						+ previewHeight);
				updateFocus();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (resizedBitmap != null) {
				Rect rect = resizedBitmap.toTileRect(null);
				// The tile rectangle's bottom and right serve as row and column counts; every tile
				// is drawn at full alpha.
				for (int row = 0; row < rect.bottom; row++) {
					for (int col = 0; col < rect.right; col++) {
						PuzzleBitmap.TileBuffer tile = resizedBitmap.copyTile(
								row, col, 255);
						canvas.drawBitmap(tile.bitmap, tile.rect, tile.rectF, paint);
					}
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			long eventTime = event.getEventTime();
			// With two or more pointers, only the first two are used, and any drag in progress
			// ends.
			if (event.getPointerCount() > 1) {
				dragging = false;
				if (pinching)
					return true;
				lastTouchTime = eventTime;
				float offsetX = event.getX(0) - event.getX(1);
				float offsetY = event.getY(0) - event.getY(1);
				float distance = (float) Math
						.sqrt(offsetX * offsetX + offsetY * offsetY);
				// Fingers closer than minPinchDistance produce no zoom step, which also prevents a
				// division by a distance near zero.
				if (distance < minPinchDistance)
					return true;
				// The first usable event of a pinch only records the distance and centre. A centre
				// outside the preview ends this pinch for the rest of the gesture.
				if (pinchStartDistance < 0) {
					pinchStartDistance = distance;
					pinchCenter.x = (event.getX(0) + event.getX(1)) / 2;
					pinchCenter.y = (event.getY(0) + event.getY(1)) / 2;
					if (pinchCenter.x < preview.getLeft()
							|| pinchCenter.x > preview.getRight()
							|| pinchCenter.y < preview.getTop()
							|| pinchCenter.y > preview.getBottom()) {
						pinching = true;
						return true;
					}
					return true;
				}
				// The factor is relative to the previous event, so the scale builds up step by
				// step: moving from 100 to 110 pixels apart multiplies the scale by 1.1.
				float factor = distance / pinchStartDistance;
				scaleAt(factor, pinchCenter.x, pinchCenter.y);
				pinchStartDistance = distance;
				pinchCenter.x = (event.getX(0) + event.getX(1)) / 2;
				pinchCenter.y = (event.getY(0) + event.getY(1)) / 2;
				return true;
			}
			// A single-pointer event ends any pinch, so the next multi-touch gesture measures a
			// fresh start distance.
			pinchStartDistance = -1;
			pinching = false;
			// ignore single-pointer events shortly after a multi-touch gesture
			if (eventTime - lastTouchTime < 300L) {
				tapPending = true;
				return true;
			}
			if (tapPending) {
				// start a new drag with the first event after the gesture
				event.setAction(MotionEvent.ACTION_DOWN);
				tapPending = false;
			}
			int x = (int) event.getX();
			int y = (int) event.getY();
			int dx;
			int dy;
			// A drag starts only on a down event inside the preview; move events shift it, and up
			// or cancel events end it.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Rect testRect = new Rect(preview.getLeft(), preview.getTop(),
						preview.getRight(), preview.getBottom());
				if (!testRect.contains(x, y))
					break;
				lastTouchX = x;
				lastTouchY = y;
				dragging = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging)
					break;
				dx = x - lastTouchX;
				dy = y - lastTouchY;
				lastTouchX = x;
				lastTouchY = y;
				// The move is clamped so that the preview stays inside the view.
				if (preview.getLeft() + dx < 0)
					dx = -preview.getLeft();
				else if (preview.getRight() + dx > getWidth())
					dx = getWidth() - preview.getRight();
				if (preview.getTop() + dy < 0)
					dy = -preview.getTop();
				else if (preview.getBottom() + dy > getHeight())
					dy = getHeight() - preview.getBottom();
				preview.layout(preview.getLeft() + dx, preview.getTop() + dy,
						preview.getRight() + dx, preview.getBottom() + dy);
				updateFocus();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
			}
			return true;
		}

		/**
		 * Stores the preview's centre as a fraction of the view's size; a preview centred at 200
		 * in a 400-pixel-wide view gives 0.5.
		 */
		private void updateFocus() {
			focusX = ((float) preview.getLeft() + preview.getRight()) / 2
					/ getWidth();
			focusY = ((float) preview.getTop() + preview.getBottom()) / 2
					/ getHeight();
		}

		/**
		 * Draws the picture scaled to its own bounds, turned a quarter turn clockwise in
		 * landscape.
		 */
		private class PreviewView extends View {
			private PuzzleBitmap bitmap = null;
			private Matrix matrix = new Matrix();
			private Rect clipRect = new Rect();
			private Orientation orientation;

			private PreviewView(Context context) {
				super(context);
			}

			private void setBitmap(PuzzleBitmap puzzleBitmap) {
				this.bitmap = puzzleBitmap;
			}

			private void setOrientation(Orientation orientation) {
				this.orientation = orientation;
			}

			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				if (bitmap != null) {
					canvas.save();
					// The ratio makes the bitmap's height span the preview's width. After the
					// 90-degree canvas rotation, shifting the picture up by its scaled height maps
					// a point (x, y) to (H - y, x), with H the preview width, so the picture lands
					// inside the view.
					if (orientation == Orientation.Landscape) {
						float ratio = (float) getWidth() / bitmap.height();
						canvas.rotate(90);
						matrix.setScale(ratio, ratio);
						matrix.postTranslate(0, -ratio * bitmap.height());
					} else {
						float ratio = (float) getWidth() / bitmap.width();
						matrix.setScale(ratio, ratio);
					}
					Rect rect = bitmap.toTileRect(null);
					for (int row = 0; row < rect.bottom; row++) {
						for (int col = 0; col < rect.right; col++) {
							PuzzleBitmap.TileBuffer tile = bitmap.copyTile(row,
									col, 255);
							matrix.mapRect(tile.rectF);
							tile.rectF.round(clipRect);
							// Each tile's rectangle is mapped by the matrix and rounded to whole
							// pixels before it is drawn.
							canvas.drawBitmap(tile.bitmap, tile.rect, clipRect, paint);
						}
					}
					canvas.restore();
				}
			}
		}
	}
}

/*
 * Shows a puzzle image inside a frame whose padding is a fraction of the view's height. The inner
 * Image view sizes itself to a desired size, shrinking to fit the offered space while keeping its
 * shape. It builds a matrix from bitmap pixels to view pixels, plus its inverse. onDraw draws the
 * bitmap tile by tile through PuzzleBitmap.copyTile, scaling each tile rectangle with that matrix.
 * setImage hands the bitmap to Image and sets the desired size to the bitmap's own size.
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
import android.widget.LinearLayout;

public class Preview extends LinearLayout {

	public static class Image extends View {
		
		protected int desiredWidth, desiredHeight;
		private PuzzleBitmap puzzleBitmap = null;
		protected Matrix scaleMatrix = new Matrix();
		protected Matrix inverseMatrix = new Matrix();
		private int alpha = 255;
		
		/**
		 * Static scratch rectangles, shared by every Image and reused on each draw.
		 */
		private static RectF tmpRectF = new RectF();
		private static Rect tmpRect = new Rect();

		@SuppressLint("NewApi")
		public Image(Context context, AttributeSet attrs) {
			super(context, attrs);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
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
		 * Stores the alpha used for the tile copies and applies it to the background: to the layer
		 * with id top when the background is a LayerDrawable that has one, otherwise to the whole
		 * background.
		 */
		protected void setAlpha(int alpha) {
	        this.alpha = alpha;
		    Drawable background = getBackground();
		    if (background != null) {
			    if (background instanceof LayerDrawable) {
			    	LayerDrawable layerDrawable = (LayerDrawable) background;
			    	Drawable top = layerDrawable.findDrawableByLayerId(R.id.top);		    	
			    	if (top != null) {
					    top.setAlpha(alpha);
					} else {
					    background.setAlpha(alpha);					
					}
			    } else {
			    	background.setAlpha(alpha);				    	
			    }
		    }
	        invalidate();
		}
		
		protected void setBackgroundLevel(int level) {
			Drawable background = getBackground();
			if (background != null) {
				background.setLevel(level);
			}
		}
		
		@Override
		protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
			int w = desiredWidth, h = desiredHeight;
			float ratioWidth = 1f, ratioHeight = 1f;
			if (puzzleBitmap != null) { 
				ratioWidth = (float) desiredWidth / puzzleBitmap.width();
				ratioHeight = (float) desiredHeight / puzzleBitmap.height();
			}
			
			int wSize = View.MeasureSpec.getSize(wMeasureSpec);
			int hSize = View.MeasureSpec.getSize(hMeasureSpec);
			
			float fitWidth = (float) wSize / w, fitHeight = (float) hSize / h;
			if (w > wSize || h > hSize) {
				float ratio = Math.min(fitWidth, fitHeight);		
				w = (int) (w * ratio);
				h = (int) (h * ratio);
				scaleMatrix.setScale(ratio*ratioWidth, ratio*ratioHeight);
				scaleMatrix.invert(inverseMatrix);
				
			} else {
				scaleMatrix.setScale(ratioWidth, ratioHeight);
				scaleMatrix.invert(inverseMatrix);
			}
			setMeasuredDimension(w, h);
		}
		
	    private static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (puzzleBitmap != null) { 
				getLocalVisibleRect(tmpRect);
				tmpRectF.set(tmpRect);
				inverseMatrix.mapRect(tmpRectF);
				Rect tmp = puzzleBitmap.toTileRect(null);
				// Walks the bitmap's tile rectangle row by row. Each tile is copied with the
				// current alpha, its rectangle is scaled to view pixels and rounded to whole
				// pixels, and the tile is drawn there.
				for (int y = tmp.top; y < tmp.bottom; y++) {
					for (int x = tmp.left; x < tmp.right; x++) {
						PuzzleBitmap.TileBuffer buffered = puzzleBitmap.copyTile(y, x, alpha);
						scaleMatrix.mapRect(buffered.rectF);
					    buffered.rectF.round(tmpRect);
					    canvas.drawBitmap(buffered.bitmap, buffered.rect, tmpRect, paint);
					}
				}
			}
		}
	};
	
	/**
	 * Frame padding as a fraction of the measured height, defaulting to 0.04, so a 500 px tall
	 * view gets 20 px on every side.
	 */
	protected float framePercentage;
	private Image image;
	protected LinearLayout frame;

	public Preview(Context context, AttributeSet attrs) {
		super(context, attrs);
	    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Thumbnail);
	    framePercentage = a.getFraction(R.styleable.Thumbnail_framePercentage, 1, 1, 0.04f);
	    a.recycle();
	    
		inflateThumbnail(context); 
		
		frame = (LinearLayout) findViewById(R.id.frame);
		image = (Image) findViewById(R.id.image);  	    	
	    
	}
	
	/**
	 * Protected so a subclass can supply another layout, which must still contain views with ids
	 * frame and image because the constructor looks them up right after.
	 */
	protected void inflateThumbnail(Context context) {
		inflate(context, R.layout.preview_thumbnail, this);
	}
		
	public void setDesiredSize(int desiredWidth, int desiredHeight) {
		// invalidate and requestLayout make Image measure again with the new size, which rebuilds
		// its scale matrix.
		image.setDesiredSize(desiredWidth, desiredHeight);
		image.invalidate();
		image.requestLayout();
	}
	
	/**
	 * The bitmap must not be null, since its size is read at once.
	 */
	public void setImage(PuzzleBitmap loaded) {
		image.setPuzzleBitmap(loaded);
		setDesiredSize(loaded.width(), loaded.height());
	}

	public PuzzleBitmap getImage() {
		return image.getPuzzleBitmap();
	}
		
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Padding follows the measured height, so the frame grows and shrinks with the view.
		int padding = (int) (getMeasuredHeight() * framePercentage);
		frame.setPadding(padding, padding, padding, padding);		
	}
}

/*
 * Shows one bitmap through a Matrix that the user can pan, pinch, rotate and double-tap to zoom,
 * with image filters run by async tasks. setBitmap fits and centres the bitmap once the view size
 * is known. GestureDetector callbacks and the zoom and rotate methods then apply further changes
 * to that same matrix, each ending in invalidate so onDraw redraws with it. mOriginal keeps the
 * bitmap last set, while mDrawBitmap is what gets drawn and is replaced by filter results.
 */
package compet.gpscompass.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import androidx.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import common.helper.GestureDetector;
import common.util.I;
import common.util.ViewU;

import compet.gpscompass.asynctask.ConvertGrayscaleTask;
import compet.gpscompass.asynctask.DetectEdgeTask;

public class PhotoView extends View implements GestureDetector.Listener {

	
	/**
	 * Bounds on mZoomLevel, which counts only zoom calls; pinch scaling in onScale does not touch
	 * it.
	 */
	private static final int MAX_ZOOM_LEVEL = 30;
	private static final int MIN_ZOOM_LEVEL = -30;
	private int mZoomLevel;
	private GestureDetector mDetector;
	private Paint mPaint = new Paint();
	private Matrix mMatrix = new Matrix();
	private Bitmap mDrawBitmap;
	private Bitmap mOriginal;
	
	
	public PhotoView(Context context) {
		super(context);
	}
	
	
	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	
	@Override
	protected void onFinishInflate() {
		// The detector is created only here, and onTouchEvent depends on it.
		mDetector = new GestureDetector(getContext());
		mDetector.setListener(this);
		
		super.onFinishInflate();
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		return mDetector.onTouchEvent(event);
	}
	
	
	public void setBitmap(final Bitmap bitmap) {
		if (bitmap == null)
			return;
		
		// doSetBitmap reads getWidth and getHeight, so it runs inside the callback given to
		// ViewU.getViewDimension and not at once.
		ViewU.getViewDimension(this, new I() {
			
			@Override
			public void run(Object extra) {
				doSetBitmap(bitmap);
			}
		});
	}
	
	
	/**
	 * 置中自適應顯示Bitmap
	 */
	private void doSetBitmap(@NonNull Bitmap bitmap) {
		mDrawBitmap = bitmap;
		mOriginal = bitmap;
		mMatrix.reset();
		mZoomLevel = 0;
		int w = getWidth();
		int h = getHeight();
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		/* 初始值 */
		int transX = w - bw >> 1;
		int transY = h - bh >> 1;
		float scaleX = (float) bw / w;
		float scaleY = (float) bh / h;
		
		float scale = 1;
		// The bitmap is scaled by the inverse of the larger ratio, so it fits inside the view on
		// both axes: bw/w = 2 with bh/h = 0.5 gives a scale of 0.5.
		float maxScale = Math.max(scaleX, scaleY);
		if (maxScale > 0)
			scale = 1f / maxScale;
		
		// Translate first, then scale about the view centre, so the centred bitmap stays centred
		// as it shrinks. After the fit, a scale of 1 becomes 0.6, while 0.3 is left as is.
		mMatrix.postTranslate(transX, transY);
		
		/* 應該縮小一點才行 */
		if (scale > 0.4)
			scale -= 0.4;
		mMatrix.postScale(scale, scale, w >> 1, h >> 1);
		invalidate();
	}
	
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
	
	
	/**
	 * 更新Matrix
	 * @param zoomIn 是否為放大
	 */
	public void zoom(boolean zoomIn) {
		if (mDrawBitmap == null)
			return;
		
		float scale = zoomIn ? 1.2f : 0.8f;
		// The level changes before the check, so a step past a bound is undone and no scaling
		// happens: at 30, zoom(true) leaves the level at 30 and the matrix unchanged.
		mZoomLevel = mZoomLevel + (zoomIn ? 1 : -1);
		if (mZoomLevel > MAX_ZOOM_LEVEL) {
			mZoomLevel = MAX_ZOOM_LEVEL;
			return;
		} else if (mZoomLevel < MIN_ZOOM_LEVEL) {
			mZoomLevel = MIN_ZOOM_LEVEL;
			return;
		}
		
		mMatrix.postScale(scale, scale, getWidth() >> 1, getHeight() >> 1);
		invalidate();
	}
	
	public void rotate(float deg) {
		mMatrix.postRotate(-deg, getWidth() >> 1, getHeight() >> 1);
	    invalidate();
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mDrawBitmap == null)
			return;
		
		canvas.drawBitmap(mDrawBitmap, mMatrix, mPaint);
	}


	public void clear() {
		mDrawBitmap = null;
		mOriginal = null;
		mMatrix.reset();
		mZoomLevel = 0;
	    invalidate();
	}
	
	
	@Override
	public boolean onScale(float scale, float scaleX, float scaleY) {
		mMatrix.postScale(scale, scale, getWidth() >> 1, getHeight() >> 1);
		invalidate();
		return true;
	}


	@Override
	public boolean onDrag(float dx, float dy) {
		mMatrix.postTranslate(dx, dy);
		invalidate();
		return true;
	}


	@Override
	public boolean onRotate(float angleDeg, float focusX, float focusY) {
		float degree = angleDeg;
		// Each rotate event is capped at 5 degrees either way, so 12 turns the image by only 5.
		// The focus point is ignored, and rotate turns about the view centre.
		if (degree > 5f)
			degree = 5f;
		
		if (degree < -5f)
			degree = -5f;
		
		rotate(degree);
		return true;
	}


	@Override
	public boolean onDoubleTap() {
		zoom(true);
		return true;
	}


	public void detectEdgeAsync(final I callback) {
		// A result replaces only mDrawBitmap, keeping mOriginal for convertToOriginal; the
		// callback gets null whether or not a result came back.
		new DetectEdgeTask(mDrawBitmap, mOriginal, new I() {
			
			@Override
			public void run(Object extra) {
				if (extra != null) {
					mDrawBitmap = (Bitmap) extra;
					invalidate();
				}
				
				if (callback != null)
					callback.run(null);
			}
		}).execute();
	}


	public void convertToOriginal() {
		mDrawBitmap = mOriginal;
		invalidate();
	}


	public void convertToGrayscale(final I callback) {
		new ConvertGrayscaleTask(mDrawBitmap, mOriginal, new I() {
			
			@Override
			public void run(Object extra) {
				if (extra != null) {
					mDrawBitmap = (Bitmap) extra;
					invalidate();
				}
				
				if (callback != null)
					callback.run(null);
			}
		}).execute();
	}
}

/*
 * Layout that reports finger movement: a press is recorded and consumed, and each move forwards
 * the touch point, in this view's own coordinates, to the single Inf listener if one is set.
 */
package compet.gpscompass.views;

import android.content.Context;
import android.graphics.Canvas;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class PaintView extends LinearLayout {

	/**
	 * 紀錄上一個觸摸點的坐標
	 */
	private float mLastX;
	private float mLastY;
	
	private Inf listener;
	
	
	
	public PaintView(Context context) {
		this(context, null);
	}
	
	
	public PaintView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	
	public PaintView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = x;
			mLastY = y;
			// Returning true for the down event is what makes Android deliver the following move
			// events to this view.
			return true;
		case MotionEvent.ACTION_MOVE:
			// Move events still fall through to super.onTouchEvent after the listener is notified.
			if (listener != null)
				listener.onMove(x, y);
			break;
		}
		
		return super.onTouchEvent(event);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	
	
	
	public void setListener(Inf listener) {
		this.listener = listener;
	}


	public interface Inf {
		
		void onMove(float currentX, float currentY);
	}
}

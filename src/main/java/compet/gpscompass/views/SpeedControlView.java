/*
 * Four press-and-hold buttons call the matching Inf method repeatedly while held, alongside a
 * degree label. A down touch on a button recolours it and posts that button's Runnable, which
 * calls the listener and reposts itself every DELTA ms. Up, cancel or outside recolours the button
 * and removes all four Runnables from the shared Handler, which ends the repeat.
 */
package compet.gpscompass.views;

import android.content.Context;
import android.os.Handler;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.binder.Bind;
import common.binder.Binder;

import compet.gpscompass.R;
import compet.gpscompass.other.S;

public class SpeedControlView extends LinearLayout implements View.OnTouchListener {
	
	public interface Inf {
		
		void onFastLeft();
		void onNormalLeft();
		void onNormalRight();
		void onFastRight();
	}
	
	
	/**
	 * Repost interval in ms for the four repeating Runnables: 20 ms gives about 50 listener calls
	 * for each second a button is held.
	 */
	private static final long DELTA = 20L;
	private static final long FPS = 50L;
	
	private Inf listener;
	@Bind(R.id.iv_fast_left)	private ImageView ivFastLeft;
	@Bind(R.id.iv_normal_left)	private ImageView ivNormalLeft;
	@Bind(R.id.iv_normal_right)	private ImageView ivNormalRight;
	@Bind(R.id.iv_fast_right)	private ImageView ivFastRight;
	@Bind(R.id.tv_degrees) 		private TextView tvDegrees;
	private Handler handler = new Handler();

	
	
	
	/**
	 * Each Runnable reposts itself after calling the listener, so it keeps running until
	 * removeCallbacks is called for it; a null listener only skips the call.
	 */
	private Runnable fastLeft = new Runnable() {
		
		@Override
		public void run() {
			if (listener != null)
				listener.onFastLeft();
			
			handler.postDelayed(fastLeft, DELTA);
		}
	};
	
	private Runnable normalLeft = new Runnable() {
		
		@Override
		public void run() {
			if (listener != null)
				listener.onNormalLeft();
			
			handler.postDelayed(normalLeft, DELTA);
		}
	};

	
	private Runnable normalRight = new Runnable() {
		
		@Override
		public void run() {
			if (listener != null)
				listener.onNormalRight();
			
			handler.postDelayed(normalRight, DELTA);
		}
	};
	
	
	private Runnable fastRight = new Runnable() {
		
		@Override
		public void run() {
			if (listener != null)
				listener.onFastRight();
			
			handler.postDelayed(fastRight, DELTA);
		}
	};
	

	public SpeedControlView(Context context) {
		super(context);
	}

	
	public SpeedControlView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	
	public SpeedControlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	
	public void setListener(Inf listener) {
		this.listener = listener;
	}
	
	
	@Override
	protected void onFinishInflate() {
		Binder.bind(this, this);
		
		// One listener serves all four buttons and tells them apart by view id in onTouch.
		ivFastLeft.setOnTouchListener(this);
		ivNormalLeft.setOnTouchListener(this);
		ivNormalRight.setOnTouchListener(this);
		ivFastRight.setOnTouchListener(this);
		super.onFinishInflate();
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean rs = false;
		int id = v.getId();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			v.setBackgroundColor(S.colorPrimaryDark);
			if (id == R.id.iv_fast_left) {
				handler.post(fastLeft);
			} else if (id == R.id.iv_normal_left) {
				handler.post(normalLeft);
			} else if (id == R.id.iv_normal_right) {
				handler.post(normalRight);
			} else if (id == R.id.iv_fast_right) {
				handler.post(fastRight);
			}
			// Consuming the down event lets the matching up or cancel reach this listener, and
			// that is what stops the repeat.
			rs = true;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
			v.setBackgroundColor(S.colorAccent);
			// All four are removed, not just the pressed one's; removing a Runnable that was never
			// posted does nothing.
			handler.removeCallbacks(fastLeft);
			handler.removeCallbacks(normalLeft);
			handler.removeCallbacks(normalRight);
			handler.removeCallbacks(fastRight);
			break;
		}
		
		return rs;
	}
	
	
	public void setDegreesInfo(double degrees) {
		tvDegrees.setText(S.makeOneDecimalDegrees(degrees));
	}
}

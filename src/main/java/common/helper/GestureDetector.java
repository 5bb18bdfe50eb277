/*
 * Interprets MotionEvents from one or two pointers as drag, rotate, scale and double-tap callbacks
 * on a Listener. onTouchEvent tracks the pointer ids of the first and second finger and their last
 * positions, and down and up actions update these ids. Each move compares the current positions
 * with the stored ones, reports at most one gesture, then stores the current positions as the new
 * baseline. angleBetweenLines supplies every angle test, and detectDoubleTap times consecutive
 * first-finger downs.
 */
package common.helper;

import android.content.Context;
import android.view.MotionEvent;

import common.util.BaseU;

/**
 Help simulate gesture detection. Delegate {@link GestureDetector.Listener} for events react intend.
 Events here:
 1. Drag: one finger moves.
 2. Rotate: 2 fingers turn around the center point between them.
 3. Scale: distance between 2 fingers changed.
 4. Double tap: two quick touches.

 Limitation: just handle for 1 or 2 fingers.
 */
public class GestureDetector
{
	private static final int   INVALID_PID = -1;
	private              float mFirstLastX, mFirstLastY;
	private              float mSecondLastX, mSecondLastY;
	private              int   mFirstPid   = INVALID_PID;
	private              int   mSecondPid  = INVALID_PID;
	private              Listener  listener;
	/**
	 * -1 means no first-finger down has been seen yet.
	 */
	private              long  mFirstLastTouchTime = -1;
	/**
	 * Set on each first-finger down and cleared once that finger moves far enough, so small jitter
	 * after touching does not count as a drag.
	 */
	private              boolean mIsFirstTouched;

	public GestureDetector(Context context) {
	}

	public void setListener(Listener l) {
		this.listener = l;
	}

	/**
	 * Always returns true, so the caller treats every event as consumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int pid, index;
		index = event.getActionIndex();
		pid   = event.getPointerId(index);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Join one finger to draw.
				mFirstPid = pid;

				if (checkIndex(pid, event)) {
					mFirstLastX = event.getX(pid);
					mFirstLastY = event.getY(pid);
				}

				mIsFirstTouched = true;
				detectDoubleTap();

				if (BaseU.debug) {
					BaseU.log(this, "down primary pid: %d, index: %d", pid, index);
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// Join second finger to scale/rotate.
				mSecondPid = pid;
				index = event.findPointerIndex(pid);

				if (checkIndex(index, event)) {
					mSecondLastX = event.getX(index);
					mSecondLastY = event.getY(index);
				}

				if (BaseU.debug) {
					BaseU.log(this, "down pointer pid: %d, index: %d", pid, index);
				}
				break;

			case MotionEvent.ACTION_UP:
				mFirstPid = INVALID_PID;

				if (BaseU.debug) {
					BaseU.log(this, "up primary pid: %d, index: %d", pid, index);
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// When the primary finger lifts first, the remaining finger becomes the primary one.
				if (pid == mFirstPid) {
					mFirstPid = mSecondPid;
					mFirstLastX = mSecondLastX;
					mFirstLastY = mSecondLastY;
				}
				mSecondPid = INVALID_PID;

				if (BaseU.debug) {
					BaseU.log(this, "up pointer pid: %d, index: %d", pid, index);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (mFirstPid == INVALID_PID) {
					break;
				}

				int    firstIndex  = event.findPointerIndex(mFirstPid);
				float dragDistSquared, dx, dy;

				if (!checkIndex(firstIndex, event)) {
					break;
				}

				dx = event.getX(firstIndex) - mFirstLastX;
				dy = event.getY(firstIndex) - mFirstLastY;
				dragDistSquared = dx*dx + dy*dy;

				// Ignore small moves right after touch down.
				if (mIsFirstTouched) {
					// The threshold applies to the squared distance, so it is about 21.2 pixels
					// (sqrt 450). Once it is exceeded, the drag reported below still uses dx and
					// dy measured from the touch-down point.
					if (dragDistSquared < 450) {
						break;
					}
					else {
						mIsFirstTouched = false;
						mFirstLastX = event.getX(firstIndex);
						mFirstLastY = event.getY(firstIndex);
					}
				}

				// Detect drag.
				if (mSecondPid == INVALID_PID) {
					if (listener != null) {
						listener.onDrag(dx, dy);
					}
					mFirstLastX = event.getX(firstIndex);
					mFirstLastY = event.getY(firstIndex);
					break;
				}

				// Detect other events.
				int   secondIndex = event.findPointerIndex(mSecondPid);
				float x1, y1, x2, y2, x3, y3, x4, y4;

				if (!checkIndex(firstIndex, event) || !checkIndex(secondIndex, event)) {
					break;
				}

				x1 = mFirstLastX;
				y1 = mFirstLastY;
				x2 = event.getX(firstIndex);
				y2 = event.getY(firstIndex);
				x3 = mSecondLastX;
				y3 = mSecondLastY;
				x4 = event.getX(secondIndex);
				y4 = event.getY(secondIndex);
				// Compares the two fingers' movement directions. Only moves in nearly opposite
				// directions, 150 to 180 degrees apart, go on to the rotation or scale tests.
				double lineAngleDiff = Math.abs(angleBetweenLines(x1, y1, x2, y2, x3, y3, x4, y4));

				// Mininum angle to detect rotation or scale, this support slightly rotating doesn't impact to scaling.
				if (lineAngleDiff < 150) {
					if (BaseU.debug) {
						BaseU.log(this, "passed angle: " + lineAngleDiff);
					}
					mFirstLastX  = x2;
					mFirstLastY  = y2;
					mSecondLastX = x4;
					mSecondLastY = y4;
					break;
				}

				// Detect rotation.
				float angleBetweenP1P2First  = angleBetweenLines(x1, y1, x2, y2, x1, y1, x3, y3);
				// Each value is the angle between a finger's movement and the line toward the
				// other finger's previous position. Near 90 degrees means the finger moves across
				// that line; near 0 or 180 means along it.
				float angleBetweenP2P1Second = angleBetweenLines(x3, y3, x4, y4, x3, y3, x1, y1);
				angleBetweenP1P2First = Math.abs(angleBetweenP1P2First);
				angleBetweenP2P1Second = Math.abs(angleBetweenP2P1Second);

				if (60 <= angleBetweenP1P2First && angleBetweenP1P2First <= 120
					&& 60 <= angleBetweenP2P1Second && angleBetweenP2P1Second <= 120) {

					// The rotation is the turn from the old line between the fingers to the new
					// one. For example, an old line along +x and a new line at 10 degrees give 0 -
					// 10 = -10.
					float rotateAngle = angleBetweenLines(x1, y1, x3, y3, x2, y2, x4, y4);

					if (BaseU.debug) {
						BaseU.log(this, "rotateAngle: " + rotateAngle);
					}

					// The reported centre is the midpoint of the previous positions, not the
					// current ones.
					float centerX = (x1  + x3) / 2;
					float centerY = (y1  + y3) / 2;

					if (listener != null) {
						listener.onRotate(rotateAngle, centerX, centerY);
					}

					mFirstLastX  = x2;
					mFirstLastY  = y2;
					mSecondLastX = x4;
					mSecondLastY = y4;
					break;
				}

				// Scaling.
				// Skip unless both fingers move along the line between them.
				if (!(angleBetweenP1P2First <= 30 || angleBetweenP1P2First >= 150)
					|| !(angleBetweenP2P1Second <= 30 || angleBetweenP2P1Second >= 150)) {

					mFirstLastX  = x2;
					mFirstLastY  = y2;
					mSecondLastX = x4;
					mSecondLastY = y4;
					break;
				}

				// Scale up when the fingers move apart, down otherwise.
				double a = x1 - x3;
				double b = y1 - y3;
				double c = x2 - x4;
				double d = y2 - y4;
				boolean isMovingApart = a*a + b*b < c*c + d*d;
				float sclFactor = isMovingApart ? 1.05f : .95f;

				if (listener != null) {
					// The centre is passed as 0, 0 here.
					listener.onScale(sclFactor, 0, 0);
				}

				mFirstLastX  = x2;
				mFirstLastY  = y2;
				mSecondLastX = x4;
				mSecondLastY = y4;
				break;

			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_CANCEL:
				// Both ids are reset, so later moves are ignored until a new down arrives.
				mFirstPid  = INVALID_PID;
				mSecondPid = INVALID_PID;

				if (BaseU.debug) {
					BaseU.log(this, "cancel or outside pid: %d, index: %d", pid, index);
				}
				break;

			default:
				break;
		}

		return true;
	}

	/**
	 * The first call only records the time, and later calls compare with the previous down. Downs
	 * at 0, 200 and 400 ms therefore fire two double taps.
	 */
	private void detectDoubleTap() {
		long currentTouchTime = System.currentTimeMillis();
		
		if (mFirstLastTouchTime == -1) {
			mFirstLastTouchTime = currentTouchTime;
			return;
		}
		
		long elaps = currentTouchTime - mFirstLastTouchTime; 
		mFirstLastTouchTime = currentTouchTime;

		if (elaps < 300 && listener != null) {
			listener.onDoubleTap();
		}
	}

	/**
	 @return float in [-180; 180].
	 */
	private float angleBetweenLines(float fX, float fY, float sX, float sY, float nfX, float nfY, float nsX, float nsY) {
		double angle1 =  Math.atan2( (sY - fY), (sX - fX) );
		double angle2 =  Math.atan2( (nsY - nfY), (nsX - nfX) );

		// atan2 differences lie in [-360, 360] degrees and are folded into [-180, 180]. For
		// example, directions of 170 and -170 degrees give 340, which is reported as -20.
		double angle = ( (Math.toDegrees(angle1-angle2)) );
		if (angle >= 360 || angle <= -360) {
			angle = angle % 360; //-359 to 359
		}
		if (angle > 180) {
			angle = -(360-angle); //change to negative to go counterclockwise
		}
		if (angle < -180) {
			angle = 360+angle; //change to positive to go clockwise
		}
		
		return (float) angle;
	}

	/**
	 * Valid pointer indices run from 0 to getPointerCount() - 1. findPointerIndex returns -1 for
	 * an unknown id, which fails this test.
	 */
	private boolean checkIndex(int index, MotionEvent event) {
		return index >= 0  &&  index < event.getPointerCount();
	}

	public interface Listener
	{
		boolean onScale(float factor, float centerX, float centerY);

		boolean onRotate(float angle, float centerX, float centerY);

		boolean onDrag(float dx, float dy);

		boolean onDoubleTap();
	}
}

package compet.gpscompass.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import common.bitmap.BitmapCache;
import common.database.BaseModelEx;

import compet.gpscompass.R;
import compet.gpscompass.database.RingModel;
import compet.gpscompass.models.Info;
import compet.gpscompass.other.S;

import java.util.ArrayList;
import java.util.List;

/**
 * The luopan dial. The checked rings are drawn from the centre outwards, each word in its own sector
 * with word 0 centred on the dial's north, clockwise. The dial is turned so its north points to the
 * bearing given to rotate(); each of the modes 0, 1 and 2 keeps its own bearing. Angles are degrees
 * clockwise from the top of the screen.
 */
public class CompassView extends View {
	/**
	 * Drag states, chosen on ACTION_DOWN and kept until the gesture ends.
	 */
	private static final int NONE = 0, ROTATOR = 1, POINTER = 2;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<Ring> mRings = new ArrayList<>();
	/**
	 * Indexed by mode 0 to 2.
	 */
	private final double[] mModeDegrees = new double[3];
	/**
	 * Per-instance key, so two compasses never share a cached dial.
	 */
	private final String mCacheKey = "compass_" + System.identityHashCode(this);
	/**
	 * Knob radius. The rotator band reaches three knobs beyond mRadius.
	 */
	private final float mKnob = 10 * S.density;
	private List<BaseModelEx> mModels;
	private Listener mListener;
	private Bitmap mDial;
	private int mColor, mMode, mDrag;
	private float mRadius, mLastTouchDegrees;
	private double mPointerDegrees;
	private boolean mLocked, mPassTouch, mShowRotator, mShowPointer, mShow24Lines, mUseCache;

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public int getMode() {
		return mMode;
	}

	/**
	 * 0 -> 1 -> 2 -> 0. The dial shows the bearing stored for the new mode.
	 */
	public int switchNextMode() {
		// From mode 2 the next mode is 0.
		mMode = (mMode + 1) % 3;
		invalidate();
		return mMode;
	}

	/**
	 * @param northDegrees bearing of the top of the screen; stored as given for the current mode.
	 */
	public void rotate(double northDegrees) {
		// Only the current mode's bearing changes; the other modes keep theirs.
		mModeDegrees[mMode] = northDegrees;
		invalidate();
	}

	public double getCurMode_CmpRotatedDegrees() {
		return mModeDegrees[mMode];
	}

	/**
	 * The pointer stays where it was put on the screen, so its reading is its screen angle plus the
	 * bearing of the screen's top.
	 */
	public double calcPointerDegreesOnRotatedCompass() {
		// A pointer at 90 on screen with the top at bearing 30 reads 120.
		return S.makeValidAngle(mPointerDegrees + getCurMode_CmpRotatedDegrees());
	}

	public void lock(boolean locked) {
		mLocked = locked;
	}

	public boolean isLocked() {
		return mLocked;
	}

	public void showRotator(boolean show) {
		mShowRotator = show;
		invalidate();
	}

	public void showPointer(boolean show) {
		mShowPointer = show;
		invalidate();
	}

	public boolean isShowPointer() {
		return mShowPointer;
	}

	public void show24PointerLines(boolean show) {
		mShow24Lines = show;
		invalidate();
	}

	public boolean isShow24PointerLines() {
		return mShow24Lines;
	}

	/**
	 * @param pass true lets touches fall through to the map or photo beneath.
	 */
	public void setShouldPassTouchEvent(boolean pass) {
		mPassTouch = pass;
	}

	public void enableCacheCompassBitmap(boolean enable) {
		mUseCache = enable;
	}

	/**
	 * Takes the dial back from the cache after the view was hidden; paints it again if the cache
	 * dropped it.
	 */
	public void tryUseCachedCompassBitmap() {
		dial();
		invalidate();
	}

	public int getCompassSemiColor() {
		return S.toSemiColor(readColor());
	}

	/**
	 * Rings (RingModel elements, null for none) are laid out and painted after the current message,
	 * in the compass colour read from the settings at that time.
	 */
	public void rebuildCompassDelayed(List<BaseModelEx> rings) {
		// Runs on the UI thread after the current message, by which time the view may have its
		// size.
		post(() -> {
			mModels = rings;
			mColor = readColor();
			layoutRings();
			invalidate();
		});
	}

	/**
	 * Children 0 to 3 are north, east, south and west: the top, right, bottom and left of the screen.
	 * Each holds one "ring name: word" row per checked ring.
	 */
	public Info getCurrentInfo() {
		Info root = new Info();
		int[] names = {R.string.north, R.string.east, R.string.south, R.string.west};
		for (int k = 0; k < 4; k++) {
			Info direction = new Info(getContext().getString(names[k]), "");
			// Direction k is 90·k clockwise from the top, so north uses the top's bearing.
			double degrees = getCurMode_CmpRotatedDegrees() + 90 * k;
			// With no rings set, all four directions come back empty.
			for (BaseModelEx model : mModels == null ? new ArrayList<BaseModelEx>() : mModels) {
				RingModel m = (RingModel) model;
				List<String> words = m.getWords();
				if (!m.isChecked() || words.isEmpty()) continue;
				double step = 360.0 / words.size();
				// With 8 words (45° each), 100° gives index 2. 350° rounds to 8, which the modulo
				// turns into word 0.
				int index = (int) Math.round(S.makeValidAngle(degrees - m.getRotateDegrees()) / step) % words.size();
				direction.addNode(new Info(m.getRingName(), words.get(index)));
			}
			root.addNode(direction);
		}
		return root;
	}

	private int readColor() {
		// The setting must be a colour text Color.parseColor accepts; anything else throws
		// IllegalArgumentException.
		return Color.parseColor(S.getSettingValue(getContext(), R.string.pref_key_compass_color));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Ring widths depend on the view size, so every resize lays them out again.
		layoutRings();
	}

	/**
	 * While hidden the dial is held only by the cache, which may drop it when memory runs short.
	 */
	@Override
	public void onVisibilityAggregated(boolean isVisible) {
		super.onVisibilityAggregated(isVisible);
		// The cache then holds the only reference and may drop it.
		if (!isVisible && mUseCache) mDial = null;
	}

	/**
	 * Each ring is as wide as its words need (one line along the ring, or the longest word's
	 * characters stacked across it); the last ring lies on the rim and the space left inside is the
	 * centre pool. When the rings don't fit between a pool of 15% and the rim, all are narrowed alike
	 * and the listener is told the radius they were squeezed into.
	 */
	private void layoutRings() {
		mRings.clear();
		// Leaves three knobs for the rotator band. A 1080 px wide view with 30 px knobs gives 540
		// − 90 = 450.
		mRadius = Math.min(getWidth(), getHeight()) / 2f - 3 * mKnob;
		// Before the first layout the width is 0. mRings then stays empty and no dial is painted.
		if (getWidth() > 0 && mModels != null) {
			float need = 0;
			for (BaseModelEx model : mModels) {
				RingModel m = (RingModel) model;
				if (!m.isChecked() || m.getWords().isEmpty()) continue;
				Ring ring = new Ring(m);
				int lines = 1;
				for (String word : m.getWords()) {
					int n = m.getNumberOfFirstCharWillBeShown();
					// A count of 0 or less keeps the whole word.
					word = n > 0 && word.length() > n ? word.substring(0, n) : word;
					// Case 1 upper-cases, 2 lower-cases, any other value leaves the word as it is.
					word = m.getWordCase() == 1 ? word.toUpperCase() : m.getWordCase() == 2 ? word.toLowerCase() : word;
					ring.words.add(word);
					// A vertical word needs one line per character.
					if (!m.getIsHorizontal()) lines = Math.max(lines, word.length());
				}
				ring.size = S.calcTextSize(m.getWordFontSize() > 0 ? m.getWordFontSize() : RingModel.RING_DEFAULT_WORD_SIZE);
				setTextStyle(m, ring.size);
				// 0.4 line of padding. A line height of 40 with 3 stacked characters gives 136.
				ring.width = (mPaint.descent() - mPaint.ascent()) * (lines + .4f);
				need += ring.width;
				mRings.add(ring);
			}
			// Rings get at most 85% of the radius. Radius 450 with 500 needed gives scale 382.5 /
			// 500 = 0.765.
			float scale = Math.min(1, mRadius * .85f / need);
			if (scale < 1 && mListener != null) mListener.onForceReduceCompassRadius(mRadius);
			// Starts at the pool's edge. The outermost ring then ends exactly at mRadius.
			float r = mRadius - need * scale;
			for (Ring ring : mRings) {
				// Text shrinks by the same factor as the band.
				ring.size *= scale;
				ring.r0 = r;
				r += ring.width * scale;
				ring.r1 = r;
			}
		}
		mDial = null;
		// The cached dial is replaced with null as well, so a dial painted for the old layout is
		// not reused.
		if (mUseCache) BitmapCache.getIns().put(mCacheKey, null);
	}

	private Bitmap dial() {
		// After the view was hidden, the dial comes back from the cache if it is still there.
		if (mDial == null && mUseCache) mDial = BitmapCache.getIns().get(mCacheKey);
		// With no rings there is no bitmap. paintDial also relies on at least one ring.
		if (mDial == null && !mRings.isEmpty()) {
			mDial = paintDial();
			if (mUseCache) BitmapCache.getIns().put(mCacheKey, mDial);
		}
		return mDial;
	}

	private void setTextStyle(RingModel m, float size) {
		mPaint.setTypeface(Typeface.defaultFromStyle(m.getWordStyle()));
		mPaint.setTextSize(size);
	}

	/**
	 * The unrotated dial in the half-alpha compass colour, on a square bitmap centred on the view.
	 */
	private Bitmap paintDial() {
		// Same side length that mRadius was derived from.
		int side = Math.min(getWidth(), getHeight());
		Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		float cx = side / 2f;
		mPaint.setColor(S.toSemiColor(mColor));
		mPaint.setStrokeWidth(S.density);
		mPaint.setStyle(Paint.Style.STROKE);
		// The innermost ring's inner edge bounds the centre pool.
		c.drawCircle(cx, cx, mRings.get(0).r0, mPaint);
		for (Ring ring : mRings) {
			mPaint.setStyle(Paint.Style.STROKE);
			c.drawCircle(cx, cx, ring.r1, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
			int n = ring.words.size();
			float step = 360f / n;
			// Words wider than their sector are shrunk to fit it.
			setTextStyle(ring.model, ring.size);
			float widest = 0;
			for (String word : ring.words) {
				if (ring.model.getIsHorizontal()) widest = Math.max(widest, mPaint.measureText(word));
				else for (int j = 0; j < word.length(); j++) widest = Math.max(widest, mPaint.measureText(word, j, j + 1));
			}
			// 90% of the sector's arc at mid radius. r0 = 100, r1 = 140 and 24 words give
			// π·240/24·0.9 ≈ 28.3.
			float room = (float) (Math.PI * (ring.r0 + ring.r1) / n) * .9f;
			if (widest > room) mPaint.setTextSize(ring.size * room / widest);

			for (int i = 0; i < n; i++) {
				c.save();
				// The ring's own offset plus i steps puts word i at the top, where drawWord draws.
				c.rotate(ring.model.getRotateDegrees() + i * step, cx, cx);
				drawWord(c, ring, ring.words.get(i), step, cx);
				// Half a step further lies the border between word i and word i+1, where the
				// divider goes.
				c.rotate(step / 2, cx, cx);
				c.drawLine(cx, cx - ring.r0, cx, cx - ring.r1, mPaint);
				c.restore();
			}
		}
		return bitmap;
	}

	/**
	 * Draws one word centred at the top of the canvas's ring, facing the centre.
	 */
	private void drawWord(Canvas c, Ring ring, String word, float step, float cx) {
		float mid = (ring.r0 + ring.r1) / 2;
		float lineHeight = mPaint.descent() - mPaint.ascent();
		// Negative. Subtracting it places the text's middle, not its baseline, at the target
		// height.
		float base = (mPaint.ascent() + mPaint.descent()) / 2; // text centre relative to the baseline
		if (!ring.model.getIsHorizontal()) {
			// Vertical: characters stacked from the rim towards the centre.
			for (int j = 0, len = word.length(); j < len; j++) {
				// Three characters sit one line outward, at mid, and one line inward, so the first
				// character is nearest the rim.
				c.drawText(word, j, j + 1, cx, cx - mid - lineHeight * (len / 2f - j - .5f) - base, mPaint);
			}
		} else if (ring.model.getIsCurveWord()) {
			// The baseline sits half a text height inside mid, so the glyphs centre on mid.
			float r = mid + base;
			Path path = new Path();
			// Path angles run clockwise from 3 o'clock, so −90 − step/2 starts the arc half a
			// sector left of the top.
			path.addArc(new RectF(cx - r, cx - r, cx + r, cx + r), -90 - step / 2, step);
			c.drawTextOnPath(word, path, 0, 0, mPaint);
		} else {
			c.drawText(word, cx, cx - mid - base, mPaint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		canvas.save();
		// If the top's bearing is 30, north lies 30° anticlockwise from the top, so the dial turns
		// by −30.
		canvas.rotate((float) -getCurMode_CmpRotatedDegrees(), cx, cy);
		Bitmap dial = dial();
		// Centred on the view; there is no dial while there are no rings.
		if (dial != null) canvas.drawBitmap(dial, cx - dial.getWidth() / 2f, cy - dial.getHeight() / 2f, null);
		mPaint.setColor(mColor);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(S.density);
		// The rotator sits on the rim at the dial's north.
		if (mShowRotator) canvas.drawCircle(cx, cy - mRadius - 1.5f * mKnob, mKnob, mPaint);
		if (mShow24Lines) {
			mPaint.setColor(S.toSemiColor(mColor));
			// Offset by half of 15°, so the 24 lines fall between sectors centred on the 15°
			// marks.
			canvas.rotate(7.5f, cx, cy);
			for (int i = 0; i < 24; i++, canvas.rotate(15, cx, cy)) canvas.drawLine(cx, cy, cx, cy - mRadius, mPaint);
		}
		canvas.restore();
		// Drawn after restore: the pointer keeps its screen angle and does not turn with the dial.
		if (mShowPointer) {
			mPaint.setColor(mColor);
			canvas.save();
			canvas.rotate((float) mPointerDegrees, cx, cy);
			mPaint.setStrokeWidth(2 * S.density);
			canvas.drawLine(cx, cy, cx, cy - mRadius, mPaint);
			canvas.drawCircle(cx, cy - mRadius, mKnob / 2, mPaint);
			canvas.restore();
		}
	}

	/**
	 * A touch on the rim band turns the rotator, one near the pointer line moves the pointer; other
	 * touches fall through.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false hands the touch to the views beneath.
		if (mPassTouch) return false;
		float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
		double r = Math.hypot(dx, dy);
		// 0 at the top and 90 to the right, clockwise like the view's other angles.
		float degrees = (float) Math.toDegrees(Math.atan2(dx, -dy));
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Rotator: the band from the rim out three knobs. Pointer: inside the rim, within
				// 15° of its line.
				mDrag = mShowRotator && r > mRadius && r < mRadius + 3 * mKnob ? ROTATOR
						: mShowPointer && r < mRadius && Math.abs(wrap(degrees - mPointerDegrees)) < 15 ? POINTER
						: NONE;
				mLastTouchDegrees = degrees;
				// Claiming the down is what brings the following move events.
				return mDrag != NONE;
			case MotionEvent.ACTION_MOVE:
				// Turning the dial clockwise lowers the bearing of the screen's top.
				if (mDrag == ROTATOR && mListener != null) {
					// wrap keeps steps across ±180 small. From 179 to −179 the raw −358 wraps to
					// 2.
					mListener.onRotatorElapsed(-wrap(degrees - mLastTouchDegrees));
				} else if (mDrag == POINTER) {
					mPointerDegrees = S.makeValidAngle(degrees);
					invalidate();
					if (mListener != null) mListener.onPointerChanged(calcPointerDegreesOnRotatedCompass());
				}
				mLastTouchDegrees = degrees;
				return true;
			default:
				// Up, cancel and other actions end the drag.
				mDrag = NONE;
				return true;
		}
	}

	/**
	 * Into [-180, 180).
	 */
	private static double wrap(double degrees) {
		return S.makeValidAngle(degrees + 180) - 180;
	}

	private static class Ring {
		final RingModel model;
		final List<String> words = new ArrayList<>();
		/**
		 * r0 and r1 are the inner and outer radii. width is the band width before scaling, size
		 * the text size after it.
		 */
		float size, width, r0, r1;

		Ring(RingModel model) {
			this.model = model;
		}
	}

	public interface Listener {
		void onPointerChanged(double degrees);

		/**
		 * Receives mRadius, the radius the rings were squeezed into.
		 */
		void onForceReduceCompassRadius(float newRadius);

		/**
		 * Positive when the finger turns the dial anticlockwise.
		 */
		void onRotatorElapsed(double elapsedDegrees);
	}
}

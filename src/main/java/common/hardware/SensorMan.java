/*
 * Turns gravity (or accelerometer) and magnetic-field readings into a compass azimuth in degrees
 * and passes it to every registered Inf listener. start registers this object with the
 * SensorManager. onSensorChanged low-pass filters each sample into shared buffers. Once both a
 * gravity and a magnetic sample have arrived, it computes the rotation matrix and orientation and
 * notifies listeners. Accuracy changes are forwarded unchanged, and the smoothing factor is
 * static, so every instance shares it.
 */
package common.hardware;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashSet;
import java.util.Set;

/**
 An easy wrapper for sensor events through one callback.
 Now we provide a low pass filter for smoothing value, by adjust smooth alpha in [0, 1]:
 	1: disable smoothing,
 	0: most smooth.
 */
public final class SensorMan implements SensorEventListener
{
	private SensorManager mSensorManager;
	/**
	 * Read only in start, so a delay set later takes effect on the next start.
	 */
	private int			  mSensorDelay		= SensorManager.SENSOR_DELAY_GAME;
	private Set<Inf>	  mListenerSet		= new HashSet<>();
	private final float[] mGraValues 		= new float[3];               //gravity
	private final float[] mMagValues 		= new float[3];               //magnetic
	private final float[] mRMatrix			= new float[9];               //rotation
	private final float[] mIMatrix 			= new float[9];               //inclination
	private final float[] mOrientations		= new float[3];				  //orientation (0: azimuth, 1: pitch, 2: roll)
	private boolean 	  mHasGra 			= false;
	private boolean 	  mHasMag 			= false;
	private static double sSmoothAlpha 		= .1;

	public SensorMan(Activity act) {
		mSensorManager = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setSensorDelay(int delay) {
		mSensorDelay = delay;
	}

	/**
	 * Prefers the gravity sensor and registers the accelerometer only when gravity registration
	 * fails. Returns {gravity-or-accelerometer registered, magnetic registered}; a false in either
	 * slot means onSensorChanged can never emit an azimuth.
	 */
	public boolean[] start() {
		Sensor graSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		Sensor saSensor  = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); //sensor accelerometer
		Sensor mmSensor  = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		boolean graOk = mSensorManager.registerListener(this, graSensor, mSensorDelay);
		boolean mmOk  = mSensorManager.registerListener(this, mmSensor, mSensorDelay);
		boolean saOk  = graOk ? true : mSensorManager.registerListener(this, saSensor, mSensorDelay);

		return new boolean[] { saOk, mmOk };
	}

	public void stop() {
		mSensorManager.unregisterListener(this);
	}

	public void register(Inf l) {
		if (l != null) {
			mListenerSet.add(l);
		}
	}

	public void unregister(Inf l) {
		if (l != null) {
			mListenerSet.remove(l);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// With no listeners, samples are dropped before filtering, so the buffers hold older
		// values when a listener is added later.
		if (mListenerSet.size() == 0) {
			return;
		}

		switch (event.sensor.getType()) {
		case Sensor.TYPE_GRAVITY:
			mHasGra = true;
			lowFilter(event.values, mGraValues);
			break;

		case Sensor.TYPE_ACCELEROMETER:
			mHasGra = true;
			lowFilter(event.values, mGraValues);
			break;

		case Sensor.TYPE_MAGNETIC_FIELD:
			mHasMag = true;
			lowFilter(event.values, mMagValues);
			break;
		}

		double azimuth;

		// Both flags are cleared after a successful matrix, so each azimuth needs a fresh sample
		// from both sensors. When getRotationMatrix returns false, the flags stay set and the next
		// sample of either kind retries.
		if (mHasGra && mHasMag && SensorManager.getRotationMatrix(mRMatrix, mIMatrix, mGraValues, mMagValues)) {
			mHasGra = false;
			mHasMag = false;
			SensorManager.getOrientation(mRMatrix, mOrientations);
			// getOrientation yields radians, so the azimuth lands in [-180, 180] degrees.
			azimuth = Math.toDegrees(mOrientations[0]);

			for (Inf l : mListenerSet) {
				l.onSensorChanged(azimuth);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		for (Inf l : mListenerSet) {
			l.onSensorAccuracyChanged(accuracy);
		}
	}

	/**
	 * Exponential smoothing in place: with alpha .1, a stored 0 and a new reading 10 become 1,
	 * then 1.9 on the next reading of 10. The buffers start at zero, so early values climb toward
	 * the real reading.
	 */
	private void lowFilter(float[] source, float[] lastSource) {
		for (int i = Math.min(source.length, lastSource.length) - 1; i >= 0; --i) {
			lastSource[i] += sSmoothAlpha * (source[i] - lastSource[i]);
		}
	}

	public static double getSmoothAlpha() {
		return sSmoothAlpha;
	}

	public static void setSmoothAlpha(double alpha) {
		sSmoothAlpha = alpha;
	}

	public interface Inf
	{
		void onSensorChanged(double azimuth);
		void onSensorAccuracyChanged(int value);
	}
}

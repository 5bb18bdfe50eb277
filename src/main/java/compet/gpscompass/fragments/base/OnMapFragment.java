/*
 * Shows a map with a compass overlay, a control panel and a rotation control, and keeps them in
 * step with the device sensors, GPS and the map camera. In mode 0 sensor readings turn the
 * compass; in the other modes the compass follows the map camera's bearing, and the speed control,
 * the rotator and typed degrees turn the map. GPS callbacks move the green my-location marker and
 * refresh the magnetic declination used for true north. Camera changes queue a delayed
 * reverse-geocoding lookup through a main-thread Handler, and a newer request cancels the pending
 * one. Listeners are attached in setupEvent, called from onViewCreated and onFront, and released
 * in onBehind, while event bus messages apply preference changes made elsewhere.
 */
package compet.gpscompass.fragments.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import common.binder.Bind;
import common.bitmap.BitmapU;
import common.eventbus.EventBus;
import common.gui.BaseFragment;
import common.hardware.SensorMan;
import common.util.I;
import common.util.MathU;
import common.util.ViewU;

import compet.gpscompass.MainActivity;
import compet.gpscompass.MainActivityInf;
import compet.gpscompass.R;
import compet.gpscompass.dialogs.CalibrateGuideDialog;
import compet.gpscompass.dialogs.DialogEx;
import compet.gpscompass.dialogs.InputDegreesDialog;
import compet.gpscompass.dialogs.SettingDialog;
import compet.gpscompass.fragments.page.CompassDetailFragment;
import compet.gpscompass.fragments.page.SaveDataFragment;
import compet.gpscompass.fragments.page.SearchFragment;
import compet.gpscompass.fragments.sub.MapFragmentEx;
import compet.gpscompass.fragments.sub.SubPreferenceFragment;
import compet.gpscompass.other.$;
import compet.gpscompass.other.S;
import compet.gpscompass.other.U;
import compet.gpscompass.views.CompassView;
import compet.gpscompass.views.ControlView;
import compet.gpscompass.views.PaintView;
import compet.gpscompass.views.SpeedControlView;

import java.util.List;

import service.location.GpsTracker;
import service.location.LocationEx;
import service.location.LocationU;
import service.map.BaseMapFragment;

@Bind(R.layout.frag_cmp_on_map)
public class OnMapFragment extends BaseFragment implements EventBus.Inf, Toolbar.OnMenuItemClickListener {
	/**
	 * The only message code the handler uses, so removeMessages with it cancels any address lookup
	 * still waiting.
	 */
	private static final int MSG_SEARCH_ADDRESS = 1;

	@Bind(R.id.v_compass) private CompassView compassView;
	@Bind(R.id.v_control) private ControlView controlView;
	@Bind(R.id.v_speed)   private SpeedControlView speedView;

	/**
	 * Child map fragment found in onViewCreated; it is null before that and every map call relies
	 * on it.
	 */
	private MapFragmentEx mMap;
	/**
	 * The marker returned by setMarker is kept and passed back on the next call for the same
	 * position kind.
	 */
	private Marker mMyLocMarker;
	private Marker mCameraLocMarker;
	/**
	 * Rebuilt on every onLocationChanged; until the first fix it is null and no true-north
	 * correction is applied.
	 */
	private GeomagneticField geomagneticField;
	private Bitmap mCameraLocBitmap;
	private Bitmap mMyLocBitmap;
	/**
	 * Where the map camera points; set by camera moves, jumps and search results, and handed to
	 * SaveDataFragment.
	 */
	public LocationEx mCameraLoc = new LocationEx();
	/**
	 * The device's own location as reported by the GPS tracker.
	 */
	public LocationEx mMyLoc = new LocationEx();
	private MainActivityInf mRoot;
	/**
	 * Runs on the main looper, so the delayed address search and the view updates it triggers
	 * happen on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override public void handleMessage(Message msg) {
			if (msg.what == MSG_SEARCH_ADDRESS)
				doSearchCameraAddressAsync((LatLng) msg.obj);
		}
	};
	/**
	 * Keeps the calibration guide to one showing per fragment instance.
	 */
	private boolean mHasShownCalibrate;
	/**
	 * Set by event bus posts and consumed in onFront, so the compass is rebuilt only when the
	 * fragment comes back to front.
	 */
	private boolean mIsRebuildCompass;

	/**
	 * mSensorBearing holds the last accepted sensor heading, used in mode 0; mMapBearing holds the
	 * camera bearing, used by the other modes and the speed control.
	 */
	private double mSensorBearing, mMapBearing;// compass rotated degrees

	// ============================================================

	@Override public String tag() { return getClass().getName(); }

	@Override public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException unless the hosting activity implements MainActivityInf.
		mRoot = (MainActivityInf) getActivity();
	}

	@Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// setupToolbar reads compassView.getMode(), so it relies on the bound views already being
		// present.
		setupToolbar();

		mMap = (MapFragmentEx) getChildFragmentManager().findFragmentById(R.id.frag_map);
		mMap.setListener(mapListener);

		compassView.enableCacheCompassBitmap(true);
		compassView.setListener(compassListener);
		controlView.setListener(controlListener);
		speedView.setListener(speedListener);

		// The pointer-degrees row stays hidden until mode 2 shows it.
		controlView.setVisibility_LeftTopUnder(View.GONE);// default hide it
		controlView.setVisibility_LeftTop(View.GONE);
		controlView.setIcon_LeftBottom1(compassView.isLocked() ? R.drawable.ic_lock : R.drawable.ic_unlock);
		controlView.setVisibility_LeftBottom2(View.INVISIBLE);
		// Read before setupEvent starts the sensors, so the first readings already use the stored
		// north choice.
		S.useTrueNorth  = MathU.parseBoolean(S.getSettingValue(mContext, R.string.pref_key_use_true_north));

		// Marker size follows screen width by integer division: a 1080 px wide display gives 1080
		// / 35 = 30 px.
		int size = S.displaySize[0] / 35;
		Bitmap greenCircle  = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_circle_green);
		Bitmap yellowCircle = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_circle_yellow);
		mMyLocBitmap     = Bitmap.createScaledBitmap(greenCircle, size, size, false);
		mCameraLocBitmap = Bitmap.createScaledBitmap(yellowCircle, size, size, false);

		// Preferences are applied to the views before setupEvent starts sensors and GPS.
		effectSetting();
		setupEvent();
	}

	/**
	 * Applies the same preference keys that the SubPreferenceFragment branch of onEventBus handles
	 * one by one, plus the compass color; a new key needs both places.
	 */
	private void effectSetting() {
		changeUIColor(S.toSemiColor(S.getSettingValue(mContext, R.string.pref_key_compass_color)));
		// When the select-compass preference is on, the compass keeps touches; when off, they pass
		// through to the map.
		compassView.setShouldPassTouchEvent(!MathU.parseBoolean(S.getSettingValue(mContext, R.string.pref_key_map_select_compass)));
		compassView.setVisibility(MathU.parseBoolean(S.getSettingValue(mContext, R.string.pref_key_map_show_compass)) ? View.VISIBLE : View.GONE);
		boolean isShow = MathU.parseBoolean(S.getSettingValue(mContext, R.string.pref_key_map_show_handler));
		compassView.showRotator(isShow);
		compassView.showPointer(isShow);
		compassView.show24PointerLines(MathU.parseBoolean(S.getSettingValue(mContext, R.string.pref_key_map_show_24divider)));
		controlView.setVisibility_CenterBottom2(MathU.parseBoolean(S.getSettingValue(mContext, R.string.pref_key_map_show_address)) ? View.VISIBLE : View.GONE);
		controlView.setVisibility(MathU.parseBoolean(S.getSettingValue(mContext, R.string.pref_key_map_show_control)) ? View.VISIBLE : View.GONE);
		speedView.setVisibility(MathU.parseBoolean(S.getSettingValue(mContext, R.string.pref_key_map_show_navigator)) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Registration done here is undone in onBehind; onViewCreated and onFront both call it.
	 */
	private void setupEvent() {
		// register listeners
		mRoot.getSensorMan().register(sensorListener);
		// sensorsOk[0] reports the gravity sensor and sensorsOk[1] the magnetic one. Only the first
		// missing sensor is announced.
		boolean[] sensorsOk = mRoot.getSensorMan().start();
		if (!sensorsOk[0])
			ViewU.toast(mContext, true, R.string.msg_compass_not_work_well_since_lacks_gra_sensor);
		else if (!sensorsOk[1])
			ViewU.toast(mContext, true, R.string.msg_compass_not_work_well_since_lacks_mag_sensor);

		// Sensors are started first so missing hardware can be reported, then stopped again unless
		// the compass is unlocked in mode 0.
		if (compassView.getMode() != 0 || compassView.isLocked())
			mRoot.getSensorMan().stop();

		mRoot.getGpsTracker().register(locationListener);
		mRoot.getGpsTracker().start();

		// setup listeners
		compassView.setListener(compassListener);
		// onBehind sets all three view listeners to null, so attaching them here restores them
		// when the fragment returns to front.
		controlView.setListener(controlListener);
		speedView.setListener(speedListener);
	}

	@Override public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.toolbar_item_save_data:
				onToolbarSaveDataClick();
				break;
			case R.id.toolbar_item_search:
				onToolbarSearchClick();
				break;
			case R.id.toolbar_item_measure_method:
				onToolbarMeasureMethodClick(item);
				break;
			case R.id.toolbar_item_settings:
				// Tab titles and preference fragments are paired by index, so both arrays must
				// keep the same order and length.
				int[] titles = new int[] { R.string.google_map, R.string.compass, R.string.others };
				Fragment gmapPrefs    = SubPreferenceFragment.newInstance(R.xml.pref_on_map_settings_gmap);
				Fragment compassPrefs = SubPreferenceFragment.newInstance(R.xml.pref_on_map_settings_compass);
				Fragment othersPrefs  = SubPreferenceFragment.newInstance(R.xml.pref_on_map_settings_others);
				SettingDialog
				.newInstance(titles, new Fragment[] { gmapPrefs, compassPrefs, othersPrefs })
				.show(getFragmentManager());
				break;
		}
		// Returns false for every item, including handled ones.
		return false;
	}

	/**
	 * Rotates the map by alpha degrees from the last camera bearing; with mMapBearing 90 and a
	 * fast-left tap, 90 + 0.75 = 90.75 goes through makeValidAngle. mMapBearing only changes in
	 * onCameraChangeListener.
	 */
	private void updateWhenSpeedChanged(float alpha) {
		mMap.rotateMap(S.makeValidAngle(mMapBearing + alpha), mCameraLoc.getLatLng());
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override public void onPause() {
		super.onPause();
	}

	/**
	 * Coming back to front re-registers sensors and GPS and applies any compass rebuild requested
	 * while behind.
	 */
	@Override public void onFront() {
		super.onFront();
		mRoot.setMenuItemChecked(this);
		setupEvent();

		compassView.tryUseCachedCompassBitmap();

		if (mIsRebuildCompass) {
			// The flag is cleared before the rebuild so one request causes one rebuild.
			mIsRebuildCompass = false;
			compassView.rebuildCompassDelayed(S.loadRingModels());
		}
	}

	/**
	 * Stops sensors and GPS and detaches the view listeners, so no readings reach the views while
	 * another page is in front.
	 */
	@Override public void onBehind() {
		super.onBehind();
		// unregister listener
		mRoot.getSensorMan().unregister(sensorListener);
		mRoot.getSensorMan().stop();
		mRoot.getGpsTracker().unregister(locationListener);
		mRoot.getGpsTracker().stop();

		// clear listeners
		compassView.setListener(null);
		controlView.setListener(null);
		speedView.setListener(null);
	}

	@Override public void setupToolbar() {
		Toolbar toolbar = mRoot.getToolbar();
		toolbar.setNavigationIcon(R.drawable.ic_reorder);
		toolbar.setNavigationOnClickListener((v) -> mRoot.openLeftDrawer());
		toolbar.setTitle(R.string.on_map);
		// Clearing first keeps items from earlier pages from adding up with this page's menu.
		toolbar.getMenu().clear();
		toolbar.inflateMenu(R.menu.toolbar_on_map);
		toolbar.setOnMenuItemClickListener(this);
		// S.onMapIcons is indexed by compass mode, so it needs an entry for every mode
		// switchNextMode can return.
		toolbar.getMenu().findItem(R.id.toolbar_item_measure_method)
		.setIcon(U.getResourceId(S.onMapIcons[compassView.getMode()], R.drawable.class));
	}

	private void jumpToMyLocation() {
		// Without a GPS fix there is nowhere to jump, so the camera stays put.
		if (mMyLoc.getLatLng() == null)
			return;

		LatLng latLng = mMyLoc.getLatLng();
		mCameraLoc.setLatLng(latLng);
		moveCameraTo(latLng);
		mMyLocMarker = mMap.setMarker(mMyLocMarker, mMyLocBitmap, latLng);
		queueUpdateTextCameraAddress(latLng, false);
	}

	/**
	 * Pushes one heading to the compass, the speed control and the north/south text; in mode 2 the
	 * pointer reading is recomputed as well.
	 */
	private void rotateCompass(double degrees) {
		compassView.rotate(degrees);
		speedView.setDegreesInfo(degrees);
		controlView.updateNorthSouthTextDegrees(degrees);
		if (compassView.getMode() == 2) {
			controlView.setText_LeftTopUnder(compassView.calcPointerDegreesOnRotatedCompass());
		}
	}

	@SuppressWarnings("unchecked")
	public void queueUpdateTextCameraAddress(LatLng latLng, boolean useLongDelay) {
		// The searching text appears at once; the real address replaces it only after the delay.
		controlView.setText_CenterBottom2(R.string.msg_searching_address);
		Message msg = new Message();
		msg.obj  = latLng;
		msg.what = MSG_SEARCH_ADDRESS;
		// Removing the pending message first means only the newest position is looked up: with the
		// 4000 ms delay, calls at 0 s and 1.5 s give one search at 5.5 s.
		mHandler.removeMessages(MSG_SEARCH_ADDRESS);
		mHandler.sendMessageDelayed(msg, useLongDelay ? 4000 : 2000);
	}

	@SuppressWarnings("unchecked")
	private void doSearchCameraAddressAsync(LatLng latLng) {
		// A null position is ignored.
		if (latLng == null)
			return;

		LocationU.searchAddressAsyncWithGeocoder(mContext, latLng,  (result)-> {
			List addrs = (List) result;
			// A null or empty result list leaves loc null, which clears the stored address and
			// shows the not-found text.
			LocationEx loc = addrs != null && addrs.size() > 0 ? (LocationEx) addrs.get(0) : null;
			mCameraLoc.address = loc == null ? null : loc.address;
			if (loc != null)
				controlView.setText_CenterBottom2(S.makeTwoLine(loc.address));
			else
				controlView.setText_CenterBottom2(R.string.msg_not_found_location);
		});
	}

	@SuppressWarnings("unchecked")
	private void showInputDegreesDialog(boolean isTop) {
		// The dialog starts from the north value shown at the top or the south value shown at the
		// bottom.
		String degrees = isTop ? controlView.getText_CenterTop() : controlView.getText_CenterBottom1();

		InputDegreesDialog dialog = new InputDegreesDialog(mContext, degrees);
		dialog.setOkCallback((input)-> {
			double d = (Double) input;
			if (!isTop) {
				// A south value is turned into the north heading: entering 30 at the bottom
				// rotates to makeValidAngle(210).
				d = S.makeValidAngle(d + 180);
			}
			rotateCompass(d);
			controlView.updateNorthSouthTextDegrees(d);
			mMap.rotateMap(d, mCameraLoc.getLatLng());

			// In mode 1 the pointer reading is refreshed here; in mode 2 rotateCompass has already
			// done it.
			if (compassView.getMode() == 1) {
				controlView.setText_LeftTopUnder(compassView.calcPointerDegreesOnRotatedCompass());
			}
		});
		dialog.show(getFragmentManager());
	}

	/**
	 * Unlocking starts the sensors in any mode; onSensorChanged still ignores readings outside
	 * mode 0.
	 */
	public void lockCompass(boolean shouldLock) {
		if (shouldLock) {
			mRoot.getSensorMan().stop();
		} else {
			mRoot.getSensorMan().start();
		}
		controlView.setIcon_LeftBottom1(shouldLock ? R.drawable.ic_lock : R.drawable.ic_unlock);
		compassView.lock(shouldLock);
	}

	public void moveCameraTo(LatLng latLng) {
		// A null position is ignored and leaves the camera and mCameraLoc unchanged.
		if (latLng != null) {
			mCameraLoc.setLatLng(latLng);
			mMap.moveCamera(latLng);
		}
	}

	public void changeUIColor(String newColor) {
		// Color.parseColor throws IllegalArgumentException if S.toSemiColor returns a string it
		// cannot read.
		int color = Color.parseColor(newColor);
		controlView.changeElemsBackgroundColor(color, S.density, true);
		compassView.rebuildCompassDelayed(S.loadRingModels());
	}

	@Override public void onStop() {
		super.onStop();
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// Drops any pending address lookup so it cannot run after the fragment is destroyed.
		mHandler.removeMessages(MSG_SEARCH_ADDRESS);
	}

	// ======================================= events

	public void onToolbarSaveDataClick() {
		// The compass is frozen while saving so the stored info matches what was shown; it is
		// unlocked afterwards only if it was unlocked before.
		boolean lastLockStatus = compassView.isLocked();
		lockCompass(true);
		SaveDataFragment
		.newInstance(mCameraLoc, compassView.getCurrentInfo())
		.setOnBackListener((isOk, ignore)-> {
			if (!lastLockStatus) {
				lockCompass(false);
			}
			if (isOk) {
				// Other pages listening on the event bus learn that saved data on disk has
				// changed.
				EventBus.getIns().post(OnMapFragment.class, $.SAVED_DATA_ON_DISK_CHANGED);
				ViewU.showSnack(mView, R.string.msg_saved_current_info, R.string.open, $.SNACK_TIME_NORMAL,
						(v)-> mRoot.setSelectedTab(SavedDataFragment.class), null);
			}
		})
		.show(this);
	}

	public void onToolbarSearchClick() {
		SearchFragment
		.newInstance()
		.setOnBackListener((isOk, result)-> {
			// Only a usable LocationEx result moves the camera; any other result is ignored.
			if (U.isUsableObject(result, LocationEx.class)) {
				showLocationOnMap(((LocationEx) result).latLng);
			}
		})
		.show(this);
	}

	public void onToolbarMeasureMethodClick(MenuItem item) {
		// Switching modes is limited to the pro version; otherwise the upgrade flow starts.
		if (!S.isPro) {
			mRoot.upgrade();
			return;
		}

		// switchNextMode returns the new mode, and the icon and view states below are set for it.
		int switchedNextModeNum = compassView.switchNextMode();
		item.setIcon(U.getResourceId(S.onMapIcons[switchedNextModeNum], R.drawable.class));

		switch (switchedNextModeNum) {
			case 0:
				// Mode 0 follows the sensors again: they restart, the compass jumps to the last
				// sensor heading and the lock button returns.
				mRoot.getSensorMan().start();
				controlView.setVisibility_LeftTopUnder(View.GONE);
				controlView.updateNorthSouthTextDegrees(mSensorBearing);
				controlView.setVisibility_LeftBottom1(View.VISIBLE);
				rotateCompass(mSensorBearing);
				break;
			case 1:
				// Mode 1 follows the map: sensors stop, the lock button hides and the compass
				// takes the camera bearing.
				mRoot.getSensorMan().stop();
				controlView.updateNorthSouthTextDegrees(mMapBearing);
				controlView.setVisibility_LeftBottom1(View.GONE);
				rotateCompass(mMapBearing);
				break;
			case 2:
				// Mode 2 also follows the map and shows the pointer-degrees row, which
				// onPointerChanged and rotateCompass keep current.
				controlView.setVisibility_LeftTopUnder(View.VISIBLE);
				controlView.updateNorthSouthTextDegrees(mMapBearing);
				controlView.setText_LeftTopUnder(compassView.calcPointerDegreesOnRotatedCompass());
				rotateCompass(mMapBearing);
				break;
		}
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	// ======================================= private methods

	private void showLocationOnMap(LatLng latLng) {
		if (latLng == null)
			return;

		// Search results get the yellow camera marker, separate from the green my-location marker.
		mCameraLocMarker = mMap.setMarker(mCameraLocMarker, mCameraLocBitmap, latLng);
		moveCameraTo(latLng);
		queueUpdateTextCameraAddress(latLng, false);
	}

	// ======================================= event bus

	@Override public void onEventBus(Class from, Object obj, I callback) {
		// setting dialog
		if (SettingFragment.class.equals(from)) {
			// A null payload carries no key/value pair, so nothing changes.
			if (obj == null)
				return;

			// The payload is a String[] with the preference key first and its new value second.
			String[] objs = (String[]) obj;
			String key = objs[0];
			String value = objs[1];

			// color
			if (key.equalsIgnoreCase(mContext.getString(R.string.pref_key_compass_color))) {
				changeUIColor(S.toSemiColor(value));
			}

			// rotate speed
			else if (key.equalsIgnoreCase(mContext.getString(R.string.pref_key_compass_rotate_speed))) {
				// Sensors are restarted so the new delay takes effect, but only when the compass
				// is unlocked and in mode 0.
				mRoot.getSensorMan().setSensorDelay(MathU.parseInt(value));
				mRoot.getSensorMan().stop();
				if (!compassView.isLocked() && compassView.getMode() == 0) {
					mRoot.getSensorMan().start();
				}
			}

			// is using true north
			else if (key.equalsIgnoreCase(mContext.getString(R.string.pref_key_use_true_north))) {
				S.useTrueNorth = MathU.parseBoolean(value);
			}

			// compass smoothness
			else if (key.equalsIgnoreCase(mContext.getString(R.string.pref_key_compass_smoothness))) {
				// Smoothing is set statically on SensorMan, not on this fragment's instance.
				SensorMan.setSmoothAlpha(MathU.parseDouble(value));
			}
		}

		else if (CompassDetailFragment.class.equals(from)) {
			// Only flags the rebuild; onFront performs it.
			if ($.REBUILD_COMPASS.equals(obj))
				mIsRebuildCompass = true;
		}

		else if (LibraryFragment.class.equals(from))  {
			if ($.REBUILD_COMPASS.equals(obj))
				mIsRebuildCompass = true;
		}

		else if (MainActivity.class.equals(from)) {
			// The map fragment is passed as its own callback for getMapAsync.
			if ($.GET_MAP_ASYNC.equals(obj))
				mMap.getMapAsync(mMap);
		}

		else if (SavedDataFragment.class.equals(from)) {
			// The payload must be a LatLng; any other type throws ClassCastException.
			LatLng latLng = (LatLng) obj;
			mMap.moveCamera(latLng);
		}

		else if (SubPreferenceFragment.class.equals(from)) {
			if (obj == null)
				return;

			String[] objs = (String[]) obj;
			String key = objs[0];
			String value = objs[1];
			// Parsed once for the checkbox keys below; the map type key reads the value as an int
			// instead.
			boolean isChecked = MathU.parseBoolean(value);

			// Keys here match case-sensitively, unlike the equalsIgnoreCase checks in the
			// SettingFragment branch.
			if (mContext.getString(R.string.pref_key_map_type).equals(key)) {
				mMap.setMapType(MathU.parseInt(value));
			}

			else if (mContext.getString(R.string.pref_key_map_enable_map3d).equals(key)) {
				mMap.enable3D(isChecked);
			}

			else if (mContext.getString(R.string.pref_key_map_show_map).equals(key)) {
				mMap.showMap(isChecked);
			}

			else if (mContext.getString(R.string.pref_key_map_select_compass).equals(key)) {
				compassView.setShouldPassTouchEvent(!isChecked);
				ViewU.toast(mContext, false, isChecked ? R.string.msg_mode_control_compass : R.string.msg_mode_control_map);
			}

			else if (mContext.getString(R.string.pref_key_map_show_compass).equals(key)) {
				compassView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}

			else if (mContext.getString(R.string.pref_key_map_show_handler).equals(key)) {
				compassView.showRotator(isChecked);
				compassView.showPointer(isChecked);
			}

			else if (mContext.getString(R.string.pref_key_map_show_24divider).equals(key)) {
				compassView.show24PointerLines(isChecked);
			}

			else if (mContext.getString(R.string.pref_key_map_show_control).equals(key)) {
				controlView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}

			else if (mContext.getString(R.string.pref_key_map_show_navigator).equals(key)) {
				speedView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}

			else if (mContext.getString(R.string.pref_key_map_show_address).equals(key)) {
				controlView.setVisibility_CenterBottom2(isChecked ? View.VISIBLE : View.GONE);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void getViewBitmap(I callback) {
		// Without a callback there is nobody to receive the image, so no snapshot is taken.
		if (callback == null) {
			return;
		}

		mMap.getSnapshot((result)-> {
			Bitmap bmMap = (Bitmap) result;
			// A failed map snapshot is passed on as null.
			if (bmMap == null) {
				callback.run(null);
				return;
			}

			// The composite is the size of the fragment's root view and is halved by the shifts: a
			// 1080x1920 view gives 540x960.
			int width  = mView.getWidth();
			int height = mView.getHeight();

			Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bm);

			// The map is drawn first so the compass and control panel land on top; the speed
			// control is not drawn.
			canvas.drawBitmap(bmMap, 0, 0, new Paint());
			compassView.draw(canvas);
			controlView.draw(canvas);

			// scale to 1/2 size
			callback.run(BitmapU.scale(bm, (width >> 1), (height >> 1)));
		});
	}

	// ============================================================

	private final CompassView.Listener compassListener = new CompassView.Listener() {
		@Override public void onPointerChanged(double angle) {
			// The passed angle is not used; the reading is recomputed from the compass view.
			controlView.setText_LeftTopUnder(compassView.calcPointerDegreesOnRotatedCompass());
		}

		@Override public void onForceReduceCompassRadius(float newRadius) {
			// Offers to close the warning or jump to the library page to fix the decorations.
			new DialogEx()
			.setTitle(R.string.warning)
			.setMessage(R.string.msg_not_enough_space_to_decorate)
			.setCancelButton(R.string.close, null)
			.setOkButton(R.string.fix, (d)-> mRoot.setSelectedTab(LibraryFragment.class))
			.show(getFragmentManager());
		}

		@Override public void onRotatorElapsed(double elapsed) {
			// The map turns to the compass's current-mode rotation plus the rotator movement,
			// normalized by makeValidAngle.
			double degrees = compassView.getCurMode_CmpRotatedDegrees() + elapsed;
			degrees = S.makeValidAngle(degrees);
			mMap.rotateMap(degrees, mCameraLoc.getLatLng());
			controlView.updateNorthSouthTextDegrees(degrees);
		}
	};

	private final SensorMan.Inf sensorListener = new SensorMan.Inf() {
		@Override public void onSensorChanged(double degrees) {
			// Readings only matter while the compass follows the sensors and is unlocked.
			if (compassView.getMode() != 0) return;
			if (compassView.isLocked()) return;

			degrees = S.makeValidAngle(degrees);
			// Declination is added only once a GPS fix has built the geomagnetic field.
			if (S.useTrueNorth && geomagneticField != null) {
				degrees += geomagneticField.getDeclination();
			}

			// Readings that differ by less than half a degree from the shown bearing are dropped,
			// so small sensor jitter never reaches the compass or the map. The gap is measured
			// on the same scale as the stored bearing, after normalizing and declination.
			double span = Math.abs(mSensorBearing - degrees);
			if (span < 0.5) return;

			// The accepted reading becomes the reference for the next half-degree check.
			mSensorBearing = degrees;
			rotateCompass(mSensorBearing);
			controlView.updateNorthSouthTextDegrees(mSensorBearing);
		}

		@Override public void onSensorAccuracyChanged(int accuracy) {
			// SENSOR_STATUS_UNRELIABLE is the lowest accuracy status, so the check also catches
			// any lower value.
			if (U.debug) U.log(this, "accuracy: %d", accuracy);
			// show calibrate dialog
			if (!mHasShownCalibrate && accuracy <= SensorManager.SENSOR_STATUS_UNRELIABLE) {
				// The flag is set before the dialog opens so repeated low-accuracy callbacks do
				// not stack dialogs.
				mHasShownCalibrate = true;
				new CalibrateGuideDialog().show(getFragmentManager());
			}
		}
	};

	private final GpsTracker.Inf locationListener = new GpsTracker.Inf() {
		@Override public void onLastLocationUpdated(Location lastLocation) {
			// The last known location moves the camera there as well as storing it.
			if (lastLocation != null) {
				mMyLoc.updateLocation(lastLocation);
				jumpToMyLocation();
			}
		}
		@Override public void onLocationChanged(Location curLocation) {
			if (curLocation == null)
				return;

			// GeomagneticField takes float latitude, longitude and altitude in metres, plus the
			// time in milliseconds.
			float lat = (float) curLocation.getLatitude();
			float lng = (float) curLocation.getLongitude();
			float alt = (float) curLocation.getAltitude();
			geomagneticField = new GeomagneticField(lat, lng, alt, System.currentTimeMillis());

			mMyLoc.updateLocation(curLocation);
			// Later fixes only move the marker; the camera stays where the user left it.
			mMyLocMarker = mMap.setMarker(mMyLocMarker, mMyLocBitmap, mMyLoc.getLatLng());
		}
		@Override public void onLocationResult(LocationResult result) {
			// Starting at Float.MAX_VALUE lets the first location win; accuracies 12, 5 and 8 keep
			// the one with 5.
			float accuracy = Float.MAX_VALUE;
			Location bestLocation = null;
			for (Location l : result.getLocations()) {
				// The loop keeps the location with the smallest getAccuracy() value, the radius
				// of its error in metres. An empty result leaves bestLocation null and changes
				// nothing.
				if (l.getAccuracy() < accuracy) {
					accuracy = l.getAccuracy();
					bestLocation = l;
				}
			}
			if (bestLocation != null) {
				mMyLoc.updateLocation(bestLocation);
				mMyLocMarker = mMap.setMarker(mMyLocMarker, mMyLocBitmap, mMyLoc.getLatLng());
			}
		}
	};

	private final ControlView.Listener controlListener = new ControlView.Listener() {
		@Override public void onRightTopClick() {
			// Does the same work as jumpToMyLocation but tells the user when there is no fix yet.
			LatLng curLatLng = mMyLoc.getLatLng();
			if (curLatLng == null) {
				ViewU.toast(mContext, false, R.string.msg_cannot_get_your_location);
				return;
			}
			mCameraLoc.setLatLng(curLatLng);
			moveCameraTo(curLatLng);
			mMyLocMarker = mMap.setMarker(mMyLocMarker, mMyLocBitmap, curLatLng);
			queueUpdateTextCameraAddress(curLatLng, false);
		}

		@Override public void onRightBottom1Click() {
			// The first lower-right button zooms in and the second zooms out.
			mMap.zoom(true);
		}

		@Override public void onRightBottom2Click() {
			mMap.zoom(false);
		}

		@Override public void onLeftTopClick() {

		}

		@Override public void onLeftBottom1Click() {
			lockCompass(!compassView.isLocked());
			// The toast reads the lock state after lockCompass has changed it.
			ViewU.toast(mContext, false, compassView.isLocked() ? R.string.msg_mode_lock_compass : R.string.msg_mode_unlock_compass);
		}

		@Override public void onLeftBottom2Click() {

		}

		@Override public void onLeftTopUnderClick() {

		}

		@Override public void onCenterTopClick() {
			// no edit on north point while the compass follows the sensor
			if (compassView.getMode() == 0) return;
			showInputDegreesDialog(true);
		}

		@Override public void onCenterBottom1Click() {
			// no edit on north point while the compass follows the sensor
			if (compassView.getMode() == 0) return;
			showInputDegreesDialog(false);
		}

		@Override public void onCenterBottom2Click() {
			// Tapping the address asks for a fresh lookup of the current camera position after the
			// long delay.
			queueUpdateTextCameraAddress(mCameraLoc.getLatLng(), true);
		}
	};

	private final BaseMapFragment.Inf mapListener = new BaseMapFragment.Inf() {
		@Override public void onMapReady(GoogleMap googleMap) {
			// setup map type setting
			String settingValue = S.getSettingValue(mContext, R.string.pref_key_map_type);
			mMap.setMapType(MathU.parseInt(settingValue));

			// setup enable 3d map setting
			settingValue = S.getSettingValue(mContext, R.string.pref_key_map_enable_map3d);
			mMap.enable3D(MathU.parseBoolean(settingValue));

			// setup show map setting
			settingValue = S.getSettingValue(mContext, R.string.pref_key_map_show_map);
			mMap.showMap(MathU.parseBoolean(settingValue));

			jumpToMyLocation();
		}

		@Override public void onCameraChangeListener(CameraPosition position) {
			// Every camera change stores the new bearing, even in mode 0 where it is not shown.
			mMapBearing = S.makeValidAngle(position.bearing);

			if (compassView.getMode() != 0) {
				rotateCompass(mMapBearing);
			}

			// The long delay means steady camera changes keep postponing the lookup until the
			// camera rests for 4 seconds.
			queueUpdateTextCameraAddress(position.target, true);
		}

		@Override public void onCameraMoveListener(CameraPosition position) {
			// Keeps mCameraLoc in step with the camera while it moves.
			mCameraLoc.updateLocation(position);
		}
	};

	/**
	 * Left buttons add degrees and right buttons subtract them: 0.75 per call for fast, 0.05 for
	 * normal.
	 */
	private SpeedControlView.Inf speedListener = new SpeedControlView.Inf() {
		@Override public void onFastLeft() {
			updateWhenSpeedChanged(0.75f);
		}

		@Override public void onNormalLeft() {
			updateWhenSpeedChanged(0.05f);
		}

		@Override public void onNormalRight() {
			updateWhenSpeedChanged(-0.05f);
		}

		@Override public void onFastRight() {
			updateWhenSpeedChanged(-0.75f);
		}
	};

	private PaintView.Inf paintListener = new PaintView.Inf() {
		@Override public void onMove(float x, float y) {
			// Touch coordinates are truncated to whole pixels before being passed to the map.
			mMap.lineTo((int)x, (int)y);
		}
	};

	// ============================================================

	@Override protected int enterAnimationId() { return R.anim.enter_right_to_left; }
	/**
	 * These ids are handed to BaseFragment for its page animations, container and layout.
	 */
	@Override protected int exitAnimationId()  { return R.anim.exit_right_to_left; }
	@Override protected int fragContainerId()  { return R.id.frag_container; }
	@Override protected int fragLayoutId()     { return R.layout.frag_container; }
	@Override public int menuId() { return R.id.navi_item_on_map; }
}

/*
 * Tests the On-map page of MainActivity under Robolectric: the compass driven by fake gravity and
 * magnetic readings, GPS fixes moving the map and address, the pro measuring modes, and the
 * settings dialog's tabs. setUp makes async work run at once, makes the geocoder answer Paris and
 * sets sensor smoothing to 1, so one reading fully moves the compass. tearDown puts the static
 * state back, since the next test's app would see it. start() registers the two sensors before the
 * activity and keeps its GoogleMap. Each helper that touches the UI idles the main looper before
 * returning.
 */
package compet.gpscompass;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;

import common.gui.BaseDialog;
import common.hardware.SensorMan;
import common.util.MathU;

import compet.gpscompass.fragments.sub.MapFragmentEx;
import compet.gpscompass.fragments.sub.SubPreferenceFragment;
import compet.gpscompass.other.S;
import compet.gpscompass.views.CompassView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static compet.gpscompass.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The On-map page: compass (job 4), location (5), modes (6), its settings dialog (9), and the angle rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.GeocoderShadow.class)
public class OnMapTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Made once for each test instance and added to the sensor manager by start(); heading() sends
     * its readings as these sensors.
     */
    private final Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
    private final Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private MainActivity activity;
    private GoogleMap map;

    @Before
    public void setUp() {
        // Async tasks run on the calling thread, so an address lookup finishes while the looper
        // idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GeocoderShadow.found = Arrays.asList(address("Paris, France", EIFFEL));
        // With smoothing at 1, a single reading takes the compass straight to its heading, which
        // the exact assertions below depend on.
        SensorMan.setSmoothAlpha(1);
    }

    @After
    public void tearDown() {
        finish();
        // Clears the recorded purchases so the pro state does not carry over to the next test.
        BillingClient.recordOwnedPurchases();
        SensorMan.setSmoothAlpha(.1);
    }

    @Test
    public void compassFollowsSensorAppliesTrueNorthAsksCalibrationAndLocks() {
        grantLocation();
        setPref(R.string.pref_key_use_true_north, true);
        start();
        CompassView compass = activity.findViewById(R.id.v_compass);

        heading(90);
        // The bottom text shows the opposite bearing: 90 + 180 = 270.
        assertEquals(90, compass.getCurMode_CmpRotatedDegrees(), 1e-3);
        assertEquals("270.0", text(R.id.tv_center_bottom1));
        assertEquals("90.0", text(R.id.tv_degrees));
        heading(90.4);
        // 90.4 still reads as 90, so a 0.4 degree change does not move the compass.
        assertEquals(90, compass.getCurMode_CmpRotatedDegrees(), 1e-3);

        // true north needs a fix: the declination is added from then on
        Location fix = fix(47.6, -122.3);
        shadowOf(locationManager()).simulateLocation(fix);
        idle();
        float declination = new GeomagneticField(47.6f, -122.3f, 0, System.currentTimeMillis()).getDeclination();
        // The declination at this place is larger than one degree, which is enough to tell true
        // north apart from magnetic north.
        assertTrue(Math.abs(declination) > 1);
        heading(120);
        // From the fix on, each heading adds the declination: 120 + declination.
        assertEquals(120 + declination, compass.getCurMode_CmpRotatedDegrees(), 0.05);

        // low accuracy asks once for calibration
        for (int i = 0; i < 2; i++) {
            // Every listener is told twice that the accuracy is unreliable, yet exactly one dialog
            // is shown.
            for (SensorEventListener l : sensors().getListeners()) l.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_UNRELIABLE);
            idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.calibrate), ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // a touch the parent takes over (cancelled) is no click
        touch(activity.findViewById(R.id.iv_left_bottom1), MotionEvent.ACTION_DOWN, 1, 1);
        touch(activity.findViewById(R.id.iv_left_bottom1), MotionEvent.ACTION_CANCEL, 1, 1);
        // A press followed by a cancel does not toggle the lock.
        assertFalse(compass.isLocked());

        // locked: the sensor stops and the compass stays; unlocked: it follows again
        click(R.id.iv_left_bottom1);
        assertEquals(str(R.string.msg_mode_lock_compass), ShadowToast.getTextOfLatestToast());
        assertTrue(compass.isLocked());
        // Locking unregisters SensorMan, so heading(200) has no listener left to move the compass.
        assertFalse(sensors().hasListener(activity.getSensorMan()));
        heading(200);
        assertEquals(120 + declination, compass.getCurMode_CmpRotatedDegrees(), 0.05);
        click(R.id.iv_left_bottom1);
        assertEquals(str(R.string.msg_mode_unlock_compass), ShadowToast.getTextOfLatestToast());
        heading(200);
        // Once unlocked, the next reading moves the compass to 200 plus the declination.
        assertEquals(200 + declination, compass.getCurMode_CmpRotatedDegrees(), 0.05);
    }

    @Test
    public void gpsFixMovesCameraSetsMarkerAndShowsAddress() {
        start();
        // no fix yet: the my-location button only says so
        click(R.id.iv_right_top);
        // Before any fix, the my-location button only shows a toast.
        assertEquals(str(R.string.msg_cannot_get_your_location), ShadowToast.getTextOfLatestToast());

        // the location permission asked at start is granted, with a fix on the device
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(EIFFEL.latitude, EIFFEL.longitude));
        // The last known GPS location is set before the result, so granting can use it at once.
        grantLocation();
        // new int[asked.length] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // asked permission counts as granted.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        idle();
        assertEquals(EIFFEL, map.getCameraPosition().target);
        assertEquals(1, map.getMarkers().size());
        assertEquals(EIFFEL, map.getMarkers().get(0).getPosition());
        // The address text reads "searching" until the geocoder task has run.
        assertEquals(str(R.string.msg_searching_address), text(R.id.tv_center_bottom2));
        idleFor(2);
        assertEquals("Paris, France", text(R.id.tv_center_bottom2));

        // the user pans away; my-location brings the camera back
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(1, 1), 10, 0, 0)));
        // a line drawn at the screen's centre now starts where the camera is
        MapFragmentEx mapFrag = (MapFragmentEx) onMap(activity).getChildFragmentManager().findFragmentById(R.id.frag_map);
        // The centre of the map view maps to the camera target (1, 1), so mPrevPos lands there
        // within 0.01.
        mapFrag.lineTo(mapFrag.getView().getWidth() / 2, mapFrag.getView().getHeight() / 2);
        LatLng drawn = ReflectionHelpers.getField(mapFrag, "mPrevPos");
        assertEquals(1, drawn.latitude, 1e-2);
        assertEquals(1, drawn.longitude, 1e-2);
        click(R.id.iv_right_top);
        assertEquals(EIFFEL, map.getCameraPosition().target);

        click(R.id.iv_right_bottom1);
        // Zoom in adds 1 to the default 10, giving 11, and two zoom-outs then give 11 − 2 = 9.
        assertEquals(11, map.getCameraPosition().zoom, 0);
        click(R.id.iv_right_bottom2);
        click(R.id.iv_right_bottom2);
        assertEquals(9, map.getCameraPosition().zoom, 0);

        // an address refresh that finds nothing says so
        GeocoderShadow.found = new ArrayList<>();
        // Tapping the address starts a fresh lookup; with an empty answer the text changes to not
        // found and the stored address becomes null.
        click(R.id.tv_center_bottom2);
        idleFor(4);
        assertEquals(str(R.string.msg_not_found_location), text(R.id.tv_center_bottom2));
        assertNull(onMap(activity).mCameraLoc.address);

        // of a batch of fixes, the one with the smallest error radius is the user's place
        Location far = fix(1, 1);
        // An error radius of 500 against the 5 that fix() sets, so the Paris fix wins.
        far.setAccuracy(500);
        LocationCallback gps = ReflectionHelpers.getField(activity.getGpsTracker(), "mLocationCallback");
        // LocationResult is built through its constructor by reflection, and the GPS tracker's own
        // callback receives the batch directly.
        gps.onLocationResult(ReflectionHelpers.callConstructor(LocationResult.class,
                ClassParameter.from(List.class, Arrays.asList(fix(48.86, 2.35), far))));
        assertEquals(new LatLng(48.86, 2.35), onMap(activity).mMyLoc.getLatLng());
    }

    @Test
    public void measureMethodSendsFreeUsersToUpgrade() {
        start();
        menu(activity, R.id.toolbar_item_measure_method);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.upgrade), ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        // The free version shows the upgrade dialog, and the compass stays in mode 0.
        assertEquals(0, ((CompassView) activity.findViewById(R.id.v_compass)).getMode());
    }

    @Test
    public void proModesTurnMapByTypedDegreesSpeedButtonsAndRotator() throws Exception {
        // The recorded purchase makes the app start as pro, which the assertion on S.isPro
        // confirms.
        BillingClient.recordOwnedPurchases(new Purchase("{\"productId\":\"compet.gpscompass.buy.pro\"}", "sig"));
        setPref(R.string.pref_key_map_select_compass, true);
        start();
        assertTrue(S.isPro);
        CompassView compass = activity.findViewById(R.id.v_compass);

        // mode 0 follows the sensor, so the north text can't be typed
        click(R.id.tv_center_top);
        // No dialog opens, because in mode 0 the north text cannot be edited.
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        menu(activity, R.id.toolbar_item_measure_method);
        assertEquals(1, compass.getMode());
        // Mode 1 stops the sensor and hides the lock button, because the map is now turned by
        // hand.
        assertFalse(sensors().hasListener(activity.getSensorMan()));
        assertEquals(View.GONE, activity.findViewById(R.id.iv_left_bottom1).getVisibility());

        // typeDegrees also checks that the degrees dialog starts from the text of the field that
        // was tapped.
        typeDegrees(R.id.tv_center_top, "30");
        assertEquals(30, map.getCameraPosition().bearing, 1e-3);
        assertEquals(30, compass.getCurMode_CmpRotatedDegrees(), 1e-3);
        typeDegrees(R.id.tv_center_bottom1, "30");
        // Typing 30 as the bottom bearing turns the map to 30 + 180 = 210, and the top shows 210.
        assertEquals(210, map.getCameraPosition().bearing, 1e-3);
        assertEquals("210.0", text(R.id.tv_center_top));
        assertEquals("30.0", text(R.id.tv_center_bottom1));

        press(R.id.iv_fast_left);
        // Worked steps as asserted: fast left adds 0.75, giving 210.75; each normal right takes
        // 0.05, so two give 210.65; fast right takes 0.75, giving 209.9.
        assertEquals(210.75, map.getCameraPosition().bearing, 1e-3);
        press(R.id.iv_normal_right);
        press(R.id.iv_normal_right);
        assertEquals(210.65, map.getCameraPosition().bearing, 1e-3);
        assertEquals(210.65, compass.getCurMode_CmpRotatedDegrees(), 1e-3);
        press(R.id.iv_fast_right);
        assertEquals(209.9, map.getCameraPosition().bearing, 1e-3);

        // dragging the rotator a quarter turn clockwise turns the map back by 90
        float cx = compass.getWidth() / 2f, cy = compass.getHeight() / 2f;
        // The radius sits 15 dp inside the compass's smaller half-size, where the rotator is
        // touched.
        float r = Math.min(compass.getWidth(), compass.getHeight()) / 2f - 15 * S.density;
        touch(compass, MotionEvent.ACTION_DOWN, cx, cy - r);
        // Moving from the top of that circle to its right side is a quarter turn clockwise, so the
        // bearing goes from 209.9 to 209.9 − 90 = 119.9.
        touch(compass, MotionEvent.ACTION_MOVE, cx + r, cy);
        touch(compass, MotionEvent.ACTION_UP, cx + r, cy);
        assertEquals(119.9, map.getCameraPosition().bearing, 1e-2);
        assertEquals(119.9, compass.getCurMode_CmpRotatedDegrees(), 1e-2);

        menu(activity, R.id.toolbar_item_measure_method);
        assertEquals(2, compass.getMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_left_top_under).getVisibility());
        // Mode 2 shows the bearing under the top-left text with one decimal place.
        assertEquals("119.9", text(R.id.tv_left_top_under));

        menu(activity, R.id.toolbar_item_measure_method);
        assertEquals(0, compass.getMode());
        // The mode cycle returns to 0, which registers the sensor and shows the lock button again.
        assertTrue(sensors().hasListener(activity.getSensorMan()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_left_bottom1).getVisibility());
    }

    @Test
    public void settingsDialogTabsChangeThePage() {
        start();
        menu(activity, R.id.toolbar_item_settings);
        Fragment dialog = onMap(activity).getFragmentManager().findFragmentByTag(BaseDialog.TAG);
        TabLayout tabs = dialog.getView().findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(str(R.string.google_map), tabs.getTabAt(0).getText().toString());
        assertEquals(str(R.string.others), tabs.getTabAt(2).getText().toString());

        SubPreferenceFragment gmap = page(dialog);
        ((ListPreference) gmap.findPreference(str(R.string.pref_key_map_type))).setValue("2");
        assertEquals(2, map.getMapType());
        check(gmap, R.string.pref_key_map_show_map, false);
        // Hiding the map makes its view INVISIBLE, while the compass and control settings below
        // use GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.frag_map).getVisibility());

        tabs.getTabAt(1).select();
        idle();
        SubPreferenceFragment compassPage = page(dialog);
        CompassView compass = activity.findViewById(R.id.v_compass);
        check(compassPage, R.string.pref_key_map_select_compass, true);
        // Turning map_select_compass on shows the toast that the compass is now under the user's
        // control.
        assertEquals(str(R.string.msg_mode_control_compass), ShadowToast.getTextOfLatestToast());
        check(compassPage, R.string.pref_key_map_show_handler, false);
        assertFalse(compass.isShowPointer());
        check(compassPage, R.string.pref_key_map_show_compass, false);
        assertEquals(View.GONE, compass.getVisibility());

        tabs.getTabAt(2).select();
        idle();
        SubPreferenceFragment others = page(dialog);
        check(others, R.string.pref_key_map_show_address, false);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_center_bottom2).getVisibility());
        check(others, R.string.pref_key_map_show_control, false);
        assertEquals(View.GONE, activity.findViewById(R.id.v_control).getVisibility());

        // a page the system rebuilds from its class and arguments loads the same screen
        Fragment rebuilt = Fragment.instantiate(activity, SubPreferenceFragment.class.getName(), others.getArguments());
        activity.getSupportFragmentManager().beginTransaction().add(rebuilt, null).commitNow();
        assertTrue(((SubPreferenceFragment) rebuilt).findPreference(str(R.string.pref_key_map_show_control)) != null);
        // rotated with the dialog open, the page is rebuilt without a crash
        activity.recreate();
        idle();
    }

    @Test
    public void anglesAreNormalisedAndShownWithOneDecimal() {
        // Worked: −30 + 360 = 330, 360 wraps to 0, 725 − 720 = 5, and −725 + 720 = −5, which wraps
        // to 355.
        assertEquals(330, S.makeValidAngle(-30), 1e-9);
        assertEquals(0, S.makeValidAngle(360), 1e-9);
        assertEquals(5, S.makeValidAngle(725), 1e-9);
        assertEquals(355, S.makeValidAngle(-725), 1e-9);
        assertEquals("12.3", S.makeOneDecimalDegrees(12.34));
        // 359.96 rounds to 360.0, which wraps to 0.0; −0.04 also shows as 0.0.
        assertEquals("0.0", S.makeOneDecimalDegrees(359.96));
        assertEquals("0.0", S.makeOneDecimalDegrees(-0.04));
        // A string is parsed and normalised first: 725.25 becomes 5.25 and shows as 5.3. Text that
        // is not a number shows as 0.0.
        assertEquals("5.3", S.makeOneDecimalDegrees("725.25"));
        assertEquals("0.0", S.makeOneDecimalDegrees("north"));
        // typed degrees and setting values
        assertEquals(-12.5, MathU.parseDouble("-12.5"), 0);
        // A comma is not read as a decimal point, and the result falls back to 0.
        assertEquals(0, MathU.parseDouble("1,5"), 0);
        // parseInt reads the leading −3 and ignores the x.
        assertEquals(-3, MathU.parseInt("-3x"));
        assertTrue(MathU.parseBoolean("TRUE"));
    }

    // ============================================================

    private void start() {
        // The sensors are added before the activity starts, so it finds both when it registers.
        // Note that activity is set from AppTestSupport.start, while this method of the same name
        // hides that one.
        sensors().addSensor(gravity);
        sensors().addSensor(magnetic);
        activity = AppTestSupport.start();
        map = mapOf(activity);
    }

    private String str(int id) {
        return app.getString(id);
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void setPref(int keyId, boolean value) {
        // commit writes the value at once, before start reads the preference.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(str(keyId), value).commit();
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** One gravity and one magnetic reading of a phone lying flat, its top towards the heading. */
    private void heading(double degrees) {
        double a = Math.toRadians(degrees);
        // A flat phone has gravity only along z, with 9.81 pointing away from the screen.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[] {0, 0, 9.81f}).build());
        // The horizontal field of strength 20 turns with the heading while z stays at −40. At 0
        // degrees it reads (0, 20); at 90 it reads (−20, 0).
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic)
                .setValues(new float[] {(float) (-20 * Math.sin(a)), (float) (20 * Math.cos(a)), -40}).build());
        idle();
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // An error radius of 5 metres, smaller than the 500 that one test gives a far fix.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Time and elapsed realtime are set to now, so the fix counts as current.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void typeDegrees(int fieldId, String degrees) {
        click(fieldId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.edt_input_degrees);
        // The dialog must start from the tapped field's current text.
        assertEquals(text(fieldId), input.getText().toString());
        input.setText(degrees);
        dialog.findViewById(R.id.btnOk).performClick();
        idle();
    }

    /** Holds a speed button for one repeat. */
    private void press(int id) {
        View button = activity.findViewById(id);
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        touch(button, MotionEvent.ACTION_UP, 1, 1);
    }

    /**
     * Sends one touch event directly to the view, with a down time of 0, then idles so its
     * handlers run.
     */
    private void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    /** The page the dialog shows. */
    private SubPreferenceFragment page(Fragment dialog) {
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            // Of the dialog's child pages, the shown one is resumed and visible to the user.
            if (f.isResumed() && f.getUserVisibleHint()) return (SubPreferenceFragment) f;
        }
        // Fails the test when the dialog shows no page.
        throw new AssertionError("no page shown");
    }

    private void check(SubPreferenceFragment page, int keyId, boolean checked) {
        ((CheckBoxPreference) page.findPreference(str(keyId))).setChecked(checked);
        idle();
    }
}

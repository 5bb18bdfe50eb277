package compet.gpscompass;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import common.eventbus.EventBus;
import common.gui.BaseRootFragment;
import common.gui.FragmentInf;

import compet.gpscompass.database.DatabaseHelper;
import compet.gpscompass.fragments.base.OnMapFragment;
import compet.gpscompass.fragments.sub.MapFragmentEx;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/** The plumbing the test classes share: starting MainActivity, idling, drawer, toolbar, pages, dialogs, device answers. */
public final class AppTestSupport {
    static final LatLng EIFFEL = new LatLng(48.8584, 2.2945);

    /** How far each idle() moves the clock; list pages need one so their rows are laid out. finish() resets it. */
    static Duration step = Duration.ZERO;

    private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

    /** The device's geocoder: every lookup, by name or by position, answers the places in found. */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * volatile so a lookup on another thread sees the list a test set; tests fill or replace
         * it before the lookup.
         */
        static volatile List<Address> found = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // maxResults is ignored, so the whole list comes back however many were asked for.
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return found;
        }
    }

    static Address address(String line, LatLng at) {
        Address a = new Address(Locale.US);
        // Only the first address line and the position are set; locality and the other fields stay
        // empty.
        a.setAddressLine(0, line);
        a.setLatitude(at.latitude);
        a.setLongitude(at.longitude);
        return a;
    }

    /** The database helper and the event bus are process-wide: gives the next start a fresh app. */
    static void resetSingletons() {
        // With the instance cleared, the next access builds a new helper.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "sInstance", null);
        ((List<?>) ReflectionHelpers.getField(EventBus.getIns(), "mReceivers")).clear();
    }

    static MainActivity start() {
        return start(null);
    }

    /** Brings MainActivity to resumed and idles; finish() destroys it after the test. */
    static MainActivity start(Intent intent) {
        // setup() runs create, start, post-create, resume and visible before the idle.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Kept so finish() can destroy it even when a test starts several activities.
        started.add(c);
        idle();
        return c.get();
    }

    /** For @After: destroys what start() left running and puts the idle step back. */
    static void finish() {
        for (ActivityController<MainActivity> c : started) {
            // Activities the test already destroyed are skipped.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        started.clear();
        // step is static, so a value raised by one test would otherwise carry into the next.
        step = Duration.ZERO;
    }

    static void idle() {
        // With step at ZERO this runs only tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idleFor(step);
    }

    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void pickDrawerItem(MainActivity act, int id) {
        DrawerLayout drawer = act.findViewById(R.id.drawer_layout);
        // Opened without animation so the pick runs as it would from an open drawer.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) act.findViewById(R.id.v_navigation)).getMenu().performIdentifierAction(id, 0);
        // the drawer slides shut on draw frames, which the host does not run: run one
        idleFor(1);
        // computeScroll carries the drawer's closing on to its end.
        drawer.computeScroll();
        idle();
    }

    static void menu(MainActivity act, int itemId) {
        act.getToolbar().getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** The page shown: the deepest fragment under the root. */
    static FragmentInf leaf(MainActivity act) {
        BaseRootFragment root = (BaseRootFragment) act.getSupportFragmentManager().findFragmentByTag(BaseRootFragment.class.getName());
        return root.getLeaf(root);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T leafView(MainActivity act, int id) {
        // The cast is unchecked, so a wrong type fails at the caller; the view is null before the
        // page has one.
        return (T) leaf(act).fragment().getView().findViewById(id);
    }

    /** Clicks the view with the id inside root, or root itself for NO_ID. */
    static void click(View root, int id) {
        (id == View.NO_ID ? root : root.findViewById(id)).performClick();
        idle();
    }

    /** Presses OK on the latest dialog. */
    static void ok() {
        // Only the most recent dialog is touched, not an older one still open.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btnOk);
    }

    static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static OnMapFragment onMap(MainActivity act) {
        Fragment root = act.getSupportFragmentManager().findFragmentById(R.id.frag_container);
        // Found by its class name tag in the container's child manager, whichever page is in
        // front.
        return (OnMapFragment) root.getChildFragmentManager().findFragmentByTag(OnMapFragment.class.getName());
    }

    /** The map the page's map fragment hands out, once the started activity has settled. */
    static GoogleMap mapOf(MainActivity act) {
        // The first idle lets the map fragment finish attaching and the second delivers the async
        // callback; without them the result stays null.
        idle();
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragmentEx) onMap(act).getChildFragmentManager().findFragmentById(R.id.frag_map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    /** Gives the device the gravity and magnetic sensors the compass reads. */
    static void addCompassSensors() {
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /** Device lying flat with its top towards the given bearing, fed until the filter settles. */
    static void settleHeading(double degrees) {
        double r = Math.toRadians(degrees);
        for (int i = 0; i < 150; i++) {
            // Gravity along +z alone means the device lies flat, screen up.
            sensorEvent(Sensor.TYPE_GRAVITY, 0, 0, 9.8f);
            // A horizontal field of 30 turned by the bearing, with -40 downward; e.g. 90 degrees
            // gives x = -30 and y = 0.
            sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, (float) (-30 * Math.sin(r)), (float) (30 * Math.cos(r)), -40);
        }
        idle();
    }

    private static void sensorEvent(int type, float x, float y, float z) {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor finds the sensor only after addCompassSensors has added it.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(type)).setValues(new float[]{x, y, z}).build());
    }
}

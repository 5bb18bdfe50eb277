/*
 * Shows a compass dial that turns with the device's bearing, with toolbar entries that open flying
 * star chart dialogs. setupEvent registers a sensor listener and a GPS listener on the activity's
 * managers, and onDestroyView removes both. Each location fix rebuilds a GeomagneticField, whose
 * declination the sensor listener adds when the true-north setting is on. Readings move the dial
 * only while the compass is in mode 0 and unlocked. Settings sent from SettingFragment over the
 * event bus recolor the UI, restart the sensor at a new rate, or change the true-north and
 * smoothing values.
 */
package compet.gpscompass.fragments.page;

import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.location.LocationResult;

import common.binder.Bind;
import common.gui.BaseFragment;
import common.hardware.SensorMan;
import common.util.I;
import common.util.MathU;
import common.util.ViewU;

import compet.gpscompass.MainActivityInf;
import compet.gpscompass.R;
import compet.gpscompass.dialogs.FlyingStarChartAnalyseDialog;
import compet.gpscompass.dialogs.InputDegreesDialog;
import compet.gpscompass.fragments.base.SettingFragment;
import compet.gpscompass.other.S;
import compet.gpscompass.views.CompassView;
import compet.gpscompass.views.ControlView;

import service.location.GpsTracker;

@Bind(R.layout.frag_flying_star_chart)
public class FlyingStarChartFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {

    @Bind(R.id.v_compass)
    private CompassView compassView;
    @Bind(R.id.v_control)
    private ControlView controlView;

    private MainActivityInf mRoot;
    /**
     * Null until the first location fix arrives, so bearings stay magnetic until then even when
     * true north is on.
     */
    private GeomagneticField geomagneticField;
    /**
     * The bearing last shown on the dial, in degrees. It starts at 0 and is the baseline for the
     * half-degree jitter check.
     */
    private double mSensorBearing;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRoot = (MainActivityInf) getActivity();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();

        controlView.setListener(controlListener);
        // Only LeftBottom2, the lock toggle, and the center buttons stay visible; the listener's
        // other handlers do nothing.
        controlView.setVisibility_LeftTop(View.GONE);
        controlView.setVisibility_LeftTopUnder(View.GONE);
        controlView.setVisibility_RightTop(View.GONE);
        controlView.setVisibility_RightBottom1(View.GONE);
        controlView.setVisibility_RightBottom2(View.GONE);
        controlView.setVisibility_LeftBottom1(View.GONE);

        compassView.setListener(compassListener);
        // Applies the saved compass color once at start; later color changes arrive through
        // onEventBus.
        changeUIColor(S.toSemiColor(S.getSettingValue(mContext, R.string.pref_key_compass_color)));
        setupEvent();
    }

    public void changeUIColor(String colorCode) {
        controlView.changeElemsBackgroundColor(Color.parseColor(colorCode), S.density, true);
        compassView.rebuildCompassDelayed(S.load24SonCompass(mContext));
    }

    @Override
    public void onEventBus(Class sender, Object msg, I response) {
        // Only messages from SettingFragment are handled. For these, msg is a two-element String
        // array holding the preference key and its new value, and the key is compared to the key
        // strings without regard to case.
        if (SettingFragment.class.equals(sender)) {
            if (msg == null)
                return;
            String[] keyValue = (String[]) msg;
            String key = keyValue[0];
            String val = keyValue[1];

            if (key.equalsIgnoreCase(mContext.getString(R.string.pref_key_compass_color))) {
                changeUIColor(S.toSemiColor(val));
            } else if (key.equalsIgnoreCase(mContext.getString(R.string.pref_key_compass_rotate_speed))) {
                // The new delay takes effect through a stop and a start. The start is skipped
                // while the dial is locked or not in mode 0, which matches the rule the sensor
                // listener applies.
                mRoot.getSensorMan().setSensorDelay(MathU.parseInt(val));//re-start
                mRoot.getSensorMan().stop();
                if (!compassView.isLocked() && compassView.getMode() == 0) {
                    mRoot.getSensorMan().start();
                }
            } else if (key.equalsIgnoreCase(mContext.getString(R.string.pref_key_use_true_north))) {
                S.useTrueNorth = MathU.parseBoolean(val);
            } else if (key.equalsIgnoreCase(mContext.getString(R.string.pref_key_compass_smoothness))) {
                SensorMan.setSmoothAlpha(MathU.parseDouble(val));
            }
            return;
        }
    }

    private ControlView.Listener controlListener = new ControlView.Listener() {
        @Override
        public void onLeftBottom2Click() {
            // Flips the lock, then reads the new state back to choose the toast.
            lockCompass(!compassView.isLocked());
            ViewU.toast(mContext, false, compassView.isLocked() ? R.string.msg_mode_lock_compass : R.string.msg_mode_unlock_compass);
        }

        @Override
        public void onLeftTopClick() {

        }

        @Override
        public void onLeftTopUnderClick() {

        }

        @Override
        public void onRightTopClick() {

        }

        @Override
        public void onRightBottom1Click() {

        }

        @Override
        public void onRightBottom2Click() {

        }

        @Override
        public void onCenterTopClick() {

        }

        @Override
        public void onCenterBottom1Click() {

        }

        @Override
        public void onCenterBottom2Click() {

        }

        @Override
        public void onLeftBottom1Click() {

        }
    };

    private CompassView.Listener compassListener = new CompassView.Listener() {
        @Override
        public void onForceReduceCompassRadius(float ratio) {

        }

        @Override
        public void onPointerChanged(double degree) {

        }

        @Override
        public void onRotatorElapsed(double curAngle) {

        }
    };

    @Override
    public void setupToolbar() {
        Toolbar toolBar = mRoot.getToolbar();
        toolBar.setNavigationIcon(R.drawable.ic_back);
        toolBar.setNavigationOnClickListener(v -> doBack());
        toolBar.setTitle(R.string.flying_star_chart);

        toolBar.getMenu().clear();
        toolBar.inflateMenu(R.menu.toolbar_flying_star_chart);
        toolBar.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.toolbar_item_lookup: {
                showLookUpDialog();
            } break;

            case R.id.toolbar_item_analyse: {
                // Passes the dial's current rotation to the analysis dialog.
                showAnalyseDialog(compassView.getCurMode_CmpRotatedDegrees());
            } break;
        }
        return false;
    }

    private void showLookUpDialog() {
        // The input dialog opens filled with the current rotation, and its OK callback delivers
        // the entered value as an Object that must be a Double.
        InputDegreesDialog dialog = new InputDegreesDialog(mContext, compassView.getCurMode_CmpRotatedDegrees());
        dialog.setOkCallback(degrees -> showAnalyseDialog((Double) degrees));
        dialog.show(getFragmentManager());
    }

    private void showAnalyseDialog(double degrees) {
        new FlyingStarChartAnalyseDialog(mContext, "","").show(getFragmentManager());
    }

    private void setupEvent() {
        // sensors
        mRoot.getSensorMan().register(sensorListener);
        // start reports each sensor separately: ret[0] and ret[1] each select their own warning,
        // and only the first false entry is shown.
        boolean[] ret = mRoot.getSensorMan().start();
        if (!ret[0])
            ViewU.toast(mContext, true, R.string.msg_compass_not_work_well_since_lacks_gra_sensor);
        else if (!ret[1])
            ViewU.toast(mContext, true, R.string.msg_compass_not_work_well_since_lacks_mag_sensor);
        // The sensors are started above even when they are not wanted, so that the missing-sensor
        // check still runs. They are stopped again here if the dial is locked or not in mode 0.
        if (compassView.getMode() != 0 || compassView.isLocked()) {
            mRoot.getSensorMan().stop();
        }
        // others
        compassView.setListener(compassListener);
        controlView.setListener(controlListener);
        mRoot.getGpsTracker().register(locationListener);
        mRoot.getGpsTracker().start();
    }

    /** Undoes setupEvent once the views are gone, so no sensor or GPS callback reaches them. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRoot.getSensorMan().unregister(sensorListener);
        mRoot.getSensorMan().stop();
        mRoot.getGpsTracker().unregister(locationListener);
        mRoot.getGpsTracker().stop();
    }

    public void lockCompass(boolean lock) {
        // Locking stops sensor updates, so the dial holds its last bearing; unlocking starts them
        // again.
        if (lock)
            mRoot.getSensorMan().stop();
        else
            mRoot.getSensorMan().start();
        controlView.setIcon_LeftBottom2(lock ? R.drawable.ic_lock : R.drawable.ic_unlock);
        compassView.lock(lock);
    }

    private final GpsTracker.Inf locationListener = new GpsTracker.Inf() {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null)
                return;

            // GeomagneticField takes latitude and longitude in degrees, altitude in meters and the
            // time in epoch milliseconds, so each fix rebuilds the model for the current position.
            float lat = (float) location.getLatitude();
            float lon = (float) location.getLongitude();
            float alt = (float) location.getAltitude();
            geomagneticField = new GeomagneticField(lat, lon, alt, System.currentTimeMillis());
        }

        @Override
        public void onLastLocationUpdated(Location location) {

        }

        @Override
        public void onLocationResult(LocationResult locationResult) {

        }
    };

    private SensorMan.Inf sensorListener = new SensorMan.Inf() {
        @Override
        public void onSensorChanged(double degrees) {
            // Readings are ignored outside mode 0 or while locked, even if the sensors are still
            // running.
            if (compassView.getMode() != 0 || compassView.isLocked())
                return;

            degrees = S.makeValidAngle(degrees);
            // Declination is positive to the east, so adding it turns a magnetic bearing into a
            // true one: 100 magnetic with a declination of -3 gives 97 true.
            if (S.useTrueNorth && geomagneticField != null) {
                degrees += geomagneticField.getDeclination();
            }
            // Changes under half a degree are dropped to avoid redrawing on sensor jitter; the
            // reading is compared once it is on the same scale as the last bearing.
            if (Math.abs(mSensorBearing - degrees) < 0.5)
                return;
            // Example: with 90.0 shown, a reading of 90.3 is dropped, while 90.6 is stored, turns
            // the dial and updates the north/south degree text.
            mSensorBearing = degrees;
            compassView.rotate(mSensorBearing);
            controlView.updateNorthSouthTextDegrees(mSensorBearing);
        }

        @Override
        public void onSensorAccuracyChanged(int accuracy) {
        }
    };

    @Override
    protected int fragLayoutId() {
        return R.layout.frag_container;
    }

    @Override
    protected int fragContainerId() {
        return R.id.frag_container;
    }

    @Override
    protected int enterAnimationId() {
        return R.anim.enter_right_to_left;
    }

    @Override
    protected int exitAnimationId() {
        return R.anim.exit_right_to_left;
    }
}

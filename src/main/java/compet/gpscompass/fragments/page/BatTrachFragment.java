/*
 * Shows a compass whose rings come from S.loadBatTrachCompass and labels the sector it points at
 * as lucky or unlucky for a person entered in a lookup dialog. onViewCreated hides most control
 * buttons, applies the compass colour, builds an 8 by 8 table of Item entries from string
 * resources, then wires the sensor, GPS, compass and control listeners. Sensor bearings rotate the
 * compass, and calcPointingItem picks the Item for the current sector in the row chosen by mIndex.
 * The lookup dialog sets that row from the digit sum of the entered year and the gender. GPS fixes
 * only feed a GeomagneticField for true-north correction, and setting changes arrive over the
 * EventBus from SettingFragment.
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
import common.database.BaseModelEx;
import common.gui.BaseFragment;
import common.hardware.SensorMan;
import common.util.I;
import common.util.MathU;
import common.util.ViewU;

import compet.gpscompass.MainActivityInf;
import compet.gpscompass.R;
import compet.gpscompass.database.RingModel;
import compet.gpscompass.dialogs.BatTrachAnalyseDialog;
import compet.gpscompass.dialogs.LuckyLookupDialog;
import compet.gpscompass.fragments.base.SettingFragment;
import compet.gpscompass.other.S;
import compet.gpscompass.views.CompassView;
import compet.gpscompass.views.ControlView;

import java.util.List;

import service.location.GpsTracker;

@Bind(R.layout.frag_bat_trach)
public class BatTrachFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {
    @Bind(R.id.v_control)
    private ControlView controlView;
    @Bind(R.id.v_compass)
    private CompassView compassView;

    private MainActivityInf mRoot;
    /**
     * Rebuilt on every non-null location fix. It stays null until the first fix, and until then no
     * declination is applied.
     */
    private GeomagneticField geomagneticField;
    /**
     * Ring models for the compass. Index 1 must be a RingModel, because showLookUpDialog replaces
     * its words with the chosen row.
     */
    private List<BaseModelEx> mRingModels;
    /**
     * Eight comma-separated strings, one per row. Each also supplies the Item names for its row,
     * so it must split into at least eight pieces or building mItems throws.
     */
    private String[] mWords;
    /**
     * Item under the pointer, set by calcPointingItem. While it is still null, showAnalyseDialog
     * passes empty text and updateTextLuckyResult shows unlucky.
     */
    private Item mCurItem;
    /**
     * Indexed [row][sector]: mIndex picks the row and the compass rotation picks the sector.
     */
    private Item[][] mItems;
    /**
     * Row of mItems in use. It starts at 0 and changes only through calcIndex after the lookup
     * dialog, which returns 0 to 7.
     */
    private int mIndex;
    /**
     * Last bearing applied to the views, kept so small changes can be skipped.
     */
    private double mSensorBearing;

    /**
     * Person details passed to both dialogs and replaced when the lookup dialog is confirmed.
     */
    private String mName = "Tester";
    private boolean mIsMale = true;
    private String mYear = "2017";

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
        controlView.setVisibility_LeftTop(View.GONE);
        controlView.setVisibility_LeftTopUnder(View.GONE);
        controlView.setVisibility_RightTop(View.GONE);
        controlView.setVisibility_RightBottom1(View.GONE);
        controlView.setVisibility_RightBottom2(View.GONE);
        controlView.setVisibility_LeftBottom1(View.GONE);

        compassView.setListener(compassListener);
        changeUIColor(S.toSemiColor(S.getSettingValue(mContext, R.string.pref_key_compass_color)));

        initDataForAnalysing();

        setupEvent();
    }

    /**
     * Builds mItems from three parallel tables read at the same [row][column]: luckys gives the
     * flag, the split pieces of mWords give the name, and analyseContents gives the text. Rows 0,
     * 1, 6 and 7 share one lucky pattern, and rows 2 to 5 use its inverse.
     */
    private void initDataForAnalysing() {
        mWords = new String[]{
                mContext.getString(R.string.msg_ring_kham),
                mContext.getString(R.string.msg_ring_ly),
                mContext.getString(R.string.msg_ring_caans),
                mContext.getString(R.string.msg_ring_doai),
                mContext.getString(R.string.msg_ring_canf),
                mContext.getString(R.string.msg_ring_khon),
                mContext.getString(R.string.msg_ring_ton),
                mContext.getString(R.string.msg_ring_chan)
        };
        String msgPhucVi = mContext.getString(R.string.msg_content_phuc_vi);
        String msgNguQuy = mContext.getString(R.string.msg_content_ngu_quy);
        String msgThienY = mContext.getString(R.string.msg_content_thien_y);
        String msgSinhKhi = mContext.getString(R.string.msg_content_sinh_khi);
        String msgPhucDuc = mContext.getString(R.string.msg_content_phuc_duc);
        String msgTuyetMenh = mContext.getString(R.string.msg_content_tuyet_menh);
        String msgHoaHai = mContext.getString(R.string.msg_content_hoa_hai);
        String msgLucSat = mContext.getString(R.string.msg_content_luc_sat);

        boolean[][] luckys = {
                {true, false, true, true, true, false, false, false},
                {true, false, true, true, true, false, false, false},
                {false, true, false, false, false, true, true, true},
                {false, true, false, false, false, true, true, true},
                {false, true, false, false, false, true, true, true},
                {false, true, false, false, false, true, true, true},
                {true, false, true, true, true, false, false, false},
                {true, false, true, true, true, false, false, false}
        };

        String[][] names = new String[mWords.length][];
        for (int i = 0; i < names.length; i++) {
            names[i] = mWords[i].split(",");
            // Pieces are trimmed so spaces after the commas in the resource string do not end up
            // in the names.
            for (int j = names[i].length - 1; j >= 0; j--)
                names[i][j] = names[i][j].trim();
        }

        String[][] analyseContents = {
                {msgPhucVi, msgNguQuy, msgThienY, msgSinhKhi, msgPhucDuc, msgTuyetMenh, msgHoaHai, msgLucSat},
                {msgPhucDuc, msgHoaHai, msgSinhKhi, msgThienY, msgPhucVi, msgLucSat, msgNguQuy, msgTuyetMenh},
                {msgNguQuy, msgPhucVi, msgLucSat, msgTuyetMenh, msgHoaHai, msgSinhKhi, msgPhucDuc, msgThienY},
                {msgHoaHai, msgPhucDuc, msgTuyetMenh, msgLucSat, msgNguQuy, msgThienY, msgPhucVi, msgSinhKhi},
                {msgLucSat, msgThienY, msgNguQuy, msgHoaHai, msgTuyetMenh, msgPhucDuc, msgSinhKhi, msgPhucVi},
                {msgTuyetMenh, msgSinhKhi, msgHoaHai, msgNguQuy, msgLucSat, msgPhucVi, msgThienY, msgPhucDuc},
                {msgSinhKhi, msgTuyetMenh, msgPhucDuc, msgPhucVi, msgThienY, msgNguQuy, msgLucSat, msgHoaHai},
                {msgThienY, msgLucSat, msgPhucVi, msgPhucDuc, msgSinhKhi, msgHoaHai, msgTuyetMenh, msgNguQuy}
        };

        // Sized from luckys, so names and analyseContents must have at least as many rows and
        // columns.
        mItems = new Item[luckys.length][luckys[0].length];
        for (int j = 0; j < mItems.length; j++)
            for (int i = 0; i < mItems[j].length; i++)
                mItems[j][i] = new Item(luckys[j][i], names[j][i], analyseContents[j][i]);

    }

    /**
     * Called on start and from onEventBus when the colour setting changes. Besides recolouring the
     * controls, it reloads mRingModels and asks the compass to rebuild its rings from them.
     */
    public void changeUIColor(String semiColor) {
        controlView.changeElemsBackgroundColor(Color.parseColor(semiColor), S.density, true);

        mRingModels = S.loadBatTrachCompass(mContext);
        compassView.rebuildCompassDelayed(mRingModels);

    }

    @Override
    public void onEventBus(Class frag, Object msg, I callback) {
        if (SettingFragment.class.equals(frag)) {
            if (msg == null) return;
            String[] arr = (String[]) msg;
            String key = arr[0];
            String newValue = arr[1];
            if (key.equalsIgnoreCase(mContext.getString(R.string.pref_key_compass_color))) {
                changeUIColor(S.toSemiColor(newValue));
            } else if (key.equalsIgnoreCase(mContext.getString(R.string.pref_key_compass_rotate_speed))) {
                mRoot.getSensorMan().setSensorDelay(MathU.parseInt(newValue));
                // After the new delay is set, the sensor is stopped. It restarts only when the
                // compass is unlocked and in mode 0, the same condition under which
                // onSensorChanged acts.
                mRoot.getSensorMan().stop();
                if (!compassView.isLocked() && compassView.getMode() == 0) {
                    mRoot.getSensorMan().start();
                }
            } else if (key.equalsIgnoreCase(mContext.getString(R.string.pref_key_use_true_north))) {
                // Takes effect on the next reading, but declination is still added only after a
                // GPS fix exists.
                S.useTrueNorth = MathU.parseBoolean(newValue);
            } else if (key.equalsIgnoreCase(mContext.getString(R.string.pref_key_compass_smoothness))) {
                SensorMan.setSmoothAlpha(MathU.parseDouble(newValue));
            }
        }
    }

    /**
     * Recomputes mCurItem, then shows the lucky text on the compass colour or the unlucky text on
     * red. A null item counts as unlucky.
     */
    private void updateTextLuckyResult() {
        calcPointingItem();
        boolean isLucky = mCurItem != null && mCurItem.isLucky;
        controlView.setText_CenterBottom2(isLucky ? R.string.lucky : R.string.unlucky);
        controlView.changeBackgroundColor_CenterBottom2(isLucky ? compassView.getCompassSemiColor() : Color.RED, S.density);
    }

    /**
     * Keeps three things in step: sensor delivery, the lock icon and the compass's own lock flag.
     * Locking stops the sensor and unlocking restarts it.
     */
    public void lockCompass(boolean isLocked) {
        if (isLocked) {
            mRoot.getSensorMan().stop();
        } else {
            mRoot.getSensorMan().start();
        }
        controlView.setIcon_LeftBottom2(isLocked ? R.drawable.ic_lock : R.drawable.ic_unlock);
        compassView.lock(isLocked);
    }

    // Items 1..n cover consecutive 45-degree sectors starting at 22.5; anything else falls to item 0.
    private void calcPointingItem() {
        // An out-of-range row leaves mCurItem as it was.
        if (mIndex < 0 || mIndex >= mItems.length) return;
        Item[] items = mItems[mIndex];
        // Example: a rotation of 100 fails 22.5 to 67.5 (i=1), then matches 67.5 to 112.5 (i=2),
        // so items[2] is chosen. Both ends are inclusive, so a boundary value such as 67.5 goes to
        // the earlier sector. With eight items the last sector checked is 292.5 to 337.5.
        double normalizedRotation = S.makeValidAngle(compassView.getCurMode_CmpRotatedDegrees());
        double begin = 22.5, end = 67.5;
        for (int i = 1, len = items.length; i < len; i++, begin = end, end += 45) {
            if (begin <= normalizedRotation && normalizedRotation <= end) {
                mCurItem = items[i];
                return;
            }
        }
        mCurItem = items[0];
    }

    @Override
    public void setupToolbar() {
        Toolbar toolbar = mRoot.getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> doBack());
        toolbar.setTitle(R.string.bat_trach);
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.toolbar_bat_trach);
        toolbar.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.toolbar_item_analyse:
                showAnalyseDialog();
                break;
            case R.id.toolbar_item_lookup:
                showLookUpDialog();
                break;
        }
        return false;
    }

    private void showAnalyseDialog() {
        // Before any reading mCurItem is null, so the dialog gets empty content.
        String content = mCurItem == null ? "" : mCurItem.analyseContent;
        new BatTrachAnalyseDialog(mContext, mName, mIsMale, mYear, content).show(getFragmentManager());
    }

    private void showLookUpDialog() {
        new LuckyLookupDialog(mContext, mName, mIsMale, mYear)
                .setOkCallback(data -> {
                    if (data == null) return;
                    Object[] arr = (Object[]) data;
                    mName = (String) arr[0];
                    mIsMale = (Boolean) arr[1];
                    mYear = (String) arr[2];

                    // sum of the digits in the year
                    int sum = 0;
                    for (int i = mYear.length() - 1; i >= 0; i--) {
                        char ic = mYear.charAt(i);
                        if (ic >= '0' && ic <= '9')
                            sum += (ic - '0');
                    }
                    // Example: year "1234" gives a digit sum of 10, and 10 % 9 = 1, so a male maps
                    // to row 0 and a female to row 2. Characters that are not digits are skipped,
                    // so an empty year gives a sum of 0.
                    mIndex = calcIndex(sum % 9, mIsMale);
                    // Any exception here is swallowed, for example when mRingModels has fewer than
                    // two entries or index 1 is not a RingModel. The person fields and mIndex then
                    // keep their new values.
                    try {
                        RingModel ringModel = (RingModel) mRingModels.get(1);
                        ringModel.setWords(mWords[mIndex]);
                        compassView.rebuildCompassDelayed(mRingModels);
                        calcPointingItem();
                        updateTextLuckyResult();
                    } catch (Exception e) {
                    }
                })
                .show(getFragmentManager());
    }

    /**
     * Starts the sensor manager first to learn which sensors exist. If res[0] is false the
     * gravity-sensor toast is shown; otherwise, if res[1] is false, the magnetic-sensor toast is
     * shown. The sensor is then stopped again when the compass is locked or not in mode 0. GPS is
     * started only to feed geomagneticField.
     */
    private void setupEvent() {
        mRoot.getSensorMan().register(sensorListener);
        boolean[] res = mRoot.getSensorMan().start();
        if (!res[0]) ViewU.toast(mContext, true, R.string.msg_compass_not_work_well_since_lacks_gra_sensor);
        else if (!res[1]) ViewU.toast(mContext, true, R.string.msg_compass_not_work_well_since_lacks_mag_sensor);
        if (compassView.getMode() != 0 || compassView.isLocked()) {
            mRoot.getSensorMan().stop();
        }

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

    /**
     * Maps a digit-sum remainder from 0 to 8 to a row of mItems, with a separate table for each
     * gender. Any other remainder returns 0. Both tables return only 0 to 7, so mIndex stays
     * inside mItems.
     */
    private int calcIndex(int remainder, boolean isMale) {
        if (isMale) {
            if (remainder == 0) return 5;
            if (remainder == 1) return 0;
            if (remainder == 2) return 1;
            if (remainder == 3) return 2;
            if (remainder == 4) return 3;
            if (remainder == 5) return 4;
            if (remainder == 6) return 5;
            if (remainder == 7) return 6;
            if (remainder == 8) return 7;
        } else {
            if (remainder == 0) return 6;
            if (remainder == 1) return 2;
            if (remainder == 2) return 4;
            if (remainder == 3) return 3;
            if (remainder == 4) return 2;
            if (remainder == 5) return 1;
            if (remainder == 6) return 0;
            if (remainder == 7) return 5;
            if (remainder == 8) return 7;
        }
        return 0;
    }

    /**
     * Only the left-bottom-2 button does anything here; all other callbacks are empty.
     */
    private ControlView.Listener controlListener = new ControlView.Listener() {

        @Override
        public void onLeftBottom2Click() {
            lockCompass(!compassView.isLocked());
            // Reads the lock flag after lockCompass has changed it, so the toast names the new
            // state.
            ViewU.toast(mContext, false, compassView.isLocked() ? R.string.msg_mode_lock_compass : R.string.msg_mode_unlock_compass);
        }

        @Override
        public void onLeftTopClick() {

        }

        @Override
        public void onLeftBottom1Click() {

        }

        @Override
        public void onRightTopClick() {

        }

        @Override
        public void onLeftTopUnderClick() {

        }

        @Override
        public void onCenterBottom1Click() {

        }

        @Override
        public void onCenterBottom2Click() {

        }

        @Override
        public void onCenterTopClick() {

        }

        @Override
        public void onRightBottom1Click() {

        }

        @Override
        public void onRightBottom2Click() {

        }
    };

    private final GpsTracker.Inf locationListener = new GpsTracker.Inf() {

        @Override
        public void onLocationChanged(@Nullable Location location) {
            if (location == null) return;

            float latitude = (float) location.getLatitude();
            float longitude = (float) location.getLongitude();
            float altitude = (float) location.getAltitude();

            // GeomagneticField takes latitude and longitude in degrees, altitude in metres and the
            // current time in milliseconds. Only its declination is used, in onSensorChanged.
            geomagneticField = new GeomagneticField(latitude, longitude, altitude, System.currentTimeMillis());
        }

        @Override
        public void onLastLocationUpdated(@Nullable Location location) {
        }

        @Override
        public void onLocationResult(@Nullable LocationResult result) {
        }
    };

    private SensorMan.Inf sensorListener = new SensorMan.Inf() {
        @Override
        public void onSensorChanged(double degrees) {
            // Readings are ignored while the compass is locked or in any mode other than 0.
            if (compassView.getMode() == 0 && !compassView.isLocked()) {
                degrees = S.makeValidAngle(degrees);
                if (S.useTrueNorth && geomagneticField != null) {
                    // Declination is positive to the east, so adding it turns the magnetic bearing
                    // into a true-north one.
                    degrees += geomagneticField.getDeclination();
                }
                // Readings within 0.5 degrees of the last applied bearing are dropped to cut
                // redraws, compared on the same scale as that bearing.
                if (Math.abs(mSensorBearing - degrees) < 0.5) return;

                // The stored bearing, the compass rotation, the heading text and the lucky label
                // all update from the same corrected value.
                mSensorBearing = degrees;
                compassView.rotate(degrees);
                controlView.updateNorthSouthTextDegrees(degrees);
                updateTextLuckyResult();
            }
        }

        @Override
        public void onSensorAccuracyChanged(int accuracy) {
        }
    };

    private CompassView.Listener compassListener = new CompassView.Listener() {

        @Override
        public void onForceReduceCompassRadius(float gap) {
        }

        @Override
        public void onRotatorElapsed(double elapsedDegrees) {
        }

        @Override
        public void onPointerChanged(double degreesBetweenPointerAndNorth) {
        }
    };


    @Override
    protected int enterAnimationId() {
        return R.anim.enter_right_to_left;
    }

    @Override
    protected int exitAnimationId() {
        return R.anim.exit_right_to_left;
    }

    @Override
    protected int fragContainerId() {
        return R.id.frag_container;
    }

    @Override
    protected int fragLayoutId() {
        return R.layout.frag_container;
    }

    /**
     * One cell of mItems: the lucky flag, a name piece from mWords, and the text shown by the
     * analyse dialog.
     */
    private class Item {
        boolean isLucky;
        String name, analyseContent;

        Item(boolean isLucky, String name, String analyseContent) {
            this.isLucky = isLucky;
            this.name = name;
            this.analyseContent = analyseContent;
        }
    }

}

/*
 * Shows a picture from the camera, the gallery or a map image of a searched location under a
 * compass overlay, with a control bar and a speed bar for turning the compass or the picture.
 * Orientation-sensor readings rotate the compass only in mode 0 while it is unlocked. GPS fixes
 * keep myLocation current and rebuild the geomagnetic field used for the true-north correction.
 * Toolbar items start imports, image filters, mode switching, saving and settings, and event-bus
 * posts from other screens change colour, visibility and a pending compass rebuild. onFront
 * attaches the sensor, GPS and view listeners; onBehind detaches the sensor listener and clears
 * the view listeners, so the two must stay paired.
 */
package compet.gpscompass.fragments.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.FileProvider;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.location.LocationResult;

import common.binder.Bind;
import common.bitmap.BitmapU;
import common.eventbus.EventBus;
import common.gui.BaseFragment;
import common.hardware.SensorMan;
import common.util.I;
import common.util.MathU;
import common.util.ViewU;

import compet.gpscompass.MainActivityInf;
import compet.gpscompass.R;
import compet.gpscompass.asynctask.GetPictureFromLocationTask;
import compet.gpscompass.dialogs.DialogEx;
import compet.gpscompass.dialogs.PleaseWaitDialog;
import compet.gpscompass.dialogs.SettingDialog;
import compet.gpscompass.fragments.page.CompassDetailFragment;
import compet.gpscompass.fragments.page.SaveDataFragment;
import compet.gpscompass.fragments.page.SearchFragment;
import compet.gpscompass.fragments.sub.SubPreferenceFragment;
import compet.gpscompass.other.$;
import compet.gpscompass.other.S;
import compet.gpscompass.other.U;
import compet.gpscompass.views.CompassView;
import compet.gpscompass.views.ControlView;
import compet.gpscompass.views.PhotoView;
import compet.gpscompass.views.SpeedControlView;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import service.location.GpsTracker;
import service.location.LocationEx;

/**
 * The <tt>root</tt> of camera and compass views
 * <p/>
 *
 * <div>
 * <ul>View in this screen:
 * <li>{@link PhotoView}</li>
 * <li>{@link CompassView}</li>
 * <li>{@link ControlView}</li>
 * <li>{@link SpeedControlView}</li>
 * </ul>
 * </div>
 *
 * @see PhotoView
 * @see CompassView
 * @see ControlView
 * @see SpeedControlView
 */
@Bind(R.layout.frag_cmp_on_picture)
public class OnPictureFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {
    /**
     * Holds the loaded picture; the toolbar items and the rotate and zoom controls act on it
     * through setBitmap, rotate, zoom, the filter calls and clear.
     */
    @Bind(R.id.v_picture)
    private PhotoView photoView;
    @Bind(R.id.v_compass)
    private CompassView compassView;
    @Bind(R.id.v_control)
    private ControlView controlView;
    @Bind(R.id.v_speed)
    private SpeedControlView speedView;

    /**
     * Set only by the satellite-import search callback and never reset, so later saves keep using
     * the searched location; save falls back to myLocation only while this is still null.
     */
    private LocationEx locationForSaveData;

    /**
     * Kept as a field because decodeBitmapFromStream must reopen the same content for its second
     * pass; it is cleared after decoding.
     */
    private Uri mGalleryUri;
    /**
     * Written by createImageFile before the camera starts and read once the camera reports
     * RESULT_OK; decodeBitmapFromPhotoPath nulls it after use.
     */
    private String mPhotoPath;

    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result.
     */
    private static final int REQUEST_TAKE_PICTURE_CODE = 100;
    private static final int REQUEST_GALLERY_CODE = 101;

    /**
     * Null until the first onLocationChanged fix; while null, onSensorChanged applies no
     * declination even when true north is on.
     */
    private GeomagneticField geomagneticField;
    /**
     * Last bearing pushed to the views, starting at 0; onSensorChanged skips readings that differ
     * from it by less than half a degree.
     */
    private double sensorBearing;
    /**
     * The hosting activity, cast in onCreate; an activity that does not implement MainActivityInf
     * makes the cast throw ClassCastException.
     */
    private MainActivityInf mRoot;
    /**
     * When true, the rotator and the speed buttons turn the picture instead of the compass; the
     * LeftBottom1 button flips it.
     */
    private boolean mIsRotatePicture = false;
    /**
     * Raised by event-bus posts from the library and compass-detail screens and consumed on the
     * next onFront, so the rebuild runs once the screen is visible again.
     */
    private boolean mIsRebuildCompass;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken here, before onViewCreated, because setupToolbar and setupEvent both need mRoot.
        mRoot = (MainActivityInf) getActivity();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar belongs to the activity, so every entry into this screen has to reconfigure
        // it.
        setupToolbar();

        // Caching lets onFront reuse the drawn compass through tryUseCachedCompassBitmap instead
        // of redrawing it.
        compassView.enableCacheCompassBitmap(true);
        compassView.setListener(compassListener);
        controlView.setListener(controlListener);
        speedView.setListener(speedListener);

        // The rotator starts hidden; effectSetting, which runs next, may show it again from the
        // show-handler preference.
        compassView.showRotator(false);
        controlView.setVisibility_LeftTop(View.GONE);
        controlView.setVisibility_RightTop(View.GONE);
        controlView.setVisibility_CenterBottom2(View.GONE);
        controlView.setVisibility_LeftTopUnder(View.GONE);
        controlView.setVisibility_LeftBottom1(View.GONE);

        // The eye icon starts in step with the pointer state, which onRightTopClick later toggles.
        controlView.setIcon_RightTop(compassView.isShowPointer()
                ? R.drawable.ic_visibility_on
                : R.drawable.ic_visibility_off);
        // The compass starts unlocked; lockCompass swaps this icon between lock and unlock.
        controlView.setIcon_LeftBottom2(R.drawable.ic_unlock);
        controlView.setIcon_LeftTop(compassView.isShow24PointerLines() ? R.drawable.ic_light_on : R.drawable.ic_light_off);

        // effect setting
        effectSetting();

        // register event
        setupEvent();
    }

    /**
     * Effect with settings
     */
    private void effectSetting() {
        // setting color
        String colorStr = S.toSemiColor(S.getSettingValue(mContext, R.string.pref_key_compass_color));
        // Color.parseColor throws IllegalArgumentException when the stored preference is not a
        // colour string it accepts.
        int color = Color.parseColor(colorStr);
        controlView.changeElemsBackgroundColor(color, S.density, true);
        // Rebuilt with the saved ring models so the compass takes the new colour.
        compassView.rebuildCompassDelayed(S.loadRingModels());

        // When the select-compass preference is on, the compass stops passing touches on and
        // handles them itself; when it is off, touches go through it.
        compassView.setShouldPassTouchEvent(!MathU.parseBoolean(S.getSettingValue(mContext, R.string.pref_key_picture_select_compass)));
        compassView.setVisibility(MathU.parseBoolean(S.getSettingValue(mContext, R.string.pref_key_picture_show_compass))
                ? View.VISIBLE
                : View.GONE);
        // A single preference drives both the rotator and the pointer, and onEventBus keeps the
        // same pairing.
        boolean showHandler = MathU.parseBoolean(S.getSettingValue(mContext, R.string.pref_key_picture_show_handler));
        compassView.showRotator(showHandler);
        compassView.showPointer(showHandler);
        compassView.show24PointerLines(MathU.parseBoolean(S.getSettingValue(mContext, R.string.pref_key_picture_show_24divider)));
        controlView.setVisibility(MathU.parseBoolean(S.getSettingValue(mContext, R.string.pref_key_picture_show_control))
                ? View.VISIBLE
                : View.GONE);
        speedView.setVisibility(MathU.parseBoolean(S.getSettingValue(mContext, R.string.pref_key_picture_show_navigator))
                ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Change color of compass & information boxes
     *
     * @param colorWithAlpha color to change
     */
    public void changeUIColor(String colorWithAlpha) {
        // Callers pass a colour that is already converted; onEventBus runs the preference value
        // through S.toSemiColor first.
        int color = Color.parseColor(colorWithAlpha);
        controlView.changeElemsBackgroundColor(color, S.density, true);
        compassView.rebuildCompassDelayed(S.loadRingModels());
    }

    @Override
    public void setupToolbar() {
        // The menu is cleared before inflating so items left by other screens sharing this toolbar
        // do not pile up.
        Toolbar toolbar = mRoot.getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> doBack());
        toolbar.setTitle(R.string.on_picture);
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.toolbar_on_picture);
        toolbar.setOnMenuItemClickListener(this);
        // The measure-method icon is looked up by compass mode, so S.onPictureIcons needs an entry
        // for every mode switchNextMode can return.
        toolbar.getMenu()
                .findItem(R.id.toolbar_item_measure_method)
                .setIcon(U.getResourceId(S.onPictureIcons[compassView.getMode()], R.drawable.class));
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every branch falls through to the final return false, so a click is never reported as
        // consumed.
        switch (item.getItemId()) {
            case R.id.toolbar_item_import_from_satellite:
                // Users without the pro flag get the upgrade prompt and no search fragment.
                if (!S.isPro) {
                    mRoot.upgrade();
                    break;
                }

                // search data
                SearchFragment searchFrag = SearchFragment.newInstance();
                // The search returns a LocationEx, or null when nothing was chosen, in which case
                // nothing changes.
                searchFrag.setOnBackListener((isSaved, retData) -> {
                    LocationEx loc = (LocationEx) retData;
                    if (loc == null) {
                        return;
                    }
                    locationForSaveData = loc;
                    String mapType;
                    // Maps the preference number to a map style name: 1 and any unknown value give
                    // roadmap, 2 satellite, 3 terrain, 4 hybrid; a stored "3" gives "terrain".
                    switch (MathU.parseInt(S.getSettingValue(mContext, R.string.pref_key_map_type))) {
                        case 4:
                            mapType = "hybrid";
                            break;
                        case 2:
                            mapType = "satellite";
                            break;
                        case 3:
                            mapType = "terrain";
                            break;
                        case 1:
                        default:
                            mapType = "roadmap";
                            break;
                    }

                    // The wait dialog stays up until the map-image task reports back.
                    PleaseWaitDialog waitDialog = PleaseWaitDialog.newInstance(R.string.msg_searching_address);
                    waitDialog.show(getFragmentManager());
                    // load map picture of the location
                    new GetPictureFromLocationTask(mContext, locationForSaveData.latLng, mapType, bitmap -> {
                        // The task hands back a plain object, which is cast to Bitmap before it
                        // goes to the picture view.
                        waitDialog.dismiss();
                        photoView.setBitmap((Bitmap) bitmap);
                    }).execute();
                });
                searchFrag.show(this);

                break;
            case R.id.toolbar_item_import_from_camera:
                // Create new Intent object with 'ACTION_IMAGE_CAPTURE' action
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Continue only if the File was successfully created.
                File photoFile = null;
                // Any failure while creating the file is swallowed, leaving photoFile null, so the
                // camera is not launched and no message is shown.
                try {
                    photoFile = createImageFile();
                } catch (Exception ignored) {
                }
                if (photoFile != null) {
                    // getUriForFile
                    Uri photoURI = FileProvider.getUriForFile(mContext, mContext.getPackageName(), photoFile);
                    // With EXTRA_OUTPUT the camera app writes the image into that file instead of
                    // returning it in the result intent, which is why the result is decoded from
                    // mPhotoPath.
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(captureIntent, REQUEST_TAKE_PICTURE_CODE);
                }
                break;
            case R.id.toolbar_item_import_from_gallery:
                // Running choose picture from gallery
                Intent galleryIntent = new Intent();
                // GET_CONTENT with the openable category asks for a content URI that can be opened
                // as a stream in onActivityResult.
                galleryIntent.setType("image/*"); // set intent type to image
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(galleryIntent, REQUEST_GALLERY_CODE);
                break;
            case R.id.toolbar_item_revert_picture:
                photoView.convertToOriginal();
                break;
            case R.id.toolbar_item_convert_to_grayscale:
                // Each filter gets its own wait dialog, dismissed from the filter's completion
                // callback.
                final PleaseWaitDialog grayscaleWaitDialog = PleaseWaitDialog.newInstance(R.string.msg_processing);
                grayscaleWaitDialog.show(getFragmentManager());

                photoView.convertToGrayscale(obj -> grayscaleWaitDialog.dismiss());
                break;
            case R.id.toolbar_item_detect_edge:
                final PleaseWaitDialog detectEdgeWaitDialog = PleaseWaitDialog.newInstance(R.string.msg_processing);
                detectEdgeWaitDialog.show(getFragmentManager());

                photoView.detectEdgeAsync(obj -> detectEdgeWaitDialog.dismiss());
                break;
            case R.id.toolbar_item_delete_picture:
                photoView.clear();
                break;
            case R.id.toolbar_item_measure_method:
                onToolbarMeasureMethodClick(item);
                break;
            case R.id.toolbar_item_save_data:
                // With no searched location this saves myLocation, which holds the latest GPS fix,
                // or a default LocationEx if no fix has arrived yet.
                if (locationForSaveData == null) {
                    locationForSaveData = myLocation;
                }
                // The compass reading is captured when the save fragment opens, not when the user
                // confirms.
                SaveDataFragment fragment = SaveDataFragment.newInstance(locationForSaveData, compassView.getCurrentInfo());
                fragment.setOnBackListener((isSaved, retData) -> {
                    if (!isSaved)
                        return;

                    // Posted only after a confirmed save so other screens can reload saved data.
                    EventBus.getIns().post(OnPictureFragment.class, $.SAVED_DATA_ON_DISK_CHANGED);
                    // The snackbar's open action switches the activity to the saved-data tab.
                    ViewU.showSnack(mView, R.string.msg_saved_current_info, R.string.open, $.SNACK_TIME_NORMAL, new I() {
                        @Override
                        public void run(Object data) {
                            mRoot.setSelectedTab(SavedDataFragment.class);
                        }
                    }, null);
                });

                fragment.show(this);
                break;
            case R.id.toolbar_item_settings:
                // Opens a two-tab settings dialog; preference changes posted by
                // SubPreferenceFragment are applied in onEventBus.
                SettingDialog.newInstance(
                        new int[]{
                                R.string.compass,
                                R.string.others},
                        new Fragment[]{
                                SubPreferenceFragment.newInstance(R.xml.pref_on_picture_settings_compass),
                                SubPreferenceFragment.newInstance(R.xml.pref_on_picture_settings_others)})
                        .show(getFragmentManager());
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Select compass's mode: <tt>Orientation, Angle and Compass</tt>
     */
    public void onToolbarMeasureMethodClick(MenuItem item) {
        // switchNextMode advances the compass mode; only modes 0, 1 and 2 get work below, and any
        // other value changes only the icon and the north-south text.
        int nextMode = compassView.switchNextMode();
        item.setIcon(U.getResourceId(S.onPictureIcons[nextMode], R.drawable.class));

        // Read after the switch, so this is the rotation stored for the new mode, reapplied below
        // so the compass, the text and the speed bar agree.
        double degrees = compassView.getCurMode_CmpRotatedDegrees();
        controlView.updateNorthSouthTextDegrees(degrees);
        switch (nextMode) {
            case 0: // sensor-driven compass
                // Mode 0 is the only mode that restarts the sensors; it shows the lock button and
                // hides the pointer readout and the picture/compass toggle.
                mRoot.getSensorMan().start();
                controlView.setVisibility_LeftTopUnder(View.GONE);
                controlView.setVisibility_LeftBottom1(View.GONE);
                controlView.setVisibility_LeftBottom2(View.VISIBLE);
                // rotate compass to user-specified position
                rotateCompass(degrees);
                // rotate sensor's views
                speedView.setDegreesInfo(compassView.getCurMode_CmpRotatedDegrees());
                break;
            case 1:
                // Mode 1 stops the sensors and shows the picture/compass toggle, with an icon that
                // follows the current rotate-picture flag.
                mRoot.getSensorMan().stop();
                controlView.setVisibility_LeftBottom1(View.VISIBLE);
                controlView.setVisibility_LeftBottom2(View.GONE);
                controlView.setIcon_LeftBottom1(mIsRotatePicture ? R.drawable.ic_picture : R.drawable.ic_compass);
                // rotate compass to user-specified position
                rotateCompass(degrees);
                // rotate sensor's views
                speedView.setDegreesInfo(compassView.getCurMode_CmpRotatedDegrees());
                break;
            case 2: // pointer mode
                // Mode 2 only shows the pointer readout, so sensor state and the bottom buttons
                // stay as the previous mode left them.
                controlView.setVisibility_LeftTopUnder(View.VISIBLE);

                controlView.setText_LeftTopUnder(compassView.calcPointerDegreesOnRotatedCompass());
                // rotate compass to user-specified position
                rotateCompass(degrees);
                // rotate sensor's views
                speedView.setDegreesInfo(compassView.getCurMode_CmpRotatedDegrees());
                break;
            default:
                break;
        }
    }

    private File createImageFile() throws Exception {
        // The timestamp is formatted in S.numberFormatLocale; createTempFile appends its own
        // unique digits and the ".jpg" suffix to this prefix.
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", S.numberFormatLocale).format(new Date()) + "_";
        // Photos go to the app's own external pictures folder, which must be the folder the
        // FileProvider configuration exposes for getUriForFile to work.
        File storageDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        // remember the path to decode the captured photo later
        mPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result intent is ignored for camera results because the image was written to
        // mPhotoPath.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_TAKE_PICTURE_CODE) {
            try {
                Bitmap photoBitmap = decodeBitmapFromPhotoPath();
                // A null bitmap from a failed decode leaves the current picture unchanged and
                // shows no message.
                if (photoBitmap != null) {
                    photoView.setBitmap(photoBitmap);
                }
            } catch (Exception e) {
                ViewU.toast(mContext, false, R.string.msg_couldnot_obtain_image);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_GALLERY_CODE) {
            try {
                // A null result intent or URI throws here and is reported through the same toast
                // as a decode failure.
                mGalleryUri = data.getData();
                // This stream is consumed and closed by the bounds pass in decodeBitmapFromStream.
                InputStream is = mContext.getContentResolver().openInputStream(mGalleryUri);
                Bitmap photoBitmap = decodeBitmapFromStream(is);
                if (photoBitmap != null) {
                    photoView.setBitmap(photoBitmap);
                }
            } catch (Exception e) {
                ViewU.toast(mContext, false, R.string.msg_couldnot_obtain_image);
            }
        }
    }

    /**
     * Sample size which keeps the decoded bitmap at roughly 1,000,000 pixels at most.
     *
     * @return scale factor to divide the original <tt>width</tt> & <tt>height</tt> of a bitmap
     */
    private int calcScaleFactor(long photoW, long photoH) {
        // Integer division then square root: 12,000,000 pixels gives 12, root about 3.46, rounded
        // to 3; 1,999,999 pixels gives 1 and decodes at full size.
        long totalPixels = photoW * photoH;
        final long totalReqPixelsCap = 1000000L;

        int scaleFactor = 1;
        // A failed bounds pass reports -1 for both sides, giving a product of 1 and so a factor of
        // 1.
        if (totalPixels > totalReqPixelsCap) {
            scaleFactor = (int) Math.round(Math.sqrt(totalPixels / totalReqPixelsCap));
        }
        return scaleFactor;
    }

    private Bitmap decodeBitmapFromPhotoPath() throws Exception {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mPhotoPath, bmOptions);

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = calcScaleFactor(bmOptions.outWidth, bmOptions.outHeight);
        bmOptions.inPurgeable = true; // just bitmap's data.

        Bitmap photoBitmap = BitmapFactory.decodeFile(mPhotoPath, bmOptions);
        // Cleared so a later camera result cannot decode a stale file.
        mPhotoPath = null;
        return photoBitmap;
    }

    private Bitmap decodeBitmapFromStream(InputStream stream) throws Exception {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        // The bounds pass reads the stream through, so it is closed and the content reopened from
        // mGalleryUri before the real decode.
        BitmapFactory.decodeStream(stream, null, bmOptions);

        stream.close();
        // If the content cannot be reopened, the exception reaches the caller's catch and the user
        // sees the couldn't-obtain-image toast.
        stream = mContext.getContentResolver().openInputStream(mGalleryUri);

        // decode to fit the screen
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = calcScaleFactor(bmOptions.outWidth, bmOptions.outHeight);
        bmOptions.inPurgeable = true; // just bitmap's data.
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, bmOptions);
        stream.close();

        // Cleared so the field only lives for the length of one decode.
        mGalleryUri = null;
        return bitmap;
    }

    /**
     * Make deal to interface
     */
    private void setupEvent() {
        // The listener is registered before start so the first readings are delivered.
        mRoot.getSensorMan().register(sensorListener);
        // Index 0 reports the gravity sensor and index 1 the magnetic one; when gravity is missing
        // only that toast is shown.
        boolean[] sensorsOk = mRoot.getSensorMan().start();
        if (!sensorsOk[0]) {
            ViewU.toast(mContext, true, R.string.msg_compass_not_work_well_since_lacks_gra_sensor);
        } else {
            if (!sensorsOk[1]) {
                ViewU.toast(mContext, true, R.string.msg_compass_not_work_well_since_lacks_mag_sensor);
            }
        }
        // Sensors are started once to check what is available, then stopped again unless the
        // compass is in mode 0 and unlocked.
        if (compassView.getMode() != 0 || compassView.isLocked()) {
            mRoot.getSensorMan().stop();
        }

        // starting service
        mRoot.getGpsTracker().register(locationListener);
        // Runs on every onFront as well, and onBehind does not detach the GPS listener.
        mRoot.getGpsTracker().start();
        // Reattaches the view listeners that onBehind clears.
        compassView.setListener(compassListener);
        controlView.setListener(controlListener);
        speedView.setListener(speedListener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onFront() {
        super.onFront();

        // set menu item which is checked
        mRoot.setMenuItemChecked(this);

        // register event
        setupEvent();

        // The cached bitmap is tried first; a pending rebuild flag then forces a fresh compass
        // from the ring models.
        compassView.tryUseCachedCompassBitmap();
        if (mIsRebuildCompass) {
            mIsRebuildCompass = false;
            compassView.rebuildCompassDelayed(S.loadRingModels());
        }
    }

    @Override
    public void onBehind() {
        super.onBehind();

        // unregister event
        mRoot.getSensorMan().unregister(sensorListener);
        // Sensors stop while the screen is hidden, and clearing the view listeners ignores touches
        // meant for it.
        mRoot.getSensorMan().stop();
        compassView.setListener(null);
        controlView.setListener(null);
        speedView.setListener(null);
    }

    //---------------------------------------------------------------------------------------------------------------------------
    //Events of sensor (sensor, location)
    //---------------------------------------------------------------------------------------------------------------------------

    public LocationEx myLocation = new LocationEx();
    private final GpsTracker.Inf locationListener = new GpsTracker.Inf() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // The loop keeps the location with the smallest getAccuracy value. On Android that
            // value is a radius in metres, so the smallest is the most accurate fix.
            float bestAccuracy = Float.MAX_VALUE;
            // An empty batch, or one where no fix reports an accuracy below Float.MAX_VALUE,
            // leaves bestResult null and myLocation unchanged.
            Location bestResult = null;
            for (Location loc : locationResult.getLocations()) {
                if (loc.getAccuracy() < bestAccuracy) {
                    bestAccuracy = loc.getAccuracy();
                    bestResult = loc;
                }
            }

            if (bestResult != null) {
                myLocation.updateLocation(bestResult);
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location == null)
                return;

            // GeomagneticField takes float coordinates and altitude in metres; narrowing the
            // doubles loses precision far below what the declination needs.
            float lat = (float) location.getLatitude();
            float lng = (float) location.getLongitude();
            float alt = (float) location.getAltitude();
            // Declination depends on position and time, so it is recomputed on each fix with the
            // current clock.
            geomagneticField = new GeomagneticField(lat, lng, alt, System.currentTimeMillis());

            myLocation.updateLocation(location);
        }

        @Override
        public void onLastLocationUpdated(Location lastLocation) {
            // The last known location can be null before the device has any fix.
            if (lastLocation != null) {
                myLocation.updateLocation(lastLocation);
            }
        }
    };

    private final SensorMan.Inf sensorListener = new SensorMan.Inf() {
        @Override
        public void onSensorAccuracyChanged(int accuracy) { }

        @Override
        public void onSensorChanged(double degrees) {
            // only working on sensor-driven mode && "UNLOCK"
            if (compassView.getMode() != 0 || compassView.isLocked()) {
                return;
            }
            // Declination is added to the adjusted magnetic bearing: a reading of 90 with a
            // declination of -5 gives a true bearing of 85.
            double adjustDegrees = S.makeValidAngle(degrees);
            if (S.useTrueNorth && geomagneticField != null) {
                adjustDegrees += geomagneticField.getDeclination();
            }
            // prevent to update view many times
            if (Math.abs(sensorBearing - adjustDegrees) < 0.5) {
                return;
            }
            sensorBearing = adjustDegrees;
            // compass
            rotateCompass(adjustDegrees);
            // information box
            controlView.updateNorthSouthTextDegrees(adjustDegrees);
            speedView.setDegreesInfo(adjustDegrees);
        }
    };

    private final CompassView.Listener compassListener = new CompassView.Listener() {
        @Override
        public void onRotatorElapsed(double degrees) {
            // The rotator reports a change in degrees, as the compass branch adds it to the
            // current rotation; in rotate-picture mode the same value goes to the picture.
            if (mIsRotatePicture) {
                photoView.rotate((float) degrees);
            } else {
                // Adding the change to the current mode's rotation and passing it through
                // S.makeValidAngle before the compass and the north-south text are updated.
                double fixed = compassView.getCurMode_CmpRotatedDegrees() + degrees;
                fixed = S.makeValidAngle(fixed);
                rotateCompass(fixed);
                // change north-south text
                controlView.updateNorthSouthTextDegrees(fixed);
            }
        }

        @Override
        public void onPointerChanged(double degrees) {
            // The pointer readout is recomputed from the rotated compass on every pointer move.
            controlView.setText_LeftTopUnder(compassView.calcPointerDegreesOnRotatedCompass());
        }

        // The radius is not used; the dialog offers to open the library tab to change the compass
        // decorations.
        @Override
        public void onForceReduceCompassRadius(float radius) {
            // show dialog
            new DialogEx()
                    .setTitle(R.string.warning)
                    .setMessage(R.string.msg_not_enough_space_to_decorate)
                    .setCancelButton(R.string.close, null)
                    .setOkButton(R.string.fix, dialog -> {
                        mRoot.setSelectedTab(LibraryFragment.class);
                    }).show(getFragmentManager());
        }
    };

    //---------------------------------------------------------------------------------------------------------------------------
    //Events of controlView
    //---------------------------------------------------------------------------------------------------------------------------

    private final ControlView.Listener controlListener = new ControlView.Listener() {
        @Override
        public void onCenterTopClick() {
        }

        @Override
        public void onLeftTopClick() {
            // Toggles the 24 dividing lines and sets the light icon from the view's new state.
            compassView.show24PointerLines(!compassView.isShow24PointerLines());
            controlView.setIcon_LeftTop(compassView.isShow24PointerLines() ? R.drawable.ic_light_on : R.drawable.ic_light_off);
        }

        @Override
        public void onRightTopClick() {
            // Only mode 2 lets the pointer be shown or hidden; in other modes this button does
            // nothing.
            if (compassView.getMode() == 2) {
                boolean isShowPointer = !compassView.isShowPointer();

                ViewU.toast(mContext, false,
                        isShowPointer
                                ? R.string.msg_mode_show_handler
                                : R.string.msg_mode_hide_handler);
                controlView.setIcon_RightTop(isShowPointer
                        ? R.drawable.ic_visibility_on
                        : R.drawable.ic_visibility_off);

                compassView.showPointer(isShowPointer);
            }
        }

        @Override
        public void onCenterBottom1Click() {
        }

        @Override
        public void onCenterBottom2Click() {
        }

        @Override
        public void onRightBottom1Click() {
            // RightBottom1 zooms in with true and RightBottom2 zooms out with false.
            photoView.zoom(true);
        }

        @Override
        public void onRightBottom2Click() {
            photoView.zoom(false);
        }

        @Override
        public void onLeftBottom1Click() {
            // Only flips the target; the next rotator move or speed click uses it.
            mIsRotatePicture = !mIsRotatePicture;
            ViewU.toast(mContext, false,
                    mIsRotatePicture
                            ? R.string.msg_mode_rotate_picture
                            : R.string.msg_mode_rotate_compass);
            controlView.setIcon_LeftBottom1(mIsRotatePicture ? R.drawable.ic_picture : R.drawable.ic_compass);
        }

        @Override
        public void onLeftBottom2Click() {
            // The lock state is read back from the compass view, so lockCompass always receives
            // the opposite of it.
            lockCompass(!compassView.isLocked());
        }

        @Override
        public void onLeftTopUnderClick() {
        }
    };

    /**
     * Left buttons add and right buttons subtract degrees per click: 0.75 for fast, 0.05 for
     * normal.
     */
    private SpeedControlView.Inf speedListener = new SpeedControlView.Inf() {
        @Override
        public void onFastLeft() {
            updateWhenSpeedChanged(0.75f);
        }

        @Override
        public void onNormalLeft() {
            updateWhenSpeedChanged(0.05f);
        }

        @Override
        public void onNormalRight() {
            updateWhenSpeedChanged(-0.05f);
        }

        @Override
        public void onFastRight() {
            updateWhenSpeedChanged(-0.75f);
        }
    };

    /**
     * Updated when click speed controller
     *
     * @param speed is sum degrees
     */
    private void updateWhenSpeedChanged(float speed) {
        // In mode 0 the sensors own the compass bearing, so the speed buttons turn the picture
        // there as well as in rotate-picture mode.
        if (mIsRotatePicture || compassView.getMode() == 0) {
            photoView.rotate(speed);
            return;
        }

        // Current 10.0 with a normal-right click gives 9.95; unlike the rotator path, no
        // S.makeValidAngle is applied here.
        double fixed = compassView.getCurMode_CmpRotatedDegrees() + speed;
        rotateCompass(fixed);
        // Read back from the compass view instead of reusing fixed, so the displays show the value
        // the view holds after rotate.
        double degrees = compassView.getCurMode_CmpRotatedDegrees();

        // speed changer and north-south values
        speedView.setDegreesInfo(degrees);
        controlView.updateNorthSouthTextDegrees(degrees);
        // The pointer readout only exists in mode 2, so it is refreshed only there.
        if (compassView.getMode() == 2) {
            controlView.setText_LeftTopUnder(compassView.calcPointerDegreesOnRotatedCompass());
        }
    }

    /**
     * Rotate compass to specified position
     *
     * @param degrees position to point north
     */
    private void rotateCompass(double degrees) {
        // Every compass rotation also updates the speed bar, keeping its degree display in step
        // with the compass.
        compassView.rotate(degrees);
        speedView.setDegreesInfo(degrees);
    }

    @Override
    public void onEventBus(Class invoker, Object data, I doneCallback) {
        // Dispatches on the class that posted the event; data carries a key and value pair or a
        // rebuild marker depending on the sender.
        if (SettingFragment.class.equals(invoker)) {
            if (data == null) {
                return;
            }
            // Data from the settings screen must be a String array holding the key then the value,
            // or the cast throws.
            String[] keyVal = (String[]) data;
            String key = keyVal[0];
            String val = keyVal[1];
            // The colour key is compared ignoring case, unlike the picture-preference keys below.
            if (key.equalsIgnoreCase(mContext.getString(R.string.pref_key_compass_color))) {
                // change color of compass view
                changeUIColor(S.toSemiColor(val));
            }
        } else if (LibraryFragment.class.equals(invoker)) {
            // Only raises the flag; the rebuild waits for onFront.
            if ($.REBUILD_COMPASS.equals(data)) {
                mIsRebuildCompass = true;
            }
        } else if (CompassDetailFragment.class.equals(invoker)) {
            if ($.REBUILD_COMPASS.equals(data)) {
                mIsRebuildCompass = true;
            }
        } else if (SubPreferenceFragment.class.equals(invoker)) {
            if (data == null) {
                return;
            }
            String[] keyVal = (String[]) data;
            String key = keyVal[0];
            // Every key handled in this branch is a boolean preference, so the value is parsed
            // once up front.
            boolean val = MathU.parseBoolean(keyVal[1]);

            // The toast tells the user whether touches now go to the compass or to what lies
            // beneath it.
            if (mContext.getString(R.string.pref_key_picture_select_compass).equals(key)) {
                compassView.setShouldPassTouchEvent(!val);
                ViewU.toast(mContext, false, val ? R.string.msg_mode_control_compass : R.string.msg_mode_control_map);
            } else if (mContext.getString(R.string.pref_key_picture_show_compass).equals(key)) {
                compassView.setVisibility(val ? View.VISIBLE : View.GONE);
            } else if (mContext.getString(R.string.pref_key_picture_show_handler).equals(key)) {
                compassView.showRotator(val);
                compassView.showPointer(val);
            } else if (mContext.getString(R.string.pref_key_picture_show_24divider).equals(key)) {
                compassView.show24PointerLines(val);
            } else if (mContext.getString(R.string.pref_key_picture_show_control).equals(key)) {
                controlView.setVisibility(val ? View.VISIBLE : View.GONE);
            } else if (mContext.getString(R.string.pref_key_picture_show_navigator).equals(key)) {
                speedView.setVisibility(val ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Resource ids handed to BaseFragment for this screen's container, layout and transition
     * animations.
     */
    @Override
    protected int fragContainerId() {
        return R.id.frag_container;
    }

    @Override
    protected int fragLayoutId() {
        return R.layout.frag_container;
    }

    @Override
    protected int enterAnimationId() {
        return R.anim.enter_right_to_left;
    }

    @Override
    protected int exitAnimationId() {
        return R.anim.exit_right_to_left;
    }

    @Override
    public int menuId() {
        return R.id.navi_item_on_picture;
    }

    /**
     * Locking stops the sensors so the compass holds its bearing; unlocking restarts them in any
     * mode, though onSensorChanged still ignores readings outside mode 0.
     */
    public void lockCompass(boolean isLocked) {
        // change state of sensors
        if (isLocked) {
            mRoot.getSensorMan().stop();
            controlView.setIcon_LeftBottom2(R.drawable.ic_lock);

            compassView.lock(true);
        } else {
            mRoot.getSensorMan().start();
            controlView.setIcon_LeftBottom2(R.drawable.ic_unlock);

            compassView.lock(false);
        }
    }

    /**
     * Must run after layout: a zero width or height makes Bitmap.createBitmap throw
     * IllegalArgumentException; a null callback returns before anything is allocated.
     */
    public void getViewBitmap(I doneCallback) {
        if (doneCallback == null) {
            return;
        }
        int width = mView.getWidth();
        int height = mView.getHeight();

        // create bitmap screen capture
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(mContext.getResources().getColor(R.color.semi_transparent));

        // Draw order sets the stacking: picture first, then compass, then controls; the speed bar
        // is not drawn.
        photoView.draw(canvas);
        compassView.draw(canvas);
        controlView.draw(canvas);

        // A right shift by one halves each side, so a 1080 by 1920 view gives 540 by 960 and an
        // odd 1081 gives 540.
        doneCallback.run(BitmapU.scale(bitmap, width >> 1, height >> 1));
    }
}

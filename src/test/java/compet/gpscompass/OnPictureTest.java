/*
 * Robolectric tests that drive the on-picture page through its toolbar menu, compass buttons and
 * settings dialog, and check the results by drawing views into bitmaps and reading pixels. setUp
 * registers compass sensors, starts the activity, picks the on-picture drawer item and keeps the
 * shown fragment in a field, and tearDown finishes it. A picture reaches the page the way a user's
 * pick would: the test reads the intent the app started, writes a PNG where the app can read it
 * and returns the result. The helpers idle the main looper after each action, so every assertion
 * sees settled state.
 */
package compet.gpscompass;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import common.bitmap.BitmapU;
import common.gui.BaseDialog;

import compet.gpscompass.database.SavedDataManager;
import compet.gpscompass.fragments.base.OnPictureFragment;
import compet.gpscompass.fragments.page.SaveDataFragment;
import compet.gpscompass.other.S;
import compet.gpscompass.views.CompassView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static compet.gpscompass.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10, On picture: importing, filtering and deleting the picture, the compass controls, the settings dialog,
 * saving a reading and the pro-only satellite import; with the rules these rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnPictureTest {
    /**
     * Set anew by setUp for each test.
     */
    private MainActivity activity;
    /**
     * view() looks up ids in this fragment's view, so it must be the fragment shown after the
     * drawer pick.
     */
    private OnPictureFragment page;

    @Before
    public void setUp() {
        // AsyncTasks (grayscale, edges) run at once; their results are posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The sensors are added before start(), so they already exist when the activity is
        // created.
        addCompassSensors();
        activity = start();
        pickDrawerItem(activity, R.id.navi_item_on_picture);
        // The cast fails if the drawer pick did not leave the on-picture page as the shown
        // fragment.
        page = (OnPictureFragment) leaf(activity);
    }

    @After
    public void tearDown() {
        finish();
    }

    @Test
    public void importFilterAndDeletePicture() throws Exception {
        View photo = view(R.id.v_picture);
        importPicture(Color.rgb(200, 40, 40));
        // The picture is flat, so the pixel at the view's centre has the imported colour.
        assertEquals(Color.rgb(200, 40, 40), centre(photo));

        menu(activity, R.id.toolbar_item_convert_to_grayscale);
        // Worked: 0.299 * 200 + 0.587 * 40 + 0.114 * 40 = 59.8 + 23.48 + 4.56 = 87.84, rounded to
        // 88.
        assertEquals(Color.rgb(88, 88, 88), centre(photo));
        // a flat picture has no edges: white inside
        menu(activity, R.id.toolbar_item_detect_edge);
        assertEquals(Color.WHITE, centre(photo));
        // After both filters, revert brings back the colour that was imported.
        menu(activity, R.id.toolbar_item_revert_picture);
        assertEquals(Color.rgb(200, 40, 40), centre(photo));
        menu(activity, R.id.toolbar_item_delete_picture);
        // A pixel of 0 is fully transparent, so nothing is drawn at the centre once the picture is
        // deleted.
        assertEquals(0, centre(photo));

        // camera: the photo is written where the intent says, then decoded from there
        menu(activity, R.id.toolbar_item_import_from_camera);
        // The request holds the intent that the menu item started, and the test answers that
        // intent.
        ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.getAction());
        Uri output = req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The PNG goes through the content resolver to the URI the app put in EXTRA_OUTPUT; the
        // result below carries no data intent, so the app must read it from there.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            picture(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, null);
        // Runs the posted decode, so the centre pixel shows the new picture.
        idle();
        assertEquals(Color.BLUE, centre(photo));

        // two fingers down, the first lifts: the one left drags the picture away
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
        // The pointer index 1 is shifted into the action; ids 0 and 1 now stand at x 0 and x 100.
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 0, 1));
        // With no index bits the lifted pointer is index 0, id 0; id 1 stays down.
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, 0, 1));
        // Only id 1 is left, now at x 5000 + 100 = 5100, a drag of 5000 px from x 100.
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5000, 1));
        assertEquals(0, centre(photo));
    }

    /** A touch by the given pointer ids; pointer n stands at (dx + 100 n, 10). */
    private static MotionEvent touch(int action, float dx, int... ids) {
        // Each x comes from the pointer id, not the array index, so a pointer keeps its place
        // across events.
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = ids[i];
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = dx + 100 * ids[i];
            pc[i].y = 10;
        }
        // Down and event times are 0, both precisions are 1, and meta state, buttons, device, edge
        // flags, source and flags are all 0.
        return MotionEvent.obtain(0, 0, action, ids.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void unreadablePictureToasts() {
        View photo = view(R.id.v_picture);
        // Both failing imports below must show this same message.
        String msg = activity.getString(R.string.msg_couldnot_obtain_image);
        // a cancelled pick is ignored
        menu(activity, R.id.toolbar_item_import_from_gallery);
        ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        idle();
        // getTextOfLatestToast is null when no toast has been shown.
        assertNull(ShadowToast.getTextOfLatestToast());
        // a picture that can't be opened
        menu(activity, R.id.toolbar_item_import_from_gallery);
        req = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(activity.getFilesDir(), "missing.png"))));
        idle();
        assertEquals(msg, ShadowToast.getTextOfLatestToast());
        // no answer at all
        ShadowToast.reset();
        menu(activity, R.id.toolbar_item_import_from_gallery);
        req = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(msg, ShadowToast.getTextOfLatestToast());
        // None of the failed imports left a picture on the page.
        assertEquals(0, centre(photo));
    }

    @Test
    public void grayscaleAndEdgePixels() {
        // grayscale: 0.299 R + 0.587 G + 0.114 B, rounded; an immutable source is copied
        Bitmap src = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        src.setPixel(0, 0, Color.rgb(200, 40, 40));
        src.setPixel(1, 0, Color.rgb(0, 0, 255));
        src.setPixel(2, 0, Color.WHITE);
        // The reassignment makes src the immutable copy, so the assertion on the next line checks
        // the bitmap that was actually passed in.
        Bitmap gray = BitmapU.grayscale(null, src = src.copy(Bitmap.Config.ARGB_8888, false));
        assertEquals(Color.rgb(200, 40, 40), src.getPixel(0, 0));
        assertEquals(Color.rgb(88, 88, 88), gray.getPixel(0, 0));
        // Blue: 0.114 * 255 = 29.07, rounded to 29. White: the weights sum to 1, so 255 stays 255.
        assertEquals(Color.rgb(29, 29, 29), gray.getPixel(1, 0));
        assertEquals(Color.WHITE, gray.getPixel(2, 0));

        // Sobel edges, inverted: a step from gray 10 to 20 gives 4 * 10 = 40, so 215; a flat area gives 255;
        // a mutable out is written and the border left as it was
        Bitmap steps = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
        steps.eraseColor(Color.rgb(20, 20, 20));
        for (int y = 0; y < 3; y++) {
            steps.setPixel(0, y, Color.rgb(10, 10, 10));
            steps.setPixel(1, y, Color.rgb(10, 10, 10));
        }
        Bitmap out = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
        // Columns 0 and 1 are gray 10 and columns 2 to 4 are gray 20. At (1,1) and at (2,1) the
        // right column is 20 and the left is 10, so the Sobel x sum is 10 * (1 + 2 + 1) = 40. At
        // (3,1) both sides are 20, which gives 0 and so white.
        Bitmap edges = BitmapU.detectEdge(out, steps);
        assertTrue(edges == out);
        assertEquals(Color.rgb(215, 215, 215), edges.getPixel(1, 1));
        assertEquals(Color.rgb(215, 215, 215), edges.getPixel(2, 1));
        assertEquals(Color.WHITE, edges.getPixel(3, 1));
        // Column 0 is border; out was created transparent and stays 0 there.
        assertEquals(0, edges.getPixel(0, 1));
        // a horizontal step is found as well, and large steps are clamped to black
        Bitmap bands = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        bands.eraseColor(Color.WHITE);
        bands.setPixel(0, 0, Color.BLACK);
        bands.setPixel(1, 0, Color.BLACK);
        bands.setPixel(2, 0, Color.BLACK);
        // At (1,1) the row above is black and the row below white, so the vertical sum is 255 * 4
        // = 1020. That is clamped to 255 and inverted to 0. A null out makes detectEdge return a
        // new bitmap.
        assertEquals(Color.BLACK, BitmapU.detectEdge(null, bands).getPixel(1, 1));
    }

    @Test
    public void compassModesLockAndSpeed() throws Exception {
        CompassView compass = view(R.id.v_compass);
        View photo = view(R.id.v_picture);
        TextView north = view(R.id.tv_center_top);
        // mode 0 follows the heading until locked
        settleHeading(100);
        // Angles are compared with a tolerance of 1 degree.
        assertEquals(100, compass.getCurMode_CmpRotatedDegrees(), 1);
        // The same button locks here and unlocks on the second click below.
        click(R.id.iv_left_bottom2);
        assertTrue(compass.isLocked());
        settleHeading(200);
        assertEquals(100, compass.getCurMode_CmpRotatedDegrees(), 1);
        click(R.id.iv_left_bottom2);
        settleHeading(200);
        assertEquals(200, compass.getCurMode_CmpRotatedDegrees(), 1);

        // mode 1: the speed buttons turn the compass, or the picture once rotate-picture is on
        menu(activity, R.id.toolbar_item_measure_method);
        assertEquals(1, compass.getMode());
        assertEquals(View.VISIBLE, view(R.id.iv_left_bottom1).getVisibility());
        hold(R.id.iv_fast_left);
        hold(R.id.iv_fast_left);
        hold(R.id.iv_normal_left);
        // Only the total after two fast-left holds and one normal-left hold is checked, not each
        // step.
        assertEquals(1.55, compass.getCurMode_CmpRotatedDegrees(), 1e-6);
        // The labels round 1.55 to one decimal, giving 1.6.
        assertEquals("1.6", north.getText().toString());
        assertEquals("1.6", ((TextView) view(R.id.tv_degrees)).getText().toString());
        settleHeading(300);
        // In mode 1 a new sensor heading does not move the compass.
        assertEquals(1.55, compass.getCurMode_CmpRotatedDegrees(), 1e-6);

        click(R.id.iv_left_bottom1);
        assertEquals(activity.getString(R.string.msg_mode_rotate_picture), ShadowToast.getTextOfLatestToast());
        importPicture(Color.RED);
        // The whole view is drawn before and after the hold; sameAs shows the picture turned while
        // the compass stayed at 1.55.
        Bitmap before = snapshot(photo);
        hold(R.id.iv_fast_right);
        assertEquals(1.55, compass.getCurMode_CmpRotatedDegrees(), 1e-6);
        assertFalse(before.sameAs(snapshot(photo)));

        // mode 2 shows the pointer's reading; then back to mode 0, which keeps its own bearing
        menu(activity, R.id.toolbar_item_measure_method);
        assertEquals(2, compass.getMode());
        assertEquals(View.VISIBLE, view(R.id.tv_left_top_under).getVisibility());
        menu(activity, R.id.toolbar_item_measure_method);
        assertEquals(0, compass.getMode());
        // Mode 0 shows 200, the last heading settled while in mode 0, not the 300 settled during
        // mode 1.
        assertEquals(200, compass.getCurMode_CmpRotatedDegrees(), 1);
    }

    @Test
    public void settingsSaveAndSatellite() {
        CompassView compass = view(R.id.v_compass);
        // settings: two tabs, compass and others, whose switches act on the page
        menu(activity, R.id.toolbar_item_settings);
        // The settings dialog sits in the page's fragment manager under BaseDialog.TAG.
        BaseDialog dialog = (BaseDialog) page.getFragmentManager().findFragmentByTag(BaseDialog.TAG);
        TabLayout tabs = dialog.getView().findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.compass), tabs.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.others), tabs.getTabAt(1).getText());
        assertFalse(compass.isShow24PointerLines());
        // tick flips the preference, and after idle the page's compass already shows the change.
        tick(dialog, R.string.pref_key_picture_show_24divider);
        assertTrue(compass.isShow24PointerLines());
        assertTrue(compass.isShowPointer());
        tick(dialog, R.string.pref_key_picture_show_handler);
        assertFalse(compass.isShowPointer());
        tabs.getTabAt(1).select();
        // Lets the pager settle on the selected tab before its current item is read.
        idle();
        assertEquals(1, ((ViewPager) dialog.getView().findViewById(R.id.viewPager)).getCurrentItem());
        tick(dialog, R.string.pref_key_picture_show_navigator);
        // The navigator switch hides the speed panel on the page.
        assertEquals(View.GONE, view(R.id.v_speed).getVisibility());
        dialog.dismiss();
        idle();

        // save a reading with a screenshot of the page
        menu(activity, R.id.toolbar_item_save_data);
        SaveDataFragment save = (SaveDataFragment) leaf(activity);
        idleFor(3);
        // Ticking the screenshot box is what should leave an image file in the store directory.
        save.getView().findViewById(R.id.cb_save_screen).performClick();
        save.getView().findViewById(R.id.btnOk).performClick();
        idle();
        // One saved record and one stored image result from a single OK.
        assertEquals(1, SavedDataManager.getIns().query(null).size());
        assertEquals(1, S.getImageStoreDir(activity).list().length);
        // After saving, the activity is back on the same page instance.
        assertTrue(leaf(activity) == page);

        // satellite pictures are pro only
        menu(activity, R.id.toolbar_item_import_from_satellite);
        // The upgrade dialog is looked up in the activity's fragment manager, not the page's.
        BaseDialog upgrade = (BaseDialog) activity.getSupportFragmentManager().findFragmentByTag(BaseDialog.TAG);
        assertEquals(activity.getString(R.string.msg_upgrade), ((TextView) upgrade.getView().findViewById(R.id.tvMsg)).getText().toString());
        assertTrue(leaf(activity) == page);
    }

    /**
     * Every child of the dialog is cast to PreferenceFragmentCompat and searched for the key; each
     * match is clicked, so it works on whichever tab holds it, and a key found nowhere clicks
     * nothing.
     */
    private void tick(BaseDialog dialog, int key) {
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            Preference p = ((PreferenceFragmentCompat) f).findPreference(activity.getString(key));
            if (p != null) {
                p.performClick();
            }
        }
        idle();
    }

    /**
     * Presses and releases at (1,1) with times 0, idling after each event so work started by the
     * press runs before the release.
     */
    private void hold(int id) {
        View v = view(id);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /**
     * The cast to T is unchecked, so a wrong type fails at the caller's assignment; a missing id
     * returns null.
     */
    private <T extends View> T view(int id) {
        return page.getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void importPicture(int color) throws Exception {
        menu(activity, R.id.toolbar_item_import_from_gallery);
        ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.getAction());
        assertEquals("image/*", req.intent.getType());
        File file = new File(activity.getFilesDir(), "picture.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /**
     * Every pixel, including the centre, has the given colour.
     */
    private static Bitmap picture(int color) {
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * Sized from the view's current layout; a view of zero width or height would make createBitmap
     * throw.
     */
    private static Bitmap snapshot(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /**
     * Integer halves of the width and height, so the centre is rounded down.
     */
    private static int centre(View v) {
        return snapshot(v).getPixel(v.getWidth() / 2, v.getHeight() / 2);
    }
}

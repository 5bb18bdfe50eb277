package compet.gpscompass;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.navigation.NavigationView;

import common.gui.BaseFragment;
import common.gui.BaseRootFragment;

import compet.gpscompass.database.CompassManager;
import compet.gpscompass.database.DatabaseHelper;
import compet.gpscompass.database.RingManager;
import compet.gpscompass.database.SavedDataManager;
import compet.gpscompass.database.SavedDataModel;
import compet.gpscompass.database.SearchHistoryManager;
import compet.gpscompass.database.SearchHistoryModel;
import compet.gpscompass.fragments.base.OnMapFragment;
import compet.gpscompass.fragments.base.SavedDataFragment;
import compet.gpscompass.fragments.page.SavedDataItemFragment;
import compet.gpscompass.other.S;
import compet.gpscompass.views.CompassView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 16: the saved data list, its item page and photo view, and the table rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedDataTest {
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private SavedDataModel[] mSaved = new SavedDataModel[4];

    @Before
    public void setUp() throws Exception {
        // The helper is a process-wide singleton holding the first activity; each test has its own.
        Field f = DatabaseHelper.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        idle();
        shadowOf(mActivity).clearNextStartedActivities();
        // Readings as the save page stores them: A1 and A3 with a screenshot.
        for (int i = 0; i < 4; i++) {
            SavedDataModel m = new SavedDataModel();
            m.setSaveTime(System.currentTimeMillis() + i);
            m.setAddress("A" + (i + 1));
            m.setLatitude("" + (10.5 + i));
            m.setLongitude("" + (106.25 + i));
            m.setAltitude("12");
            m.updateCompassInfo(((CompassView) mActivity.findViewById(R.id.v_compass)).getCurrentInfo());
            m.setImgName();
            if (i % 2 == 0) S.saveBitmap(mActivity, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), m.getImgName());
            SavedDataManager.getIns().insert(null, m);
            mSaved[i] = m;
            idle();
        }
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    @Test
    public void savedDataListSharesAndDeletesSelectedOneAndAll() {
        nav(R.id.navi_item_saved_data);
        assertTrue(leaf() instanceof SavedDataFragment);
        assertEquals("4/50", ShadowToast.getTextOfLatestToast());
        ListView lv = v(R.id.lv_data);
        assertEquals(4, lv.getCount());
        // Newest first.
        assertEquals("A4", text(row(0), R.id.tv_address));

        tap(row(0), R.id.cb_checked);
        tap(row(1), R.id.cb_checked);
        assertNotNull(mActivity.getToolbar().getMenu().findItem(R.id.toolbar_item_share));
        menu(R.id.toolbar_item_share);
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(1, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("A4") && text.contains("A3") && !text.contains("A2"));

        menu(R.id.toolbar_item_delete);
        ok();
        assertEquals(2, lv.getCount());
        assertNull(mActivity.getToolbar().getMenu().findItem(R.id.toolbar_item_share));
        assertEquals(2, SavedDataManager.getIns().queryRowCount(null));
        assertFalse(picture(mSaved[2]).exists());
        assertTrue(picture(mSaved[0]).exists());

        tap(row(0), R.id.iv_share);
        send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("A2"));

        tap(row(0), R.id.iv_delete);
        assertEquals(1, lv.getCount());
        assertEquals("A1", text(row(0), R.id.tv_address));

        menu(R.id.toolbar_item_delete_all);
        ok();
        assertEquals(0, lv.getCount());
        assertEquals(0, SavedDataManager.getIns().queryRowCount(null));
        assertFalse(picture(mSaved[0]).exists());
    }

    @Test
    public void showOnMapMovesTheCamera() {
        nav(R.id.navi_item_saved_data);
        tap(row(1), R.id.iv_map);
        assertTrue(leaf() instanceof OnMapFragment);
        SupportMapFragment mf = (SupportMapFragment) leaf().getChildFragmentManager().findFragmentById(R.id.frag_map);
        GoogleMap[] map = new GoogleMap[1];
        mf.getMapAsync(m -> map[0] = m);
        idle();
        assertEquals(12.5, map[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(108.25, map[0].getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void itemPageShowsDataAndPictureWithPhotoView() {
        nav(R.id.navi_item_saved_data);
        tap(row(1), View.NO_ID);
        assertTrue(leaf() instanceof SavedDataItemFragment);
        String data = text(v(R.id.tv_data));
        assertTrue(data.contains("A3") && data.contains("12.5") && data.contains("108.25"));
        ImageView iv = v(R.id.iv_picture);
        assertNotNull(iv.getTag());

        tap(leaf().getView(), R.id.btnOk);
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT).contains("A3"));

        Dialog photo = photo(iv, R.id.v_back);
        assertFalse(photo.isShowing());
        photo = photo(iv, R.id.v_share);
        assertFalse(photo.isShowing());
        assertEquals(1, shared().getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // Delete asks first; the photo view closes once it is confirmed.
        photo = photo(iv, R.id.v_delete);
        assertTrue(photo.isShowing());
        ok();
        assertFalse(photo.isShowing());
        assertNull(iv.getTag());
        assertFalse(picture(mSaved[2]).exists());
        assertEquals(4, SavedDataManager.getIns().queryRowCount(null));

        menu(R.id.toolbar_item_delete);
        ok();
        assertTrue(leaf() instanceof SavedDataFragment);
        assertEquals(3, ((ListView) v(R.id.lv_data)).getCount());
        assertEquals("A2", text(row(1), R.id.tv_address));
        assertEquals(3, SavedDataManager.getIns().queryRowCount(null));
    }

    @Test
    public void deleteRowsFormsRemoveOnlyTheirRows() {
        SavedDataManager m = SavedDataManager.getIns();
        m.deleteRows(null, Collections.<String>emptyList());
        assertEquals(4, m.queryRowCount(null));
        m.deleteRows(null, Arrays.asList(mSaved[0].getId(), mSaved[1].getId()));
        assertEquals(2, m.queryRowCount(null));
        m.deleteRows(null, new String[]{mSaved[2].getId()});
        assertFalse(m.isExistsRow(null, "id=" + mSaved[2].getId()));
        assertTrue(m.isExistsRow(null, "id=" + mSaved[3].getId()));
        m.deleteRows(null, mSaved[3].getId());
        assertEquals(0, m.queryRowCount(null));
    }

    @Test
    public void databaseUpgradeKeepsEveryTablesRows() throws Exception {
        SearchHistoryModel h = new SearchHistoryModel();
        h.set1(1.5, 2.5, "Somewhere");
        SearchHistoryManager.getIns().insert(null, h);
        long compasses = CompassManager.getIns().queryRowCount(null);
        long rings = RingManager.getIns().queryRowCount(null);
        DatabaseHelper helper = DatabaseHelper.getInstance();
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        assertEquals(compasses, CompassManager.getIns().queryRowCount(null));
        assertEquals(rings, RingManager.getIns().queryRowCount(null));
        assertEquals(4, SavedDataManager.getIns().queryRowCount(null));
        assertEquals("Default compass", CompassManager.getIns().querySelectedRow().getTitle());
        SavedDataModel s = (SavedDataModel) SavedDataManager.getIns().longQuery(null, false, null,
            "address='A2'", null, false).get(0);
        assertEquals(mSaved[1].getId(), s.getId());
        assertEquals(11.5, s.getLatitudeDouble(), 1e-9);
        assertEquals("Somewhere", ((SearchHistoryModel) SearchHistoryManager.getIns().query(null).get(0)).getAddress());
    }

    // ==================================================================

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Picks a drawer item; the drawer closes without its animation, which needs drawing. */
    private void nav(int itemId) {
        DrawerLayout dl = mActivity.findViewById(R.id.drawer_layout);
        dl.openDrawer(GravityCompat.START, false);
        ((NavigationView) mActivity.findViewById(R.id.v_navigation)).getMenu().performIdentifierAction(itemId, 0);
        dl.closeDrawer(GravityCompat.START, false);
        idle();
    }

    private void menu(int itemId) {
        mActivity.getToolbar().getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private void ok() {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btnOk);
    }

    /** Clicks the view with the id inside root, or root itself for NO_ID. */
    private void tap(View root, int id) {
        (id == View.NO_ID ? root : root.findViewById(id)).performClick();
        idle();
    }

    /** Opens the photo view from the picture and taps one of its buttons. */
    private Dialog photo(View picture, int button) {
        tap(picture, View.NO_ID);
        Dialog d = ShadowDialog.getLatestDialog();
        tap(d.getWindow().getDecorView(), button);
        return d;
    }

    private BaseFragment leaf() {
        BaseRootFragment root = (BaseRootFragment) mActivity.getSupportFragmentManager().getFragments().get(0);
        return (BaseFragment) root.getLeaf(root);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T v(int id) {
        return (T) leaf().getView().findViewById(id);
    }

    private View row(int pos) {
        idle();
        ListView lv = v(R.id.lv_data);
        return lv.getChildAt(pos - lv.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return text(row.findViewById(id));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private File picture(SavedDataModel m) {
        return new File(S.getImageFilePath(mActivity, m.getImgName()));
    }

    /** The intent inside the chooser the last share started. */
    private Intent shared() {
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}

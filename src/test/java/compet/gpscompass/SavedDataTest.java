/*
 * Drives the saved-data list, its item page and the photo view through Robolectric, using four
 * readings that setUp inserts, then checks the screen, the saved-data table and the picture files
 * after each action. setUp starts the activity, grants storage-write permission, clears queued
 * activity starts and stores rows A1 to A4; only A1 and A3 get a picture file. Tests open the list
 * from the drawer and act on it through the row, photo and shared helpers. row idles before each
 * lookup, so it sees the list after pending main-thread work. shared takes the next started
 * activity, so each call reads one share, in the order the shares happened.
 */
package compet.gpscompass;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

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
import compet.gpscompass.models.Info;
import compet.gpscompass.other.S;
import compet.gpscompass.views.CompassView;
import compet.gpscompass.views.PhotoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static compet.gpscompass.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 16: the saved data list, its item page and photo view, and the table rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedDataTest {
    private MainActivity mActivity;
    /**
     * Indexed by insertion order, so mSaved[0] is A1 and mSaved[3] is A4. Tests use these objects
     * for row ids and picture file names.
     */
    private SavedDataModel[] mSaved = new SavedDataModel[4];

    @Before
    public void setUp() throws Exception {
        // Sets AppTestSupport's step to 100 ms before the activity starts.
        step = Duration.ofMillis(100);
        // Runs before start() so the activity begins from reset singletons, not from state left by
        // an earlier test.
        resetSingletons();
        mActivity = start();
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Drops any starts made while launching, so shared() later sees only the starts caused by
        // the test's own actions.
        shadowOf(mActivity).clearNextStartedActivities();
        // Readings as the save page stores them: A1 and A3 with a screenshot.
        for (int i = 0; i < 4; i++) {
            SavedDataModel m = new SavedDataModel();
            // Adding i keeps the four save times distinct and rising, so the newest-first list
            // shows A4, A3, A2, A1.
            m.setSaveTime(System.currentTimeMillis() + i);
            m.setAddress("A" + (i + 1));
            // Each value is 10.5 + i, so A3 (i = 2) gets latitude 12.5 and longitude 108.25; the
            // map test and the item-page test look for these numbers.
            m.setLatitude("" + (10.5 + i));
            m.setLongitude("" + (106.25 + i));
            m.setAltitude("12");
            m.updateCompassInfo(((CompassView) mActivity.findViewById(R.id.v_compass)).getCurrentInfo());
            // Sets the name before any bitmap is written; picture() builds its file path from the
            // same name.
            m.setImgName();
            // i % 2 == 0 holds for i = 0 and 2, so only A1 and A3 get a 40×30 file. A2 and A4 have
            // a name but no file.
            if (i % 2 == 0) S.saveBitmap(mActivity, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), m.getImgName());
            SavedDataManager.getIns().insert(null, m);
            mSaved[i] = m;
            // Lets pending main-thread work run after each insert, before the next reading is
            // built.
            idle();
        }
    }

    @After
    public void tearDown() {
        finish();
    }

    @Test
    public void savedDataListSharesAndDeletesSelectedOneAndAll() {
        pickDrawerItem(mActivity, R.id.navi_item_saved_data);
        assertTrue(leaf(mActivity) instanceof SavedDataFragment);
        // The page shows its row count over 50 as a toast when it opens.
        assertEquals("4/50", ShadowToast.getTextOfLatestToast());
        ListView lv = leafView(mActivity, R.id.lv_data);
        assertEquals(4, lv.getCount());
        // Newest first.
        assertEquals("A4", text(row(0), R.id.tv_address));

        // Rows 0 and 1 are A4 and A3. Checking a row makes the share item appear in the toolbar.
        click(row(0), R.id.cb_checked);
        click(row(1), R.id.cb_checked);
        assertNotNull(mActivity.getToolbar().getMenu().findItem(R.id.toolbar_item_share));
        menu(mActivity, R.id.toolbar_item_share);
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Of the two checked readings, only A3 has a picture, so one stream is attached. The text
        // names both readings and leaves out the unchecked A2.
        assertEquals(1, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("A4") && text.contains("A3") && !text.contains("A2"));

        // Deletes the checked A4 and A3 once confirmed. A3's picture file goes with its row, while
        // A1's stays.
        menu(mActivity, R.id.toolbar_item_delete);
        ok();
        assertEquals(2, lv.getCount());
        // With no row checked any more, the share item leaves the toolbar.
        assertNull(mActivity.getToolbar().getMenu().findItem(R.id.toolbar_item_share));
        assertEquals(2, SavedDataManager.getIns().queryRowCount(null));
        assertFalse(picture(mSaved[2]).exists());
        assertTrue(picture(mSaved[0]).exists());

        // Row 0 is now A2. Its own share button sends a single ACTION_SEND rather than a multiple
        // send.
        click(row(0), R.id.iv_share);
        send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("A2"));

        // The row's delete button removes it at once, with no confirmation, leaving only A1.
        click(row(0), R.id.iv_delete);
        assertEquals(1, lv.getCount());
        assertEquals("A1", text(row(0), R.id.tv_address));

        // After confirmation, delete-all empties both the list and the table and removes A1's
        // picture file.
        menu(mActivity, R.id.toolbar_item_delete_all);
        ok();
        assertEquals(0, lv.getCount());
        assertEquals(0, SavedDataManager.getIns().queryRowCount(null));
        assertFalse(picture(mSaved[0]).exists());
    }

    @Test
    public void checkedRowsFollowReloadsAndRowDeletes() {
        pickDrawerItem(mActivity, R.id.navi_item_saved_data);
        ListView lv = leafView(mActivity, R.id.lv_data);
        // A3 checked, then A4 deleted on its own page: the list comes back with nothing checked.
        click(row(1), R.id.cb_checked);
        // A click on the row itself, not one of its buttons, opens A4's item page. Its toolbar
        // delete, once confirmed, removes A4 and returns to the list.
        click(row(0), View.NO_ID);
        menu(mActivity, R.id.toolbar_item_delete);
        ok();
        // The list is now A3, A2, A1, and row 2 is A1. Only A1 is deleted, which shows that A3's
        // earlier check did not survive the reload.
        click(row(2), R.id.cb_checked);
        menu(mActivity, R.id.toolbar_item_delete);
        ok();
        assertEquals(2, lv.getCount());
        assertEquals("A2", text(row(1), R.id.tv_address));
        // A2 checked, then A3 above it deleted with its button.
        click(row(1), R.id.cb_checked);
        click(row(0), R.id.iv_delete);
        menu(mActivity, R.id.toolbar_item_delete);
        ok();
        assertEquals(0, SavedDataManager.getIns().queryRowCount(null));
    }

    @Test
    public void showOnMapMovesTheCamera() {
        pickDrawerItem(mActivity, R.id.navi_item_saved_data);
        // Row 1 is A3. Its map button opens the on-map page centred on A3's stored position.
        click(row(1), R.id.iv_map);
        assertTrue(leaf(mActivity) instanceof OnMapFragment);
        SupportMapFragment mf = (SupportMapFragment) leaf(mActivity).fragment().getChildFragmentManager().findFragmentById(R.id.frag_map);
        GoogleMap[] map = new GoogleMap[1];
        // The one-element array lets the lambda store the map. idle() lets the async callback run
        // before the camera is read.
        mf.getMapAsync(m -> map[0] = m);
        idle();
        assertEquals(12.5, map[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(108.25, map[0].getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void itemPageShowsDataAndPictureWithPhotoView() {
        pickDrawerItem(mActivity, R.id.navi_item_saved_data);
        // Opens A3's item page, whose text holds its address, latitude 12.5 and longitude 108.25.
        click(row(1), View.NO_ID);
        assertTrue(leaf(mActivity) instanceof SavedDataItemFragment);
        String data = text(leafView(mActivity, R.id.tv_data));
        assertTrue(data.contains("A3") && data.contains("12.5") && data.contains("108.25"));
        ImageView iv = leafView(mActivity, R.id.iv_picture);
        // A non-null tag marks that a picture was loaded; the tag is cleared once the picture is
        // deleted below.
        assertNotNull(iv.getTag());

        click(leaf(mActivity).fragment().getView(), R.id.btnOk);
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT).contains("A3"));

        // Back and share each close the photo view. Share attaches A3's picture as one stream.
        Dialog photo = photo(iv, R.id.v_back);
        assertFalse(photo.isShowing());
        photo = photo(iv, R.id.v_share);
        assertFalse(photo.isShowing());
        List<Uri> streams = shared().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        // The media store fails to store the next picture (disk full): the share still starts, without it.
        shadowOf(mActivity.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(streams.get(0)) + 1), new OutputStream() {
                    @Override public void write(int b) {}
                    @Override public void close() throws IOException { throw new IOException("full"); }
                });
        photo(iv, R.id.v_share);
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNull(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // Delete asks first; the photo view closes once it is confirmed.
        photo = photo(iv, R.id.v_delete);
        assertTrue(photo.isShowing());
        ok();
        assertFalse(photo.isShowing());
        assertNull(iv.getTag());
        assertFalse(picture(mSaved[2]).exists());
        assertEquals(4, SavedDataManager.getIns().queryRowCount(null));

        // The item page's toolbar delete removes the A3 row and returns to the list: A4, A2, A1.
        menu(mActivity, R.id.toolbar_item_delete);
        ok();
        assertTrue(leaf(mActivity) instanceof SavedDataFragment);
        assertEquals(3, ((ListView) leafView(mActivity, R.id.lv_data)).getCount());
        assertEquals("A2", text(row(1), R.id.tv_address));
        assertEquals(3, SavedDataManager.getIns().queryRowCount(null));

        // a picture wider than the view is shrunk to fit inside it
        PhotoView pv = new PhotoView(mActivity);
        pv.layout(0, 0, 100, 100);
        pv.setBitmap(Bitmap.createBitmap(400, 50, Bitmap.Config.ARGB_8888));
        RectF shown = new RectF(0, 0, 400, 50);
        ((Matrix) ReflectionHelpers.getField(pv, "mMatrix")).mapRect(shown);
        assertTrue(shown.toString(), shown.left >= -0.01f && shown.right <= 100.01f);
        // a heading whose rows were all left out prints with no value
        TextView tv = new TextView(mActivity);
        // A null node added under "Note" leaves a heading with no value, which prints as "Note: "
        // and a newline.
        new Info("Note").addNode(null).decorate(tv);
        assertEquals("Note: \n", tv.getText().toString());
    }

    @Test
    public void deleteRowsFormsRemoveOnlyTheirRows() {
        SavedDataManager m = SavedDataManager.getIns();
        // An empty id list deletes nothing. The list, array and single-id forms each remove only
        // the ids they are given.
        m.deleteRows(null, Collections.<String>emptyList());
        assertEquals(4, m.queryRowCount(null));
        m.deleteRows(null, Arrays.asList(mSaved[0].getId(), mSaved[1].getId()));
        assertEquals(2, m.queryRowCount(null));
        m.deleteRows(null, new String[]{mSaved[2].getId()});
        // isExistsRow takes a raw where clause, here built from the id.
        assertFalse(m.isExistsRow(null, "id=" + mSaved[2].getId()));
        assertTrue(m.isExistsRow(null, "id=" + mSaved[3].getId()));
        m.deleteRows(null, mSaved[3].getId());
        assertEquals(0, m.queryRowCount(null));
    }

    @Test
    public void databaseUpgradeKeepsEveryTablesRows() throws Exception {
        // Adds a history row so the upgrade check covers that table as well. Compass and ring
        // counts are taken before onUpgrade(1, 2) is called directly.
        SearchHistoryModel h = new SearchHistoryModel();
        h.setLocation(1.5, 2.5, "Somewhere");
        SearchHistoryManager.getIns().insert(null, h);
        long compasses = CompassManager.getIns().queryRowCount(null);
        long rings = RingManager.getIns().queryRowCount(null);
        DatabaseHelper helper = DatabaseHelper.getInstance();
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        assertEquals(compasses, CompassManager.getIns().queryRowCount(null));
        assertEquals(rings, RingManager.getIns().queryRowCount(null));
        assertEquals(4, SavedDataManager.getIns().queryRowCount(null));
        // After the upgrade, the selected compass is still "Default compass", and A2 keeps its id
        // and its latitude 11.5 (10.5 + 1).
        assertEquals("Default compass", CompassManager.getIns().querySelectedRow().getTitle());
        SavedDataModel s = (SavedDataModel) SavedDataManager.getIns().longQuery(null, false, null,
            "address='A2'", null, false).get(0);
        assertEquals(mSaved[1].getId(), s.getId());
        assertEquals(11.5, s.getLatitudeDouble(), 1e-9);
        assertEquals("Somewhere", ((SearchHistoryModel) SearchHistoryManager.getIns().query(null).get(0)).getAddress());
    }

    // ==================================================================

    /** Opens the photo view from the picture and taps one of its buttons. */
    private Dialog photo(View picture, int button) {
        // A click on the picture opens the photo view as the latest dialog; the button is then
        // found in that dialog's decor view.
        click(picture, View.NO_ID);
        Dialog d = ShadowDialog.getLatestDialog();
        click(d.getWindow().getDecorView(), button);
        return d;
    }

    private View row(int pos) {
        idle();
        ListView lv = leafView(mActivity, R.id.lv_data);
        // getChildAt counts only the visible children, so the first visible position is subtracted
        // to turn an adapter position into a child index.
        return lv.getChildAt(pos - lv.getFirstVisiblePosition());
    }

    private File picture(SavedDataModel m) {
        return new File(S.getImageFilePath(mActivity, m.getImgName()));
    }

    /** The intent inside the chooser the last share started. */
    private Intent shared() {
        // Asserts that the share went through a chooser, and returns the intent wrapped inside it.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}

/*
 * Exercises the on-map search page and the save-reading page against a shadowed geocoder. Its
 * answers come from the static GeocoderShadow.found list, which each test sets before the action
 * that reads it. setUp runs AsyncTask work inline, empties found, starts the activity, takes its
 * GoogleMap and clears the search history, so every test begins with no geocoder result and no
 * history. Tests open pages from toolbar items and drive them with type, click and idle. They then
 * check list rows, the camera target, the map markers, and the rows the history and saved-data
 * managers store.
 */
package compet.gpscompass;

import android.app.Application;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import common.database.BaseModelEx;

import compet.gpscompass.database.SavedDataManager;
import compet.gpscompass.database.SavedDataModel;
import compet.gpscompass.database.SearchHistoryManager;
import compet.gpscompass.database.SearchHistoryModel;
import compet.gpscompass.fragments.page.SaveDataFragment;
import compet.gpscompass.fragments.page.SearchFragment;
import compet.gpscompass.models.Info;
import compet.gpscompass.other.S;
import compet.gpscompass.views.CompassView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static compet.gpscompass.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Search (job 7) and save a reading (job 8) from the On-map page, with the history and saved-info rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.GeocoderShadow.class)
public class SearchSaveTest {
    /**
     * A second known place, used where EIFFEL is already taken or as the answer to the position
     * search.
     */
    private static final LatLng LOUVRE = new LatLng(48.8606, 2.3376);

    /**
     * Used only by str() for string lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private GoogleMap map;

    @Before
    public void setUp() {
        // Runs each AsyncTask's background work on the calling thread, so geocoder lookups finish
        // before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // found is static, so a value left by an earlier test is replaced here.
        GeocoderShadow.found = new ArrayList<>();
        activity = start();
        map = mapOf(activity);
        // Clearing the history means the search page first opens with "0/50".
        SearchHistoryManager.getIns().clearTable(null);
    }

    @After
    public void tearDown() {
        finish();
    }

    @Test
    public void searchByAddressAndPositionKeepsHistoryAndShowsThePickedPlace() {
        View page = openSearch();
        assertEquals("0/50", ShadowToast.getTextOfLatestToast());
        ListView list = page.findViewById(R.id.lv_result);

        // An address search returns the single Eiffel answer, giving one row.
        GeocoderShadow.found = Arrays.asList(address("Eiffel Tower", EIFFEL));
        type(page, R.id.edt_address, "eiffel tower");
        click(page, R.id.btnOk);
        assertEquals(1, list.getAdapter().getCount());

        // The position radio button shows the latitude fields and hides the address field.
        page.findViewById(R.id.rd_latlng).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_lat).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.layout_address).getVisibility());
        // The position search is answered with Louvre. The list grows to two rows with the newest
        // first, and the position is printed with six decimals: "48.860600, 2.337600".
        GeocoderShadow.found = Arrays.asList(address("Louvre", LOUVRE));
        type(page, R.id.edt_lat, "48.8606");
        type(page, R.id.edt_lon, "2.3376");
        click(page, R.id.btnOk);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Louvre", row(list, 0, R.id.tv_address));
        assertEquals("48.860600, 2.337600", row(list, 0, R.id.tv_latlng));

        // nothing found: a toast, the list stays
        GeocoderShadow.found = new ArrayList<>();
        click(page, R.id.btnOk);
        assertEquals(str(R.string.msg_place_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, SearchHistoryManager.getIns().queryRowCount(null));

        // the history is listed next time, newest first; its close button deletes one
        activity.onBackPressed();
        idle();
        page = openSearch();
        list = page.findViewById(R.id.lv_result);
        assertEquals("2/50", ShadowToast.getTextOfLatestToast());
        assertEquals("Louvre", row(list, 0, R.id.tv_address));
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_close).performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, SearchHistoryManager.getIns().queryRowCount(null));

        // the picked place is shown on the map
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        assertNull(search());
        assertEquals(EIFFEL, map.getCameraPosition().target);
        assertTrue(hasMarkerAt(EIFFEL));
        // a place with no known address
        Place noAddress = ReflectionHelpers.callConstructor(Place.class, ClassParameter.from(LatLng.class, EIFFEL), ClassParameter.from(CharSequence.class, null));
        assertNull(S.placeToAddress(noAddress).address);

        page = openSearch();
        assertEquals("1/50", ShadowToast.getTextOfLatestToast());
        // Clear-history empties both the list and the table.
        menu(activity, R.id.toolbar_item_clear_history);
        assertEquals(0, ((ListView) page.findViewById(R.id.lv_result)).getAdapter().getCount());
        assertEquals(0, SearchHistoryManager.getIns().queryRowCount(null));
    }

    @Test
    public void suggestionWhileTypingIsShownOnMap() throws Exception {
        View page = openSearch();
        GeocoderShadow.found = Arrays.asList(address("Louvre, Paris", LOUVRE));
        AutoCompleteTextView edit = page.findViewById(R.id.edt_address);
        // the worker's filtering leaves the rows alone: they change when the results reach the main thread
        ReflectionHelpers.callInstanceMethod(Filter.class, ((Filterable) edit.getAdapter()).getFilter(), "performFiltering",
                ReflectionHelpers.ClassParameter.from(CharSequence.class, "louv"));
        assertEquals(0, edit.getAdapter().getCount());
        edit.setText("louv");
        // Filtering runs on a real background thread, so this polls for up to 5 s, sleeping 10 ms
        // and idling each time, until a row arrives.
        for (long end = System.currentTimeMillis() + 5000; edit.getAdapter().getCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
        AutocompletePrediction suggestion = (AutocompletePrediction) edit.getAdapter().getItem(0);
        // The answer "Louvre, Paris" becomes primary text "Louvre" and secondary text "Paris".
        assertEquals("Louvre", suggestion.getPrimaryText(null).toString());
        assertEquals("Paris", suggestion.getSecondaryText(null).toString());

        // Calls the listener directly with null views for position 0. This closes search, centres
        // the map on the Louvre and stores the full address in history.
        edit.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle();
        assertNull(search());
        assertEquals(LOUVRE, map.getCameraPosition().target);
        assertTrue(hasMarkerAt(LOUVRE));
        assertEquals("Louvre, Paris", ((SearchHistoryModel) SearchHistoryManager.getIns().query(null).get(0)).getAddress());
    }

    @Test
    public void savedReadingWarnsOfWhatCouldNotBeReadAndOpensSavedData() {
        // The reading takes the camera target, which is why the data holds 48.8584 and 2.2945.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(EIFFEL, 15, 0, 0)));
        CompassView compass = activity.findViewById(R.id.v_compass);
        menu(activity, R.id.toolbar_item_save_data);
        // Two idle steps let the reading finish. The compass stays locked while the save page is
        // open.
        idleFor(2);
        assertTrue(compass.isLocked());
        View page = onMap(activity).getChildFragmentManager().findFragmentByTag(SaveDataFragment.class.getName()).getView();
        String data = text(page, R.id.tv_data);
        assertTrue(data, data.contains("48.8584") && data.contains("2.2945"));
        // Directions are printed in compass order, with north before east and south before west.
        assertTrue(data.indexOf(str(R.string.north)) < data.indexOf(str(R.string.east)));
        assertTrue(data.indexOf(str(R.string.south)) < data.indexOf(str(R.string.west)));
        // With no geocoder answer, the address and altitude fail, and the reading line reports
        // that some data was not read.
        assertTrue(data.contains(str(R.string.msg_could_not_get_address)));
        assertTrue(data.contains(str(R.string.msg_could_not_get_altitude)));
        assertEquals(str(R.string.msg_somedata_has_not_been_read), text(page, R.id.tv_reading));

        // read again once the geocoder answers
        GeocoderShadow.found = Arrays.asList(address("Paris, France", EIFFEL));
        click(page, R.id.btn_reset);
        idleFor(2);
        data = text(page, R.id.tv_data);
        assertTrue(data.contains("Paris, France"));
        assertFalse(data.contains(str(R.string.msg_could_not_get_address)));
        assertTrue(page.findViewById(R.id.btnOk).isEnabled());

        // without a screenshot the reading still gets its save time
        click(page, R.id.btnOk);
        List<BaseModelEx> rows = SavedDataManager.getIns().query(null);
        assertTrue(((SavedDataModel) rows.get(rows.size() - 1)).getSaveTime() > 0);
        menu(activity, R.id.toolbar_item_save_data);
        idleFor(2);
        page = onMap(activity).getChildFragmentManager().findFragmentByTag(SaveDataFragment.class.getName()).getView();

        ((CheckBox) page.findViewById(R.id.cb_save_screen)).setChecked(true);
        click(page, R.id.btnOk);
        rows = SavedDataManager.getIns().query(null);
        SavedDataModel saved = (SavedDataModel) rows.get(rows.size() - 1);
        assertEquals("Paris, France", saved.getAddress());
        assertEquals("48.8584", saved.getLatitude());
        assertEquals("2.2945", saved.getLongitude());
        assertEquals("?", saved.getAltitude());
        assertEquals(str(R.string.north), saved.getNorthInfo().key);
        assertEquals(str(R.string.west), saved.getWestInfo().key);
        assertNotNull(S.loadBitmap(activity, saved.getImgName()));
        assertFalse(compass.isLocked());

        // The snackbar action opens the saved-data page, which shows as the toolbar title.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals(str(R.string.saved_data), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void historyKeepsTheNewestFiftyAndSavedInfoKeepsCompassOrder() throws Exception {
        SearchHistoryManager history = SearchHistoryManager.getIns();
        // i runs from 0 to 50, so there are 51 inserts. The limit of 50 drops the oldest, "place
        // 0", and keeps "place 1" through "place 50".
        for (int i = 0; i <= 50; i++) {
            SearchHistoryModel m = new SearchHistoryModel();
            m.setLocation(i, i, "place " + i);
            history.insertWithLimitedCapacity(m);
        }
        assertEquals(50, history.queryRowCount(null));
        List<String> addresses = new ArrayList<>();
        for (BaseModelEx m : history.query(null)) addresses.add(((SearchHistoryModel) m).getAddress());
        assertFalse(addresses.contains("place 0"));
        assertTrue(addresses.contains("place 1") && addresses.contains("place 50"));

        // the compass gives N, E, S, W; the saved row keeps them in that order
        Info info = ((CompassView) activity.findViewById(R.id.v_compass)).getCurrentInfo();
        SavedDataModel model = new SavedDataModel();
        model.updateCompassInfo(info);
        assertEquals(str(R.string.north), model.getNorthInfo().key);
        assertEquals(str(R.string.east), model.getEastInfo().key);
        assertEquals(str(R.string.south), model.getSouthInfo().key);
        assertEquals(str(R.string.west), model.getWestInfo().key);
        assertFalse(model.getNorthInfo().list.isEmpty());
        // fewer than four directions change nothing
        info.list.remove(3);
        SavedDataModel partial = new SavedDataModel();
        partial.updateCompassInfo(info);
        assertNull(partial.getNorthInfo());
    }

    // ============================================================

    private String str(int id) {
        return app.getString(id);
    }

    private Fragment search() {
        // Found by its class-name tag in the on-map page's child fragments. It is null once the
        // page has closed.
        return onMap(activity).getChildFragmentManager().findFragmentByTag(SearchFragment.class.getName());
    }

    /** Opens the search page from the toolbar and waits for its history. */
    private View openSearch() {
        menu(activity, R.id.toolbar_item_search);
        // One idle step lets the history load before the view is returned.
        idleFor(1);
        return search().getView();
    }

    private static String row(ListView list, int position, int id) {
        // Builds a fresh row view from the adapter, so it reads adapter data without needing the
        // list to lay out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private boolean hasMarkerAt(LatLng at) {
        // Compares with LatLng.equals, so only exact coordinates count.
        for (com.google.android.gms.maps.model.Marker m : map.getMarkers()) if (at.equals(m.getPosition())) return true;
        return false;
    }

    private static void type(View page, int id, String text) {
        ((TextView) page.findViewById(id)).setText(text);
    }
}

/*
 * Robolectric tests of the app shell: the first start (default preferences, theme, seeded
 * compasses, map page), reseeding, drawer navigation, back handling with the two-press quit, and
 * closing a cancelable dialog. Each test starts from a reset database helper and event bus, drives
 * MainActivity through the AppTestSupport helpers, and destroys every started activity afterwards.
 */
package compet.gpscompass;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import com.google.android.material.navigation.NavigationView;

import compet.gpscompass.database.CompassManager;
import compet.gpscompass.database.CompassModel;
import compet.gpscompass.database.RingManager;
import compet.gpscompass.dialogs.DialogEx;
import compet.gpscompass.fragments.base.AboutFragment;
import compet.gpscompass.fragments.base.FengshuiFragment;
import compet.gpscompass.fragments.base.LibraryFragment;
import compet.gpscompass.fragments.base.OnMapFragment;
import compet.gpscompass.fragments.base.OnPictureFragment;
import compet.gpscompass.fragments.base.SavedDataFragment;
import compet.gpscompass.fragments.base.SettingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static compet.gpscompass.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-3: start, drawer and back. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    @Before
    public void setUp() {
        // Clears the process-wide database helper and event bus receivers, so one test's database
        // and subscribers never leak into the next.
        resetSingletons();
    }

    @After
    public void tearDown() {
        // Destroys every activity that start() created and sets the idle step back to zero.
        finish();
    }

    @Test
    public void start_setsDefaultsAppliesThemeSeedsCompassesAndShowsOnMap() {
        // These preferences are read before start(), so the test expects the defaults to exist
        // already.
        Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll();
        assertEquals("AppTheme", prefs.get("pref_key_app_theme"));
        assertEquals(true, prefs.get("pref_key_show_ad"));
        assertTrue(prefs.containsKey("pref_key_map_type"));
        assertTrue(prefs.containsKey("pref_key_map_show_compass"));
        assertTrue(prefs.containsKey("pref_key_picture_show_compass"));

        // The theme is written before the activity starts; commit writes it synchronously, so the
        // new activity reads AppTheme_Dark.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_app_theme", "AppTheme_Dark").commit();
        MainActivity act = start();
        assertEquals(R.style.AppTheme_Dark, act.getThemeResId());

        // Seven compasses are seeded; the selected one is the default compass and must already
        // hold rings.
        assertEquals(7, CompassManager.getIns().queryRowCount(null));
        CompassModel selected = CompassManager.getIns().querySelectedRow();
        assertEquals(act.getString(R.string.laban_mac_dinh), selected.getTitle());
        assertFalse(selected.getRingIdList().isEmpty());

        assertEquals(OnMapFragment.class, leaf(act).getClass());
        assertTrue(((Fragment) leaf(act)).isVisible());
        assertEquals(act.getString(R.string.on_map), act.getToolbar().getTitle());
    }

    @Test
    public void seeding_runsOnceAndKeepsOwnRingsAsMyCompass() {
        MainActivity act = start();
        long rings = RingManager.getIns().queryRowCount(null);
        // A second start on the same database must not add compasses or rings.
        start();
        assertEquals(7, CompassManager.getIns().queryRowCount(null));
        assertEquals(rings, RingManager.getIns().queryRowCount(null));
        // Exactly one row has COL_IS_SELECTED stored as the string 'true'.
        assertEquals(1, CompassManager.getIns().longQuery(null, false, null, CompassManager.COL_IS_SELECTED + "='true'", null, false).size());

        // rings left without any compass are gathered into "my compass", which is selected
        CompassManager.getIns().clearTable(null);
        start();
        // Eight compasses: the seven seeded again, plus "my compass" holding the rings that no
        // compass referenced.
        assertEquals(8, CompassManager.getIns().queryRowCount(null));
        assertEquals(act.getString(R.string.my_compass), CompassManager.getIns().querySelectedRow().getTitle());
        assertEquals(1, CompassManager.getIns().longQuery(null, false, null, CompassManager.COL_IS_SELECTED + "='true'", null, false).size());
    }

    @Test
    public void drawer_opensEachPageAndSupport() {
        MainActivity act = start();
        NavigationView nav = act.findViewById(R.id.v_navigation);
        // ids and pages are parallel arrays matched by index; the map page comes last, so the loop
        // ends on OnMapFragment, which the support check below relies on.
        int[] ids = {R.id.navi_item_on_picture, R.id.navi_item_analyse_fengshui, R.id.navi_item_library,
                R.id.navi_item_saved_data, R.id.navi_item_setting, R.id.navi_item_about, R.id.navi_item_on_map};
        Class[] pages = {OnPictureFragment.class, FengshuiFragment.class, LibraryFragment.class,
                SavedDataFragment.class, SettingFragment.class, AboutFragment.class, OnMapFragment.class};
        for (int i = 0; i < ids.length; i++) {
            pickDrawerItem(act, ids[i]);
            assertEquals(pages[i], leaf(act).getClass());
            MenuItem item = nav.getMenu().findItem(ids[i]);
            assertTrue(item.isChecked());
            // The toolbar title follows the title of the checked drawer item.
            assertEquals(item.getTitle(), act.getToolbar().getTitle());
        }

        // Support: a toast without Facebook, its profile page with it
        pickDrawerItem(act, R.id.navi_item_support);
        assertEquals(act.getString(R.string.msg_please_install_facebook), ShadowToast.getTextOfLatestToast());
        // Support opens no page, so the map stays shown.
        assertEquals(OnMapFragment.class, leaf(act).getClass());
        PackageInfo fb = new PackageInfo();
        fb.packageName = "com.facebook.katana";
        shadowOf(act.getPackageManager()).installPackage(fb);
        pickDrawerItem(act, R.id.navi_item_support);
        Intent it = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("fb://profile/" + act.getString(R.string.fb_support_user_id), it.getDataString());
    }

    @Test
    public void back_popsPageThenTwoQuickBacksQuitOnMap() throws Exception {
        MainActivity act = start();
        pickDrawerItem(act, R.id.navi_item_library);
        pickDrawerItem(act, R.id.navi_item_about);
        // Back pops the About page and returns to Library with its toolbar title.
        act.onBackPressed();
        idle();
        assertEquals(LibraryFragment.class, leaf(act).getClass());
        assertEquals(act.getString(R.string.compass_library), act.getToolbar().getTitle());
        act.onBackPressed();
        idle();
        assertEquals(OnMapFragment.class, leaf(act).getClass());
        assertTrue(((NavigationView) act.findViewById(R.id.v_navigation)).getMenu().findItem(R.id.navi_item_on_map).isChecked());
        // Popping pages shows no toast; only back on the map page warns before quitting.
        assertNull(ShadowToast.getLatestToast());

        act.onBackPressed();
        assertEquals(act.getString(R.string.msg_more_one_touch_to_quit), ShadowToast.getTextOfLatestToast());
        Thread.sleep(2200); // the window is measured on the wall clock
        // After the sleep, this press counts as a first press again, so it warns a second time and
        // does not finish.
        act.onBackPressed();
        assertFalse(act.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // A press right after the last warning falls inside the window, so the activity finishes
        // while the map is still shown.
        act.onBackPressed();
        assertTrue(act.isFinishing());
        assertEquals(OnMapFragment.class, leaf(act).getClass());
    }

    /** A dialog set up as cancelable: back and outside touches close it. */
    public static class CancelableDialog extends DialogEx {
        public CancelableDialog() {
            // The flag is set in the constructor, before show() builds the dialog.
            mIsCancelable = true;
        }
    }

    @Test
    public void cancelableDialogClosesOnBack() {
        MainActivity act = start();
        DialogEx dialog = new CancelableDialog();
        dialog.setMessage(R.string.confirm);
        dialog.show(act.getSupportFragmentManager());
        idle();
        Dialog shown = dialog.getDialog();
        // Calling the dialog's own onBackPressed cancels it directly, without going through the
        // activity's back handling.
        shown.onBackPressed();
        idle();
        assertFalse(shown.isShowing());
    }
}

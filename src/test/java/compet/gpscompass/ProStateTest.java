package compet.gpscompass;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import com.google.android.material.navigation.NavigationView;

import billing.BillingMan;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import common.eventbus.EventBus;
import common.gui.BaseDialog;
import common.gui.BaseRootFragment;
import common.gui.FragmentInf;

import compet.gpscompass.database.DatabaseHelper;
import compet.gpscompass.fragments.base.SettingFragment;
import compet.gpscompass.other.$;
import compet.gpscompass.other.S;
import compet.gpscompass.other.U;
import compet.gpscompass.views.CompassView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the pro state, its gate and the purchase checks. */
@RunWith(RobolectricTestRunner.class)
public class ProStateTest {
    private static final String PRO = "{\"productId\":\"compet.gpscompass.buy.pro\"}";
    private static final String DONATE = "{\"productId\":\"compet.gpscompass.donate.two\"}";

    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        // the database helper and the event bus are process-wide: give each test a fresh app
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "sInstance", null);
        ((List<?>) ReflectionHelpers.getField(EventBus.getIns(), "mReceivers")).clear();
    }

    @After
    public void tearDown() {
        BillingClient.recordOwnedPurchases();
        for (ActivityController<MainActivity> c : controllers) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    private MainActivity start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(c);
        idle();
        return c.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FragmentInf leaf(MainActivity act) {
        BaseRootFragment root = (BaseRootFragment) act.getSupportFragmentManager().findFragmentByTag(BaseRootFragment.class.getName());
        return root.getLeaf(root);
    }

    private static void pickDrawerItem(MainActivity act, int id) {
        DrawerLayout drawer = act.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) act.findViewById(R.id.v_navigation)).getMenu().performIdentifierAction(id, 0);
        // the drawer slides shut on draw frames, which the host does not run: run one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        idle();
    }

    private static void clickToolbarItem(MainActivity act, int id) {
        act.getToolbar().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The upgrade dialog's view, or null when it is not shown. */
    private static View upgradeDialog(MainActivity act) {
        Fragment dialog = act.getSupportFragmentManager().findFragmentByTag(BaseDialog.TAG);
        if (dialog == null || !dialog.isAdded()) return null;
        TextView title = dialog.getView().findViewById(R.id.tvTitle);
        assertEquals(act.getString(R.string.upgrade), title.getText().toString());
        return dialog.getView();
    }

    private static String header(MainActivity act) {
        return ((TextView) act.findViewById(R.id.tv_app_version)).getText().toString();
    }

    private static CheckBoxPreference showAdPref(MainActivity act) {
        pickDrawerItem(act, R.id.navi_item_setting);
        return (CheckBoxPreference) ((SettingFragment) leaf(act)).findPreference(act.getString(R.string.pref_key_show_ad));
    }

    @Test
    public void ownedPurchaseIsRestoredAtStartAndUnlocksProFeatures() throws Exception {
        BillingClient.recordOwnedPurchases(new Purchase(PRO, "sig"));
        MainActivity act = start();
        assertTrue(S.isPro);
        assertEquals("true", U.loadCache($.SKU_BUY_PRO));

        // the measure method switches the compass mode instead of offering the upgrade
        CompassView compass = act.findViewById(R.id.v_compass);
        clickToolbarItem(act, R.id.toolbar_item_measure_method);
        assertEquals(1, compass.getMode());
        assertNull(upgradeDialog(act));

        pickDrawerItem(act, R.id.navi_item_about);
        clickToolbarItem(act, R.id.toolbar_item_upgrade);
        assertEquals(act.getString(R.string.msg_your_app_is_already_pro), ShadowToast.getTextOfLatestToast());
        assertNull(upgradeDialog(act));

        // the ad may be turned off, which hides the banner
        CheckBoxPreference showAd = showAdPref(act);
        assertTrue(showAd.isEnabled());
        assertEquals(View.VISIBLE, act.findViewById(R.id.v_banner).getVisibility());
        showAd.setChecked(false);
        assertEquals(View.GONE, act.findViewById(R.id.v_banner).getVisibility());

        // kept for the next start, without asking the store again
        BillingClient.recordOwnedPurchases();
        MainActivity again = start();
        assertTrue(S.isPro);
        assertTrue(header(again).startsWith(act.getString(R.string.pro)));
        assertEquals(View.GONE, again.findViewById(R.id.v_banner).getVisibility());
    }

    @Test
    public void freeUserIsOfferedTheUpgradeAndNothingUnlocksIt() throws Exception {
        MainActivity act = start();
        ShadowActivity shadow = shadowOf(act);
        assertFalse(S.isPro);
        assertTrue(header(act).startsWith(act.getString(R.string.free)));

        // the measure method leaves the compass in mode 0 and offers the upgrade
        CompassView compass = act.findViewById(R.id.v_compass);
        clickToolbarItem(act, R.id.toolbar_item_measure_method);
        assertEquals(0, compass.getMode());
        // buying: the store ends the flow unpaid
        upgradeDialog(act).findViewById(R.id.btnOk).performClick();
        idle();
        assertNull(upgradeDialog(act));
        assertFalse(S.isPro);
        assertNull(ShadowToast.getLatestToast());
        // signing in: no account comes back, so no pro account is looked up
        clickToolbarItem(act, R.id.toolbar_item_measure_method);
        upgradeDialog(act).findViewById(R.id.btnReset).performClick();
        idle();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(act.getString(R.string.msg_sign_in_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(S.isPro);

        // a purchase update is checked against the app's key, which is a placeholder: dropped
        BillingMan billing = ReflectionHelpers.getField(act, "mBillingManager");
        billing.onPurchasesUpdated(BillingClient.BillingResponse.OK, Arrays.asList(new Purchase(PRO, "sig")));
        idle();
        assertFalse(S.isPro);
        assertEquals("", U.loadCache($.SKU_BUY_PRO));

        // importing a satellite picture and turning the ad off are locked too
        pickDrawerItem(act, R.id.navi_item_on_picture);
        clickToolbarItem(act, R.id.toolbar_item_import_from_satellite);
        assertNotNull(upgradeDialog(act));
        upgradeDialog(act).findViewById(R.id.btnCancel).performClick();
        idle();
        assertFalse(showAdPref(act).isEnabled());
        assertEquals(View.VISIBLE, act.findViewById(R.id.v_banner).getVisibility());
    }
}

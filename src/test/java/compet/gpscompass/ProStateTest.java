/*
 * Robolectric tests of how the app behaves with and without the pro purchase: whether S.isPro is
 * set and cached, what the measure method, upgrade menu, satellite import and ad setting do in
 * each state, and how purchase updates and an early destroy of billing are handled. Owned
 * purchases are recorded on BillingClient before start() so the activity sees them during startup.
 * setUp calls resetSingletons before each test, and tearDown records no purchases, so each test
 * starts with none owned.
 */
package compet.gpscompass;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;

import billing.BillingMan;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import common.gui.BaseDialog;

import compet.gpscompass.fragments.base.SettingFragment;
import compet.gpscompass.other.$;
import compet.gpscompass.other.S;
import compet.gpscompass.other.U;
import compet.gpscompass.views.CompassView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static compet.gpscompass.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the pro state, its gate and the purchase checks. */
@RunWith(RobolectricTestRunner.class)
public class ProStateTest {
    /**
     * Minimal purchase JSON holding only a productId, used as the JSON of the test purchases.
     */
    private static final String PRO = "{\"productId\":\"compet.gpscompass.buy.pro\"}";
    private static final String DONATE = "{\"productId\":\"compet.gpscompass.donate.two\"}";

    @Before
    public void setUp() {
        resetSingletons();
    }

    @After
    public void tearDown() {
        BillingClient.recordOwnedPurchases();
        finish();
    }

    /** The upgrade dialog's view, or null when it is not shown. */
    private static View upgradeDialog(MainActivity act) {
        Fragment dialog = act.getSupportFragmentManager().findFragmentByTag(BaseDialog.TAG);
        // Returns null when no fragment has the tag or it is not added.
        if (dialog == null || !dialog.isAdded()) return null;
        TextView title = dialog.getView().findViewById(R.id.tvTitle);
        // A dialog under the same tag with another title fails the test instead of being returned.
        assertEquals(act.getString(R.string.upgrade), title.getText().toString());
        return dialog.getView();
    }

    private static String header(MainActivity act) {
        return ((TextView) act.findViewById(R.id.tv_app_version)).getText().toString();
    }

    private static CheckBoxPreference showAdPref(MainActivity act) {
        pickDrawerItem(act, R.id.navi_item_setting);
        // Opens the settings page first, because the preference is looked up in its fragment.
        return (CheckBoxPreference) ((SettingFragment) leaf(act)).findPreference(act.getString(R.string.pref_key_show_ad));
    }

    @Test
    public void ownedPurchaseIsRestoredAtStartAndUnlocksProFeatures() throws Exception {
        BillingClient.recordOwnedPurchases(new Purchase(PRO, "sig"));
        MainActivity act = start();
        assertTrue(S.isPro);
        // The pro state is also written to the cache as the string "true".
        assertEquals("true", U.loadCache($.SKU_BUY_PRO));

        // the measure method switches the compass mode instead of offering the upgrade
        CompassView compass = act.findViewById(R.id.v_compass);
        menu(act, R.id.toolbar_item_measure_method);
        assertEquals(1, compass.getMode());
        assertNull(upgradeDialog(act));

        pickDrawerItem(act, R.id.navi_item_about);
        menu(act, R.id.toolbar_item_upgrade);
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
        // With no purchase owned in the store, the header still starts with the pro label.
        assertTrue(header(again).startsWith(act.getString(R.string.pro)));
        // The banner stays hidden because the ad was turned off during the first start.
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
        menu(act, R.id.toolbar_item_measure_method);
        // A free user's press leaves the mode at 0 and shows the upgrade dialog instead.
        assertEquals(0, compass.getMode());
        // buying: the store ends the flow unpaid
        click(upgradeDialog(act), R.id.btnOk);
        assertNull(upgradeDialog(act));
        assertFalse(S.isPro);
        assertNull(ShadowToast.getLatestToast());
        // signing in: no account comes back, so no pro account is looked up
        menu(act, R.id.toolbar_item_measure_method);
        click(upgradeDialog(act), R.id.btnReset);
        // A null data intent is the sign-in result with no account.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(act.getString(R.string.msg_sign_in_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(S.isPro);

        // a purchase update is checked against the app's key, which is a placeholder: dropped
        BillingMan billing = ReflectionHelpers.getField(act, "mBillingManager");
        billing.onPurchasesUpdated(BillingClient.BillingResponse.OK, Arrays.asList(new Purchase(PRO, "sig")));
        idle();
        assertFalse(S.isPro);
        // The pro cache entry stays an empty string.
        assertEquals("", U.loadCache($.SKU_BUY_PRO));

        // importing a satellite picture and turning the ad off are locked too
        pickDrawerItem(act, R.id.navi_item_on_picture);
        menu(act, R.id.toolbar_item_import_from_satellite);
        assertNotNull(upgradeDialog(act));
        click(upgradeDialog(act), R.id.btnCancel);
        // For a free user the ad preference is disabled, so the banner stays visible.
        assertFalse(showAdPref(act).isEnabled());
        assertEquals(View.VISIBLE, act.findViewById(R.id.v_banner).getVisibility());
    }

    @Test
    public void billingDestroyedBeforeSetupFinishesEndsTheConnection() throws Exception {
        MainActivity act = start();
        List<List<Purchase>> queried = new ArrayList<>();
        // A fresh BillingMan whose listener records each purchase-history result it gets.
        BillingMan billing = new BillingMan(act, act.getString(R.string.base64_public_key), new BillingMan.Inf() {
            @Override public void onBillingClientSetupFinished() {}
            @Override public void onPurchasesUpdated(List<Purchase> purchases) {}
            @Override public void onQueryPurchasesHistoryFinished(List<Purchase> purchases) { queried.add(purchases); }
        });
        // destroy runs before idle, while setup has not finished; the empty list after idling
        // shows that no purchase history was queried.
        billing.destroy();
        idle();
        assertTrue(queried.isEmpty());
    }
}

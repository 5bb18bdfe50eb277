/*
 * Checks the settings page and the about page; each test starts its own activity with start(null)
 * after resetSingletons. Preferences are changed through their preference objects. The effects are
 * then read from the activity's views, SensorMan, S.useTrueNorth and the default
 * SharedPreferences. SensorMan's smooth alpha is static, so its value is captured when the test
 * object is built and put back in tearDown. dialogView finds the shown DialogEx by BaseDialog.TAG
 * and checks its title.
 */
package compet.gpscompass;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import common.gui.BaseDialog;
import common.hardware.SensorMan;

import compet.gpscompass.dialogs.DialogEx;
import compet.gpscompass.fragments.base.SettingFragment;
import compet.gpscompass.other.S;

import com.google.android.gms.auth.api.signin.SignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static compet.gpscompass.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17 (settings) and 18 (about). */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {
    private final double smoothAlpha = SensorMan.getSmoothAlpha(); // static: restored for later tests

    @Before
    public void setUp() {
        resetSingletons();
    }

    @After
    public void tearDown() {
        SensorMan.setSmoothAlpha(smoothAlpha);
        finish();
    }

    /** The shown dialog's view (the activity's or the page's); its title must be the given one. */
    private static View dialogView(MainActivity act, int titleRes) {
        DialogEx dialog = (DialogEx) act.getSupportFragmentManager().findFragmentByTag(BaseDialog.TAG);
        // Looks in the activity's fragment manager first, then in the current page's manager.
        if (dialog == null) dialog = (DialogEx) leaf(act).fragment().getFragmentManager().findFragmentByTag(BaseDialog.TAG);
        assertTrue(dialog.isAdded());
        View v = dialog.getView();
        assertEquals(act.getString(titleRes), ((TextView) v.findViewById(R.id.tvTitle)).getText().toString());
        return v;
    }

    private static Preference pref(SettingFragment page, int keyRes) {
        // Preference keys are string resources, so the key is looked up before findPreference.
        return page.findPreference(page.getString(keyRes));
    }

    @Test
    public void settings_showsValuesAndAppliesEachChange() {
        MainActivity act = start(null);
        pickDrawerItem(act, R.id.navi_item_setting);
        SettingFragment page = (SettingFragment) leaf(act);
        ListPreference lang = (ListPreference) pref(page, R.string.pref_key_app_lang);
        ListPreference theme = (ListPreference) pref(page, R.string.pref_key_app_theme);
        ListPreference color = (ListPreference) pref(page, R.string.pref_key_compass_color);
        // Default summaries before any change.
        assertEquals("English", lang.getSummary().toString());
        assertEquals("Light", theme.getSummary().toString());
        assertEquals("Indigo", color.getSummary().toString());

        // colour, rotate speed, smoothness and true north reach the compass on the map page below
        color.setValue("#F44336");
        assertEquals("Red", color.getSummary().toString());
        assertEquals(0xF44336, ((ColorDrawable) act.findViewById(R.id.tv_center_top).getBackground()).getColor() & 0xFFFFFF);
        ((ListPreference) pref(page, R.string.pref_key_compass_rotate_speed)).setValue("3");
        // The list value "3" reaches SensorMan as the int field mSensorDelay.
        assertEquals(3, (int) ReflectionHelpers.getField(act.getSensorMan(), "mSensorDelay"));
        ((ListPreference) pref(page, R.string.pref_key_compass_smoothness)).setValue("0.5");
        assertEquals(0.5, SensorMan.getSmoothAlpha(), 0);
        ((CheckBoxPreference) pref(page, R.string.pref_key_use_true_north)).setChecked(true);
        assertTrue(S.useTrueNorth);

        // theme and language need a restart, offered by a snackbar; the new start uses both
        theme.setValue("AppTheme_Dark");
        lang.setValue("ja");
        idle();
        View restart = act.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(act.getString(R.string.restart), ((TextView) restart).getText().toString());
        restart.performClick();
        assertTrue(act.isFinishing());
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity restarted = start(next);
        assertEquals(R.style.AppTheme_Dark, restarted.getThemeResId());
        assertEquals("ja", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void settings_resetRestoresDefaultsAfterConfirm() {
        MainActivity act = start(null);
        pickDrawerItem(act, R.id.navi_item_setting);
        SettingFragment page = (SettingFragment) leaf(act);
        ((ListPreference) pref(page, R.string.pref_key_compass_color)).setValue("#000000");
        ((CheckBoxPreference) pref(page, R.string.pref_key_use_true_north)).setChecked(true);
        menu(act, R.id.toolbar_item_reset);
        // Cancel leaves the changed colour stored.
        click(dialogView(act, R.string.confirm), R.id.btnCancel);
        Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(act).getAll();
        assertEquals("#000000", prefs.get(act.getString(R.string.pref_key_compass_color)));

        menu(act, R.id.toolbar_item_reset);
        // OK restores the defaults: "#3F51B5", true north off and "AppTheme". The map page's label
        // and S.useTrueNorth follow.
        click(dialogView(act, R.string.confirm), R.id.btnOk);
        prefs = PreferenceManager.getDefaultSharedPreferences(act).getAll();
        assertEquals("#3F51B5", prefs.get(act.getString(R.string.pref_key_compass_color)));
        assertEquals(false, prefs.get(act.getString(R.string.pref_key_use_true_north)));
        assertEquals("AppTheme", prefs.get(act.getString(R.string.pref_key_app_theme)));
        // the restored values reach the map page as well
        assertEquals(0x3F51B5, ((ColorDrawable) act.findViewById(R.id.tv_center_top).getBackground()).getColor() & 0xFFFFFF);
        assertFalse(S.useTrueNorth);
    }

    @Test
    public void about_showsVersionAndRunsEveryMenuItem() throws Exception {
        MainActivity act = start(null);
        pickDrawerItem(act, R.id.navi_item_about);
        // The expected text is built from the package's own versionName.
        String version = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
        assertEquals(act.getString(R.string.msg_version_xxx, version), ((TextView) act.findViewById(R.id.tv_version)).getText().toString());
        assertTrue(((TextView) act.findViewById(R.id.tv_info)).getText().toString().startsWith("GPS Compass is a feng shui compass"));

        ShadowActivity shadow = shadowOf(act);
        menu(act, R.id.toolbar_item_feedback);
        // Feedback goes through a chooser wrapping a mailto ACTION_SENDTO whose subject is the app
        // name.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(act.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        menu(act, R.id.toolbar_item_list_product);
        assertTrue(shadow.getNextStartedActivity().getDataString().startsWith("market://search?q=pub:"));
        menu(act, R.id.toolbar_item_rate_app);
        assertEquals("market://details?id=compet.gpscompass", shadow.getNextStartedActivity().getDataString());

        // donate: five choices, each starts a purchase (the store answers unpaid: no thanks)
        menu(act, R.id.toolbar_item_donate);
        View donate = dialogView(act, R.string.donate);
        // A donate choice starts a purchase. No thanks toast appears, since the purchase is not
        // paid.
        click(donate, R.id.btnDonate5);
        assertNull(ShadowToast.getLatestToast());

        // upgrade: sign in opens the Google sign-in screen for a result
        menu(act, R.id.toolbar_item_upgrade);
        // btnReset in the upgrade dialog starts the sign-in screen for a result. A canceled result
        // shows the sign-in-failed toast.
        click(dialogView(act, R.string.upgrade), R.id.btnReset);
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        shadow.receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(act.getString(R.string.msg_sign_in_failed), ShadowToast.getTextOfLatestToast());
    }
}

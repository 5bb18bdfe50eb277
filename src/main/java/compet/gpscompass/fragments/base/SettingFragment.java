/*
 * Shows the app's preference screen from R.xml.pref_settings inside the shared fragment container
 * and keeps the host activity's toolbar and navigation menu in step with it. Every preference
 * change goes through onPreferenceChanged. That method rebroadcasts the key and new value as
 * strings on the EventBus, tagged with this class, so other screens can react. Language and theme
 * changes also raise a snackbar that offers to restart the app. The host activity is captured in
 * onCreate and must implement MainActivityInf, because the toolbar, restart and menu-check calls
 * all go through it. A toolbar item opens a confirm dialog that wipes the stored preferences and
 * reapplies the XML defaults.
 */
package compet.gpscompass.fragments.base;

import android.os.Bundle;
import androidx.annotation.Nullable;
import com.google.android.material.snackbar.Snackbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import common.eventbus.EventBus;
import common.gui.BasePreferenceFragment;
import common.gui.FragmentInf;
import common.util.ViewU;

import compet.gpscompass.MainActivity;
import compet.gpscompass.MainActivityInf;
import compet.gpscompass.R;
import compet.gpscompass.dialogs.DialogEx;
import compet.gpscompass.other.$;
import compet.gpscompass.other.S;

public class SettingFragment extends BasePreferenceFragment implements FragmentInf, Toolbar.OnMenuItemClickListener {
    private MainActivityInf mRoot;
    /**
     * Cleared while the restart snackbar is on screen and set again by its dismiss callback, so
     * several language or theme changes in a row show at most one snackbar at a time.
     */
    private boolean snackbarDismissed = true;

    @Override
    protected void onPreferenceChanged(String key, Object newValue) {
        if ((mContext.getString(R.string.pref_key_app_lang).equals(key)
                || mContext.getString(R.string.pref_key_app_theme).equals(key)) && snackbarDismissed) {
            snackbarDismissed = false;
            ViewU.showSnack(mView, R.string.msg_restart_app_to_make_effect, R.string.restart, $.SNACK_TIME_NORMAL, o -> {
                mRoot.restart(MainActivity.class);
            }, new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    snackbarDismissed = true;
                }
            });
        }
        // Posted for every key, not just the two above. newValue + "" turns a boolean into "true"
        // or "false" and a null into "null", so receivers must parse the second element back to
        // its type.
        EventBus.getIns().post(SettingFragment.class, new String[]{key, newValue + ""});
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the host activity does not implement
        // MainActivityInf.
        mRoot = (MainActivityInf) getActivity();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();

        setSummary(R.string.pref_key_app_lang);
        setSummary(R.string.pref_key_app_theme);
        setSummary(R.string.pref_key_compass_color);
        setSummary(R.string.pref_key_compass_smoothness);
        setSummary(R.string.pref_key_compass_rotate_speed);

        // The preference stays listed but can only be changed when S.isPro is true.
        findPreference(mContext.getString(R.string.pref_key_show_ad)).setEnabled(S.isPro);
    }

    /**
     * Shows the readable entry of a ListPreference as its summary. The stored value from
     * S.getSettingValue is looked up among the entry values, and the entry at the same index is
     * used. Keys that are missing or not a ListPreference are skipped, and an unknown value (index
     * -1) leaves the summary unchanged.
     */
    private void setSummary(int prefKeyId) {
        String key = mContext.getString(prefKeyId);
        Preference preference = getPreferenceScreen().findPreference(key);
        if (!(preference instanceof ListPreference))
            return;
        String value = S.getSettingValue(mContext, prefKeyId);
        ListPreference listPreference = (ListPreference) preference;
        int prefIndex = listPreference.findIndexOfValue(value);
        if (prefIndex >= 0)
            preference.setSummary(listPreference.getEntries()[prefIndex]);
    }

    @Override
    public void setupToolbar() {
        Toolbar toolbar = mRoot.getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> doBack());
        toolbar.setTitle(R.string.settings);
        // The toolbar belongs to the activity, so the previous screen's menu must be cleared
        // before this one is inflated, or the items pile up.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.toolbar_setting);
        toolbar.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.toolbar_item_reset:
                showResetConfirmDialog();
                break;
        }
        // Returning false reports the click as not consumed, even when the reset dialog was shown.
        return false;
    }

    private void showResetConfirmDialog() {
        new DialogEx()
                .setTitle(R.string.confirm)
                .setMessage(R.string.msg_confirm_reset)
                .setCancelButton(R.string.cancel, null)
                .setOkButton(R.string.reset, dialog -> {
                    // commit() writes synchronously, so setDefaultValues on the next line sees an
                    // empty store. Passing true as readAgain makes it reapply the XML defaults
                    // even though they were applied before.
                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().clear().commit();
                    PreferenceManager.setDefaultValues(mContext, R.xml.pref_settings, true);
                })
                .show(getFragmentManager());
    }

    @Override
    public void onFront() {
        super.onFront();
        // Each time this screen comes to the front, its menuId entry is checked in the host's
        // navigation menu.
        mRoot.setMenuItemChecked(this);
    }

    @Override
    public int menuId() {
        return R.id.navi_item_setting;
    }

    @Override
    protected int fragLayoutId() {
        return R.layout.frag_container;
    }

    @Override
    protected int fragContainerId() {
        return R.id.frag_container;
    }

    @Override
    protected int prefXmlResId() {
        return R.xml.pref_settings;
    }

    @Override
    protected int enterAnimationId() {
        return R.anim.enter_right_to_left;
    }

    @Override
    protected int exitAnimationId() {
        return R.anim.exit_right_to_left;
    }

}

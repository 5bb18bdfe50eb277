package compet.gpscompass.fragments.sub;

import common.eventbus.EventBus;
import common.gui.BasePreferenceFragment;

import compet.gpscompass.R;

/**
 * Preference screen whose XML resource is chosen per instance; every change is broadcast on the
 * event bus keyed by this class.
 */
public class SubPreferenceFragment extends BasePreferenceFragment {

    private int mPrefXmlResId;

    /**
     * Use this factory, since the resource id is stored in a field and not in fragment arguments.
     */
    public static SubPreferenceFragment newInstance(int prefXmlResId) {
        SubPreferenceFragment frag = new SubPreferenceFragment();
        frag.mPrefXmlResId = prefXmlResId;
        return frag;
    }

    @Override
    protected void onPreferenceChanged(String key, Object newValue) {
        // The value is always sent as a string, so a null becomes "null".
        EventBus.getIns().post(SubPreferenceFragment.class, key, newValue + "");
    }

    @Override
    protected int prefXmlResId() {
        return mPrefXmlResId;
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
    protected int fragContainerId() {
        return R.id.frag_container;
    }

    @Override
    protected int fragLayoutId() {
        return R.layout.frag_container;
    }

    @Override
    public void setupToolbar() {
    }
}

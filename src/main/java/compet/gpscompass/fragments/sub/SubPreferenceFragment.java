/*
 * Shows one preference screen, picked by an XML resource id that newInstance puts in the arguments
 * and prefXmlResId reads back when the base class asks for it. Each preference change is posted on
 * the event bus, tagged with this class, as the key plus the new value turned into text. The other
 * overrides supply the animation, container and layout ids, and toolbar setup does nothing.
 */
package compet.gpscompass.fragments.sub;

import android.os.Bundle;

import common.eventbus.EventBus;
import common.gui.BasePreferenceFragment;

import compet.gpscompass.R;

public class SubPreferenceFragment extends BasePreferenceFragment {

    private static final String ARG_PREF_XML_RES_ID = "prefXmlResId";

    /**
     * Use this factory: the resource id is kept in the fragment arguments, so a fragment the
     * system recreates loads the same screen.
     */
    public static SubPreferenceFragment newInstance(int prefXmlResId) {
        SubPreferenceFragment frag = new SubPreferenceFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PREF_XML_RES_ID, prefXmlResId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected void onPreferenceChanged(String key, Object newValue) {
        // Concatenating with an empty string turns any value into text, so a null value is posted
        // as the string "null".
        EventBus.getIns().post(SubPreferenceFragment.class, key, newValue + "");
    }

    @Override
    protected int prefXmlResId() {
        // Depends on the arguments set by newInstance; a fragment built with the plain constructor
        // has no arguments, and getArguments() then returns null.
        return getArguments().getInt(ARG_PREF_XML_RES_ID);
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

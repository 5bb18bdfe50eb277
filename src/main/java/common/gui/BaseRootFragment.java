package common.gui;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.View;

import compet.gpscompass.R;
import compet.gpscompass.fragments.base.OnMapFragment;

public class BaseRootFragment extends BaseFragment {
    private Class mPrimaryTab;
    // the hosting activity, retrieved in onCreate
    private BaseActivityInf mRoot;

    public static BaseRootFragment newInstance(Class rootTab) {
        BaseRootFragment rootFragment = new BaseRootFragment();
        // Kept in the arguments, so a fragment recreated from saved state still knows its tab.
        Bundle args = new Bundle();
        args.putSerializable("primaryTab", rootTab);
        rootFragment.setArguments(args);
        return rootFragment;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must implement BaseActivityInf, otherwise this cast throws.
        mRoot = (BaseActivityInf) getActivity();
        mPrimaryTab = (Class) getArguments().getSerializable("primaryTab");
    }

    @Override public void
    onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs every time the view is created, reselecting the primary tab.
        setSelectedTab(mPrimaryTab);
    }

    /** Layout holding the container for the child fragments. */
    @Override
    protected int fragLayoutId() {
        return R.layout.frag_container;
    }

    @Override
    protected int fragContainerId() {
        return R.id.frag_container;
    }

    @Override
    protected int  enterAnimationId() {
        return R.anim.enter_right_to_left;
    }

    @Override
    protected int  exitAnimationId() {
        return R.anim.exit_right_to_left;
    }

    @Override
    public void setupToolbar() {
    }

    /** Asks to quit when OnMapFragment is the leaf, otherwise lets the leaf handle back or go back. */
    @Override public boolean
    onBackPressed() {
        FragmentInf leaf = super.getLeaf(this);
        // With no child fragments the leaf is this fragment itself, so back is left to the
        // activity.
        if (leaf==null || BaseRootFragment.class.equals(leaf.getClass()))
            return false;
        if (OnMapFragment.class.equals(leaf.getClass())) {
            // The map fragment as leaf means quitting is asked for instead of popping it.
            mRoot.askToQuit();
            return true;
        } else if (!leaf.onBackPressed()) {
            // The leaf pops itself from its parent only when it did not consume back itself.
            leaf.doBack();
            return true;
        }
        return true;
    }

    /** @param primaryTab: the fragment class of the tab to select */
    public void
    setSelectedTab(Class primaryTab) {
        FragmentInf frag = findFirstMeetFrag(this, primaryTab);
        // An existing tab of that exact class has its top child popped instead of opening a new
        // instance.
        if(frag!=null) {frag.popChild(); return;}

        frag = super.getLeaf(this);
        if (frag == null) return;

        try {
            // The new tab opens under the current leaf, which becomes its parent; creation
            // failures are ignored.
            frag.openFragment((FragmentInf) primaryTab.newInstance());
        } catch (Exception e) {}
    }
}

/*
 * Provides a placeholder screen in the shared fragment container. It captures the host activity as
 * MainActivityInf in onCreate but adds no views or behaviour beyond the base class, supplying only
 * the layout, container and right-to-left animation ids.
 */
package compet.gpscompass.fragments.base;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.View;

import common.gui.BaseFragment;

import compet.gpscompass.MainActivityInf;
import compet.gpscompass.R;

public class ToolFragment extends BaseFragment {
    private MainActivityInf mRoot;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRoot = (MainActivityInf) getActivity();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Does nothing, so this screen leaves the shared toolbar as it finds it.
     */
    @Override
    public void setupToolbar() {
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
    protected int enterAnimationId() {
        return R.anim.enter_right_to_left;
    }

    @Override
    protected int exitAnimationId() {
        return R.anim.exit_right_to_left;
    }

}

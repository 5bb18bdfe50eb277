package common.gui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import common.binder.Bind;
import common.binder.Binder;
import common.eventbus.EventBus;
import common.util.BaseU;
import common.util.I;

import java.util.List;

import static common.util.BaseU.debug;
import static common.util.BaseU.log;

/** <pre>
 *  Define {@link FragmentInf} interface's default implementation
 *
 *  BaseRootFragment is for the controller fragment
 *  BaseFragment is for children fragments
 *
 * </pre>
 */
public abstract class BaseFragment extends Fragment implements FragmentInf, EventBus.Inf {
    /**
     * Set on every attach, so it is the Activity the fragment is attached to now.
     */
    protected   Context         mContext;
    protected   ViewGroup       mView;
    protected   FragmentInf     mParent;
    private OnFragmentBack mOnBackListener;
    private boolean mIsOk;
    private Object mDataForParent;

    @Override public void
    onAttach(Context context) {
        if(debug) log(this, "onAttach");
        super.onAttach(context);
        // Takes each new context, so a retained fragment reattached after a configuration change
        // drops the destroyed Activity.
        mContext = context;
    }

    /** If android api is older than 23, then onAttach there is no "Context" parameter. */
    @Override public void
    onAttach(Activity activity) {
        if(debug) log(this, "onAttach");
        super.onAttach(activity);
        if(mContext==null) mContext = activity;
    }

    @Override public void
    onCreate(@Nullable Bundle savedInstanceState) {
        if(debug) log(this, "onCreate");
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so fields such as mParent and the back
        // listener persist while the view is rebuilt.
        super.setRetainInstance(true); // retains fragment state even during configuration changes
        super.setHasOptionsMenu(true);
    }

    /** Inflate the view, setup the child views using {@link Bind} and {@link Binder},
     *  and implement the logics needed when fragment view is created.<br><br>
     *
     *  And you DO NOT need to inflate the layout specified in {@link Bind} again! <br><br>
     */
    @Override public View
    onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        if(debug) log(this, "onCreateView");

        // first, build the root view using {@link #fragLayoutId()}
        mView = (ViewGroup) inflater.inflate(fragLayoutId(),container,false);

        // then inflate the ui specified in {@link Bind} into the root view
        if(getClass().isAnnotationPresent(Bind.class)) {
            Bind b = getClass().getAnnotation(Bind.class);
            // Inflated into mView with attachToRoot true, so the Bind layout becomes a child of
            // the fragLayoutId root and must not be inflated again by subclasses.
            inflater.inflate(b.value(), mView, true);
        }

        // setup child views of {@link #mView} by reflection
        Binder.bind(this,mView);

        return mView;
    }

    /** Implement the logics needed when fragment view is created. */
    @Override public void
    onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if(debug) log(this, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override public void
    onStart() {
        if(debug) log(this, "onStart");
        super.onStart();
        // Registered only while started; paired with unregister in onStop so no events reach a
        // stopped fragment.
        EventBus.getIns().register(this);
    }

    @Override public void
    onResume() {
        if(debug) log(this, "onResume");
        super.onResume();
    }

    @Override public void
    onPause() {
        if(debug) log(this, "onPause");
        super.onPause();
    }

    @Override public void
    onStop() {
        if(debug) log(this, "onStop");
        super.onStop();
        EventBus.getIns().unregister(this);
        // Uses the context from onAttach and the view from onCreateView; both must be set before
        // the first stop.
        BaseU.hideSoftKeyboard(mContext, mView);
    }

    @Override public void
    onDestroyView() {
        if(debug) log(this, "onDestroyView");
        super.onDestroyView();
    }

    @Override public void
    onDestroy() {
        if(debug) log(this, "onDestroy");
        super.onDestroy();
    }

    @Override public void
    onDetach() {
        if(debug) log(this, "onDetach");
        super.onDetach();
    }

    @Override public void
    onViewStateRestored(@Nullable Bundle savedInstanceState) {
        if(debug) log(this, "onViewStateRestored");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override public void
    onSaveInstanceState(Bundle outState) {
        if(debug) log(this, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /** Ignores EventBus messages by default. */
    @Override public void
    onEventBus(Class subject, Object data, I command) {
    }

    @Override
    public String tag() {
        return getClass().getName();
    }

    @Override
    public FragmentInf getParent() {
        return mParent;
    }

    @Override
    public void setParent(FragmentInf parent) {
        mParent = parent;
    }

    @Override public FragmentInf
    getLeaf(FragmentInf root) {
        // Leaf mode: returns the deepest fragment reached, or root itself when it has no
        // FragmentInf children.
        return downTraversal(root, true, false, null);
    }

    public FragmentInf
    findFirstMeetFrag(FragmentInf root, Class fragmentClass) {
        // Search mode: returns null when no fragment on the path has exactly this class;
        // subclasses do not match.
        return downTraversal(root, false, true, fragmentClass);
    }

    /**  Depending on the mode to find the next fragment down to the branch.
     *
     * <br> LeafMode   : the last fragment on the brach.
     * <br> SearchMode : the fragment with the specific type.
     *
     * The same searchClass will return the difference result due to the actual order of pushed child fragements.
     *
     * <br><br> Walk down from root, taking the last {@link FragmentInf} child at each level. */
    private FragmentInf
    downTraversal(@NonNull FragmentInf root, boolean leafMode, boolean searchMode, Class searchClass) {
        // Never assigned, so the search mode returns null unless a match is found inside the loop.
        FragmentInf r=null;
        Fragment current = (Fragment) root;
        for(List<Fragment> children = current.getChildFragmentManager().getFragments();
            children!=null && children.size()>0;
            children = current.getChildFragmentManager().getFragments()) {
            Fragment f=null;
            // Scans from the end so the most recently added FragmentInf child is followed; other
            // children are skipped.
            for(int i = children.size()-1;i>=0;i--)
                if(children.get(i) instanceof FragmentInf) {f = children.get(i);break;}
            if(f!=null) {
                // Compares the exact class with equals; a null searchClass never matches, so leaf
                // mode always walks to the bottom.
                if(f.getClass().equals(searchClass) && searchMode) return (FragmentInf)f;
                current=f;
            }else {
                // A level with children but no FragmentInf among them ends the walk at the current
                // fragment.
                if(leafMode) return (FragmentInf)current;
                break;
            }
        }
        if(leafMode) {
            if(r==null) r=(FragmentInf)current;
            return r;
        }
        return r;
    }

    @Override public void
    popChild() {
        FragmentManager fm=getChildFragmentManager();
        // Does nothing on an empty back stack, so onFront is not called for a pop that never
        // happened.
        if(fm.getBackStackEntryCount() >0) {
            // Pops synchronously so the leaf has already changed when onFront runs.
            fm.popBackStackImmediate();
            onFront();
        }
    }

    @Override public void
    openFragment(FragmentInf frag) {
        openFragment(frag, this);
    }

    @Override public void
    openFragment(FragmentInf frag, FragmentInf parent) {
        if(frag==null) return;
        if(parent!=null) {
            frag.setParent(parent);
            // The parent is told it goes behind before the transaction is committed.
            parent.onBehind();
        }
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(enterAnimationId(), exitAnimationId())
                .add(fragContainerId(),frag.fragment(),frag.tag())
                .addToBackStack(frag.tag()).commit();
    }

    public void openFragment(Class<Fragment> fragClass, FragmentInf parent) {
        FragmentInf child=null;
        try {
            child = (FragmentInf) fragClass.newInstance();
            // Any failure to create or open the fragment is swallowed, and nothing is opened.
            openFragment(child, parent);
        } catch (Exception e) {}
    }

    @Override public Fragment
    fragment() {
        return this;
    }


    /** Set the listener that is called when this fragment goes back. */
    public BaseFragment
    setOnBackListener(OnFragmentBack onBackListener) {
        mOnBackListener = onBackListener;
        return this;
    }


    public BaseFragment
    setResult(boolean isOk, Object data) {
        mIsOk = isOk;
        mDataForParent = data;
        return this;
    }

    public void
    show(FragmentInf frag) {
        // Opens this fragment as a child of frag, which also becomes its parent.
        if(frag != null) frag.openFragment(this);
    }


    @Override public void
    doBack() {
        if(mParent != null){
            // The parent pops its top child, assumed to be this fragment; the listener then gets
            // the values last set with setResult.
            mParent.popChild();
            if(mOnBackListener != null){
                // Without a parent nothing happens, not even the listener call.
                mOnBackListener.onFragmentBack(mIsOk, mDataForParent);
            }
        }
    }

    @Override public void
    onFront() {
        if(debug) log(this,"onFront");
        setupToolbar();
    }

    @Override public void
    onBehind() {
        if(debug) log(this,"onBehind");

    }

    /** Return the layout res id that would be inflated as the fragment container
     * BaseRootFragment use this container to hold other fragments. */
    protected abstract int   fragLayoutId();

    /** Return The view id of the fragment container. */
    protected abstract int   fragContainerId();

    protected abstract int      enterAnimationId();
    protected abstract int      exitAnimationId();

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Zero means this fragment provides no menu.
     */
    @Override public int menuId() {return 0;}

}

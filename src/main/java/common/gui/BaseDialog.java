package common.gui;

import android.app.Dialog;
import android.view.View;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Holds the state of a builder dialog: title, message or custom view, up to three buttons with
 * their callbacks, and the window size. Subclasses build the layout from it.
 */
public abstract class BaseDialog extends DialogFragment {
    /**
     * show(FragmentManager) uses this tag, so all these dialogs share one tag.
     */
    public static final String TAG = BaseDialog.class.getName();

    /** Button callback; receives the dialog whose button was clicked. */
    public interface Callback {
        void run(BaseDialog dialog);
    }

    /** String resource ids; 0 means not set. */
    protected int mTitleStrId, mMsgStrId, mCancelStrId, mResetStrId, mOkStrId;
    /**
     * Content view; findView searches only inside it.
     */
    protected View mView;
    protected Callback mCancelCb, mResetCb, mOkCb;
    protected boolean mIsCancelable;
    /**
     * True by default. Subclasses read it to decide whether a button click closes the dialog.
     */
    protected boolean mIsAutoDismiss = true;
    /**
     * While false, onStart leaves the window at its default size.
     */
    protected boolean mHasSetDimension;
    private int mWidth, mHeight;

    public BaseDialog setTitle(int strRes) {
        mTitleStrId = strRes;
        return this;
    }

    public BaseDialog setMessage(int strRes) {
        mMsgStrId = strRes;
        return this;
    }

    public BaseDialog setView(View v) {
        mView = v;
        return this;
    }

    public BaseDialog setCancelButton(int strRes, Callback cb) {
        mCancelStrId = strRes;
        mCancelCb = cb;
        return this;
    }

    public BaseDialog setResetButton(int strRes, Callback cb) {
        mResetStrId = strRes;
        mResetCb = cb;
        return this;
    }

    public BaseDialog setOkButton(int strRes, Callback cb) {
        mOkStrId = strRes;
        mOkCb = cb;
        return this;
    }

    /** Width and height in pixels or LayoutParams.MATCH_PARENT/WRAP_CONTENT, applied when shown. */
    public BaseDialog setDimension(int width, int height) {
        mWidth = width;
        mHeight = height;
        mHasSetDimension = true;
        return this;
    }

    /** Looks up a view in the dialog content; null when there is none. */
    public View findView(int id) {
        return mView == null ? null : mView.findViewById(id);
    }

    public void show(FragmentManager fm) {
        show(fm, TAG);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is not shown as a dialog, and the window can be
        // null before attach.
        if (mHasSetDimension && dialog != null && dialog.getWindow() != null) {
            // Set in onStart, once the window exists. It is applied again on every start.
            dialog.getWindow().setLayout(mWidth, mHeight);
        }
    }
}

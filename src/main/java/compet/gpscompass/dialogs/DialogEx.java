/*
 * A dialog fragment built on BaseDialog. onCreateView inflates one shared layout and fills it from
 * the builder state: the title, then either a message or a custom view, then up to three buttons.
 * A string id of 0 means that part is unset and its view is hidden. The corners of the outer
 * visible buttons are then rounded to match the dialog. Any button click runs that button's
 * callback, if one is set, and then dismisses the dialog when auto-dismiss is on.
 */
package compet.gpscompass.dialogs;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import common.gui.BaseDialog;
import common.util.ViewU;

import compet.gpscompass.R;
import compet.gpscompass.other.S;

public class DialogEx extends BaseDialog implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_base, container, false);
        TextView tvTitle = v.findViewById(R.id.tvTitle);
        TextView tvMsg = v.findViewById(R.id.tvMsg);
        TextView btnCancel = v.findViewById(R.id.btnCancel);
        TextView btnReset = v.findViewById(R.id.btnReset);
        TextView btnOk = v.findViewById(R.id.btnOk);
        btnCancel.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        tvTitle.setTextSize(S.textsizeBigger);
        float dialogCornerRadius = getResources().getDimension(R.dimen.dialog_corner_radius);
        // Without a title id, the title view is removed from the layout. Otherwise its background
        // gets the primary color with rounded top corners.
        if (mTitleStrId != 0) {
            tvTitle.setText(mTitleStrId);
            ViewU.injectGradientDrawable(tvTitle, dialogCornerRadius, S.colorPrimary, true, true, false, false);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        // A message id takes precedence: when one is set, any custom view in mView is not added.
        if (mMsgStrId != 0) {
            tvMsg.setTextSize(S.textsizeBig);
            tvMsg.setText(mMsgStrId);
        } else {
            if (mView != null) {
                FrameLayout flContainer = v.findViewById(R.id.container);
                flContainer.removeAllViews();
                // Shown again, the view still sits in the container of the previous layout.
                if (mView.getParent() != null) {
                    ((ViewGroup) mView.getParent()).removeView(mView);
                }
                flContainer.addView(mView);
            }
        }
        // These flags record which buttons are visible. lastTv ends as the last visible button in
        // cancel, reset, ok order and is used only when exactly one button is shown.
        boolean hasCancel = false;
        boolean hasReset = false;
        boolean hasOk = false;
        TextView lastTv = null;
        int numberOfButtons = 0;
        if (mCancelStrId != 0) {
            btnCancel.setText(mCancelStrId);
            ++numberOfButtons;
            hasCancel = true;
            lastTv = btnCancel;
        } else {
            btnCancel.setVisibility(View.GONE);
        }
        if (mResetStrId != 0) {
            ++numberOfButtons;
            btnReset.setText(mResetStrId);
            hasReset = true;
            lastTv = btnReset;
        } else {
            btnReset.setVisibility(View.GONE);
        }
        if (mOkStrId != 0) {
            ++numberOfButtons;
            btnOk.setText(mOkStrId);
            hasOk = true;
            lastTv = btnOk;
        } else {
            btnOk.setVisibility(View.GONE);
        }
        // round the bottom corners of the outermost visible buttons
        int colorPrimary = S.colorPrimary;
        int colorPrimaryDark = S.colorPrimaryDark;
        if (numberOfButtons == 0) {
            // With no buttons, the bottom strip carries the rounded bottom corners in the layout
            // color instead.
            ViewU.injectGradientDrawable(v.findViewById(R.id.vBottom), dialogCornerRadius, S.colorLayout, false, false, true, true);
        } else if (numberOfButtons == 1) {
            ViewU.injectStateListDrawable(lastTv, dialogCornerRadius, colorPrimary, colorPrimaryDark, false, false, true, true);
        } else {
            // With two or three buttons, cancel and ok each get one outer corner. Reset gets no
            // rounded corner when it sits between both, or the corner on the side away from its
            // single neighbour. For example, with cancel and reset shown, cancel gets the last
            // flag and reset gets the third.
            if (hasCancel) {
                ViewU.injectStateListDrawable(btnCancel, dialogCornerRadius, colorPrimary, colorPrimaryDark, false, false, false, true);
            }
            if (hasOk) {
                ViewU.injectStateListDrawable(btnOk, dialogCornerRadius, colorPrimary, colorPrimaryDark, false, false, true, false);
            }
            if (hasReset) {
                if (hasCancel && hasOk) {
                    ViewU.injectStateListDrawable(btnReset, dialogCornerRadius, colorPrimary, colorPrimaryDark, false, false, false, false);
                }
                if (hasCancel && !hasOk) {
                    ViewU.injectStateListDrawable(btnReset, dialogCornerRadius, colorPrimary, colorPrimaryDark, false, false, true, false);
                }
                if (hasOk && !hasCancel) {
                    ViewU.injectStateListDrawable(btnReset, dialogCornerRadius, colorPrimary, colorPrimaryDark, false, false, false, true);
                }
            }
        }
        // Only switches cancelable on; a false flag leaves BaseDialog's current setting as it is.
        if (mIsCancelable) {
            super.setCancelable(true);
        }
        if (!mHasSetDimension) {
            // Default width is 90 percent of the shorter screen side; for a 1080 by 1920 screen
            // that is 972 pixels. Height wraps the content.
            super.setDimension(Math.min(S.displaySize[0], S.displaySize[1]) * 9 / 10, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return v;
    }

    /**
     * Uses the same 90 percent width and sets the height to keep the given ratio; for example, a
     * width of 972 with rates 4 and 3 gives a height of 729.
     */
    public void setDimensionWithRate(float widthRate, float heightRate) {
        float width = Math.min(S.displaySize[0], S.displaySize[1]) * 9.0f / 10.0f;
        float height = heightRate * width / widthRate;
        super.setDimension((int) width, (int) height);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                if (mCancelCb != null) {
                    mCancelCb.run(this);
                }
                break;
            case R.id.btnReset:
                if (mResetCb != null) {
                    mResetCb.run(this);
                }
                break;
            case R.id.btnOk:
                if (mOkCb != null) {
                    mOkCb.run(this);
                }
                break;
        }
        // Dismissal runs after the callback, for whichever of the three buttons was clicked.
        if (mIsAutoDismiss) {
            super.dismiss();
        }
    }
}

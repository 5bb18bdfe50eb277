/*
 * Wraps a DialogEx that shows the calibration guideline message with a single close button.
 */
package compet.gpscompass.dialogs;

import androidx.fragment.app.FragmentManager;

import common.gui.BaseDialog;

import compet.gpscompass.R;

public class CalibrateGuideDialog {
    private BaseDialog mDialog;

    public CalibrateGuideDialog() {
        mDialog = new DialogEx()
                .setTitle(R.string.calibrate)
                .setMessage(R.string.msg_calibrate_guideline)
                .setCancelButton(R.string.close, null);
    }

    public void show(FragmentManager fm) {
        mDialog.show(fm);
    }
}

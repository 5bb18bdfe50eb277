/*
 * Wraps a DialogEx that asks the user to upgrade, with close, sign-in and upgrade buttons. The
 * sign-in and upgrade buttons run callbacks set through chained setters. Buttons with no callback
 * run nothing.
 */
package compet.gpscompass.dialogs;

import androidx.fragment.app.FragmentManager;

import common.gui.BaseDialog;
import common.util.I;

import compet.gpscompass.R;

public class UpgradeDialog
{
	private BaseDialog mDialog;

	private I mUpgradeCb;
	private I mLoginCb;

	public UpgradeDialog() {
		// The button lambdas read the callback fields when clicked, so callbacks set after
		// construction still take effect.
		mDialog = new DialogEx()
			.setTitle(R.string.upgrade)
			.setMessage(R.string.msg_upgrade)
			.setCancelButton(R.string.close, null)
			.setResetButton(R.string.signin, dialog -> {
				if (mLoginCb != null) {
					mLoginCb.run(null);
				}
			})
			.setOkButton(R.string.upgrade, dialog -> {
				if (mUpgradeCb != null) {
					mUpgradeCb.run(null);
				}
			});
	}

	public void show(FragmentManager fm) {
		mDialog.show(fm, BaseDialog.TAG);
	}

	public UpgradeDialog setUpgradeCallback(I callback) {
		mUpgradeCb = callback;
		return this;
	}

	public UpgradeDialog setLoginCallback(I callback) {
		mLoginCb = callback;
		return this;
	}

}

/*
 * Shows a waiting dialog that the user cannot dismiss, with a progress spinner and an optional
 * message from a string resource. newInstance stores the message id on the instance, and
 * onCreateView applies it once the views are bound.
 */
package compet.gpscompass.dialogs;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import common.binder.Bind;
import common.binder.Binder;
import common.gui.BaseDialog;

import compet.gpscompass.R;

public final class PleaseWaitDialog extends BaseDialog
{
	@Bind(R.id.tv_message)
	TextView tvMessage;

	@Bind(R.id.pb_loading)
	ProgressBar pbWaiting;

	private int mMsgId;

	public static PleaseWaitDialog newInstance(int msgId) {
		PleaseWaitDialog dialog = new PleaseWaitDialog();
		dialog.mMsgId = msgId;
		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_please_wait, container, false);
		Binder.bind(this, view);

		pbWaiting.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

		// A message id of 0 means no message was given, so the layout's own text stays.
		if (mMsgId != 0) {
			tvMessage.setText(mMsgId);
		}
		// Back presses and outside touches cannot close the dialog, so the code that opened it
		// must dismiss it.
		this.setCancelable(false);
		return view;
	}
}

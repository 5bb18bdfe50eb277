/*
 * Pairs a progress bar with a message label, both bound by id after inflation; the bar is styled
 * with white through ViewU.decorateProgressBar, and callers change only the message text.
 */
package compet.gpscompass.views;

import android.content.Context;
import android.graphics.Color;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import common.binder.Bind;
import common.binder.Binder;
import common.util.ViewU;

import compet.gpscompass.R;

public class LoadingView extends LinearLayout {

	@Bind(R.id.pb_loading) private ProgressBar pbLoading;
	@Bind(R.id.tv_message) private TextView tvMessage;

	
	
	public LoadingView(Context context) {
		super(context);
	}
	
	
	public LoadingView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public LoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	
	@Override
	protected void onFinishInflate() {
		// Bind before decorating, since decorateProgressBar is given the bound field.
		Binder.bind(this, this);
		
		ViewU.decorateProgressBar(pbLoading, Color.WHITE);
		
		super.onFinishInflate();
	}
	
	
	/**
	 * Takes a string resource id; tvMessage is set only after inflation.
	 */
	public void setMessage(int resid) {
		tvMessage.setText(resid);
	}
}

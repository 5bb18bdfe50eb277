/*
 * Header holding app name and version labels, bound after inflation; its decorate call fills the
 * version line and sizes the view, so decorate must come after inflation.
 */
package compet.gpscompass.views;

import android.content.Context;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.binder.Bind;
import common.binder.Binder;

import compet.gpscompass.R;
import compet.gpscompass.other.S;
import compet.gpscompass.other.U;

public class NaviHeaderView extends LinearLayout {

	@Bind(R.id.tv_app_name) private TextView tvAppName;
	@Bind(R.id.tv_app_version) private TextView tvAppVersion;

	
	
	public NaviHeaderView(Context context) {
		super(context);
	}
	
	
	public NaviHeaderView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public NaviHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	
	@Override
	protected void onFinishInflate() {
		Binder.bind(this, this);
		
		super.onFinishInflate();
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	
	/**
	 * Formats the version text from msg_xxx_version, filled first with the edition string that
	 * S.isPro selects and then with U.getAppVersion. It resizes the header to w by half of w, so
	 * 600 gives 600 by 300. The existing layout params are edited in place, so the view must
	 * already have them.
	 */
	public void decorate(int w) {
		Context ctx = getContext();
		String edition = ctx.getString(S.isPro ? R.string.pro : R.string.free);
		tvAppName.setTextSize(S.textsizeBigger);
		tvAppVersion.setText(String.format(S.numberFormatLocale, ctx.getString(R.string.msg_xxx_version), edition, U.getAppVersion(ctx)));
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = w;
		params.height = w >> 1;
		setLayoutParams(params);
	}
}

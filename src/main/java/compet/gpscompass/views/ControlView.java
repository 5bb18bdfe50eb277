/*
 * Wraps ten inflated controls, six image buttons and four text labels, in one FrameLayout and
 * gives each a click route plus setters for its look. After inflation, onFinishInflate binds the
 * fields by view id and passes each control to S.injectZoomableClick. The private click handlers
 * then forward each tap to the single Listener, if one is set. Callers drive the display through
 * the per-control visibility, icon and text setters, and updateNorthSouthTextDegrees fills two
 * labels from one heading value.
 */
package compet.gpscompass.views;

import android.content.Context;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import common.binder.Bind;
import common.binder.BindClick;
import common.binder.Binder;
import common.util.ViewU;

import compet.gpscompass.R;
import compet.gpscompass.other.S;

public class ControlView extends FrameLayout {

	/**
	 * One callback for each of the ten controls; each is invoked only from the matching private
	 * click handler below.
	 */
	public interface Listener {

		void onLeftTopClick();
		void onRightTopClick();
		void onRightBottom1Click();
		void onRightBottom2Click();
		void onLeftBottom1Click();
		void onLeftBottom2Click();
		void onCenterTopClick();
		void onCenterBottom1Click();
		void onCenterBottom2Click();
		void onLeftTopUnderClick();
	}
	
	/**
	 * Filled by Binder.bind from the ids in the annotations; they stay null until onFinishInflate
	 * runs, so the setters below must not be called before inflation.
	 */
	@Bind(R.id.iv_left_bottom1)	private ImageView ivLeftBottom1;
	@Bind(R.id.iv_left_bottom2)	private ImageView ivLeftBottom2;
	@Bind(R.id.iv_left_top)		private ImageView ivLeftTop;
	@Bind(R.id.iv_right_top)	private ImageView ivRightTop;
	@Bind(R.id.iv_right_bottom1)private ImageView ivRightBottom1;
	@Bind(R.id.iv_right_bottom2)private ImageView ivRightBottom2;
	@Bind(R.id.tv_left_top_under)private TextView tvLeftTopUnder;
	@Bind(R.id.tv_center_bottom1)private TextView tvCenterBottom1;
	@Bind(R.id.tv_center_bottom2)private TextView tvCenterBottom2;
	@Bind(R.id.tv_center_top)	private TextView tvCenterTop;
	/**
	 * Null by default; while it is null every tap is dropped instead of forwarded.
	 */
	private Listener listener;
	
	
	
	/**
	 * Replaces any previous listener; passing null turns forwarding off.
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}



	/**
	 * Both shorter constructors chain into the three-argument one, so setup added there runs for
	 * code-built and inflated instances alike.
	 */
	public ControlView(Context context) {
		this(context, null);
	}
	
	
	public ControlView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	
	public ControlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	
	@Override
	protected void onFinishInflate() {
		// Binding must come first, because each injectZoomableClick call below dereferences a
		// bound field.
		Binder.bind(this, this);
		
		S.injectZoomableClick(ivLeftBottom1);
		S.injectZoomableClick(ivRightTop);
		S.injectZoomableClick(ivRightBottom2);
		S.injectZoomableClick(ivRightBottom1);
		S.injectZoomableClick(tvCenterBottom2);
		S.injectZoomableClick(tvLeftTopUnder);
		S.injectZoomableClick(tvCenterTop);
		S.injectZoomableClick(tvCenterBottom1);
		S.injectZoomableClick(ivLeftBottom2);
		S.injectZoomableClick(ivLeftTop);
		
		super.onFinishInflate();
	}
	
	
	@BindClick(R.id.iv_left_top)
	private void onLeftTopClick() {
		if (listener != null)
			listener.onLeftTopClick();
	}
	
	
	@BindClick(R.id.iv_right_top)
	private void onRightTopClick() {
		if (listener != null)
			listener.onRightTopClick();
	}
	
	
	@BindClick(R.id.iv_right_bottom1)
	private void onRightBottom1Click() {
		if (listener != null)
			listener.onRightBottom1Click();
	}
	
	
	@BindClick(R.id.iv_right_bottom2)
	private void onRightBottom2Click() {
		if (listener != null)
			listener.onRightBottom2Click();
	}
	
	
	@BindClick(R.id.iv_left_bottom1)
	private void onLeftBottom1Click() {
		if (listener != null)
			listener.onLeftBottom1Click();
	}
	
	
	@BindClick(R.id.iv_left_bottom2)
	private void onLeftBottom2Click() {
		if (listener != null)
			listener.onLeftBottom2Click();
	}
	
	
	@BindClick(R.id.tv_center_top)
	private void onCenterTopClick() {
		if (listener != null)
			listener.onCenterTopClick();
	}
	
	
	@BindClick(R.id.tv_center_bottom1)
	private void onCenterBottom1Click() {
		if (listener != null)
			listener.onCenterBottom1Click();
	}
	
	
	@BindClick(R.id.tv_center_bottom2)
	private void onCenterBottom2Click() {
		if (listener != null)
			listener.onCenterBottom2Click();
	}
	
	
	@BindClick(R.id.tv_left_top_under)
	private void onLeftTopUnderClick() {
		if (listener != null)
			listener.onLeftTopUnderClick();
	}
	
	
	public void setVisibility_LeftBottom1(int visibility) {
		ivLeftBottom1.setVisibility(visibility);
	}
	
	
	/**
	 * Takes a drawable resource id; the other icon setters follow the same form.
	 */
	public void setIcon_LeftBottom1(int resId) {
		ivLeftBottom1.setImageResource(resId);
	}
	
	
	public void setVisibility_RightTop(int visibility) {
		ivRightTop.setVisibility(visibility);
	}
	
	
	
	public void setIcon_RightTop(int resId) {
		ivRightTop.setImageResource(resId);
	}
	
	
	public void setVisibility_CenterTop(int visibility) {
		tvCenterTop.setVisibility(visibility);
	}
	
	
	public void setText_CenterTop(CharSequence text) {
		tvCenterTop.setText(text);
	}
	
	
	/**
	 * Converts the label's current CharSequence to a String through toString.
	 */
	public String getText_CenterTop() {
		return tvCenterTop.getText().toString();
	}
	
	
	public void setVisibility_CenterBottom1(int visibility) {
		tvCenterBottom1.setVisibility(visibility);
	}
	
	
	public void setText_CenterBottom1(CharSequence text) {
		tvCenterBottom1.setText(text);
	}
	
	
	public String getText_CenterBottom1() {
		return tvCenterBottom1.getText().toString();
	}
	
	
	public void setVisibility_RightBottom1(int visibility) {
		ivRightBottom1.setVisibility(visibility);
	}
	
	
	public void setIcon_RightBottom1(int resId) {
		ivRightBottom1.setImageResource(resId);
	}
	
	
	public void setVisibility_RightBottom2(int visibility) {
		ivRightBottom2.setVisibility(visibility);
	}
	
	
	public void setIcon_RightBottom2(int resId) {
		ivRightBottom2.setImageResource(resId);
	}
	
	
	public void setVisibility_CenterBottom2(int visibility) {
		tvCenterBottom2.setVisibility(visibility);
	}
	
	
	/**
	 * Resolves the string resource through the view's context before setting it, unlike the String
	 * overload below.
	 */
	public void setText_CenterBottom2(int resid) {
		tvCenterBottom2.setText(getContext().getString(resid));
	}
	
	
	public void setText_CenterBottom2(String text) {
		tvCenterBottom2.setText(text);
	}
	
	
	/**
	 * Applies the color with the given alpha to this one label only; changeElemsBackgroundColor
	 * covers all ten controls.
	 */
	public void changeBackgroundColor_CenterBottom2(int color, float alpha) {
		ViewU.changeViewBackgroundColor(tvCenterBottom2, color, alpha, true);
	}
	

	public void setVisibility_LeftTopUnder(int visibility) {
		tvLeftTopUnder.setVisibility(visibility);
	}
	
	
	/**
	 * Shows a heading as the text built by S.makeOneDecimalDegrees, not as a raw double.
	 */
	public void setText_LeftTopUnder(double degrees) {
		tvLeftTopUnder.setText(S.makeOneDecimalDegrees(degrees));
	}
	
	
	public void setVisibility_LeftBottom2(int visibility) {
		ivLeftBottom2.setVisibility(visibility);
	}
	
	
	public void setIcon_LeftBottom2(int resId) {
		ivLeftBottom2.setImageResource(resId);
	}
	
	
	public void setVisibility_LeftTop(int visibility) {
		ivLeftTop.setVisibility(visibility);
	}
	
	
	public void setIcon_LeftTop(int resId) {
		ivLeftTop.setImageResource(resId);
	}
	
	
	/**
	 * Gives all ten bound controls the same color and alpha, each call passing true as the last
	 * argument to ViewU.changeViewBackgroundColor.
	 */
	public void changeElemsBackgroundColor(int color, float alpha, boolean isConvertColor) {
		ViewU.changeViewBackgroundColor(ivLeftBottom1, color, alpha, true);
		ViewU.changeViewBackgroundColor(ivLeftBottom2, color, alpha, true);
		ViewU.changeViewBackgroundColor(ivLeftTop, color, alpha, true);
		ViewU.changeViewBackgroundColor(ivRightTop, color, alpha, true);
		ViewU.changeViewBackgroundColor(ivRightBottom1, color, alpha, true);
		ViewU.changeViewBackgroundColor(ivRightBottom2, color, alpha, true);
		ViewU.changeViewBackgroundColor(tvLeftTopUnder, color, alpha, true);
        ViewU.changeViewBackgroundColor(tvCenterTop, color, alpha, true);
	    ViewU.changeViewBackgroundColor(tvCenterBottom1, color, alpha, true);
	    ViewU.changeViewBackgroundColor(tvCenterBottom2, color, alpha, true);
	}
	
	
	/**
	 * The top label shows the heading and the first bottom label the opposite direction, 180
	 * degrees on: 30 gives 30 and 210. No wrap is done here, so 200 hands 380 to
	 * S.makeOneDecimalDegrees.
	 */
	public void updateNorthSouthTextDegrees(double degrees) {
		setText_CenterTop(S.makeOneDecimalDegrees(degrees));
		setText_CenterBottom1(S.makeOneDecimalDegrees(degrees + 180));
	}
}

/*
 * Shows one saved data entry: its checked state, save time and address, plus icons for map, share
 * and delete. The child views are bound once inflation finishes, and decorate fills them from the
 * fragment's holder. Each icon and the row itself forward clicks to a listener that the list
 * supplies. The check box listener also gets the box's new state, so the list can track its
 * selection without reading the view.
 */
package compet.gpscompass.views.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import common.binder.Bind;
import common.binder.Binder;
import common.util.I;

import compet.gpscompass.R;
import compet.gpscompass.database.SavedDataModel;
import compet.gpscompass.fragments.base.SavedDataFragment;
import compet.gpscompass.other.U;

/**
 * Row of the saved data list: check box, save time, address and the show-on-map, share and delete
 * buttons.
 */
public class SaveDataItemView extends LinearLayout {

	@Bind(R.id.cb_checked) private CheckBox cbChecked;
	@Bind(R.id.tv_time) private TextView tvTime;
	@Bind(R.id.tv_address) private TextView tvAddress;
	@Bind(R.id.iv_map) private ImageView ivMap;
	@Bind(R.id.iv_share) private ImageView ivShare;
	@Bind(R.id.iv_delete) private ImageView ivDelete;

	public SaveDataItemView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		Binder.bind(this, this);

		super.onFinishInflate();
	}

	public void decorate(SavedDataFragment.ViewHolder holder) {
		SavedDataModel model = holder.model;
		// The checked state comes from the holder, not the model, so selection lives with the list
		// row and is not saved data.
		cbChecked.setChecked(holder.checked);
		// The date pattern is read from the date_format string resource and handed to U.formatDate
		// together with the stored save time.
		tvTime.setText(U.formatDate(model.getSaveTime(), getContext().getString(R.string.date_format)));
		tvAddress.setText(model.getAddress());
	}

	/**
	 * The listener gets the new checked state as a Boolean, on the user's click only.
	 */
	public void setOnIconCheckedChangeListener(I listener) {
		// Only clicks are routed here, so calling setChecked from decorate never fires the
		// listener; CompoundButton toggles itself before calling onClick, so isChecked already
		// holds the new state.
		cbChecked.setOnClickListener(v -> listener.run(cbChecked.isChecked()));
	}

	public void setOnShowOnMapClickListener(I listener) {
		ivMap.setOnClickListener(listener::run);
	}

	public void setOnItemClickListener(I listener) {
		// The listener is set on the row view itself, so a tap anywhere outside the icons reaches
		// it.
		setOnClickListener(listener::run);
	}

	public void setOnShareClickListener(I listener) {
		ivShare.setOnClickListener(listener::run);
	}

	public void setOnDeleteClickListener(I listener) {
		ivDelete.setOnClickListener(listener::run);
	}
}

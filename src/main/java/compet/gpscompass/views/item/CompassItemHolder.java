/*
 * Fills one compass library row from a CompassModel and sends clicks on the radio button, the
 * delete icon and the whole row to listeners that the adapter supplies. The constructor binds the
 * child views, so decorate and the listener setters work as soon as the holder exists. The context
 * is kept only to format the ring count text.
 */
package compet.gpscompass.views.item;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import common.binder.Bind;
import common.binder.Binder;
import common.util.I;

import compet.gpscompass.R;
import compet.gpscompass.database.CompassModel;

/**
 * Row of the compass library: selector, title, ring count and delete button.
 */
public class CompassItemHolder extends RecyclerView.ViewHolder {

	@Bind(R.id.rb_selector) private RadioButton rbSelector;
	@Bind(R.id.tv_title) private TextView tvTitle;
	@Bind(R.id.tv_ring_cnt) private TextView tvRingCnt;
	@Bind(R.id.iv_delete) private ImageView ivDelete;
	private Context mContext;

	public CompassItemHolder(Context context, View itemView) {
		super(itemView);
		mContext = context;
		Binder.bind(this, itemView);
	}

	public void decorate(CompassModel model) {
		rbSelector.setChecked(model.getIsSelected());
		tvTitle.setText(model.getTitle());
		// The ring count is passed as the format argument of the item_ring_cnt string resource, so
		// the surrounding wording comes from resources.
		tvRingCnt.setText(mContext.getString(R.string.item_ring_cnt, model.getRingCnt()));
	}

	public void setOnSelectorClickListener(I listener) {
		// decorate sets the radio's checked state from the model, and a click on the button itself
		// goes to this listener.
		rbSelector.setOnClickListener(listener::run);
	}

	public void setOnDeleteClickListener(I listener) {
		ivDelete.setOnClickListener(listener::run);
	}

	public void setOnItemClickListener(I listener) {
		itemView.setOnClickListener(listener::run);
	}
}

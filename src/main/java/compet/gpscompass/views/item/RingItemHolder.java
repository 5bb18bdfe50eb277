package compet.gpscompass.views.item;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import common.binder.Bind;
import common.binder.Binder;
import common.util.I;

import compet.gpscompass.R;
import compet.gpscompass.database.RingModel;

/**
 * Row of the compass detail: check box, ring name, its words and delete button.
 */
public class RingItemHolder extends RecyclerView.ViewHolder {

	@Bind(R.id.cb_checked) private CheckBox cbChecked;
	@Bind(R.id.tv_name) private TextView tvName;
	@Bind(R.id.tv_words) private TextView tvWords;
	@Bind(R.id.iv_delete) private ImageView ivDelete;

	public RingItemHolder(Context context, View itemView) {
		super(itemView);
		// Until this runs the @Bind fields are null; the context is not kept.
		Binder.bind(this, itemView);
	}

	public void decorate(RingModel model) {
		// Setting the box here fires no click, so rebinding a recycled row never calls the
		// listener.
		cbChecked.setChecked(model.isChecked());
		tvName.setText(model.getRingName());
		tvWords.setText(model.getWordsStringPretty());
	}

	/**
	 * Called on the user's click only (not when decorate sets the box), since the caller toggles
	 * the model itself.
	 */
	public void setOnCheckedChangeListener(I listener) {
		cbChecked.setOnClickListener(listener::run);
	}

	public void setOnItemClickListener(I listener) {
		// Row and box clicks go to separate listeners, and a click on the box does not reach the
		// row.
		itemView.setOnClickListener(listener::run);
	}

	public void setOnDeleteClickListener(I listener) {
		ivDelete.setOnClickListener(listener::run);
	}
}

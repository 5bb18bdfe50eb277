/*
 * Shows one search row: the address and the coordinates of a found place or a history entry. The
 * child views are bound once inflation finishes, and decorate fills them from the fragment's
 * holder. The close icon appears only for history entries.
 */
package compet.gpscompass.views.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import common.binder.Bind;
import common.binder.Binder;
import common.util.I;

import compet.gpscompass.R;
import compet.gpscompass.fragments.page.SearchFragment;
import compet.gpscompass.other.S;

/**
 * Row of the search list: address and coordinates of a result or a history entry; only history
 * entries show the close button that deletes them.
 */
public class SearchItemView extends LinearLayout {

	@Bind(R.id.tv_address) private TextView tvAddress;
	@Bind(R.id.tv_latlng) private TextView tvLatLng;
	@Bind(R.id.iv_close) private ImageView ivClose;

	public SearchItemView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		Binder.bind(this, this);

		super.onFinishInflate();
	}

	public void setCloseCallback(I callback) {
		// decorate only hides the icon for result rows and keeps this listener, so hidden rows
		// simply cannot be clicked.
		ivClose.setOnClickListener(callback::run);
	}

	public void decorate(SearchFragment.ViewHolder holder) {
		LatLng latLng = holder.loc.getLatLng();
		tvAddress.setText(holder.loc.address);
		// Each coordinate gets six decimal places, using the number locale held by S; for example,
		// latitude 48.8584 prints as 48.858400.
		tvLatLng.setText(String.format(S.numberFormatLocale, "%.6f, %.6f", latLng.latitude, latLng.longitude));
		// GONE rather than INVISIBLE, so result rows do not keep space for the missing button.
		ivClose.setVisibility(holder.isHistory ? VISIBLE : GONE);
	}
}

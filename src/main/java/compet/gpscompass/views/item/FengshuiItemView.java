/*
 * Shows one feng shui tool cell, with the image and title taken from the fragment's holder. The
 * child views are bound once inflation finishes, and decorate can run only after that.
 */
package compet.gpscompass.views.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import common.binder.Bind;
import common.binder.Binder;

import compet.gpscompass.R;
import compet.gpscompass.fragments.base.FengshuiFragment;

/**
 * Grid cell of the feng shui tools: image and title.
 */
public class FengshuiItemView extends LinearLayout {

	@Bind(R.id.iv_image) private ImageView ivImage;
	@Bind(R.id.tv_title) private TextView tvTitle;

	public FengshuiItemView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		// Binding waits for onFinishInflate because the XML children do not exist yet when the
		// constructor runs.
		Binder.bind(this, this);

		super.onFinishInflate();
	}

	public void decorate(FengshuiFragment.ViewHolder holder) {
		// Both holder values are resource ids, so no text or bitmap is built here.
		ivImage.setImageResource(holder.imgId);
		tvTitle.setText(holder.titleId);
	}
}

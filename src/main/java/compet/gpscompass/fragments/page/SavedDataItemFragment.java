/*
 * Shows one saved record: its text through the model's decorate method and its screenshot loaded
 * by image name, with Back and Share buttons. Tapping the picture opens a photo dialog offering
 * back, delete and share; each delete is confirmed in a warning dialog first. Sharing by position,
 * deleting the picture file and deleting the record are done through the parent, and only when the
 * parent is a usable SavedDataFragment.
 */
package compet.gpscompass.fragments.page;

import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import common.binder.Bind;
import common.binder.BindClick;
import common.gui.BaseDialog;
import common.gui.BaseFragment;
import common.util.I;

import compet.gpscompass.MainActivityInf;
import compet.gpscompass.R;
import compet.gpscompass.database.SavedDataModel;
import compet.gpscompass.dialogs.DialogEx;
import compet.gpscompass.dialogs.PhotoViewDialog;
import compet.gpscompass.fragments.base.SavedDataFragment;
import compet.gpscompass.other.S;
import compet.gpscompass.other.U;

import java.util.Collections;

@Bind(R.layout.frag_saved_data_item)
public class SavedDataItemFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {
	
	@Bind(R.id.tv_data) private TextView tvData;
	@Bind(R.id.iv_picture) private ImageView ivPicture;
	@Bind(R.id.btnOk) private Button btnOk;
	@Bind(R.id.btnCancel) private Button btnCancel;
	// Store data.
	private int mItemPos;
	private SavedDataModel mModel;
	private MainActivityInf mRoot;
	
	/**
	 * Use via {@link #newInstance(int, SavedDataModel)}.
	 */
	public SavedDataItemFragment(){}
	
	public static SavedDataItemFragment newInstance(int itemPos, SavedDataModel model) {
		SavedDataItemFragment frag = new SavedDataItemFragment();
		frag.mItemPos = itemPos;
		frag.mModel = model;
		return frag;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRoot = (MainActivityInf)getActivity();
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		setupToolbar();
		btnCancel.setText(R.string.back);
		btnOk.setText(R.string.share);
		reloadData();
		super.onViewCreated(view, savedInstanceState);
	}
	
	private void reloadData() {
		// With no model the page stays empty.
		if(mModel == null) {
			return;
		}
		mModel.decorate(mContext, this.tvData);
		Bitmap bitmap = S.loadBitmap(mContext, mModel.getImgName());
		// The picture gets a click listener only when a bitmap loads; with no image file, taps on
		// it do nothing.
		if(bitmap != null) {
			setupIvPicture(bitmap, onIvPictureClickListener);
		}
	}
	
	public void setupIvPicture(Bitmap bitmap, View.OnClickListener listener) {
		// The bitmap is kept in the tag so the click listener reads the current one; passing nulls
		// clears the image, tag and listener, as after a delete.
		this.ivPicture.setTag(bitmap);
		this.ivPicture.setImageBitmap(bitmap);
		this.ivPicture.setOnClickListener(listener);
	}
	
	@Override
	public void setupToolbar() {
		Toolbar toolbar = mRoot.getToolbar();
		toolbar.setNavigationIcon(R.drawable.ic_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				doBack();
			}
		});
		toolbar.setTitle(R.string.data_detail);
		toolbar.getMenu().clear();
		// The inflated menu holds the delete item handled in onMenuItemClick.
		toolbar.inflateMenu(R.menu.toolbar_saved_data_item);
		toolbar.setOnMenuItemClickListener(this);
	}
	
	private void share() {
		if(U.isUsableObject(mParent, SavedDataFragment.class)) {
			((SavedDataFragment)mParent).share(mItemPos);
		}
	}
	
	public void share(Bitmap bitmap) {
		if(U.isUsableObject(mParent, SavedDataFragment.class)) {
			// Shares the single bitmap with empty text.
			U.share(getActivity(), "", Collections.singletonList(bitmap));
		}
	}
	
	/**
	 * The callback runs only when Delete is pressed; Cancel just closes the dialog.
	 */
	private void showConfirmDeleteDialog(I callback) {
		new DialogEx()
			.setTitle(R.string.warning)
			.setMessage(R.string.msg_confirm_delete)
			.setCancelButton(R.string.cancel, null)
			.setOkButton(R.string.delete, o -> {
				if(callback != null) {
					callback.run(null);
				}
			})
			.show(getFragmentManager());
	}
	
	public void deletePicture() {
		if(mModel != null && U.isUsableObject(mParent, SavedDataFragment.class)) {
			((SavedDataFragment)mParent).deletePictureOnDisk(mModel.getImgName());
		}
		// The shown picture is cleared even when there is no usable parent or model.
		this.setupIvPicture(null, null);
	}
	
	private View.OnClickListener onIvPictureClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			// The tag is read at click time, so the dialog gets the bitmap currently shown.
			final Bitmap bitmap = (Bitmap) ivPicture.getTag();
			new PhotoViewDialog(mContext).setBitmap(bitmap).setListener(new PhotoViewDialog.Inf() {
				@Override public void onBackClick(BaseDialog dialog) {
					dialog.dismiss();
				}
				
				@Override public void onDeleteClick(BaseDialog dialog) {
					showConfirmDeleteDialog(o -> {
						deletePicture();
						dialog.dismiss();
					});
				}

				@Override
				public void onShareClick(BaseDialog dialog) {
					share(bitmap);
					dialog.dismiss();
				}
			}).show(getFragmentManager());
		}
	};
	
	@BindClick(R.id.btnCancel) private void onBtnCancelClick() {
		doBack();
	}
	
	@BindClick(R.id.btnOk) private void onBtnOkClick() {
		share();
	}
	
	@Override public boolean onMenuItemClick(MenuItem item) {
		if(item.getItemId() == R.id.toolbar_item_delete) {
			showConfirmDeleteDialog(new I(){
				@Override public void run(Object obj) {
					// The record is removed without a list refresh, the parent is then told the
					// disk data changed, and the page closes; with no usable parent nothing is
					// deleted and the page stays open.
					if(U.isUsableObject(mParent, SavedDataFragment.class)) {
						((SavedDataFragment)mParent).deleteItemWithoutRefresh(mItemPos);
						((SavedDataFragment)mParent).notifyDataOnDiskChanged();
						doBack();
					}
				}
			});
		}
		// Returns false for every item, including delete.
		return false;
	}
	
	@Override protected int fragLayoutId() { return R.layout.frag_container; }
	
	@Override protected int fragContainerId() { return R.id.frag_container; }
	
	@Override protected int enterAnimationId() { return R.anim.enter_right_to_left; }
	
	@Override protected int exitAnimationId() { return R.anim.exit_right_to_left; }
}

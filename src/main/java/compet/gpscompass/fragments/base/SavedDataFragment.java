/*
 * Lists saved location records from SavedDataManager in a ListView, in reverse of query order. The
 * user can view, share, show on the map or delete them one at a time, by checkbox selection, or
 * all at once. Each entry is a ViewHolder pairing a model with its checked flag. checkedPosMap
 * mirrors the checked rows by list position and decides which toolbar menu is shown. Deleting a
 * record removes its image file and its database row. Reloads happen only while
 * isDataOnDiskChanged is set; it starts true and is raised by EventBus messages from the map and
 * picture screens or by notifyDataOnDiskChanged.
 */
package compet.gpscompass.fragments.base;

import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import common.binder.Bind;
import common.binder.BindClick;
import common.database.BaseModelEx;
import common.eventbus.EventBus;
import common.gui.BaseFragment;
import common.util.BaseConstant;
import common.util.I;
import common.util.ViewU;

import compet.gpscompass.MainActivityInf;
import compet.gpscompass.R;
import compet.gpscompass.database.SavedDataManager;
import compet.gpscompass.database.SavedDataModel;
import compet.gpscompass.dialogs.DialogEx;
import compet.gpscompass.fragments.page.SavedDataItemFragment;
import compet.gpscompass.other.$;
import compet.gpscompass.other.S;
import compet.gpscompass.other.U;
import compet.gpscompass.views.item.SaveDataItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Bind(R.layout.frag_saved_data)
public class SavedDataFragment extends BaseFragment
		implements Toolbar.OnMenuItemClickListener {
    @Bind(R.id.lv_data) private ListView                           listView;
    @Bind(R.id.btnCancel) private Button                           btnCancel;
    @Bind(R.id.btnOk) private Button                               btnOk;
	// ===================
    private MainActivityInf                                        mRoot;
	// Adapter of the list view.
    private ArrayAdapter<ViewHolder>                               adapter;
	//
    private List<ViewHolder>                                       list;
	// =============================
	// Following list is used to manage all checked item.
	private SparseArray<String>                                    checkedPosMap
		= new SparseArray<>();
	// Index of the item to highlight once; -1 for none.
	private int                                                    highlightIndex
		= -1;
	// Flag to show if data on disk changed or not.
	// Set to "true" if onEventBus() received "saved_data_on_disk_changed".
	// After re-load data from disk, this flag must be set to "false".
	private boolean                                                isDataOnDiskChanged
		= true;

    /**
     * Casts the host activity to MainActivityInf, so a host that does not implement it fails here.
     */
    @Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		//
		super.onCreate(savedInstanceState);
		//
    	mRoot = (MainActivityInf) getActivity();
    }

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupToolbar();
		//
		btnCancel.setText(R.string.close);
		btnOk.setVisibility(View.GONE);
		//
        list = new ArrayList<>();
		// The adapter is backed by the same list instance the fragment changes, so each change
		// needs only adapter.notifyDataSetChanged().
		adapter = new ArrayAdapter<ViewHolder>(mContext
				, android.R.layout.simple_list_item_multiple_choice, list) {
			@Override
			@NonNull
			public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
				// Recycled rows are reused as SaveDataItemView. Listeners are reassigned on every
				// call so they capture the current position, not the one a recycled view was first
				// built for.
				SaveDataItemView itemView = (SaveDataItemView) convertView;
				if (itemView == null)
					itemView = (SaveDataItemView) View.inflate(mContext
						, R.layout.item_saved_data, null);
				// When user set/unset icon checkbox, this event is called.
				itemView.setOnIconCheckedChangeListener(checked -> {
					// A null state from the checkbox callback is ignored.
					if (checked == null)
						return;
					//
					ViewHolder holder = list.get(position);
					holder.checked = (boolean) checked;
					//
					if (holder.checked)
						checkedPosMap.put(position, holder.model.getId());
					else
						checkedPosMap.delete(position);
					// Set menu.
					int menuResId = checkedPosMap.size() == 0
							? R.menu.toolbar_saved_data
							: R.menu.toolbar_saved_data_item_selected;
					// Example: checking the first row takes the map size from 0 to 1 and switches
					// to the selection menu; unchecking it returns to the default menu.
					setupToolbar(menuResId);
				});
				// On show on map click listener.
				itemView.setOnShowOnMapClickListener(obj -> {
					SavedDataModel model = list.get(position).model;
					double lat = model.getLatitudeDouble();
					double lon = model.getLongitudeDouble();
					//
					doBack();
					// The screen is closed first, then the coordinates are posted to OnMapFragment
					// over the EventBus.
					EventBus.getIns().post(
						SavedDataFragment.class, OnMapFragment.class, new LatLng(lat, lon));
					});
				// On item click listener.
				itemView.setOnItemClickListener(obj -> showViewItemFragment(position));
				// On item share click listener.
				itemView.setOnShareClickListener(obj -> share(position));
				// On delete click listener.
				itemView.setOnDeleteClickListener(obj -> deleteItem(position));
				// The row is decorated after its listeners are set, using the holder at this
				// position.
				itemView.decorate(list.get(position));
				//
				if (highlightIndex == position) {
					// Reset before animating, so the color flash plays only on the first render of
					// that row.
					highlightIndex = -1;
					ViewU.startColorAnimator(itemView, S.colorLayout, S.colorOpposite
								, 1500L, null);
				}
				return itemView;
			}
		};
		listView.setAdapter(adapter);
		//
		reloadDataFromDisk();
	}

	// Show a data item view fragment.
	private void showViewItemFragment(final int pos) {
		// Out-of-range positions and empty entries are ignored, so no detail page opens for them.
		if (pos < 0 || pos >= list.size())
			return;
		//
		ViewHolder holder = list.get(pos);
		if (holder == null || holder.model == null)
			return;
		SavedDataItemFragment.newInstance(pos, holder.model).show(this);
	}

	// Load saved data from disk.
	// Items are inserted at the front, so the list is shown in reverse order.
	public void loadDataFromDisk() {
		// Checked positions refer to the old list, so they are cleared along with it.
		list.clear();
		checkedPosMap.clear();
		//
		try {
			List<BaseModelEx> rows
					= SavedDataManager.getIns().query(null);
			// Adding each row at index 0 reverses the query order: rows A,B,C display as C,B,A.
			for (BaseModelEx row : rows)
				list.add(0, new ViewHolder((SavedDataModel) row));
			// Show alert.
			ViewU.toast(mContext, false, "%d/%d", rows.size(), $.MAX_CNT_SAVE_DATA);
		} catch (Exception e) {
			// Query or cast failures are logged only in debug builds; the list then stays empty or
			// partly filled, and the toast showing loaded count over the maximum is skipped.
			if (U.debug)
				U.logex(this, e);
		}

		adapter.notifyDataSetChanged();
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
	}

	public void setupToolbar(int menuResId) {
		// Looks the toolbar up by id in the activity, while the no-argument overload asks mRoot;
		// both clear the menu before inflating.
		Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
		//
		toolbar.setNavigationIcon(R.drawable.ic_back);
		toolbar.setNavigationOnClickListener(v -> doBack());
		//
        toolbar.setTitle(R.string.saved_data);
		toolbar.getMenu().clear();
		toolbar.inflateMenu(menuResId);
		toolbar.setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			// Delete selected items.
			case R.id.toolbar_item_delete:
				new DialogEx().setTitle(R.string.warning)
					.setMessage(R.string.msg_confirm_delete)
					.setCancelButton(R.string.cancel, null)
					.setOkButton(R.string.delete, dialog -> deleteSelectedItem())
					.show(getFragmentManager());
				break;
			// Delete all data.
			case R.id.toolbar_item_delete_all:
				new DialogEx()
					.setTitle(R.string.warning)
					.setMessage(R.string.msg_confirm_delete)
					.setCancelButton(R.string.cancel, null)
					.setOkButton(R.string.delete, dialog -> deleteAllData())
					.show(getFragmentManager());
				break;
			//
			case R.id.toolbar_item_share:
				// SparseArray keys come out in ascending order, so the shared text follows list
				// order.
				List<Integer> positions = new ArrayList<>();
				int size = checkedPosMap.size();
				for (int i = 0; i < size; ++ i)
					positions.add(checkedPosMap.keyAt(i));
				//
				share(positions);
				//
				break;
		}
		// Returns false for every item, including the handled ones.
		return false;
	}

	private void deleteSelectedItem() {
		// The toolbar returns to the default menu first, since no rows stay checked afterwards.
		setupToolbar(R.menu.toolbar_saved_data);
		// Deletes from the highest checked position down, so earlier removals don't shift indices
		// still waiting. Example: with rows 1 and 3 checked, row 3 goes first; going upward,
		// removing row 1 would move the old row 3 to index 2.
		for (int i = checkedPosMap.size() - 1; i >= 0; -- i) {
			deleteItemWithoutRefresh(checkedPosMap.keyAt(i));
		}
		checkedPosMap.clear();
		//
		adapter.notifyDataSetChanged();
	}

	public void share(List<Integer> positions) {
		// Nothing is shared for a null or empty selection.
		if (positions == null || positions.size() == 0)
			return;
		//
		StringBuilder sb = new StringBuilder();
		SavedDataModel model;
		for (int pos : positions) {
			try {
				// Each item is framed by begin and end marker strings and followed by blank lines.
				// A failing item is logged in debug and skipped, though its begin marker may
				// already be in the text.
				sb.append(mContext.getString(R.string.msg_begin_data_item));
				sb.append(BaseConstant.LINE_SEPARATOR);
				//
				model = list.get(pos).model;
				sb.append(model.expression(mContext));
				sb.append(BaseConstant.LINE_SEPARATOR);
				//
				sb.append(mContext.getString(R.string.msg_end_data_item));
				sb.append(BaseConstant.LINE_SEPARATOR);
				sb.append(BaseConstant.LINE_SEPARATOR);
				sb.append(BaseConstant.LINE_SEPARATOR);
			} catch (Exception e) {
				if (U.debug)
					U.logex(this, e);
			}
		}
		// Save items images.
		List<Bitmap> imgList = new ArrayList<>();
		// Load image.
		SavedDataModel imgModel;
		for (int pos : positions) {
			imgModel = list.get(pos).model;
			if (imgModel == null)
				continue;
			//
			imgList.add(S.loadBitmap(mContext, imgModel.getImgName()));
		}
		//
		U.share(getActivity(), sb.toString(), imgList);
	}

	public void share(int pos) {
		// Shares a single record: its expression text plus its image, with no begin or end
		// markers.
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(list.get(pos).model.expression(mContext));
			sb.append(BaseConstant.LINE_SEPARATOR);
		} catch (Exception e) {
			if (U.debug)
				U.logex(this, e);
		}
		// Save items images.
		List<Bitmap> imgList = new ArrayList<>();
		// Load image.
		SavedDataModel model = list.get(pos).model;
		if (model != null) {
			imgList.add(S.loadBitmap(mContext, model.getImgName()));
		}
		//
		U.share(getActivity(), sb.toString(), imgList);
	}


	private void deleteAllData() {
		for (ViewHolder holder : list)
			deleteOnDisk(holder);
		//
		checkedPosMap.clear();
		//
		list.clear();
		adapter.notifyDataSetChanged();
	}

	// The caller should invalidate view itself.
	public void deleteItemWithoutRefresh(int pos) {
		// Out-of-range positions are ignored. Only disk and list change here; the caller must
		// refresh the adapter and update checkedPosMap.
		if (pos < 0 || pos >= list.size())
			return;
		deleteOnDisk(list.get(pos));
		list.remove(pos);
	}

	public void deleteItem(int pos) {
		deleteItemWithoutRefresh(pos);
		// Checked rows after the removed one have moved up by one.
		checkedPosMap.clear();
		// Removing a row shifts later rows up by one, so the map is rebuilt from each holder's
		// checked flag. Example: with row 2 checked, deleting row 0 re-keys it at 1.
		for (int i = 0; i < list.size(); ++ i)
			if (list.get(i).checked)
				checkedPosMap.put(i, list.get(i).model.getId());
		adapter.notifyDataSetChanged();
	}

	// Delete a SavedDataModel from disk.
	private void deleteOnDisk(int pos) {
		try {
			deleteOnDisk(list.get(pos));
		} catch (Exception e) {
			if (U.debug)
				U.logex(this, e);
		}
	}

	/**
	 * Null holders or models are skipped. The image file is removed before the database row, which
	 * is matched by the model id passed as the only selection argument.
	 */
	private void deleteOnDisk(ViewHolder holder) {
		if (holder == null || holder.model == null)
			return;
		SavedDataModel model = holder.model;
		// Delete picture on disk.
		deletePictureOnDisk(model.getImgName());
		// Delete data on disk.
		String selection = null;
		String[] selectionArgs = { model.getId() };
		SavedDataManager.getIns().deleteRows(selection, selectionArgs);
	}

    // Delete picture with given name.
    public void deletePictureOnDisk(String picName) {
        // The result of File.delete is not checked.
        File file = new File(S.getImageFilePath(mContext, picName));
        file.delete();
    }

	@Override
	public void setupToolbar() {
		Toolbar toolbar = mRoot.getToolbar();
		toolbar.setNavigationIcon(R.drawable.ic_back);
		toolbar.setNavigationOnClickListener(v -> doBack());
		//
		toolbar.setTitle(R.string.saved_data);
		toolbar.getMenu().clear();
		toolbar.inflateMenu(R.menu.toolbar_saved_data);
		toolbar.setOnMenuItemClickListener(this);
	}

	@BindClick(R.id.btnCancel)
	private void onBtnCancelClick() {
		doBack();
	}

    @Override
	public void onFront() {
		super.onFront();
		mRoot.setMenuItemChecked(this);
		//
		reloadDataFromDisk();
	}

	/**
	 * Re-load data from disk.
	 */
	public void reloadDataFromDisk() {
		// Don't re-load data from disk
		// if its data has not changed.
		if (!isDataOnDiskChanged)
			return;
		// Reload data from disk.
		loadDataFromDisk();
		// Reset flag.
		isDataOnDiskChanged = false;
	}

    @Override
	public void onBehind() {

	}

	@Override
	public void onEventBus(Class subject, Object data, I command) {
		// Only messages from OnMapFragment or OnPictureFragment whose data equals
		// SAVED_DATA_ON_DISK_CHANGED raise the flag; the reload itself waits until onFront.
		super.onEventBus(subject, data, command);
		// The event is sent from OnMapFragment or OnPictureFragment when data on disk changed.
		if (OnMapFragment.class.equals(subject) || OnPictureFragment.class.equals(subject)) {
			if ($.SAVED_DATA_ON_DISK_CHANGED.equals(data))
				isDataOnDiskChanged = true;
		}
	}

	@Override
	protected int fragLayoutId() {
    	return R.layout.frag_container;
	}

	@Override
	protected int enterAnimationId() {
		return R.anim.enter_right_to_left;
	}

	@Override
	protected int exitAnimationId() {
		return R.anim.exit_right_to_left;
	}

	@Override
	protected int fragContainerId() {
		return R.id.frag_container;
	}

	@Override
	public int menuId() {
		return R.id.navi_item_saved_data;
	}

	// Notify that saved data on disk changed.
	public void notifyDataOnDiskChanged() {
		isDataOnDiskChanged = true;
	}

	/**
	 * Pairs a record with its checkbox state. checked stays on the holder so deleteItem can
	 * rebuild checkedPosMap after indices shift.
	 */
	public class ViewHolder {
		public SavedDataModel                     model;
		public boolean                            checked;

		public ViewHolder(SavedDataModel model) {
			this.model = model;
		}
	}
}

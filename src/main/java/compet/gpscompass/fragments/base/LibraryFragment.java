/*
 * Shows the compass library as a drag-reorderable list backed by CompassManager, where the user
 * can add, delete, select, import and open compasses. Rows are loaded into mList, which the inner
 * adapter renders directly. Each edit changes mList first and then writes back to the database.
 * After a reorder or delete, every row's position is renumbered 0..n-1 and saved. Reloading from
 * disk happens only when mIsDataOnDiskChanged is set; it starts true and is raised by delete-all
 * and import. Selection changes and bulk changes post REBUILD_COMPASS on the EventBus.
 */
package compet.gpscompass.fragments.base;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import common.binder.Bind;
import common.binder.BindClick;
import common.database.BaseModelEx;
import common.eventbus.EventBus;
import common.gui.BaseFragment;
import common.gui.FragmentInf;

import compet.gpscompass.MainActivityInf;
import compet.gpscompass.R;
import compet.gpscompass.database.CompassManager;
import compet.gpscompass.database.CompassModel;
import compet.gpscompass.dialogs.DialogEx;
import compet.gpscompass.dialogs.ImportBuiltinCompassDialog;
import compet.gpscompass.fragments.page.CompassDetailFragment;
import compet.gpscompass.other.$;
import compet.gpscompass.views.item.CompassItemHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Bind(R.layout.frag_library)
public class LibraryFragment extends BaseFragment
		implements FragmentInf, Toolbar.OnMenuItemClickListener {
	@Bind(R.id.rv_data) private RecyclerView   recyclerView;
	@Bind(R.id.btnCancel) private Button       btnCancel;
	@Bind(R.id.btnOk) private Button           btnOk;
	/**
	 * Host activity, cast in onCreate; it supplies the shared toolbar and the navigation menu
	 * state.
	 */
	private   MainActivityInf                  mRoot;
	private   ItemLibraryAdapter               mAdapter;
	//
	// Flag to decide if data on disk has changed.
	private boolean                            mIsDataOnDiskChanged
		= true;
	// Currently selected compass.
	private CompassModel                       mCurModel;
	/**
	 * In-memory rows in display order; after updateModelPosition runs, each index equals the row's
	 * stored position.
	 */
	private List<CompassModel>                 mList
		= new ArrayList<>();

	/**
	 * Casts the activity to MainActivityInf, so a host that does not implement it fails here with
	 * a ClassCastException.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		//
		super.onCreate(savedInstanceState);
		//
		mRoot = (MainActivityInf) getActivity();
	}

	/**
	 * Wires the toolbar, the close-only button bar, the list and its drag helper, then does the
	 * first load; the flag starts true, so this load always reads the disk.
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupToolbar();
		//
		btnCancel.setText(R.string.close);
		btnOk.setVisibility(View.GONE);
		//
		mAdapter = new ItemLibraryAdapter();
		recyclerView.setHasFixedSize(true);
		//
		recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		//
		recyclerView.setAdapter(mAdapter);
		recyclerView.addItemDecoration(new DividerItemDecoration(
			mContext, DividerItemDecoration.VERTICAL));
		//
		ItemTouchHelper.Callback callback
			= new ItemTouchHelper.Callback() {

			// Dragging is allowed up and down. Swipe directions are declared, but
			// isItemViewSwipeEnabled returns false, so no swipe gesture starts.
			@Override
			public int getMovementFlags(RecyclerView recyclerView
				, RecyclerView.ViewHolder viewHolder) {
				return makeMovementFlags(
					ItemTouchHelper.UP | ItemTouchHelper.DOWN
					, ItemTouchHelper.START | ItemTouchHelper.END);
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder src
				, RecyclerView.ViewHolder target) {
				// Each hop of a drag calls this with adjacent adapter positions; the adapter
				// reorders mList and saves the new positions.
				mAdapter.onItemMove(
					src.getAdapterPosition(), target.getAdapterPosition());
				return true;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
			}

			@Override
			public boolean isLongPressDragEnabled() {
				// Dragging starts on a long press, so no separate handle is needed.
				return true;
			}

			@Override
			public boolean isItemViewSwipeEnabled() {
				return false;
			}
		};
		new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
		//
		reloadDataFromDisk();
	}

	/**
	 * Writes one model back through CompassManager; any exception from update is caught and not
	 * reported.
	 */
	private void updateModel(CompassModel model) {
		try {
			CompassManager.getIns().update(null, model);
		} catch (Exception e) {
		}
	}

	/**
	 * Renumbers positions 0..n-1 and writes each model to the database.
	 */
	private void updateModelPosition() {
		// Example: after the second of three rows is deleted, the remaining two get positions 0
		// and 1 and both are rewritten, one update per row.
		int count = mList.size();
		for (int i = 0; i < count; ++ i) {
			mList.get(i).setPosition(i);
			updateModel(mList.get(i));
		}
	}

	/**
	 * The position is taken when the dialog opens; deletion happens only after the user presses
	 * the delete button.
	 */
	private void showConfirmDeleteCompassDialog(final int position) {
		new DialogEx().setTitle(R.string.confirm)
			.setMessage(R.string.msg_confirm_delete)
			.setCancelButton(R.string.cancel, null)
			.setOkButton(R.string.delete, dialog -> doDeleteCompass(position))
			.show(getFragmentManager());
	}

	private void doDeleteCompass(int position) {
		// Deletes the database row by id first, then removes it from mList and renumbers the rest
		// so stored positions stay contiguous.
		CompassModel model = mList.get(position);
		CompassManager.getIns().deleteRows(null, model.getId());
		//
		mList.remove(position);
		updateModelPosition();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void setupToolbar() {
		// The activity's toolbar is shared, so the menu is cleared before this screen's items are
		// inflated, and the click listener is replaced with this fragment.
		Toolbar toolbar = mRoot.getToolbar();
		toolbar.setNavigationIcon(R.drawable.ic_back);
		toolbar.setNavigationOnClickListener(v -> doBack());
		//
		toolbar.setTitle(R.string.compass_library);
		toolbar.getMenu().clear();
		toolbar.inflateMenu(R.menu.toolbar_library);
		toolbar.setOnMenuItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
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
		// Don't reload data from disk
		// if its data has not changed.
		if (!mIsDataOnDiskChanged)
			return;
		//
		mList.clear();
		//
		// In position order; rows that share a position keep the order they were stored in.
		List<BaseModelEx> rows = CompassManager.getIns().longQuery(null, false, null, null
			, new String[]{CompassManager.COL_POSITION, "rowid"}, true);
		// Rows come back as BaseModelEx and are cast, so the query must return CompassModel
		// instances.
		for (BaseModelEx row : rows)
			mList.add((CompassModel) row);
		//
		mCurModel = null;
		for (CompassModel model : mList) {
			// Only the first model flagged selected becomes mCurModel; if none is flagged, there
			// is none.
			if (model.getIsSelected()) {
				mCurModel = model;
				break;
			}
		}
		// Cleared after loading, so later onFront calls skip the query until
		// notifyDataOnDiskChanged sets it again.
		mIsDataOnDiskChanged = false;
		//
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBehind() {
		super.onBehind();
	}

	@BindClick(R.id.btnCancel)
	private void onBtnCancelClick() {
		doBack();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Unknown ids fall through; returning false leaves the event unconsumed in every case.
		switch (item.getItemId()) {
			case R.id.toolbar_item_add:
				showAddNewCompassDialog();
				break;
			case R.id.toolbar_item_delete_all:
				showConfirmDeleteDialog();
				break;
			case R.id.toolbar_item_import_builtin:
				showImportBuiltinDialog();
				break;
		}
		return false;
	}

	private void showConfirmDeleteDialog() {
		new DialogEx().setTitle(R.string.delete_all)
			.setMessage(R.string.msg_confirm_delete)
			.setCancelButton(R.string.cancel, null)
			.setOkButton(R.string.ok, dialog -> {
				// Deletes on disk, then forces a reload so the emptied list is shown, then tells
				// listeners to rebuild the compass.
				CompassManager.getIns().deleteAllCompass();
				//
				notifyDataOnDiskChanged();
				reloadDataFromDisk();
				EventBus.getIns().post(LibraryFragment.class, $.REBUILD_COMPASS);
			})
			.show(getFragmentManager());
	}

	// Show dialog used to import built-in compass data.
	private void showImportBuiltinDialog() {
		new ImportBuiltinCompassDialog(mContext)
			.setOkCallback(value -> {
				String lang = (String) value;
				// A null or empty choice from the dialog falls back to "en".
				if (lang == null || lang.length() == 0)
					lang = "en";
				//
				boolean isRebuildCompass
					= CompassManager.getIns().queryRowCount(null) == 0;
				//
				CompassManager.getIns().insertBuiltinCompass(mContext
					, isRebuildCompass, lang);
				//
				notifyDataOnDiskChanged();
				reloadDataFromDisk();
				// Re-build compass view because it may have
				// a data changed.
				if (isRebuildCompass) {
					// Rebuild is announced only when the table was empty before the import; the
					// same condition is passed to insertBuiltinCompass.
					EventBus.getIns().post(LibraryFragment.class, $.REBUILD_COMPASS);
				}
			})
			.show(getFragmentManager());
	}

	// Notify that library data on disk has changed.
	private void notifyDataOnDiskChanged() {
		mIsDataOnDiskChanged = true;
	}

	private void showAddNewCompassDialog() {
		final View layout = View.inflate(mContext
			, R.layout.dialog_add_new_compass, null);
		//
		new DialogEx().setTitle(R.string.add_new_compass)
			.setView(layout)
			.setCancelButton(R.string.cancel, null)
			.setOkButton(R.string.add, dialog -> {
				EditText etTitle
					= (EditText) dialog.findView(R.id.edit_title);
				// If the dialog view has no title field, pressing add does nothing.
				if (etTitle == null)
					return;
				// Init CompassModel entity to be saved.
				CompassModel model = new CompassModel();
				model.setTitle(etTitle.getText()
					.toString().trim());
				// The new compass goes after the last row: with three rows it gets position 3.
				model.setPosition(mList.size());
				// Save into disk.
				try {
					// Insert failures are caught, and the model is still added to mList below.
					CompassManager.getIns().insert(null, model);
				} catch (Exception e) {
				}
				// Add to data displayed on compass list.
				mList.add(model);
				//
				mAdapter.notifyDataSetChanged();
			})
			.show(getFragmentManager());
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
		return R.id.navi_item_library;
	}

	/**
	 * Notify that data were changed.
	 */
	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Renders mList rows as CompassItemHolder views and handles selection, delete and detail
	 * clicks; it also performs the drag reorder that the touch helper requests.
	 */
	private class ItemLibraryAdapter extends RecyclerView.Adapter<CompassItemHolder> {

		@Override
		public CompassItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View view = LayoutInflater.from(mContext)
				.inflate(R.layout.item_library, parent, false);
			// Layout params are set explicitly so each row spans the full width and wraps its
			// height.
			view.setLayoutParams(new RecyclerView.LayoutParams(
				RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
			//
			return new CompassItemHolder(mContext, view);
		}

		@Override
		public void onBindViewHolder(CompassItemHolder holder, int position) {
			// Listeners capture the model object rather than the position, so clicks act on the
			// right row after drags.
			final CompassModel model = mList.get(position);
			holder.decorate(model);
			// On selector click listener.
			holder.setOnSelectorClickListener(v -> {
				// Unselect old selected compass.
				if (mCurModel != null) {
					// The previous selection is cleared before the new one is set, and both
					// changes are written at once, so at most one row among those changed here
					// stays selected.
					mCurModel.setIsSelected(false);
					updateModel(mCurModel);
				}
				// Update model to db.
				mCurModel = model;
				//
				model.setIsSelected(true);
				updateModel(model);
				//
				mAdapter.notifyDataSetChanged();
				//
				EventBus.getIns().post(LibraryFragment.class, $.REBUILD_COMPASS);
			});

			// On delete click listener.
			holder.setOnDeleteClickListener(v -> {
				// Looks the model up, as a move without re-bind leaves the bind-time position stale.
				showConfirmDeleteCompassDialog(mList.indexOf(model));
			});

			// On item click listener.
			holder.setOnItemClickListener(v -> {
				// Opens the detail page for this model. On return with a non-null result the list
				// is redrawn, and the compass is rebuilt only when the edited model is the
				// selected one.
				CompassDetailFragment.newInstance(model)
					.setOnBackListener((isOk, result) -> {
						if (result == null)
							return;
						// Reflect changes.
						mAdapter.notifyDataSetChanged();
						// If its selected.
						if (model.getIsSelected())
							EventBus.getIns().post(LibraryFragment.class, $.REBUILD_COMPASS);
					})
					.show(LibraryFragment.this);
			});
		}

		@Override
		public int getItemCount() {
			return mList.size();
		}

		// ===========================
		// Below is used for item touch helper.

		// Called when user drags an item in recycler view.
		public boolean onItemMove(int src, int target) {
			// Out-of-range positions are ignored, but the move is still reported as handled.
			if (Math.max(src, target) >= mList.size())
				return true;
			//
			if (src < target) {
				// Adjacent swaps shift the rows in between by one. Example: src 0 and target 2
				// swap 0-1 then 1-2, so [A,B,C] becomes [B,C,A].
				for (int i = src; i < target; ++ i)
					Collections.swap(mList, i, i + 1);
			} else {
				for (int i = src; i > target; -- i)
					Collections.swap(mList, i, i - 1);
			}
			// Positions for the whole list are rewritten on every move, before the view is told
			// about it.
			updateModelPosition();
			notifyItemMoved(src, target);
			return true;
		}

		// Called when user swiped an item.
		public void onItemDismiss(int position) {
			// Reached through onSwiped; removes the row from the list only and renumbers the rest,
			// without deleting the row's database record.
			mList.remove(position);
			updateModelPosition();
			notifyItemRemoved(position);
		}
	}
}

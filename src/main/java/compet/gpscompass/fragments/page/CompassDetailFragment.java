/*
 * Shows the ordered rings of one compass and lets the user reorder, add, edit, check and delete
 * them. Rings are loaded through RingManager into mList, and the inner adapter draws that list.
 * Drag, add, edit and delete change only this in-memory state: they set mIsEdited, and deletes
 * also collect ids in mRemoveIds. OK writes each ring with its list index as position, deletes the
 * collected ids, stores the new id list and count on the compass, and returns the compass. Back
 * and cancel leave without saving, after a discard prompt when mIsEdited is set.
 */
package compet.gpscompass.fragments.page;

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

import common.binder.Bind;
import common.binder.BindClick;
import common.database.BaseModelEx;
import common.gui.BaseFragment;

import compet.gpscompass.MainActivityInf;
import compet.gpscompass.R;
import compet.gpscompass.database.CompassManager;
import compet.gpscompass.database.CompassModel;
import compet.gpscompass.database.RingManager;
import compet.gpscompass.database.RingModel;
import compet.gpscompass.dialogs.DialogEx;
import compet.gpscompass.other.U;
import compet.gpscompass.views.item.RingItemHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Bind(R.layout.frag_compass_detail)
public class CompassDetailFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {

    /**
     * Static and shared with EditRingFragment, which shows it in a new ring's default title and
     * increments it when it creates one; a compass with 2 rings sets it to 3.
     */
    public static int sRingCnt;
    private CompassModel mCompassModel;
    private ItemBuilderAdapter mAdapter;

    /**
     * Working copy of the rings in display order; index here becomes the stored position on save.
     */
    private List<RingModel> mList = new ArrayList<>();
    /**
     * Ids of rings deleted in this session, removed from the database only by saveDataToDisk.
     */
    private List<String> mRemoveIds = new ArrayList<>();
    /**
     * Set by drag, add, edit and delete; while false, back leaves without the confirmation dialog.
     */
    private boolean mIsEdited;
    private MainActivityInf mRoot;

    @Bind(R.id.rvList) private RecyclerView rvList;
    @Bind(R.id.btnOk) private Button btnOK;

    /**
     * A null model leaves sRingCnt at whatever value an earlier call set.
     */
    public static CompassDetailFragment newInstance(CompassModel model) {
        CompassDetailFragment f = new CompassDetailFragment();
        f.mCompassModel = model;
        if (model != null) sRingCnt = model.getRingIdList().size() + 1;
        return f;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity must implement MainActivityInf; mRoot is set here because setupToolbar
        // reads it later in onViewCreated.
        mRoot = (MainActivityInf) getActivity();
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setupToolbar();
        btnOK.setText(R.string.save);
        mAdapter = new ItemBuilderAdapter();
        rvList.setHasFixedSize(true);
        rvList.setLayoutManager(new LinearLayoutManager(mContext));
        rvList.setAdapter(mAdapter);
        rvList.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));

        // support drag move event
        ItemTouchHelper.Callback dropMovingHelper = new ItemTouchHelper.Callback() {
            public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder holder) {
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                // isItemViewSwipeEnabled returns false, so swiping never starts through the helper.
                return makeMovementFlags(dragFlags, ItemTouchHelper.START | ItemTouchHelper.END);
            }
            // Returning true tells ItemTouchHelper the move happened, even when onItemMove skipped
            // an out-of-range position.
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder src, RecyclerView.ViewHolder target) {
                mAdapter.onItemMove(src.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
            }
            public boolean isItemViewSwipeEnabled() { return false; } // disable swipe
            public boolean isLongPressDragEnabled() { return true; }  // enable long click to drag
        };
        new ItemTouchHelper(dropMovingHelper).attachToRecyclerView(rvList);
        // Runs after mAdapter is created, because reloadDataFromDisk calls notifyDataSetChanged on
        // it.
        reloadDataFromDisk();
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Rows come back as BaseModelEx and are cast to RingModel. If anything throws, including a
     * null mCompassModel, the list stays cleared or partly filled and the adapter still refreshes.
     */
    private void reloadDataFromDisk() {
        try {
            mList.clear();
            for(BaseModelEx row : RingManager.getIns().queryWithAscendingPosition(null, mCompassModel.getRingIdList())) mList.add((RingModel) row);
        } catch (Exception ex) {
            if (U.debug) U.logex(this, ex);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * In the dialog the discard button leaves without saving, while the button labelled cancel has
     * no action and only closes the dialog, keeping the page open.
     */
    private void processForBacking() {
        if (!mIsEdited) {
            doBack();
            return;
        }
        new DialogEx()
                .setTitle(R.string.warning)
                .setMessage(R.string.msg_confirm_to_back)
                .setCancelButton(R.string.discard, dialog -> doBack())
                .setOkButton(R.string.cancel, null).show(getFragmentManager());
    }

    public void setupToolbar() {
        Toolbar toolbar = mRoot.getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(view -> processForBacking());
        if (mCompassModel != null) toolbar.setTitle(mCompassModel.getTitle());
        // The toolbar comes from the activity, so its old menu is cleared first or this page's
        // items would add to the previous page's.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.toolbar_compass_detail);
        toolbar.setOnMenuItemClickListener(this);
    }

    @Override public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.toolbar_item_add) {
            showAddNewRingFragment();
        }
        // Returns false for every item, add included.
        return false;
    }

    private void showAddNewRingFragment() {
        EditRingFragment
                .newInstance(null)
                .setOnBackListener((isOK, result) -> {
                    if (!isOK || result == null) return;
                    mIsEdited = true;
                    RingModel model = (RingModel) result;
                    // Appended at the end with position equal to the old size, e.g. 3 rings give
                    // position 3; saving reassigns positions anyway.
                    model.setPosition(mList.size());
                    mList.add(model);
                    mAdapter.notifyDataSetChanged();
                }).show(this);
    }

    private void saveDataToDisk() {
        RingManager manager = RingManager.getIns();
        List<String> ringIds = new ArrayList<>();
        try {
            // Walks from last to first, so ringIds holds the ids last-first: [A,B,C] gets
            // positions 0,1,2 and ringIds [C,B,A].
            for (int i = mList.size() - 1; i >= 0; i--) {
                RingModel ring = mList.get(i);
                ring.setPosition(i); // adjust position to match the index of ring list
                ringIds.add(ring.getId());
                manager.updateOrInsert(ring);
            }
            // Deletes run after every ring is written, and the stored count is the number of rings
            // just written.
            manager.deleteRows(null, mRemoveIds);
            mCompassModel.setRingIdList(ringIds);
            mCompassModel.setRingCnt(ringIds.size());
            CompassManager.getIns().update(null, mCompassModel);
            // Reached only if every earlier step succeeded; an exception skips the rest and keeps
            // mRemoveIds for a later save.
            mRemoveIds.clear();
        } catch (Exception ex) {
            if (U.debug) U.logex(this, ex);
        }
    }

    @BindClick(R.id.btnCancel) public void onBtnCancelClick() {
        processForBacking();
    }

    @BindClick(R.id.btnOk) public void onBtnOkClick() {
        saveDataToDisk();
        // saveDataToDisk catches its own exceptions, so the compass is returned with isOK true in
        // every case.
        setResult(true, mCompassModel).doBack();
    }

    @Override public boolean onBackPressed() {
        processForBacking();
        // Returning true marks back as handled, leaving the decision to processForBacking.
        return true;
    }

    @Override protected int fragContainerId() {return R.id.frag_container;}
    @Override protected int fragLayoutId() {return R.layout.frag_container;}
    @Override protected int enterAnimationId() { return R.anim.enter_right_to_left; }
    @Override protected int exitAnimationId() { return R.anim.exit_right_to_left; }

    private class ItemBuilderAdapter extends RecyclerView.Adapter<RingItemHolder> {

        @Override public RingItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.
                    from(mContext).
                    inflate(R.layout.item_ring, parent, false);
            item.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new RingItemHolder(mContext, item);
        }

        @Override public void onBindViewHolder(RingItemHolder holder, int position) {
            // The model captured here is used by all three listeners below, so each acts on this
            // ring even after drags shift rows.
            final RingModel model = mList.get(holder.getAdapterPosition());
            holder.decorate(model);
            holder.setOnCheckedChangeListener((v)->{
                // Flips the flag and redraws every row; it does not set mIsEdited, so a check
                // change alone lets back leave without a prompt.
                model.setIsChecked(!model.isChecked());
                mAdapter.notifyDataSetChanged();
            });
            holder.setOnItemClickListener(view -> EditRingFragment
                    .newInstance(model)
                    .setOnBackListener((isOK, result) -> {
                        // EditRingFragment writes its fields into this same model instance, so
                        // only a redraw and the edit flag are needed here.
                        if (!isOK) return;
                        mIsEdited = true;
                        mAdapter.notifyDataSetChanged();
                    }).show(CompassDetailFragment.this));

            holder.setOnDeleteClickListener(view -> {
                mIsEdited = true;
                mRemoveIds.add(model.getId());
                // positions may have shifted after a drag, so remove the model itself
                mList.remove(model);
                notifyDataSetChanged();
            });
        }

        @Override public int getItemCount () { return mList.size();}

        /**
         * Moves by swapping neighbours one step at a time. Example: [A,B,C] with source 0 and
         * target 2 swaps 0,1 to give [B,A,C], then 1,2 to give [B,C,A]. Any position at or past
         * the list end leaves the list unchanged.
         */
        public boolean onItemMove(int source, int target) {
            if (Math.max(source, target) >= mList.size()) return true;
            mIsEdited = true;

            if (source < target) {
                for (int i = source; i < target; i++)
                    Collections.swap(mList, i, i + 1);
            } else {
                for (int i = source; i > target; i--)
                    Collections.swap(mList, i, i-1);
            }
            // Only animates the moved row; the list already holds the new order.
            notifyItemMoved(source, target);
            return true;
        }

        public void onItemDismiss(int position) {
            mList.remove(position);
            notifyItemRemoved(position);
        }
    }
}

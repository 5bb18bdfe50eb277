/*
 * Lets the user edit a comma-separated word list as rows of a RecyclerView and returns the edited
 * list as text. The words passed to newInstance are split into mList, with one model object per
 * row. The inner adapter reads and changes that same list: drag, swipe and each row's delete, add
 * and edit buttons all change mList, renumber it and then refresh the adapter. Pressing OK joins
 * the words with ", " and hands them back through setResult before leaving. Cancel and the toolbar
 * back arrow leave through doBack without calling setResult.
 */
package compet.gpscompass.fragments.page;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import common.binder.Bind;
import common.binder.BindClick;
import common.gui.BaseFragment;
import common.util.ViewU;

import compet.gpscompass.MainActivityInf;
import compet.gpscompass.R;
import compet.gpscompass.other.S;
import compet.gpscompass.other.U;
import compet.gpscompass.views.item.WordItemHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Bind(R.layout.dialog_edit_words)
public class EditWordFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {
    @Override
    protected int fragLayoutId() {
        return R.layout.frag_container;
    }

    @Override
    protected int fragContainerId() {
        return R.id.frag_container;
    }

    @Override
    protected int enterAnimationId() {
        return R.anim.enter_right_to_left;
    }

    @Override
    protected int exitAnimationId() {
        return R.anim.exit_right_to_left;
    }


    @Bind(R.id.rvList)
    private RecyclerView rvList;
    private MainActivityInf mRoot;

    /**
     * mWords is set straight on the instance and parsed later in onViewCreated; a fragment built
     * without this factory keeps the field's initial value.
     */
    public static EditWordFragment newInstance(String words) {
        EditWordFragment fragment = new EditWordFragment();
        fragment.mWords = words;
        return fragment;
    }

    private ItemWordAdapter mAdapter;
    /**
     * Row models in display order. The adapter's item count, every row callback and the OK handler
     * all read this one list, so index i is row i on screen.
     */
    private List<ViewHolder> mList = new ArrayList<>();
    /**
     * Plain per-row model, not a RecyclerView view holder. isNew marks rows created by the add
     * button, pos is the 1-based number kept by updateListPosition, and editable says whether the
     * row is in text-editing mode.
     */
    public class ViewHolder {
        public boolean isNew;
        public String word;
        public int pos;
        public boolean editable;

        public ViewHolder(boolean isNew, String word, int pos, boolean editable) {
            this.isNew = isNew;
            this.word = word;
            this.pos = pos;
            this.editable = editable;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast lets setupToolbar reach the activity's toolbar; the host activity must
        // implement MainActivityInf or this throws ClassCastException.
        mRoot = (MainActivityInf) getActivity();
    }

    private String mWords = "";
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();

        mAdapter = new ItemWordAdapter();
        // Row count changes never resize the RecyclerView itself, so it can skip a relayout when
        // rows are added or removed.
        rvList.setHasFixedSize(true);
        rvList.setLayoutManager(new LinearLayoutManager(mContext));
        rvList.setAdapter(mAdapter);
        rvList.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));

        // A long press drags rows up or down, and a swipe in either direction deletes the row;
        // both go through the adapter so that mList and the 1-based numbers stay in step.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                mAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                // Redraws every row once a move lands, so the pos values rewritten by
                // updateListPosition appear on all rows and not only on the two that traded
                // places.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }
        };

        new ItemTouchHelper(callback).attachToRecyclerView(rvList);

        // Example: "red, blue," splits into "red" and " blue", because Java drops the trailing
        // empty piece. Each piece is passed through S.makeValidWord and gets pos 1 and 2. An empty
        // mWords still yields one piece and so one row.
        for (String word : mWords.split(",")) {
            word = S.makeValidWord(word);
            mList.add(new ViewHolder(false, word, mList.size() + 1, false));
        }
        mAdapter.notifyDataSetChanged();
        // Shows the number of rows just loaded.
        ViewU.toast(mContext, false, String.valueOf(mList.size()));
    }

    @Override
    public void setupToolbar() {
        Toolbar toolBar = mRoot.getToolbar();
        toolBar.setNavigationIcon(R.drawable.ic_back);
        toolBar.setNavigationOnClickListener(v -> doBack());
        toolBar.setTitle(R.string.edit_words);

        // The toolbar belongs to the activity, so its old menu is cleared before this page's menu
        // is inflated into it.
        toolBar.getMenu().clear();
        toolBar.inflateMenu(R.menu.toolbar_edit_word);
        toolBar.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            // Empties every row; pressing OK afterwards returns an empty joined string.
            case R.id.toolbar_item_clear: {
                mList.clear();
                mAdapter.notifyDataSetChanged();
            } break;
        }
        return false;
    }

    @BindClick(R.id.btnCancel)
    private void btnCancelClick() {
        doBack();
    }

    @BindClick(R.id.btnOk)
    private void onBtnOkClick() {
        // Each word is passed through S.makeValidWord again, because edits store the raw text from
        // the row, and the result is written back to the model too. Example: rows "red" and "blue"
        // return "red, blue", which the split on "," in onViewCreated reads back as "red" and "
        // blue".
        List<String> list = new ArrayList<>();
        for (ViewHolder item : mList) {
            item.word = S.makeValidWord(item.word);
            list.add(item.word);
        }
        setResult(true, TextUtils.join(", ", list)).doBack();
    }

    /**
     * Binds mList to WordItemHolder rows and applies the edits those rows trigger; every change
     * renumbers the list with updateListPosition before notifying.
     */
    private class ItemWordAdapter extends RecyclerView.Adapter<WordItemHolder> {

        /**
         * null means no row has been edited yet; it holds the row itself, so inserts, deletes and
         * moves leave it pointing at the same row.
         */
        private ViewHolder mLastEdit;

        @Override
        public void onViewDetachedFromWindow(WordItemHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Stops any animation still running on a row when it leaves the window, so it does not
            // carry over when the view is reused.
            holder.itemView.clearAnimation();
        }

        @Override
        public WordItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_word, viewGroup, false);
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,RecyclerView.LayoutParams.WRAP_CONTENT));

            return new WordItemHolder(mContext, view);
        }

        @Override
        public void onBindViewHolder(WordItemHolder holder, int position) {
            // Each listener below captures the position of this bind, and each handler ends with
            // notifyDataSetChanged so that every row is bound again with its current index.
            holder.decorate(mList.get(position));

            holder.setOnDeleteListener(v -> {
                mList.remove(position);
                updateListPosition();

                mAdapter.notifyDataSetChanged();
                ViewU.toast(mContext, false, String.valueOf(mList.size()));
            });

            // Inserts a blank, editable row above the tapped one and pushes the tapped row and
            // those after it one step down. Any row still in edit mode is switched off first, so
            // only the new row is editable. Example: tapping add on row 2 of three gives four
            // rows, and the new one is numbered 2.
            holder.setOnAddListener(v -> {
                if (mLastEdit != null)
                    mLastEdit.editable = false;
                mLastEdit = new ViewHolder(true, "", 0, true);
                mList.add(position, mLastEdit);
                updateListPosition();

                mAdapter.notifyDataSetChanged();
                ViewU.toast(mContext, false, String.valueOf(mList.size()));
            });

            // Toggles the row between viewing and editing. Leaving edit mode copies the typed text
            // from the holder into the model and hides the keyboard. Entering edit mode turns off
            // whichever other row was edited last.
            holder.setOnEditListener(v -> {
                ViewHolder item = mList.get(position);
                if (mLastEdit != null && mLastEdit != item)
                    mLastEdit.editable = false;
                if (item.editable) {
                    item.word = holder.getWord();
                    U.hideSoftKeyboard(mContext, mView);
                }
                item.editable = !item.editable;
                mLastEdit = item;

                mAdapter.notifyDataSetChanged();
            });
        }

        /**
         * Rewrites every pos as its index plus one, so the numbers stay 1-based and gapless after
         * any insert, delete or move.
         */
        private void updateListPosition() {
            for(int i = mList.size() - 1; i >= 0; i--)
                mList.get(i).pos = i + 1;
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        public void onItemMove(int fromPosition, int toPosition) {
            // Ignores the move when either index is past the end of mList.
            if (Math.max(fromPosition, toPosition) >= mList.size())
                return;
            // Moves the row by adjacent swaps, so it lands at toPosition and the rows in between
            // slide one place toward fromPosition. Example: moving 1 to 3 swaps (1,2) and then
            // (2,3), so A B C D becomes A C D B.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mList, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mList, i, i - 1);
                }
            }
            updateListPosition();
            notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * Removes the swiped row, renumbers the rest and shows a message that the row was deleted.
         */
        public void onItemDismiss(int position) {
            mList.remove(position);
            updateListPosition();

            mAdapter.notifyDataSetChanged();
            notifyItemRemoved(position);
            ViewU.toast(mContext, false, R.string.msg_deleted);
        }
    }
}

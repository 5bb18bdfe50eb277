/*
 * Shows a three-column grid of feng shui tools, where each cell shows a title and image and opens
 * its page fragment when tapped. onViewCreated builds a list of ViewHolder entries holding a
 * fragment class, title id and image id. It feeds them to an ArrayAdapter whose cells are
 * FengshuiItemView views, and wires taps to openFragment. The host activity cast in onCreate
 * provides the shared toolbar that setupToolbar resets.
 */
package compet.gpscompass.fragments.base;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import common.binder.Bind;
import common.gui.BaseFragment;

import compet.gpscompass.MainActivityInf;
import compet.gpscompass.R;
import compet.gpscompass.fragments.page.BatTrachFragment;
import compet.gpscompass.fragments.page.FlyingStarChartFragment;
import compet.gpscompass.views.item.FengshuiItemView;

import java.util.ArrayList;
import java.util.List;

@Bind(R.layout.frag_analyse_fengshui)
public class FengshuiFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener
{
	@Bind(R.id.gvItems)
	private GridView gvItems;

	private MainActivityInf mRoot;

	/**
	 * Holds the data for one grid cell, not view references; as an inner class each instance also
	 * keeps a reference to this fragment.
	 */
	public class ViewHolder {
		public Class fragClass;
		public int titleId;
		public int imgId;

		public ViewHolder(Class fragClass, int titleId, int imgId) {
			this.fragClass = fragClass;
			this.titleId = titleId;
			this.imgId = imgId;
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRoot = (MainActivityInf) getActivity();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupToolbar();

		// build data
		List<ViewHolder> list = new ArrayList<>();
		// Two entries are listed, so the three-column grid shows two cells.
		list.add(new ViewHolder(BatTrachFragment.class, R.string.bat_trach, R.drawable.img_bat_trach));
		list.add(new ViewHolder(FlyingStarChartFragment.class, R.string.flying_star_chart, R.drawable.img_flying_star_chart));

		// set adapter to gridview
		ArrayAdapter<ViewHolder> adapter = new ArrayAdapter<ViewHolder>(mContext, android.R.layout.simple_list_item_1, list) {
			// Reuses convertView when the grid recycles a cell, and inflates item_fengshui only
			// when there is none. Both casts need that layout's root to be a FengshuiItemView. The
			// simple_list_item_1 layout given to the constructor is never used because this method
			// builds every cell.
			@Override
			@NonNull
			public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
				FengshuiItemView itemView = (FengshuiItemView) convertView;

				if (itemView == null) {
					itemView = (FengshuiItemView) View.inflate(mContext, R.layout.item_fengshui, null);
				}

				itemView.decorate(list.get(position));
				return itemView;
			}
		};

		// A tap opens the fragment class stored at the tapped position, with this fragment as the
		// parent.
		gvItems.setAdapter(adapter);

		gvItems.setNumColumns(3);

		// handle item touches
		gvItems.setOnItemClickListener((parent, itemView, position, id) -> this.openFragment(
			list.get(position).fragClass, this));
	}

	@Override
	public void setupToolbar() {
		Toolbar toolbar = mRoot.getToolbar();
		toolbar.setNavigationIcon(R.drawable.ic_back);
		toolbar.setNavigationOnClickListener((v) -> this.doBack());
		toolbar.setTitle(R.string.analyse_fengshui);
		// Clearing before inflating removes menu items left on the shared toolbar by the previous
		// screen.
		toolbar.getMenu().clear();
		toolbar.inflateMenu(R.menu.toolbar_analyse_fengshui);
		toolbar.setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		item.getItemId();
		return false;
	}

	@Override
	public void onFront() {
		super.onFront();
		// Asks the host to mark this screen's navigation entry as checked whenever it comes to the
		// front.
		mRoot.setMenuItemChecked(this);
	}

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
		// The screen slides in and out from right to left.
		return R.anim.enter_right_to_left;
	}

	@Override
	protected int exitAnimationId() {
		return R.anim.exit_right_to_left;
	}

}

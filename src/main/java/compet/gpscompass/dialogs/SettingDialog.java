/*
 * Builds a settings dialog whose tabs and pages come from two parallel arrays: tab title string
 * ids and the fragment shown under each tab. newInstance only stores the arrays. onCreateView
 * inflates the layout, adds one tab per title and backs the view pager with the fragments. It then
 * links pager and tabs both ways, so a swipe selects the tab and a tab tap turns the page.
 */
package compet.gpscompass.dialogs;

import android.os.Bundle;
import androidx.annotation.Nullable;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import common.binder.Bind;
import common.binder.Binder;

import compet.gpscompass.R;

/**
 * Dialog with tablayout
 */
public class SettingDialog extends DialogEx {
	@Bind(R.id.tabLayout)
	TabLayout tabLayout;

	@Bind(R.id.viewPager)
	ViewPager viewPager;

	/**
	 * Index i of mTabStrIds titles the fragment at index i of mSettingFrags, so the fragment array
	 * must be at least as long as the title array.
	 */
	private int[] mTabStrIds;
	private Fragment[] mSettingFrags;

	/**
	 * The arrays are kept in fields, not in arguments, so the dialog is retained to keep them
	 * when the system recreates it.
	 */
	public static SettingDialog newInstance(int[] tabStrIds, Fragment[] settingFragments) {
		SettingDialog dialog = new SettingDialog();
		dialog.mTabStrIds = tabStrIds;
		dialog.mSettingFrags = settingFragments;
		dialog.setRetainInstance(true);
		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_setting, container, false);
		Binder.bind(this, view);
		super.setTitle(R.string.settings);
		super.setView(view);
		super.setDimensionWithRate(1, 1);

		// add tab
		for (int strId : mTabStrIds) {
			tabLayout.addTab(tabLayout.newTab().setText(strId));
		}

		// add fragment to viewpager by adapter
		viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
			// Returns the fragment instance built by the caller rather than a new one, so each
			// page keeps whatever state it was given before showing.
			@Override
			public Fragment getItem(int position) {
				return mSettingFrags[position];
			}

			@Override
			public int getCount() {
				// The page count comes from the title array, so a shorter fragment array would
				// throw ArrayIndexOutOfBoundsException in getItem.
				return mTabStrIds.length;
			}
		});

		// add listeners
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		// Together with the page-change listener above, this keeps the selected tab and the
		// visible page in step in both directions.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		// The inflated view was already handed to the base class through setView, so the view
		// returned here comes from the base implementation.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}

/*
 * Shows the about screen: an icon sized from the display, the app name, a version line and an HTML
 * info text with tappable links. Its toolbar menu offers donating, an email feedback form, a
 * product list, rating and upgrading. The host activity, cast to MainActivityInf in onCreate,
 * supplies the shared toolbar and handles purchases, upgrades and highlighting of the navigation
 * item. onCreate must therefore run before setupToolbar or any menu handler uses mRoot.
 */
package compet.gpscompass.fragments.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import common.binder.Bind;
import common.gui.BaseFragment;
import common.util.ViewU;

import compet.gpscompass.MainActivityInf;
import compet.gpscompass.R;
import compet.gpscompass.dialogs.DonateDialog;
import compet.gpscompass.other.$;
import compet.gpscompass.other.S;
import compet.gpscompass.other.U;

@Bind(R.layout.frag_about)
public class AboutFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener
{
	@Bind(R.id.iv_icon)
	private ImageView ivIcon;
	@Bind(R.id.tv_app_name)
	private TextView tvAppName;

	@Bind(R.id.tv_version)
	private TextView tvVersion;

	@Bind(R.id.tv_info)
	private TextView tvInfo;

	private MainActivityInf mRoot;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException if the hosting activity does not implement MainActivityInf.
		mRoot = (MainActivityInf) getActivity();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupToolbar();

		ViewGroup.LayoutParams lp = ivIcon.getLayoutParams();
		// The icon is a square whose side is a third of S.displaySize[0], using integer division;
		// for example, 1080 gives a 360 by 360 icon.
		lp.width = lp.height = S.displaySize[0] / 3;
		ivIcon.setLayoutParams(lp);

		tvAppName.setTextSize(S.textsizeHuge);
		tvVersion.setTextSize(S.textsizeNormal);
		tvInfo.setTextSize(S.textsizeNormal);

		// The version is inserted into the msg_version_xxx template and formatted with
		// S.numberFormatLocale.
		tvVersion.setText(String.format(S.numberFormatLocale, mContext.getString(R.string.msg_version_xxx), U.getAppVersion(mContext)));
		tvInfo.setText(Html.fromHtml(mContext.getString(R.string.msg_info)));
		// Without LinkMovementMethod the links produced by Html.fromHtml would show but not
		// respond to taps.
		tvInfo.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.toolbar_about, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void setupToolbar() {
		Toolbar toolbar = mRoot.getToolbar();
		toolbar.setNavigationIcon(R.drawable.ic_back);
		toolbar.setNavigationOnClickListener((v) -> this.doBack());
		toolbar.setTitle(R.string.about);
		// Clearing first drops the menu items left by the previous screen, so items do not pile up
		// when screens share the toolbar.
		toolbar.getMenu().clear();
		toolbar.inflateMenu(R.menu.toolbar_about);
		toolbar.setOnMenuItemClickListener(this);
	}

	@Override
	public void onFront() {
		super.onFront();
		// Tells the host to mark this screen's navigation entry, given by menuId(), as checked.
		mRoot.setMenuItemChecked(this);
	}

	@Override
	public void onBehind() {
		super.onBehind();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.toolbar_item_donate:
				this.showDonateDialog();
				break;

			case R.id.toolbar_item_feedback: {
				// ACTION_SENDTO with a mailto URI limits the chooser to mail apps, with the app
				// name as subject and a greeting as body.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto", "feedback@mail.example", null));
				intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.app_name));
				intent.putExtra(Intent.EXTRA_TEXT, "Hi Developer,\n\n");
				startActivity(Intent.createChooser(intent, mContext.getString(R.string.feedback)));
				break;
			}

			case R.id.toolbar_item_list_product: {
				startActivity(U.getMyProductListIntent("ExampleDeveloper"));
				break;
			}

			case R.id.toolbar_item_rate_app:
				U.rateApp(mContext);
				break;

			case R.id.toolbar_item_upgrade:
				// A pro user only gets a toast; otherwise the host activity runs the upgrade flow.
				if (S.isPro) {
					ViewU.toast(mContext, false, R.string.msg_your_app_is_already_pro);
				}
				else {
					mRoot.upgrade();
				}
				break;
		}
		// Returns false for every item, including those handled above.
		return false;
	}

	/**
	 * Show dialog for donating
	 */
	private void showDonateDialog() {
		DonateDialog ld = new DonateDialog(mContext);
		ld.setCallback(which -> {
			// A null choice means the dialog closed without a selection; otherwise the value is an
			// index into $.SKU_DONATES, so choice 0 purchases SKU_DONATES[0].
			if (which == null) {
				return;
			}
			mRoot.purchase($.SKU_DONATES[(Integer) which]);
		});
		ld.show(getFragmentManager());
	}

	@Override
	public int menuId() {
		return R.id.navi_item_about;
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
		// This screen slides in and out from right to left.
		return R.anim.enter_right_to_left;
	}

	@Override
	protected int exitAnimationId() {
		return R.anim.exit_right_to_left;
	}

}

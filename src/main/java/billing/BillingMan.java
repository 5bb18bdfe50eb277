/*
 * Connects to Play Billing for one activity and reports to an Inf listener: the constructor builds
 * the client with this object as purchase listener and connects at once, then on setup notifies
 * the listener and loads owned purchases. Tasks that need the service go through runService, which
 * runs them at once when connected or else reconnects first. Purchase results arrive in
 * onPurchasesUpdated, and only signature-checked ones are passed on. After destroy the client
 * field is null, so deferred tasks return without acting.
 */
package billing;

import android.app.Activity;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import common.util.BaseU;
import common.util.I;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BillingMan implements PurchasesUpdatedListener {
	private final String BASE_64_ENCODED_PUBLIC_KEY;

	private Activity mActivity;
	/**
	 * True only between a setup that answered OK and the next disconnect; runService reads it to
	 * decide whether to reconnect first.
	 */
	private boolean mIsServiceConnected;
	private BillingClient mClient;
	private Inf mListener;

	public BillingMan(Activity activity, String publicKey, Inf listener) {
		mActivity = activity;
		BASE_64_ENCODED_PUBLIC_KEY = publicKey;
		mListener = listener;

		mClient = BillingClient.newBuilder(activity).setListener(this).build();
		this.startConnection(new I() {
			@Override
			public void run(Object p) {
				if (BaseU.debug) BaseU.log(this, "onBillingClientSetupFinished, code: " + p);
				if (listener != null) listener.onBillingClientSetupFinished();

				runService(fetchPurchasesHistory);
			}
		});
	}

	private void startConnection(final I callback) {
		if (mClient == null) return; // client already released by destroy()

		mClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(int code) {
				if (code == BillingClient.BillingResponse.OK) {
					mIsServiceConnected = true;
				}
				if (callback != null) {
					// The callback gets the response code and runs whatever that code is, so a
					// task deferred through runService runs even after a failed setup.
					callback.run(code);
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				mIsServiceConnected = false;
				if (BaseU.debug) BaseU.log(this, "onBillingServiceDisconnected");
			}
		});
	}

	private I fetchPurchasesHistory = new I() {
		@Override public void run(Object p) {
			if (mClient == null) return;

			List<Purchase> purchases = new ArrayList<>();
			// In-app purchases and, where supported, subscription purchases are merged into one
			// list; a failed query adds nothing, so the listener may get an empty list. None of
			// these pass through verifyPurchase.
			Purchase.PurchasesResult result = mClient.queryPurchases(BillingClient.SkuType.INAPP);
			if (result != null && result.getResponseCode() == BillingClient.BillingResponse.OK) {
				purchases.addAll(result.getPurchasesList());
			}

			if (mClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS) == BillingClient.BillingResponse.OK) {
				Purchase.PurchasesResult resultSubs = mClient.queryPurchases(BillingClient.SkuType.SUBS);
				if (resultSubs != null && resultSubs.getResponseCode() == BillingClient.BillingResponse.OK) {
					purchases.addAll(resultSubs.getPurchasesList());
				}
			}

			if (mListener != null) mListener.onQueryPurchasesHistoryFinished(purchases);
		}
	};

	@Override
	public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
		switch (responseCode) {
			case BillingClient.BillingResponse.OK:
				ArrayList<Purchase> data = new ArrayList<>();
				// Only purchases whose signature checks out reach the listener; a null list yields
				// an empty one.
				if (purchases != null) for (Purchase purchase : purchases) verifyPurchase(purchase, data);
				if (mListener != null) mListener.onPurchasesUpdated(data);
				break;
			// Cancel and error codes are only logged; the listener hears nothing.
			case BillingClient.BillingResponse.USER_CANCELED:
				if (BaseU.debug) BaseU.log(this, "User cancelled");
				break;
			default:
				if (BaseU.debug) BaseU.log(this, "onPurchasesUpdated: other issue");
		}
	}

	private void verifyPurchase(Purchase purchase, List<Purchase> out) {
		try {
			// A false result or an IOException from the check drops the purchase silently.
			if (Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, purchase.getOriginalJson(), purchase.getSignature())) {
				if (out != null) out.add(purchase);
			}
		} catch (IOException e) {
			if (BaseU.debug) BaseU.logex(this, e);
		}
	}

	public void purchase(String sku) {
		purchase(sku, BillingClient.SkuType.INAPP);
	}
	
	public void purchase(final String sku, final String skuType) {
		purchase(sku, skuType, null);
	}

	/**
	 * The flow launches only once the connection is ready; the shorter overloads pass null old
	 * SKUs and default the type to in-app.
	 */
	public void purchase(final String sku, final String skuType, final ArrayList<String> oldSkus) {
		runService(new I() {
			@Override public void run(Object p) {
				if (mClient == null) return;

				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setSku(sku).setType(skuType).setOldSkus(oldSkus).build();
				mClient.launchBillingFlow(mActivity, flowParams);
			}
		});
	}

	private void runService(I callback) {
		if (mIsServiceConnected) {
			callback.run(null);
		}
		else {
			this.startConnection(callback);
		}
	}

	public void destroy() {
		// The connection is ended even while setup is still running or after a disconnect.
		if (mClient != null) {
			mClient.endConnection();
			mClient = null;
		}
	}

	public interface Inf {

		void onBillingClientSetupFinished();
		void onPurchasesUpdated(List<Purchase> purchases);
		void onQueryPurchasesHistoryFinished(List<Purchase> purchases);
	}
}

/*
 * Hosts one root fragment and the navigation drawer, and sets up sign-in, billing, banner ads,
 * location and sensors for the fragments it hosts. onCreate applies the saved theme, boots shared
 * helpers and the database, then installs a BaseRootFragment that starts on OnMapFragment. A
 * drawer choice is parked in mNextSelectedTab and applied once the drawer has closed. Upgrading
 * runs Google sign-in, then an anonymous Firebase login, then a lookup of the email under
 * bought_pro_emails; a match, or a Play purchase reported by BillingMan, sets S.isPro and caches
 * it. Settings changes arrive through EventBus, which is registered only between onStart and
 * onStop.
 */
package compet.gpscompass;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.navigation.NavigationView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import billing.BillingMan;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import common.eventbus.EventBus;
import common.gui.BaseActivity;
import common.gui.BaseRootFragment;
import common.gui.FragmentInf;
import common.hardware.SensorMan;
import common.util.I;
import common.util.MathU;
import common.util.ViewU;

import compet.gpscompass.database.CompassManager;
import compet.gpscompass.database.DatabaseHelper;
import compet.gpscompass.dialogs.PleaseWaitDialog;
import compet.gpscompass.dialogs.UpgradeDialog;
import compet.gpscompass.fragments.base.AboutFragment;
import compet.gpscompass.fragments.base.FengshuiFragment;
import compet.gpscompass.fragments.base.LibraryFragment;
import compet.gpscompass.fragments.base.OnMapFragment;
import compet.gpscompass.fragments.base.OnPictureFragment;
import compet.gpscompass.fragments.base.SavedDataFragment;
import compet.gpscompass.fragments.base.SettingFragment;
import compet.gpscompass.models.Buyer;
import compet.gpscompass.other.$;
import compet.gpscompass.other.S;
import compet.gpscompass.other.U;
import compet.gpscompass.views.NaviHeaderView;

import firebase.FirebaseCallback;
import firebase.FirebaseMan;

import java.util.List;

import service.location.GpsTracker;

public class MainActivity extends BaseActivity
        implements MainActivityInf, GoogleApiClient.OnConnectionFailedListener, EventBus.Inf
{
    /**
     * Ties the sign-in intent started in upgrade to its result in onActivityResult.
     */
    private static final int REQ_CODE_SIGN_IN = 100;

    private AdView                  mAdView;
    private GoogleSignInClient      mGoogleSignInClient;
    private NavigationView          mNavigationView;
    private DrawerLayout            mDrawerLayout;
    private Toolbar                 mToolbar;
    private BaseRootFragment        mRootFragment;

    private BillingMan              mBillingManager;
    /**
     * Fragment class picked in the drawer but not yet shown. The item listener sets it, and
     * onDrawerClosed consumes and clears it; null means nothing is pending.
     */
    private Class                   mNextSelectedTab;
    private SensorMan               mSensorMan;
    private GpsTracker              mGpsTracker;
    /**
     * Time in ms of the last back press that only showed the quit hint. The value -1 means there
     * has been none, so the first press never quits.
     */
    private long                    mLastAskToQuitTime = -1;

    public MainActivity() {}

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // boot
        final String prefKey = getString(R.string.pref_key_app_theme);
        // String concatenation turns whatever is stored under the key into text before the lookup;
        // a missing entry becomes the text "null".
        final String prefVal = "" + PreferenceManager.getDefaultSharedPreferences(this).getAll().get(prefKey);
        final int    theme   = U.getResourceId(prefVal, R.style.class);
        // The theme is set before super.onCreate and setContentView so that views inflated below
        // use it.
        super.setTheme(theme);
        super.onCreate(savedInstanceState);
        // S and the database are booted before anything below reads display size, settings or
        // compass data.
        S.boot(this);
        S.obtainCustomAttrs(this);
        DatabaseHelper.boot(this);
        CompassManager.getIns().chargeIfEmpty(this);
        mGpsTracker = new GpsTracker(this);
        mSensorMan = new SensorMan(this);
        // Sign-in requests an ID token for the server client id and the email. Only the email is
        // used later, as the key of the pro lookup.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // view/listener
        setContentView(R.layout.activity_main);
        mToolbar = findViewById(R.id.toolbar);
        // The root fragment starts on the map tab. Later tab changes go through its setSelectedTab
        // instead of replacing it in this container.
        mRootFragment = BaseRootFragment.newInstance(OnMapFragment.class);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frag_container, mRootFragment, mRootFragment.tag())
                .commit();

        // billingListener is a field initializer, so it is already assigned by the time onCreate
        // passes it here.
        mBillingManager = new BillingMan(this, getString(R.string.base64_public_key), billingListener);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.addDrawerListener(mDrawerListener);
        mNavigationView = findViewById(R.id.v_navigation);
        // The listener returns false and checks items itself. The support item opens a Facebook
        // intent, or toasts when none is available; every other item is mapped to a fragment
        // class.
        mNavigationView.setNavigationItemSelectedListener(
                item -> {
                    mDrawerLayout.closeDrawers();
                    final int menuItemId = item.getItemId();
                    if (menuItemId == R.id.navi_item_support) {
                        final Intent it = U.getOpenFacebookIntent(this, getString(R.string.fb_support_user_id));
                        if (it != null) {
                            startActivity(it);
                        } else {
                            ViewU.toast(this, false, R.string.msg_please_install_facebook);
                        }
                    } else {
                        // The tab is only stored here and applied in onDrawerClosed, after
                        // closeDrawers above has finished. An unknown id maps to null, which
                        // onDrawerClosed ignores.
                        mNextSelectedTab = id2fragment(menuItemId);
                        mNavigationView.setCheckedItem(menuItemId);
                    }
                    return false;
                });
        // The drawer is four fifths of the shorter screen side. For example, a 1080 by 1920
        // display gives 4 * 1080 / 5 = 864.
        final int initWidth = Math.min(S.displaySize[0], S.displaySize[1]);
        final ViewGroup.LayoutParams layoutParam = mNavigationView.getLayoutParams();
        layoutParam.width = 4 * initWidth / 5;
        mNavigationView.setLayoutParams(layoutParam);
        final NaviHeaderView headerView = (NaviHeaderView) mNavigationView.getHeaderView(0);
        headerView.decorate(initWidth);

        // admob
        MobileAds.initialize(this, getString(R.string.ad_app_id));
        mAdView = findViewById(R.id.v_banner);
        // The configured test device receives test ads. The banner loads at once, but it is
        // visible only when the show-ad setting is true.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getString(R.string.test_ad_dev_id))
                .build();
        mAdView.loadAd(adRequest);
        showAd(MathU.parseBoolean(S.getSettingValue(this, R.string.pref_key_show_ad)));
    }

    @Override
    protected int prefKeyAppLang() {
        return R.string.pref_key_app_lang;
    }

    /**
     * Maps a drawer menu id to the fragment class for its tab, or to null for any other id.
     */
    private Class id2fragment(int menuItemId) {
        switch (menuItemId) {
            case R.id.navi_item_about:
                return AboutFragment.class;
            case R.id.navi_item_analyse_fengshui:
                return FengshuiFragment.class;
            case R.id.navi_item_library:
                return LibraryFragment.class;
            case R.id.navi_item_on_map:
                return OnMapFragment.class;
            case R.id.navi_item_on_picture:
                return OnPictureFragment.class;
            case R.id.navi_item_saved_data:
                return SavedDataFragment.class;
            case R.id.navi_item_setting:
                return SettingFragment.class;
            default:
                return null;
        }
    }

    @Override
    public Toolbar getToolbar() {
        // Falls back to a fresh view lookup while the field is still null.
        if (mToolbar == null) {
            mToolbar = findViewById(R.id.toolbar);
        }
        return mToolbar;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Walks both arrays from the end over their common length, so arrays of different lengths
        // are never indexed past either end. Only a granted fine-location permission has an
        // effect: it starts location fixes and posts GET_MAP_ASYNC on the bus under MainActivity.
        for (int i = Math.min(permissions.length, grantResults.length) - 1; i >= 0; i--) {
            final String p = permissions[i];
            final int r = grantResults[i];
            if (r == PackageManager.PERMISSION_GRANTED) {
                switch (p) {
                    case android.Manifest.permission.ACCESS_FINE_LOCATION:
                        mGpsTracker.requestLastLocation();
                        mGpsTracker.requestLocationUpdates();
                        EventBus.getIns().post(MainActivity.class, $.GET_MAP_ASYNC);
                        break;
                }
            }
        }
    }

    @Override
    public void setSelectedTab(Class selectedTab) {
        mRootFragment.setSelectedTab(selectedTab);
    }

    @Override
    public void setMenuItemChecked(FragmentInf fragment) {
        // A null fragment, or a menuId of zero or below, leaves the drawer's checked item
        // unchanged.
        if (fragment == null) {
            return;
        }
        final int menuId = fragment.menuId();
        if (menuId > 0) {
            mNavigationView.setCheckedItem(menuId);
        }
    }

    @Override
    public SensorMan getSensorMan() {
        // Recreated on demand if the field is still null, so callers never receive null.
        if (mSensorMan == null) {
            mSensorMan = new SensorMan(this);
        }
        return mSensorMan;
    }

    @Override
    public GpsTracker getGpsTracker() {
        if (mGpsTracker == null) {
            mGpsTracker = new GpsTracker(this);
        }
        return mGpsTracker;
    }

    @Override
    public void askToQuit() {
        // A second press within 2100 ms quits. Presses at 0 and 1500 ms quit; presses at 0 and
        // 3000 ms show the hint again and restart the window at 3000.
        final long now = System.currentTimeMillis();
        if (mLastAskToQuitTime == -1 || (now - mLastAskToQuitTime) > 2100) {
            mLastAskToQuitTime = now;
            ViewU.toast(MainActivity.this, false, R.string.msg_more_one_touch_to_quit);
        } else {
            super.quit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with unregister in onStop, so bus events are handled only while the activity is
        // started.
        EventBus.getIns().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the started state also signs out of Google, logs out of Firebase and closes the
        // database.
        EventBus.getIns().unregister(this);
        logoutGoogleAccount();
        FirebaseMan.getIns().logout();
        DatabaseHelper.getInstance().close();
    }

    @Override
    protected void onDestroy() {
        // Billing is released before the base class tears the activity down.
        mBillingManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The root fragment gets the back press first. Only when it does not consume the press
        // does the double-press quit logic run.
        if (!mRootFragment.onBackPressed()) {
            askToQuit();
        }
    }

    @Override
    public void openLeftDrawer() {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public void showAd(boolean show) {
        // When U.debug is true the banner stays hidden, whatever the setting says.
        mAdView.setVisibility(show && !U.debug ? View.VISIBLE : View.GONE);
    }

    @Override
    public void purchase(String productId) {
        mBillingManager.purchase(productId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onEventBus(Class bus, Object data, I cb) {
        // Only SettingFragment events are handled. Their data is a two-element String array of
        // preference key and new value, and only the show-ad key triggers anything.
        if (SettingFragment.class.equals(bus)) {
            if (data == null) {
                return;
            }
            final String[] keyVal = (String[]) data;
            final String key = keyVal[0];
            final String val = keyVal[1];
            if (key.equalsIgnoreCase(getString(R.string.pref_key_show_ad))) {
                showAd(MathU.parseBoolean(val));
            }
            return;
        }
    }

    @Override
    public void upgrade() {
        // Pro users only get a toast. Otherwise the dialog offers Google sign-in, to check for pro
        // linked to the account's email, or a purchase of the pro SKU.
        if (S.isPro) {
            ViewU.toast(MainActivity.this, false, R.string.msg_your_app_is_already_pro);
            return;
        }
        new UpgradeDialog()
                .setLoginCallback(o -> {
                    startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQ_CODE_SIGN_IN);
                })
                .setUpgradeCallback(o -> purchase("compet.gpscompass.buy.pro"))
                .show(getSupportFragmentManager());
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        ViewU.toast(MainActivity.this, false, R.string.msg_connect_failed);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_SIGN_IN) {
            // The wait dialog stays up until the callback fires. The callback receives null on
            // success, otherwise a string resource id or a message string, and every case ends in
            // a toast.
            final PleaseWaitDialog dialog = PleaseWaitDialog.newInstance(0);
            dialog.show(getSupportFragmentManager());
            handleSignInResult(
                    resultCode,
                    data,
                    o -> {
                        dialog.dismiss();
                        if (o == null) {
                            ViewU.toast(MainActivity.this, false, R.string.msg_your_app_is_already_pro);
                        } else {
                            final String msg = o instanceof Integer ? getString((int)o) : (String)o;
                            ViewU.toast(MainActivity.this, false, msg);
                        }
                    });
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reports the sign-in failure message through cb when the result is not OK or reading the
     * account throws. Otherwise the email goes on to the Firebase step, which reports through the
     * same cb.
     */
    private void handleSignInResult(int resultCode, Intent data, I cb) {
        if (resultCode != RESULT_OK) {
            if (cb != null) {
                cb.run(R.string.msg_sign_in_failed);
            }
            return;
        }
        try {
            final Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // Google Sign In was successful, authenticate with Firebase
            final GoogleSignInAccount account = task.getResult();
            final String email = account.getEmail();
            loginFirebase(email, cb);
        } catch (Exception ignored) {
            if (cb != null) {
                cb.run(R.string.msg_sign_in_failed);
            }
        } finally {
            // The Google session is dropped whether or not sign-in worked. The Firebase steps use
            // only the email captured above.
            logoutGoogleAccount();
        }
    }

    private void logoutGoogleAccount() {
        mGoogleSignInClient.signOut();
        mGoogleSignInClient.revokeAccess();
    }

    /**
     * The pro lookup runs only after the anonymous Firebase login returns a user. A failure, or a
     * result without a user, reports the sign-in failure message.
     */
    private void loginFirebase(String email, I cb) {
        FirebaseMan.getIns().
                loginAnonymously(new FirebaseCallback() {
                    @Override
                    public void loginFailed(Exception e) {
                        if (cb != null) {
                            cb.run(R.string.msg_sign_in_failed);
                        }
                    }

                    @Override
                    public void loginSucceed(AuthResult authResult) {
                        if (authResult != null && authResult.getUser() != null) {
                            checkPremiumAccount(email, cb);
                        } else {
                            if (cb != null) {
                                cb.run(R.string.msg_sign_in_failed);
                            }
                        }
                    }
                });
    }

    /**
     * Looks up the Base64 form of the email under gpscompass/bought_pro_emails; trim drops the
     * line break that Base64.DEFAULT appends. The stored value is parsed as JSON into a Buyer.
     * Only a Buyer with isPro set grants pro, which sets S.isPro and caches it under the pro SKU
     * before reporting null for success; every other outcome reports the no-linked-account
     * message.
     */
    private void checkPremiumAccount(String email, I cb) {
        FirebaseMan.getIns().getDataAt(
                "gpscompass/bought_pro_emails/"
                        + Base64.encodeToString((email == null ? "" : email).getBytes(), Base64.DEFAULT).trim(),
                new FirebaseCallback() {
                    @Override
                    public void getValueSucceed(DataSnapshot dataSnapshot) {
                        final String val = (String) dataSnapshot.getValue();
                        final Buyer buyer = U.jsonToObject(val, Buyer.class);
                        if (buyer == null || !buyer.isPro) {
                            if (cb != null) {
                                cb.run(R.string.msg_no_pro_account_linked_with_email);
                            }
                            return;
                        }
                        if (!S.isPro) {
                            S.isPro = true;
                            U.saveCache("compet.gpscompass.buy.pro", true);
                        }
                        if (cb != null) {
                            cb.run(null);
                        }
                    }

                    @Override
                    public void getValueFailed(DatabaseError databaseError) {
                        if (cb != null) {
                            cb.run(R.string.msg_no_pro_account_linked_with_email);
                        }
                    }
                });
    }

    /**
     * Turns Play purchases into the pro flag. History sets the flag only when it is not already
     * set. New purchases of the pro SKU set it and thank the user, and a purchase matching a
     * $.SKU_DONATES entry gets a donation thank-you instead.
     */
    private BillingMan.Inf billingListener = new BillingMan.Inf() {
        @Override
        public void onBillingClientSetupFinished() {}

        @Override
        public void onQueryPurchasesHistoryFinished(List<Purchase> purchases) {
            if (U.debug) {
                U.log(this, "onQueryPurchasesHistoryFinished: " + purchases.toString());
            }
            for (Purchase p : purchases) {
                final String sku = p.getSku();
                if ("compet.gpscompass.buy.pro".equals(sku) && !S.isPro) {
                    S.isPro = true;
                    U.saveCache("compet.gpscompass.buy.pro", true);
                }
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            if (U.debug) {
                U.log(this, "onPurchasesUpdated: " + purchases.toString());
            }
            for (Purchase p : purchases) {
                final String sku = p.getSku();
                if ("compet.gpscompass.buy.pro".equals(sku)) {
                    S.isPro = true;
                    U.saveCache("compet.gpscompass.buy.pro", true);
                    ViewU.toast(MainActivity.this, false, R.string.msg_thanks_buy_pro);
                } else {
                    // The break stops at the first matching donation SKU, so each purchase is
                    // thanked once.
                    for (String sku_donate : $.SKU_DONATES) {
                        if (sku_donate.equals(sku)) {
                            ViewU.toast(MainActivity.this, false, R.string.msg_thanks_donate);
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Only the close event acts. It applies the tab chosen in the drawer once, then clears it so
     * that a later plain close changes nothing.
     */
    private DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {}

        @Override
        public void onDrawerOpened(View drawerView) {}

        @Override
        public void onDrawerClosed(View drawerView) {
            if (mNextSelectedTab != null) {
                mRootFragment.setSelectedTab(mNextSelectedTab);
                mNextSelectedTab = null;
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {}
    };
}

/*
 * A location search screen. The user looks up a place either by address, with place suggestions
 * from the Google Places API, or by latitude and longitude through a geocoder. The first result
 * goes to the top of a list that also holds saved search history, and it is stored in the history
 * table. Tapping a row, or picking a suggestion, returns that location and leaves the screen. The
 * list and its adapter are shared by every path that changes rows, so each change is followed by
 * notifyDataSetChanged. The Places client is built in onViewCreated, connected in onStart and
 * disconnected in onStop.
 */
package compet.gpscompass.fragments.page;

import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import common.binder.Bind;
import common.binder.BindClick;
import common.database.BaseModelEx;
import common.gui.BaseFragment;
import common.util.I;
import common.util.MathU;
import common.util.ViewU;

import compet.gpscompass.MainActivityInf;
import compet.gpscompass.R;
import compet.gpscompass.database.SearchHistoryManager;
import compet.gpscompass.database.SearchHistoryModel;
import compet.gpscompass.dialogs.PleaseWaitDialog;
import compet.gpscompass.other.U;
import compet.gpscompass.views.item.SearchItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import service.location.LocationEx;
import service.location.LocationU;
import service.location.PlaceAutocompleteAdapter;

@Bind(R.layout.frag_search)
public class SearchFragment extends BaseFragment implements
    Toolbar.OnMenuItemClickListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener
{
    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    /**
     * Host activity, cast in onCreate; it supplies the shared toolbar that setupToolbar
     * reconfigures.
     */
    private MainActivityInf mRoot;

    @Bind(R.id.layout_lat) private ViewGroup layoutLat;
    @Bind(R.id.layout_lon) private ViewGroup layoutLon;
    @Bind(R.id.layout_address) private ViewGroup layoutAddress;
    @Bind(R.id.rdgAll) private RadioGroup rdgAll;
    @Bind(R.id.btnCancel) private Button btnCancel;
    @Bind(R.id.btnOk) private Button btnOk;
    @Bind(R.id.edt_address) private AppCompatAutoCompleteTextView edtAutoComplete;
    @Bind(R.id.edt_lat) private EditText edtLat;
    @Bind(R.id.edt_lon) private EditText edtLon;
    @Bind(R.id.lv_result) private ListView listView;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment. It is used only for the delayed history load.
     */
    private Handler handler = new Handler();

    // init these in onViewCreated
    private List<ViewHolder> list;
    private ArrayAdapter<ViewHolder> adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRoot = (MainActivityInf) getActivity();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        setupToolbar();

        btnCancel.setText(R.string.close);
        btnOk.setText(R.string.search);

        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
            .addApi(Places.GEO_DATA_API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();

        PlaceAutocompleteAdapter placeAdapter = new PlaceAutocompleteAdapter(
            mContext, mGoogleApiClient,  BOUNDS_WORLD, null);

        // Suggestions are requested only once at least three characters are typed.
        edtAutoComplete.setThreshold(3);
        edtAutoComplete.setAdapter(placeAdapter);
        edtAutoComplete.setOnItemClickListener((parent, v, position, id) -> {
            final AutocompletePrediction item = placeAdapter.getItem(position);

            if (item != null) {
                // The prediction carries only a place id, so the full place is fetched and handled
                // in mUpdatePlaceDetailsCallback.
                Places.GeoDataApi.getPlaceById(mGoogleApiClient, item.getPlaceId())
                    .setResultCallback(mUpdatePlaceDetailsCallback);
            }
        });


        // Any checked id other than rd_latlng shows the address input.
        rdgAll.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rd_latlng) {
                setSelectedTab(R.id.rd_latlng);
            } else {
                setSelectedTab(R.id.rd_address);
            }
        });

        list = new ArrayList<>();
        this.adapter = new ArrayAdapter<ViewHolder>(mContext,
            android.R.layout.simple_list_item_single_choice,
            list)
        {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                SearchItemView item = (SearchItemView) convertView;
                if (item == null) {
                    item = (SearchItemView) View.inflate(mContext, R.layout.item_location, null);
                }
                // Rows are recycled, so the close callback is set again on every bind to point at
                // the row's current position. Deleting a row that is not from history leaves the
                // list unchanged, but the adapter is still refreshed.
                item.setCloseCallback(x -> {
                    deleteHistory(list.get(position));
                    SearchFragment.this.adapter.notifyDataSetChanged();
                });
                item.decorate(list.get(position));
                return item;
            }
        };

        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener((adapterView, itemView, position, l) -> {
            processWhenListViewItemClick(list.get(position));
        });


        final PleaseWaitDialog dialog = PleaseWaitDialog.newInstance(R.string.msg_searching_address);
        dialog.show(getFragmentManager());
        // History is loaded 100 ms later while the wait dialog shows, and the dialog is dismissed
        // once the load is done.
        handler.postDelayed(() -> {
            reloadHistory();
            dialog.dismiss();
        }, 100);

        super.onViewCreated(view, savedInstanceState);
    }


    private void processWhenListViewItemClick(ViewHolder holder) {
        if (holder == null || holder.loc == null) return;
        setResult(true, holder.loc).doBack();
    }


    /**
     * One list row. Only rows rebuilt from the history table get an id; fresh search results keep
     * id null.
     */
    public class ViewHolder {
        public boolean isHistory;
        public LocationEx loc;
        public String id;

        public ViewHolder(boolean isHistory, String id, LocationEx loc) {
            this(isHistory, loc);
            this.id = id;
        }

        public ViewHolder(boolean isHistory, LocationEx loc) {
            this.isHistory = isHistory;
            this.loc = loc;
        }
    }

    private void deleteHistory(ViewHolder holder) {
        // Rows without an id have no table row to delete, so they stay in the list.
        if (holder.id == null) return;
        SearchHistoryManager.getIns().deleteRows(null, new String[]{holder.id});
        list.remove(holder);
    }


    private void setSelectedTab(int checkedId) {
        if (checkedId == R.id.rd_latlng) {
            layoutLat.setVisibility(View.VISIBLE);
            layoutLon.setVisibility(View.VISIBLE);
            layoutAddress.setVisibility(View.GONE);

        } else {  // address
            layoutLat.setVisibility(View.GONE);
            layoutLon.setVisibility(View.GONE);
            layoutAddress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rows are each inserted at index 0, which reverses the query order: rows A, B, C become C, B,
     * A in the list.
     */
    private void reloadHistory() {
        list.clear();
        List<BaseModelEx> rows = SearchHistoryManager.getIns().query(null);
        for (BaseModelEx item : rows) {
            SearchHistoryModel model = (SearchHistoryModel) item;
            LocationEx loc = new LocationEx();
            loc.setLatLng(model.getLatitude(), model.getLongitude());
            loc.address = model.getAddress();
            ViewHolder holder = new ViewHolder(true, model.getId(), loc);
            this.list.add(0, holder);
        }
        adapter.notifyDataSetChanged();

        // The toast reports the number of rows returned by the query, not the size of the list
        // field; 50 is printed as the second figure.
        ViewU.toast(mContext, false, "%d/%d",  rows.size(), 50);
    }

    private void addToHeadList(ViewHolder holder) {
        /** - bước 1: xoa holder cũ trong this.list
         * - bước 2: add holder vào đầu danh sách
         */
        if (holder == null || holder.loc == null) return;
        // Finds the first row whose location equals the new one. Only that one copy is removed, so
        // the new holder moves it to the top instead of duplicating it.
        int idxRemove = -1;
        int size = this.list.size();
        for (int i=0; i<size; i++) {
            ViewHolder existing = this.list.get(i);
            if (holder.loc.equals(existing.loc)) {
                idxRemove = i;
                break;
            }
        }
        if (idxRemove >= 0) {
            this.list.remove(idxRemove);
        }
        this.list.add(0, holder);
    }


    /**
     * The bounds span latitudes -85 to 85 and the full longitude range, so suggestions are not
     * biased toward a region. Longitude 180 would wrap to -180, so the east edge stops just short.
     */
    private static LatLngBounds BOUNDS_WORLD = new LatLngBounds(
        new LatLng(-85, -180),
        new LatLng(85, 179.999999));

    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @BindClick(R.id.btnCancel) public void onBtnCancelClick() {
        doBack();
    }



    /**
     * If neither radio button is checked, the id is -1, no case matches and no search starts.
     */
    @BindClick(R.id.btnOk) public void onBtnOkClick()
    {
        switch (rdgAll.getCheckedRadioButtonId()) {
            case R.id.rd_address:
                startSearch(edtAutoComplete.getText().toString().trim());
                break;

            case R.id.rd_latlng:
                startSearch(MathU.parseDouble(edtLat.getText().toString().trim()),
                    MathU.parseDouble(edtLon.getText().toString().trim()));
                break;
        }
    }


    private void startSearch(double latitude, double longitude) {
        U.hideSoftKeyboard(mContext, mView);
        // The geocoder callback hands back an untyped result, cast here to a list of locations.
        // onPostSearch uses only its first element.
        LocationU.searchAddressAsyncWithGeocoder(mContext, latitude, longitude, new I() {
            @SuppressWarnings("unchecked")
            @Override
            public void run(Object result) {
                onPostSearch((List<LocationEx>) result);
            }
        });
    }

    private void startSearch(String address) {
        U.hideSoftKeyboard(mContext, mView);
        LocationU.searchAddressAsyncWithGeocoder(mContext, address, new I() {
            @SuppressWarnings("unchecked")
            @Override
            public void run(Object result) {
                onPostSearch((List<LocationEx>) result);
            }
        });
    }

    /**
     * Used by the place-details callback, which has a single location; it wraps the array as a
     * list.
     */
    private void onPostSearch(final LocationEx[] locations) {
        onPostSearch(Arrays.asList(locations));
    }


    private void onPostSearch(final List<LocationEx> locations) {
        LocationEx loc = null;
        // A null or empty result leaves loc null and shows the not-found toast.
        if (locations != null && locations.size() > 0) {
            loc = locations.get(0);
        }
        if (loc == null) {
            ViewU.toast(mContext, false, R.string.msg_place_not_found);

        } else {
            // The new row gets isHistory false and no id, even though saveHistory may store it in
            // the table.
            ViewHolder holder = new ViewHolder(false, loc);
            addToHeadList(holder);
            saveHistory(holder);
            adapter.notifyDataSetChanged();
        }
    }

    // skips the save when the address is already in the history
    private void saveHistory(ViewHolder holder) {
        // Checks every stored row for an equal address. The first match ends the method, so an
        // address is saved at most once by this path.
        List<BaseModelEx> rows = SearchHistoryManager.getIns().query(null);
        for (BaseModelEx item : rows) {
            SearchHistoryModel historyModel = (SearchHistoryModel) item;
            if (U.isEquals(historyModel.getAddress(), holder.loc.address)) {
                return;
            }
        }

        LocationEx loc = holder.loc;
        SearchHistoryModel item = new SearchHistoryModel();
        LatLng latLng = loc.getLatLng();
        item.setLocation(latLng.latitude, latLng.longitude, loc.address);
        try {
            SearchHistoryManager.getIns().insertWithLimitedCapacity(item);
        } catch (Exception e) {
            // Insert failures are swallowed and logged only when U.debug is set.
            if (U.debug) U.logex(this, e);
        }
    }


    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback =
        new ResultCallback<PlaceBuffer>()
        {
            @Override
            public void onResult(@NonNull PlaceBuffer places)
            {
                try {
                    // A failed status or an empty buffer both count as not found.
                    if (!places.getStatus().isSuccess() || places.getCount() <= 0) {
                        ViewU.toast(mContext, false, R.string.msg_place_not_found);
                    } else {
                        LocationEx loc = LocationU.place2locationEx(places.get(0));
                        onPostSearch(new LocationEx[]{loc});
                        // After the place is added to the list and saved, it is chosen at once, as
                        // if its row had been tapped.
                        processWhenListViewItemClick(new ViewHolder(false, loc));
                    }

                    // The buffer is released once its first place has been read.
                    places.release();

                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        };

    /**
     * Connection events need no handling here; the client is only passed to the autocomplete
     * adapter and to place lookups.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {}

    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}









    @Override
    public void setupToolbar() {
        Toolbar toolbar = mRoot.getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> {
            doBack();
        });
        toolbar.setTitle(R.string.search);
        // The toolbar belongs to the activity, so its menu is cleared before this screen's menu is
        // inflated.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.toolbar_search);
        toolbar.setOnMenuItemClickListener(this);
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.toolbar_item_clear_history) {
            // Clearing empties the whole visible list, fresh search results included, as well as
            // the history table.
            list.clear();
            SearchHistoryManager.getIns().clearTable(null);
            adapter.notifyDataSetChanged();
        }
        // Returns false for every item, so the click is never reported as consumed.
        return false;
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
        return R.anim.enter_right_to_left;
    }

    @Override
    protected int exitAnimationId() {
        return R.anim.exit_right_to_left;
    }


}

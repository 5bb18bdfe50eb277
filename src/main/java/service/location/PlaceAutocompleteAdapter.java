/*
 * Supplies Google Places autocomplete predictions to an autocompleting text field. The `Filter`
 * queries the Places `GeoDataApi` on its worker thread with the current bounds and filter, then
 * `publishResults` swaps in the new `mResultList`. `getCount`, `getItem` and `getView` all read
 * that list instead of the storage `ArrayAdapter` keeps itself. Each row shows the primary and
 * secondary prediction text, and `convertResultToString` puts the full text into the field when a
 * row is chosen.
 */
package service.location;

import android.content.Context;
import android.graphics.Typeface;
import androidx.annotation.NonNull;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    /**
     * The two-line system layout supplies both `text1` and `text2`. The client must be connected
     * when a query runs, otherwise no predictions appear.
     */
    public PlaceAutocompleteAdapter(Context context, GoogleApiClient googleApiClient, LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    /**
     * New bounds take effect on the next filtering pass; rows already shown are not requeried.
     */
    public void setBounds(LatLngBounds bounds) {
        mBounds = bounds;
    }

    @Override
    public int getCount() {
        // Counts only `mResultList`, so items added through `ArrayAdapter`'s own add methods are
        // never shown.
        return mResultList == null ? 0 : mResultList.size();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        // Out-of-range positions and an empty adapter give null, which `getView` renders as the
        // text "null".
        if (mResultList != null && position >= 0 && position < mResultList.size()) {
            return mResultList.get(position);
        }
        return null;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // `super.getView` inflates or recycles the row; the text it puts in `text1` is overwritten
        // just below.
        View row = super.getView(position, convertView, parent);
        AutocompletePrediction item = getItem(position);
        TextView textView1 = row.findViewById(android.R.id.text1);
        TextView textView2 = row.findViewById(android.R.id.text2);
        // `STYLE_BOLD` is applied to the parts of each text that match the typed query.
        textView1.setText(item != null ? item.getPrimaryText(STYLE_BOLD) : "null");
        textView2.setText(item != null ? item.getSecondaryText(STYLE_BOLD) : "null");
        return row;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint returns empty results with count 0, which clears the list in
                // `publishResults`.
                if (constraint != null) {
                    // The query runs on the worker thread; its list replaces the rows only in
                    // publishResults, on the UI thread.
                    ArrayList<AutocompletePrediction> resultList = getAutocomplete(constraint);
                    if (resultList != null) {
                        results.values = resultList;
                        results.count = resultList.size();
                    }
                }
                return results;
            }
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A failed query has no values, which clears the rows.
                if (constraint != null && results != null) {
                    mResultList = (ArrayList<AutocompletePrediction>) results.values;
                }
                // With rows, the view is refreshed; with none, it is told the data is no longer
                // valid.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof AutocompletePrediction) {
                    // Styling is not wanted in the edit field, hence the null style.
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                } else {
                    return super.convertResultToString(resultValue);
                }
            }
        };
    }

    // Blocks for up to 60 seconds; called from the filter's worker thread.
    private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        // A disconnected client gives null, so the filter publishes no values.
        if (mGoogleApiClient.isConnected()) {
            PendingResult<AutocompletePredictionBuffer> results = Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient, constraint.toString(), mBounds, mPlaceFilter);
            // A timeout yields a non-success status and is handled like any failed query.
            AutocompletePredictionBuffer autocompletePredictions = results.await(60, TimeUnit.SECONDS);
            final Status status = autocompletePredictions.getStatus();
            if (!status.isSuccess()) {
                // The buffer must be released on failure or its data is held.
                autocompletePredictions.release();
                return null;
            }
            // Freezing copies each prediction into the `ArrayList` before the buffer is closed, so
            // the items stay valid afterwards.
            return DataBufferUtils.freezeAndClose(autocompletePredictions);
        }
        return null;
    }

    /**
     * One span instance is shared by every row and every adapter.
     */
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);
    /**
     * Null until the first query publishes, which `getCount` and `getItem` both handle.
     */
    private ArrayList<AutocompletePrediction> mResultList;
    private GoogleApiClient mGoogleApiClient;
    private LatLngBounds mBounds;
    private AutocompleteFilter mPlaceFilter;

}

// Stand-in for Google Play services' com.google.android.gms.location.places.AutocompletePredictionBuffer.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class AutocompletePredictionBuffer implements Result {
    private final Status status;
    private final List<AutocompletePrediction> predictions;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        this.status = status;
        this.predictions = predictions;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    /** A copy of the predictions, which stays valid after release. */
    public ArrayList<AutocompletePrediction> freeze() {
        return new ArrayList<>(predictions);
    }

    /**
     * Frees nothing, unlike in Play services, where the buffer's items stop working after release.
     */
    public void release() {
    }
}

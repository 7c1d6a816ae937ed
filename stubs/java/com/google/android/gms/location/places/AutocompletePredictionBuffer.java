package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

/** Stand-in for the Places SDK's result buffer; with no Places server it holds no predictions. */
public class AutocompletePredictionBuffer extends AbstractDataBuffer<AutocompletePrediction> implements Result {
    public AutocompletePredictionBuffer() {
        super(null);
    }

    @Override
    public AutocompletePrediction get(int position) {
        // Always throws; the real buffer returns the prediction at that position.
        throw new IndexOutOfBoundsException("no predictions");
    }

    @Override
    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }
}

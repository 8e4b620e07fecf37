// Stand-in for Google Play services' pending result of a call: the stand-in's calls finish at once, so
// setResultCallback calls back with the result right away.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    /** Created by the stand-in's services. */
    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}

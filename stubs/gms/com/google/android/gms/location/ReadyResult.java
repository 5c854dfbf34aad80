// Part of the stand-in for Google Play services' location API, which hands on to
// android.location.LocationManager: a PendingResult whose result is already known and is
// delivered to the callback through the calling thread's Looper (main Looper if it has none).
package com.google.android.gms.location;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

final class ReadyResult<R extends Result> extends PendingResult<R> {
    private final R result;

    ReadyResult(R result) {
        this.result = result;
    }

    @Override
    public void setResultCallback(final ResultCallback<? super R> callback) {
        if (callback == null) {
            return;
        }
        Looper looper = Looper.myLooper();
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}

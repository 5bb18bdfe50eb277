// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: the result is
// worked out when it is asked for, by await on the calling thread or for setResultCallback on the
// main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public final class PendingResult<R extends Result> {
    private final Supplier<R> work;

    public PendingResult(Supplier<R> work) {
        this.work = work;
    }

    public R await(long time, TimeUnit unit) {
        return work.get();
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(work.get()));
    }
}

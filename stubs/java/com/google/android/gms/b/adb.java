/*
 * Stand-in for the holder acz links to a call's service binder: when the binder dies, the call
 * ends as in acz's dead-binder branch.
 */
package com.google.android.gms.b;

import android.os.IBinder;

import com.google.android.gms.common.api.ag;

final class adb implements adc, IBinder.DeathRecipient {

    private final aak call;
    private final ag callback;

    adb(aak call, ag callback, IBinder binder) {
        this.call = call;
        this.callback = callback;
    }

    @Override
    public void binderDied() {
        call.a(null);
        call.g();
        // acz hands in no callback when it relinks a call
        if (callback != null)
            callback.a(call.a());
    }
}

/*
 * Keeps a weak, synchronized set of pending aak calls and gives each one the shared adc c when it
 * is added. Each method works on a snapshot of that set. a() clears each call's adc, then for
 * calls whose a() is non-null it runs d(), re-links the call to the IBinder of the k stored in d
 * under call.b(), and drops it. b() fails every call with status 8, and c() reports whether any
 * call still has f() false.
 */
package com.google.android.gms.b;

import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.ag;
import com.google.android.gms.common.api.i;
import com.google.android.gms.common.api.k;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class acz {

    /**
     * A zero-length template for toArray, so each snapshot is sized to the set at that moment and
     * calls can be removed while the loop runs.
     */
    private static final aak[] b = new aak[0];
    /**
     * Weak keys let a call leave the set once nothing else holds it; the synchronized wrapper
     * guards single operations, not iteration.
     */
    final Set a = Collections
            .synchronizedSet(Collections
                    .newSetFromMap(new WeakHashMap()));
    private final adc c = new ada(this);
    private final Map d;
    add e = null;

    public acz(i key, k value) {
        this.d = new ArrayMap();
        this.d.put(key, value);
    }

    public acz(Map apiClientMap) {
        this.d = apiClientMap;
    }

    private static void a(aak call, ag callback,
                          IBinder binder) {
        if (call.f())
            call.a(new adb(call, callback, binder));
        else if (binder != null && binder.isBinderAlive()) {
            adb recipient = new adb(call,
                    callback, binder);
            call.a(recipient);
            try {
                // If linking fails, the call ends the same way as in the dead-binder branch.
                binder.linkToDeath(recipient, 0);
            } catch (RemoteException e) {
                call.g();
                callback.a(call.a());
            }
        } else {
            call.a(null);
            call.g();
            callback.a(call.a());
        }
    }

    public void a() {
        aak[] calls = (aak[]) a
                .toArray(b);
        for (aak call : calls) {
            call.a(null);
            if (call.a() != null) {
                call.d();
                a(call, null,
                        ((k) d.get(call.b())).j());
                a.remove(call);
            } else if (call.h())
                a.remove(call);
        }
    }

    void a(aak call) {
        a.add(call);
        call.a(c);
    }

    public void a(add listener) {
        // Fires at once when nothing is pending; the listener is stored either way.
        if (a.isEmpty())
            listener.a();
        e = listener;
    }

    public void a(PrintWriter writer) {
        writer.append(" mUnconsumedApiCalls.size()=").println(a.size());
    }

    public void b() {
        aak[] calls = (aak[]) a
                .toArray(b);
        for (aak call : calls)
            call.d(new Status(CommonStatusCodes.INTERNAL_ERROR,
                    "The connection to Google Play services was lost"));
    }

    public boolean c() {
        aak[] calls = (aak[]) a
                .toArray(b);
        for (aak call : calls) {
            if (!call.f())
                return true;
        }
        return false;
    }
}

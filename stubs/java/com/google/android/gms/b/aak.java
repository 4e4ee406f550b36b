/*
 * Stand-in for a pending Play services call, handed in to acz by its caller.
 */
package com.google.android.gms.b;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.i;

public abstract class aak {

    /** Whether the call is ready. */
    public abstract boolean f();

    /** Sets what holds the call while it is tracked; null clears it. */
    public abstract void a(adc holder);

    /** The call's id, or null. */
    public abstract Integer a();

    /** The key of the client the call runs on. */
    public abstract i b();

    public abstract void d();

    /** Fails the call with the status. */
    public abstract void d(Status status);

    /** Cancels the call. */
    public abstract void g();

    /** Whether the call may be dropped. */
    public abstract boolean h();
}

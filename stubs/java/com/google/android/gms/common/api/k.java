/*
 * Stand-in for a Play services API client, handed in to acz.
 */
package com.google.android.gms.common.api;

import android.os.IBinder;

public interface k {

    /** The binder of the service the client is connected to. */
    IBinder j();
}

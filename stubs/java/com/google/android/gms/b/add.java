/*
 * Stand-in for the listener told that no call is pending.
 */
package com.google.android.gms.b;

public interface add {

    void a();
}

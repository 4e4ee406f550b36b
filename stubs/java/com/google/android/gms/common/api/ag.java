/*
 * Stand-in for the callback told when a pending call has ended.
 */
package com.google.android.gms.common.api;

public interface ag {

    /** Takes the id of the call that ended. */
    void a(Integer id);
}

/*
 * Stand-in for a Play services API's client key: it names one client in acz's map.
 */
package com.google.android.gms.common.api;

public class i {
}

/*
 * Stand-in for what holds a pending call while acz tracks it.
 */
package com.google.android.gms.b;

public interface adc {
}

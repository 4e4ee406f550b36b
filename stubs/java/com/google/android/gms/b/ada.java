/*
 * Stand-in for the holder that one acz shares among the calls it tracks.
 */
package com.google.android.gms.b;

final class ada implements adc {

    final acz a;

    ada(acz owner) {
        a = owner;
    }
}

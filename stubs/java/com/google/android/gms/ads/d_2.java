/*
 * Stand-in for the ads SDK's ad request, which its builder f makes.
 */
package com.google.android.gms.ads;

public final class d_2 {

	d_2() {
	}
}

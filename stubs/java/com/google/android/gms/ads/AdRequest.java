/*
 * Stand-in for the ads SDK's ad request, which its Builder makes.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	AdRequest() {
	}

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}

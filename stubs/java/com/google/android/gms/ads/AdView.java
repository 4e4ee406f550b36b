/*
 * Stand-in for the ads SDK's banner view. No ad service is here: a requested ad shows as a plain
 * placeholder text.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Requests an ad. */
	public void loadAd(AdRequest request) {
		setText("Ad");
	}
}

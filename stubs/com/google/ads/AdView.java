// Stand-in for the old AdMob SDK (not served by any registry): the banner view that a layout holds.
// No ad network is here, so loadAd serves no ad and the listener hears nothing.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
		adListener = null;
	}
}

// Stand-in for the old Google Analytics SDK (not served by any registry): no analytics service is here,
// so a session only names its account and each page view is written to the log.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
		this.accountId = accountId;
	}

	public void trackPageView(String page) {
		Log.i("GoogleAnalyticsTracker", accountId + " " + page);
	}
}

// Stand-in for the old Google Analytics SDK (not served by any registry): the activity base class
// that would report its starts and stops; with no analytics service here it is a plain Activity.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;

public class TrackedActivity extends Activity {
}

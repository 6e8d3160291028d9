/*
 * Wraps one Google Analytics Tracker built from a tracking ID and sends event hits through it, but
 * only while Utils.isWifi(context) returns true; otherwise the event is dropped. initialize stores
 * the shared instance that getApi returns, which is null before then.
 */
package com.android.dev;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class TrackerApi {

	public static TrackerApi getApi() {
		return api;
	}

	public static void initialize(Context context, String trackingId) {
		api = new TrackerApi(context, trackingId);
	}

	private static TrackerApi api;

	private Context context;
	private Tracker tracker;

	public TrackerApi(Context context, String trackingId) {
		this.context = context;
		this.tracker = GoogleAnalytics.getInstance(context).newTracker(trackingId);
	}

	public final void track(String category, String action, String label, long value) {
		if (Utils.isWifi(context)) {
			tracker.send(new HitBuilders.EventBuilder(category, action).setLabel(label).setValue(value).build());
		}
	}

	public final void track(String category, String action) {
		// Defaults to an empty label and a value of 1.
		track(category, action, "", 1);
	}
}

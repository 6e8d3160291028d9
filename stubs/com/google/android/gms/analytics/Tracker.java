/*
 * Stand-in for the analytics SDK's Tracker (the registry does not serve its classes): send hands
 * the hit, with the tracker's id, to android.util.Log instead of an analytics service.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	public static final String TAG = "Analytics";

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> hit) {
		Log.i(TAG, trackingId + " " + hit);
	}
}

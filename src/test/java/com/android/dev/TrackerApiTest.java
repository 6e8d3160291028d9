/*
 * Switches Robolectric's active network and reads back the hits that Tracker logs. Checks that
 * TrackerApi sends events only on Wi-Fi, and which fields each call fills in.
 */
package com.android.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackerApiTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * null leaves no active network at all.
	 */
	private void activeNetwork(Integer type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static List<ShadowLog.LogItem> sent() {
		// Tracker.send logs each hit under this tag, so the log is the list of hits sent.
		return ShadowLog.getLogsForTag(Tracker.TAG);
	}

	@Test
	public void eventsAreSentOnlyOnWifi() {
		TrackerApi.initialize(context, "UA-TEST-1");

		activeNetwork(ConnectivityManager.TYPE_MOBILE);
		TrackerApi.getApi().track("menu", "open");
		activeNetwork(null);
		TrackerApi.getApi().track("menu", "open");
		// Neither mobile data nor a missing network sends anything.
		assertTrue(sent().isEmpty());

		activeNetwork(ConnectivityManager.TYPE_WIFI);
		TrackerApi.getApi().track("game", "won", "level 3", 250);
		TrackerApi.getApi().track("menu", "open");
		assertEquals(2, sent().size());
		// The hit map is a TreeMap, so fields print sorted by key.
		assertEquals("UA-TEST-1 {action=won, category=game, label=level 3, type=event, value=250}", sent().get(0).msg);
		// The two-argument track sends an empty label and a value of 1.
		assertEquals("UA-TEST-1 {action=open, category=menu, label=, type=event, value=1}", sent().get(1).msg);
	}
}

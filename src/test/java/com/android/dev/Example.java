/*
 * Plays one app start-up: sets up both stores and the tracker on the main-looper handler, stores
 * values directly and through SBoolean and SString, and lets the delayed save run. It then reopens
 * to read them back, tracks events off and on Wi-Fi, and drains a QueuedExecutor.
 */
package com.android.dev;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.android.dev.data.SBoolean;
import com.android.dev.data.SString;
import com.android.dev.queue.QueuedExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/**
 * What an app's start-up does with the library, under Robolectric as the phone. Prints what comes
 * back; asserts nothing. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		// Routes android.util.Log output, including the Tracker's logged hits, to the console.
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		// Saves posted here run only when the test advances the main looper.
		Handler handler = new Handler(Looper.getMainLooper());
		SafeDB.initialize(context, handler);
		// SafeDB is initialized first, and legacy values are moved into it.
		SafeDBLegacy.initialize(context, handler);
		TrackerApi.initialize(context, "UA-EXAMPLE-1");

		// The puts chain, and launches counts up from 0 on a fresh store.
		SafeDB.defaultDB().putInt("launches", SafeDB.defaultDB().getInt("launches", 0) + 1)
				.putString("user", "ann").putFloat("volume", 0.8f);
		SBoolean sound = new SBoolean("sound", true);
		sound.set(false);
		SString name = new SString("user", "nobody");
		System.out.println("user is ann: " + name.is("ann") + ", sound off: " + sound.no());

		// One second passes, the delay after the last put before the commit runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		SafeDB.initialize(context, handler);
		SafeDB db = SafeDB.defaultDB();
		System.out.println("read back: launches=" + db.getInt("launches", 0) + " user=" + db.getString("user", null)
				+ " volume=" + db.getFloat("volume", 0) + " sound=" + db.getBool("sound", true));

		// Robolectric starts on mobile data, where events are dropped; on Wi-Fi the hit is logged.
		TrackerApi.getApi().track("app", "dropped");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		TrackerApi.getApi().track("app", "start");

		// onDone returning true ends the thread once the queue is empty, so join below returns
		// after the three items print in order.
		QueuedExecutor<String> worker = new QueuedExecutor<String>() {
			@Override
			public void onNext(String item) {
				System.out.println("worker got " + item);
			}

			@Override
			public boolean onDone() {
				return true;
			}
		};
		worker.enqueue("one");
		worker.enqueue("two");
		worker.enqueue("three");
		worker.start();
		worker.join();
	}
}

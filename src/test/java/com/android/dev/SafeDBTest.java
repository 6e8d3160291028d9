/*
 * Checks SafeDB through Robolectric's main looper: a commit runs one second after the last put,
 * and each type has its own file. A missing or cut-off file loses only its own entries, and an
 * unfinished write falls back to the backup. A put made during a save is kept, and a failed save
 * closes its file.
 */
package com.android.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.dev.data.SBoolean;
import com.android.dev.data.SString;
import com.android.dev.file.AtomicFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SafeDBTest {

	private Context context;
	private Handler handler;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		handler = new Handler(Looper.getMainLooper());
		SafeDB.initialize(context, handler);
	}

	/**
	 * Advances the main looper's clock, running posts whose delay has elapsed; SafeDBLegacyTest
	 * uses it too.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Initializing again makes defaultDB read what the files hold.
	 */
	private SafeDB reopen() {
		SafeDB.initialize(context, handler);
		return SafeDB.defaultDB();
	}

	private void putAll() {
		// One value of each type, so each type's file gets written.
		SafeDB.defaultDB().putInt("i", 42).putBool("b", true).putLong("l", 1L << 40)
				.putFloat("f", 2.5f).putString("s", "hello");
	}

	@Test
	public void valuesOfEveryTypeSurviveTheCommitAndAReopen() {
		putAll();
		idle(1000);

		SafeDB db = reopen();
		assertEquals(42, db.getInt("i", 0));
		assertTrue(db.getBool("b", false));
		assertEquals(1L << 40, db.getLong("l", 0));
		assertEquals(2.5f, db.getFloat("f", 0), 0);
		assertEquals("hello", db.getString("s", null));
		assertFalse(db.hasInt("missing"));
		assertEquals(7, db.getInt("missing", 7));
	}

	@Test
	public void typedValuesReadTheStoredValueAndStoreNewOnes() {
		SafeDB.defaultDB().putBool("flag", true).putString("name", "stored");

		// The stored true wins over the default false.
		SBoolean flag = new SBoolean("flag", false);
		SString name = new SString("name", "default");
		assertTrue(flag.yes());
		assertTrue(name.is("stored"));
		assertFalse(name.is(null));
		assertEquals("fallback", new SString("unset", "fallback").get());

		flag.set(false);
		name.setValue("changed");
		idle(1000);
		SafeDB db = reopen();
		assertFalse(db.getBool("flag", true));
		assertEquals("changed", db.getString("name", null));
		assertTrue(new SBoolean("flag", true).no());
	}

	@Test
	public void commitRunsOneSecondAfterTheLastPut() {
		// New-format files end in two underscores, the legacy ones in one.
		File ints = new File(context.getFilesDir(), "_i__");
		SafeDB.defaultDB().putInt("a", 1);
		idle(999);
		// This put restarts the one-second delay, so the file is absent at 1998 ms and written at
		// 1999, not at 999.
		SafeDB.defaultDB().putInt("b", 2);
		idle(999);
		assertFalse(ints.exists());
		idle(1);
		assertTrue(ints.exists());
	}

	@Test
	public void missingOrDamagedFileLeavesOnlyThatTypeEmptyOrPartlyRead() throws Exception {
		putAll();
		idle(1000);
		assertTrue(new File(context.getFilesDir(), "_l__").delete());
		// Two strings announced, the second cut off after its key.
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput("_s__", Context.MODE_PRIVATE))) {
			// The string file holds a count, then key and value UTF pairs; reading stops at the
			// cut and keeps pair a.
			out.writeInt(2);
			out.writeUTF("a");
			out.writeUTF("x");
			out.writeUTF("b");
		}

		SafeDB db = reopen();
		assertFalse(db.hasLong("l"));
		assertEquals("x", db.getString("a", null));
		assertFalse(db.hasString("b"));
		assertEquals(42, db.getInt("i", 0));
		assertEquals(2.5f, db.getFloat("f", 0), 0);
	}

	@Test
	public void anUnfinishedWriteKeepsTheOldValues() throws Exception {
		putAll();
		idle(1000);
		// startWrite moves the good file to .bak, and this half file is never finished, so the
		// reopen restores the backup.
		RandomAccessFile half = new AtomicFile(new File(context.getFilesDir(), "_i__")).startWrite();
		half.writeInt(5);
		half.close();

		SafeDB db = reopen();
		assertEquals(42, db.getInt("i", 0));
		assertTrue(db.getBool("b", false));
	}

	@Test
	public void aPutFromAnotherThreadDuringASaveIsWrittenByTheNextCommit() throws Exception {
		// Enough entries that the save takes long enough to be caught partway.
		for (int i = 0; i < 2000; i++) {
			SafeDB.defaultDB().putInt("k" + i, 0);
		}
		File ints = new File(context.getFilesDir(), "_i__");
		FutureTask<String> caller = new FutureTask<>(() -> {
			// Spins on the other thread until the save on the test thread has written some bytes.
			while (ints.length() < 100) {
				Thread.onSpinWait();
			}
			// The first entry is written; the rest are still being written.
			try (RandomAccessFile in = new RandomAccessFile(ints, "r")) {
				in.readInt();
				String first = in.readUTF();
				// This put lands after the save cleared the dirty flag, so the map is dirty again.
				SafeDB.defaultDB().putInt(first, 1);
				return first;
			}
		});
		new Thread(caller).start();
		idle(1000);
		String changed = caller.get(5, TimeUnit.SECONDS);
		// Runs the commit that the other thread's put scheduled.
		idle(1000);
		assertEquals(1, reopen().getInt(changed, 0));
	}

	@Test
	public void aNullStringIsLeftOutAndAFailedSaveClosesItsFile() throws Exception {
		// A null value is not written, so no entry exists after the reopen.
		SafeDB.defaultDB().putString("a", "x").putString("none", null);
		idle(1000);
		SafeDB db = reopen();
		assertEquals("x", db.getString("a", null));
		assertFalse(db.hasString("none"));

		// writeUTF takes at most 65535 bytes, so this save fails.
		db.putString("long", "y".repeat(65536));
		idle(1000);
		File strings = new File(context.getFilesDir(), "_s__").getCanonicalFile();
		// Linux lists the process's open files as links under /proc/self/fd.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// The string file must not appear among the process's open descriptors.
			assertNotEquals(strings, fd.getCanonicalFile());
		}
	}
}

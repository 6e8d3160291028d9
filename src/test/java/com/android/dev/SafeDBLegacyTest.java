/*
 * Writes files in SafeDBLegacy's old format by hand. Checks that initializing it moves ints,
 * floats, longs and strings into SafeDB and deletes the files, while arrays stay readable in
 * SafeDBLegacy. Then checks that its own puts, including arrays of each element type, survive a
 * save and a reopen.
 */
package com.android.dev;

import static com.android.dev.SafeDBTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SafeDBLegacyTest {

	// Type ordinals and entry markers of the old format (see SafeDBLegacy).
	private static final int INT = 0, LONG = 1, STRING = 2, ARRAY = 3, FLOAT = 4, KEY = 1, VALUE = 2;

	private Context context;
	private Handler handler;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		handler = new Handler(Looper.getMainLooper());
		// Runs before each test, since legacy values are migrated into SafeDB.
		SafeDB.initialize(context, handler);
	}

	/**
	 * Writes the header only; the caller then writes count entries and closes the stream.
	 */
	private DataOutputStream oldFile(String name, int type, int count) throws IOException {
		// openFileOutput puts the file in getFilesDir, the folder checked below.
		DataOutputStream out = new DataOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
		out.writeInt(type);
		out.writeInt(count);
		return out;
	}

	private static void entry(DataOutputStream out, String key) throws IOException {
		out.writeInt(KEY);
		out.writeUTF(key);
		out.writeInt(VALUE);
	}

	@Test
	public void oldFilesMigrateIntoSafeDBAndAreDeleted() throws Exception {
		// Files are named per type; the int 1 here later reads as true through getBool.
		try (DataOutputStream out = oldFile("_i_", INT, 2)) {
			entry(out, "count");
			out.writeInt(9);
			entry(out, "enabled");
			out.writeInt(1);
		}
		try (DataOutputStream out = oldFile("_f_", FLOAT, 1)) {
			entry(out, "ratio");
			out.writeFloat(0.5f);
		}
		try (DataOutputStream out = oldFile("_l_", LONG, 1)) {
			entry(out, "time");
			out.writeLong(123456789012L);
		}
		try (DataOutputStream out = oldFile("_s_", STRING, 1)) {
			entry(out, "user");
			out.writeUTF("ann");
		}
		// Element type INT, length 2, then the elements 7 and 8.
		try (DataOutputStream out = oldFile("_a_", ARRAY, 1)) {
			entry(out, "ids");
			out.writeInt(INT);
			out.writeInt(2);
			out.writeInt(7);
			out.writeInt(8);
		}

		SafeDBLegacy.initialize(context, handler);
		for (String name : new String[] {"_i_", "_f_", "_l_", "_s_", "_a_"}) {
			assertFalse(name, new File(context.getFilesDir(), name).exists());
		}
		// Arrays are still held by SafeDBLegacy after their file is gone.
		assertEquals(Arrays.asList(7, 8), SafeDBLegacy.defaultDB().getArray("ids"));

		// Already on disk with no wait, as the old files are gone.
		SafeDB.initialize(context, handler);
		SafeDB db = SafeDB.defaultDB();
		assertEquals(9, db.getInt("count", 0));
		assertTrue(db.getBool("enabled", false));
		assertEquals(0.5f, db.getFloat("ratio", 0), 0);
		assertEquals(123456789012L, db.getLong("time", 0));
		assertEquals("ann", db.getString("user", null));
	}

	@Test
	public void legacyValuesAndArraysSurviveTheCommitAndAReopen() {
		SafeDBLegacy.initialize(context, handler);
		SafeDBLegacy.defaultDB().putInt("i", 3).putString("s", "v")
				.putArray("ints", new ArrayList<>(Arrays.asList(1, 2)))
				.putArray("longs", new ArrayList<>(Arrays.asList(5L)))
				.putArray("floats", new ArrayList<>(Arrays.asList(1.5f, 2.5f)))
				.putArray("strings", new ArrayList<>(Arrays.asList("a", "b")))
				.putArray("empty", new ArrayList<Integer>());
		// Lets the delayed commit run before the reopen.
		idle(1000);

		SafeDBLegacy.initialize(context, handler);
		SafeDBLegacy db = SafeDBLegacy.defaultDB();
		assertEquals(3, db.getInt("i", 0));
		assertEquals("v", db.getString("s", null));
		assertEquals(Arrays.asList(1, 2), db.getArray("ints"));
		assertEquals(Arrays.asList(5L), db.getArray("longs"));
		assertEquals(Arrays.asList(1.5f, 2.5f), db.getArray("floats"));
		assertEquals(Arrays.asList("a", "b"), db.getArray("strings"));
		// An empty array does not come back after the reopen.
		assertFalse(db.hasArray("empty"));
	}
}

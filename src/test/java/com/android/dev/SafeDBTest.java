package com.android.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private SafeDB reopen() {
		SafeDB.initialize(context, handler);
		return SafeDB.defaultDB();
	}

	private void putAll() {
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
		File ints = new File(context.getFilesDir(), "_i__");
		SafeDB.defaultDB().putInt("a", 1);
		idle(999);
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
		RandomAccessFile half = new AtomicFile(new File(context.getFilesDir(), "_i__")).startWrite();
		half.writeInt(5);
		half.close();

		SafeDB db = reopen();
		assertEquals(42, db.getInt("i", 0));
		assertTrue(db.getBool("b", false));
	}
}

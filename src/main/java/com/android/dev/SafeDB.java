/*
 * Keeps int, long, string and float settings in four in-memory maps, loads each from its own file
 * under the app's files directory when the single instance is built, and writes them back in the
 * background. Every put updates a map and calls apply, which reschedules one commit on the given
 * Handler a second later. That commit saves only the maps flagged dirty. Booleans live in the int
 * map as 1 or 0. initialize must run before defaultDB is used, and SafeDBLegacy relies on it
 * having run before its own initialize.
 */
package com.android.dev;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.android.dev.data.SharedHashMap;
import com.android.dev.file.AtomicFile;
import com.android.dev.queue.QueueEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Map;

public class SafeDB {

	/**
	 * Set only by initialize; defaultDB returns null until then, and a second initialize replaces
	 * it with a fresh instance that rereads the files.
	 */
	private static SafeDB ins;

	public static void initialize(Context context, Handler handler) {
		ins = new SafeDB(context, handler);
	}

	public static SafeDB defaultDB() {
		return ins;
	}

	private final SharedHashMap<String, Integer> integerMap;
	private final SharedHashMap<String, Long> longMap;
	private final SharedHashMap<String, String> stringMap;
	private final SharedHashMap<String, Float> floatMap;

	private Context context;
	private Handler handler;

	/**
	 * Kept as one fixed object so that apply's removeCallbacks can find and cancel the commit
	 * already posted before posting it again.
	 */
	private final Runnable delayedCommitter = new Runnable() {
		@Override
		public void run() {
			committer.runner.run();
		}
	};

	/**
	 * Package-private so SafeDBLegacy can run the same commit at once on its own thread; a map
	 * that is not dirty is not rewritten.
	 */
	final QueueEvent committer = new QueueEvent(new Runnable() {
		@Override
		public void run() {
			if (integerMap.isDirty()) {
				saveInts(integerMap);
			}
			if (longMap.isDirty()) {
				saveLongs(longMap);
			}
			if (stringMap.isDirty()) {
				saveStrings(stringMap);
			}
			if (floatMap.isDirty()) {
				saveFloats(floatMap);
			}
		}
	});

	public boolean hasInt(String key) {
		return integerMap.containsKey(key);
	}

	public boolean hasLong(String key) {
		return longMap.containsKey(key);
	}

	public boolean hasString(String key) {
		return stringMap.containsKey(key);
	}

	public boolean hasFloat(String key) {
		return floatMap.containsKey(key);
	}

	public SafeDB putFloat(String key, float value) {
		floatMap.put(key, value);
		apply();
		return this;
	}

	public float getFloat(String key, float def) {
		return floatMap.containsKey(key) ? floatMap.get(key) : def;
	}

	public SafeDB putInt(String key, int value) {
		integerMap.put(key, value);
		apply();
		return this;
	}

	public int getInt(String key, int def) {
		return integerMap.containsKey(key) ? integerMap.get(key) : def;
	}

	public SafeDB putLong(String key, long value) {
		longMap.put(key, value);
		apply();
		return this;
	}

	public SafeDB putBool(String key, boolean value) {
		// Shares integerMap with putInt, so getBool reads any nonzero int as true: putInt("k", 5)
		// then getBool("k", false) gives true.
		integerMap.put(key, value ? 1 : 0);
		apply();
		return this;
	}

	public boolean getBool(String key, boolean def) {
		return integerMap.containsKey(key) ? integerMap.get(key) != 0 : def;
	}

	public long getLong(String key, long def) {
		return longMap.containsKey(key) ? longMap.get(key) : def;
	}

	public SafeDB putString(String key, String value) {
		stringMap.put(key, value);
		apply();
		return this;
	}

	public String getString(String key, String def) {
		// A key stored with a null value counts as present here, so null is returned rather than
		// def until a reload drops it.
		return stringMap.containsKey(key) ? stringMap.get(key) : def;
	}

	private SafeDB(Context context, Handler handler) {

		integerMap = new SharedHashMap<>();
		longMap = new SharedHashMap<>();
		stringMap = new SharedHashMap<>();
		floatMap = new SharedHashMap<>();

		this.context = context;
		this.handler = handler;

		// Reads run on the constructing thread before any put can schedule a commit; an exception
		// while opening or reading a file leaves that map holding whatever was read before it.
		readInts(integerMap);
		readFloats(floatMap);
		readLongs(longMap);
		readStrings(stringMap);
	}

	private void apply() {
		// Debounce: puts at 0, 400 and 900 ms leave only the last post, so a single commit runs on
		// the Handler's thread at 1900 ms.
		handler.removeCallbacks(delayedCommitter);
		handler.postDelayed(delayedCommitter, 1000);
	}

	private static final String intFile = "_i__";

	/**
	 * File layout is an int count, then for each entry a modified-UTF key and a 4-byte int, the
	 * order saveInts writes. An exception partway keeps the entries already put and skips clean.
	 */
	private void readInts(SharedHashMap<String, Integer> list) {
		AtomicFile f = getAtomicFile(intFile);
		try (RandomAccessFile fis = f.openRead()) {
			int size = fis.readInt();
			for (int i = 0; i < size; i++) {
				String key = fis.readUTF();
				Integer value = fis.readInt();
				list.put(key, value);
			}
			fis.close();
			// Marks the loaded contents as matching the file, so a commit does not rewrite it
			// unless something is put afterwards.
			list.clean();
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
	}

	@NonNull
	private AtomicFile getAtomicFile(String fileName) {
		// Resolves the name inside context.getFilesDir(); a new AtomicFile is made for every read
		// or save.
		return new AtomicFile(new File(context.getFilesDir() + "/" + fileName));
	}

	/**
	 * Runs from the commit on the Handler thread; startWrite opens the target and finishWrite is
	 * handed the stream once every entry is written.
	 */
	private void saveInts(SharedHashMap<String, Integer> list) {
		AtomicFile f = getAtomicFile(intFile);
		try (RandomAccessFile fos = f.startWrite()) {
			// Cleared before the entries are read, so a put from another thread during the write
			// leaves the map dirty for the commit that it schedules.
			list.clean();
			fos.writeInt(list.size());
			for (Map.Entry<String, Integer> entry : list.entrySet()) {
				fos.writeUTF(entry.getKey());
				fos.writeInt(entry.getValue());
			}
			f.finishWrite(fos);
		} catch (Exception | Error e) {
			// A failed save leaves the map dirty, so the next commit writes it again.
			list.markDirty();
			e.printStackTrace();
		}
	}

	private static final String longFile = "_l__";

	/**
	 * Same layout as the int file, with 8-byte long values.
	 */
	private void readLongs(SharedHashMap<String, Long> list) {
		AtomicFile f = getAtomicFile(longFile);
		try (RandomAccessFile fis = f.openRead()) {
			int size = fis.readInt();
			for (int i = 0; i < size; i++) {
				String key = fis.readUTF();
				Long value = fis.readLong();
				list.put(key, value);
			}
			fis.close();
			list.clean();
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
	}

	private void saveLongs(SharedHashMap<String, Long> list) {
		AtomicFile f = getAtomicFile(longFile);
		try (RandomAccessFile fos = f.startWrite()) {
			list.clean();
			fos.writeInt(list.size());
			for (Map.Entry<String, Long> entry : list.entrySet()) {
				fos.writeUTF(entry.getKey());
				fos.writeLong(entry.getValue());
			}
			f.finishWrite(fos);
		} catch (Exception | Error e) {
			list.markDirty();
			e.printStackTrace();
		}
	}

	private static final String stringFile = "_s__";

	private void readStrings(SharedHashMap<String, String> list) {
		AtomicFile f = getAtomicFile(stringFile);
		try (RandomAccessFile fis = f.openRead()) {
			int size = fis.readInt();
			for (int i = 0; i < size; i++) {
				String key = fis.readUTF();
				// Values are read with readUTF, which has no null encoding, matching saveStrings
				// leaving nulls out.
				String value = fis.readUTF();
				list.put(key, value);
			}
			fis.close();
			list.clean();
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
	}

	private void saveStrings(SharedHashMap<String, String> list) {
		AtomicFile f = getAtomicFile(stringFile);
		try (RandomAccessFile fos = f.startWrite()) {
			list.clean();
			// The format has no null, so a null value is left out and reads back as absent.
			fos.writeInt(list.size() - Collections.frequency(list.values(), null));
			// Example: entries a to "x", b to null and c to "y" give a count of 2 and write only a
			// and c.
			for (Map.Entry<String, String> entry : list.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}
				fos.writeUTF(entry.getKey());
				fos.writeUTF(entry.getValue());
			}
			f.finishWrite(fos);
		} catch (Exception | Error e) {
			list.markDirty();
			e.printStackTrace();
		}
	}

	private static final String floatFile = "_f__";

	/**
	 * Same layout with 4-byte float values; each map has its own file, so the order of the four
	 * reads does not matter.
	 */
	private void readFloats(SharedHashMap<String, Float> list) {
		AtomicFile f = getAtomicFile(floatFile);
		try (RandomAccessFile fis = f.openRead()) {
			int size = fis.readInt();
			for (int i = 0; i < size; i++) {
				String key = fis.readUTF();
				Float value = fis.readFloat();
				list.put(key, value);
			}
			fis.close();
			list.clean();
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
	}

	private void saveFloats(SharedHashMap<String, Float> list) {
		AtomicFile f = getAtomicFile(floatFile);
		try (RandomAccessFile fos = f.startWrite()) {
			list.clean();
			fos.writeInt(list.size());
			for (Map.Entry<String, Float> entry : list.entrySet()) {
				fos.writeUTF(entry.getKey());
				fos.writeFloat(entry.getValue());
			}
			f.finishWrite(fos);
		} catch (Exception | Error e) {
			list.markDirty();
			e.printStackTrace();
		}
	}
}

/*
 * Reads settings kept in an older file format and migrates them into SafeDB when the single
 * instance is built. The constructor fills five in-memory maps (int, long, string, float and
 * array) from files opened through the Context, copies every int, float, long and string entry
 * into SafeDB.defaultDB(), forces SafeDB's commit to run at once, and then deletes the five old
 * files. Each old file starts with a DataType ordinal and an entry count, and every entry is a KEY
 * marker, a UTF key, a VALUE marker and the value. Puts on this object still go through a
 * one-second debounced commit and rewrite the old files. SafeDB.initialize must have run first.
 */
package com.android.dev;

import android.content.Context;
import android.os.Handler;

import com.android.dev.data.SharedHashMap;
import com.android.dev.queue.QueueEvent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class SafeDBLegacy {

	/**
	 * Set by initialize, which also performs the migration; defaultDB returns null before that.
	 */
	private static SafeDBLegacy ins;

	/**
	 * Marker ints written before each key and each value; the readers read and discard them
	 * without checking their values.
	 */
	private static final int KEY = 1;
	private static final int VALUE = 2;

	public static void initialize(Context context, Handler handler) {
		ins = new SafeDBLegacy(context, handler);
	}

	public static SafeDBLegacy defaultDB() {
		return ins;
	}

	/**
	 * Ordinals are what the files store: INT 0, LONG 1, STRING 2, ARRAY 3, FLOAT 4, so reordering
	 * or inserting constants changes how existing files are read.
	 */
	private enum DataType {
		INT, LONG, STRING, ARRAY, FLOAT
	}

	private final SharedHashMap<String, Integer> integerMap;
	private final SharedHashMap<String, Long> longMap;
	private final SharedHashMap<String, String> stringMap;
	/**
	 * Holds lists whose element type is written per entry; unlike the other maps its contents are
	 * not copied into SafeDB.
	 */
	private final SharedHashMap<String, ArrayList<?>> arrayMap;
	private final SharedHashMap<String, Float> floatMap;

	private Context context;
	private Handler handler;

	private final Runnable delayedCommitter = new Runnable() {
		@Override
		public void run() {
			committer.runner.run();
		}
	};

	/**
	 * Same dirty-map commit as SafeDB's, plus the array map; it writes the old-format files, not
	 * SafeDB's.
	 */
	private final QueueEvent committer = new QueueEvent(new Runnable() {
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
			if (arrayMap.isDirty()) {
				saveArrays(arrayMap);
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

	public boolean hasArray(String key) {
		return arrayMap.containsKey(key);
	}

	public boolean hasFloat(String key) {
		return floatMap.containsKey(key);
	}

	public SafeDBLegacy putFloat(String key, float value) {
		floatMap.put(key, value);
		apply();
		return this;
	}

	public float getFloat(String key, float def) {
		return floatMap.containsKey(key) ? floatMap.get(key) : def;
	}

	public SafeDBLegacy putInt(String key, int value) {
		integerMap.put(key, value);
		apply();
		return this;
	}

	public int getInt(String key, int def) {
		return integerMap.containsKey(key) ? integerMap.get(key) : def;
	}

	public SafeDBLegacy putLong(String key, long value) {
		longMap.put(key, value);
		apply();
		return this;
	}

	public SafeDBLegacy putBool(String key, boolean value) {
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

	public SafeDBLegacy putString(String key, String value) {
		stringMap.put(key, value);
		apply();
		return this;
	}

	public String getString(String key, String def) {
		return stringMap.containsKey(key) ? stringMap.get(key) : def;
	}

	public SafeDBLegacy putArray(String key, ArrayList<?> value) {
		arrayMap.put(key, value);
		apply();
		return this;
	}

	public ArrayList<?> getArray(String key) {
		return arrayMap.get(key);
	}

	private SafeDBLegacy(Context context, Handler handler) {

		integerMap = new SharedHashMap<>();
		longMap = new SharedHashMap<>();
		stringMap = new SharedHashMap<>();
		floatMap = new SharedHashMap<>();
		arrayMap = new SharedHashMap<>();

		this.context = context;
		this.handler = handler;

		readInts(integerMap);
		readFloats(floatMap);
		readLongs(longMap);
		readStrings(stringMap);
		readArrays(arrayMap);

		// defaultDB is dereferenced without a check, so SafeDB.initialize must run first or this
		// throws NullPointerException.
		SafeDB db = SafeDB.defaultDB();
		// Each put also calls SafeDB's apply, posting a delayed commit on SafeDB's Handler; that
		// post still fires later.
		for (String key : integerMap.keySet()) {
			db.putInt(key, integerMap.get(key));
		}
		for (String key : floatMap.keySet()) {
			db.putFloat(key, floatMap.get(key));
		}
		for (String key : longMap.keySet()) {
			db.putLong(key, longMap.get(key));
		}
		for (String key : stringMap.keySet()) {
			db.putString(key, stringMap.get(key));
		}
		// SafeDB's commit runs now, on this thread, so the copies are on disk before the old
		// files go. A reader that failed partway has copied what it could read.
		db.committer.runner.run();
		// deleteFile returns false for a file that does not exist, so a run with no old files
		// passes through quietly. The array file is deleted as well, and its entries then remain
		// only in this instance's arrayMap.
		context.deleteFile("_i_");
		context.deleteFile("_f_");
		context.deleteFile("_l_");
		context.deleteFile("_s_");
		context.deleteFile("_a_");
	}

	private void apply() {
		// Same one-second debounce as SafeDB.apply, but on this object's committer and Handler.
		handler.removeCallbacks(delayedCommitter);
		handler.postDelayed(delayedCommitter, 1000);
	}

	private void readInts(SharedHashMap<String, Integer> list) {
		try (FileInputStream fis = context.openFileInput("_i_");
				DataInputStream dis = new DataInputStream(fis)) {
			// Skips the DataType tag without checking that it is INT.
			dis.readInt();
			int size = dis.readInt();
			for (int i = 0; i < size; i++) {
				dis.readInt(); // KEY
				String key = dis.readUTF();
				dis.readInt(); // VALUE
				Integer value = dis.readInt();
				list.put(key, value);
			}
			dis.close();
			fis.close();
			// Reached only when every entry was read; an exception skips it and keeps the entries
			// read before it.
			list.clean();
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
	}

	private void saveInts(SharedHashMap<String, Integer> list) {
		// openFileOutput in MODE_PRIVATE replaces the file's previous contents. The layout is the
		// tag INT.ordinal() (0), the count, then per entry KEY, key, VALUE and the int.
		try (FileOutputStream fos = context.openFileOutput("_i_", Context.MODE_PRIVATE);
				DataOutputStream dos = new DataOutputStream(fos)) {
			list.clean();
			dos.writeInt(DataType.INT.ordinal());
			dos.writeInt(list.size());
			for (Map.Entry<String, Integer> entry : list.entrySet()) {
				dos.writeInt(KEY);
				dos.writeUTF(entry.getKey());
				dos.writeInt(VALUE);
				dos.writeInt(entry.getValue());
			}
			dos.flush();
			dos.close();
			fos.flush();
			fos.close();
		} catch (Exception | Error e) {
			list.markDirty();
			e.printStackTrace();
		}
	}

	private void readLongs(SharedHashMap<String, Long> list) {
		try (FileInputStream fis = context.openFileInput("_l_");
				DataInputStream dis = new DataInputStream(fis)) {
			// Skips the LONG tag; values are 8 bytes each.
			dis.readInt();
			int size = dis.readInt();
			for (int i = 0; i < size; i++) {
				dis.readInt(); // KEY
				String key = dis.readUTF();
				dis.readInt();// VALUE
				Long value = dis.readLong();
				list.put(key, value);
			}
			dis.close();
			fis.close();
			list.clean();
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
	}

	private void saveLongs(SharedHashMap<String, Long> list) {
		// Writes tag LONG.ordinal() (1) and the same marker layout with 8-byte values.
		try (FileOutputStream fos = context.openFileOutput("_l_", Context.MODE_PRIVATE);
				DataOutputStream dos = new DataOutputStream(fos)) {
			list.clean();
			dos.writeInt(DataType.LONG.ordinal());
			dos.writeInt(list.size());
			for (Map.Entry<String, Long> entry : list.entrySet()) {
				dos.writeInt(KEY);
				dos.writeUTF(entry.getKey());
				dos.writeInt(VALUE);
				dos.writeLong(entry.getValue());
			}
			dos.flush();
			dos.close();
			fos.flush();
			fos.close();
		} catch (Exception | Error e) {
			list.markDirty();
			e.printStackTrace();
		}
	}

	private void readStrings(SharedHashMap<String, String> list) {
		try (FileInputStream fis = context.openFileInput("_s_");
				DataInputStream dis = new DataInputStream(fis)) {
			dis.readInt();
			int size = dis.readInt();
			for (int i = 0; i < size; i++) {
				dis.readInt(); // KEY
				String key = dis.readUTF();
				dis.readInt(); // VALUE
				String value = dis.readUTF();
				list.put(key, value);
			}
			dis.close();
			fis.close();
			list.clean();
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
	}

	private void saveStrings(SharedHashMap<String, String> list) {
		try (FileOutputStream fos = context.openFileOutput("_s_", Context.MODE_PRIVATE);
				DataOutputStream dos = new DataOutputStream(fos)) {
			list.clean();
			// Tag is STRING.ordinal(), which is 2.
			dos.writeInt(DataType.STRING.ordinal());
			// The format has no null, so a null value is left out and reads back as absent.
			dos.writeInt(list.size() - Collections.frequency(list.values(), null));
			for (Map.Entry<String, String> entry : list.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}
				dos.writeInt(KEY);
				dos.writeUTF(entry.getKey());
				dos.writeInt(VALUE);
				dos.writeUTF(entry.getValue());
			}
			dos.flush();
			dos.close();
			fos.flush();
			fos.close();
		} catch (Exception | Error e) {
			list.markDirty();
			e.printStackTrace();
		}
	}

	private void readFloats(SharedHashMap<String, Float> list) {
		try (FileInputStream fis = context.openFileInput("_f_");
				DataInputStream dis = new DataInputStream(fis)) {
			dis.readInt();
			int size = dis.readInt();
			for (int i = 0; i < size; i++) {
				dis.readInt(); // KEY
				String key = dis.readUTF();
				dis.readInt(); // VALUE
				Float value = dis.readFloat();
				list.put(key, value);
			}
			dis.close();
			fis.close();
			list.clean();
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
	}

	private void saveFloats(SharedHashMap<String, Float> list) {
		try (FileOutputStream fos = context.openFileOutput("_f_", Context.MODE_PRIVATE);
				DataOutputStream dos = new DataOutputStream(fos)) {
			list.clean();
			// Tag is FLOAT.ordinal(), which is 4, not 3, since ARRAY sits between STRING and FLOAT
			// in the enum.
			dos.writeInt(DataType.FLOAT.ordinal());
			dos.writeInt(list.size());
			for (Map.Entry<String, Float> entry : list.entrySet()) {
				dos.writeInt(KEY);
				dos.writeUTF(entry.getKey());
				dos.writeInt(VALUE);
				dos.writeFloat(entry.getValue());
			}
			dos.flush();
			dos.close();
			fos.flush();
			fos.close();
		} catch (Exception | Error e) {
			list.markDirty();
			e.printStackTrace();
		}
	}

	/**
	 * Each array value is an element-type ordinal, an element count and the elements, read by the
	 * matching readXs(dis, list) overload.
	 */
	private void readArrays(SharedHashMap<String, ArrayList<?>> list) {
		try (FileInputStream fis = context.openFileInput("_a_");
				DataInputStream dis = new DataInputStream(fis)) {
			dis.readInt();
			int size = dis.readInt();
			for (int i = 0; i < size; i++) {
				dis.readInt(); // KEY
				String key = dis.readUTF();
				dis.readInt(); // VALUE
				// An ordinal beyond FLOAT throws ArrayIndexOutOfBoundsException, which the catch
				// below turns into a stop with the entries read so far.
				DataType type = DataType.values()[dis.readInt()];
				switch (type) {
				case INT:
					ArrayList<Integer> intList = new ArrayList<>();
					// Each case puts its list into the map before reading the elements, so a
					// failure midway leaves a partly filled list under that key.
					list.put(key, intList);
					readInts(dis, intList);
					break;
				case LONG:
					ArrayList<Long> longList = new ArrayList<>();
					list.put(key, longList);
					readLongs(dis, longList);
					break;
				case FLOAT:
					ArrayList<Float> floatList = new ArrayList<>();
					list.put(key, floatList);
					readFloats(dis, floatList);
					break;
				case STRING:
					ArrayList<String> stringList = new ArrayList<>();
					list.put(key, stringList);
					readStrings(dis, stringList);
					break;
				default:
					break;
				}

			}
			dis.close();
			fis.close();
			list.clean();
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes tag ARRAY.ordinal() (3) and then only non-empty lists, since saveArray needs a first
	 * element to pick the element type.
	 */
	private void saveArrays(SharedHashMap<String, ArrayList<?>> list) {
		try (FileOutputStream fos = context.openFileOutput("_a_", Context.MODE_PRIVATE);
				DataOutputStream dos = new DataOutputStream(fos)) {
			list.clean();
			dos.writeInt(DataType.ARRAY.ordinal());
			// Empty lists are skipped below, so they are left out of the count.
			dos.writeInt(list.size() - Collections.frequency(list.values(), new ArrayList<>()));
			// Example: lists [1, 2], [] and ["a"] give a count of 2, because frequency compares
			// with List.equals and only [] equals a new empty list.
			for (Map.Entry<String, ArrayList<?>> entry : list.entrySet()) {
				if (entry.getValue().size() == 0) {
					continue;
				}
				dos.writeInt(KEY);
				dos.writeUTF(entry.getKey());
				dos.writeInt(VALUE);
				saveArray(dos, entry.getValue());
			}
			dos.flush();
			dos.close();
			fos.flush();
			fos.close();
		} catch (Exception | Error e) {
			list.markDirty();
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the writer from the runtime class of the first element only; any other class, or a
	 * null first element, throws, and saveArrays' catch marks the map dirty so the next commit
	 * tries again.
	 */
	private void saveArray(DataOutputStream dos, ArrayList<?> values) throws IOException {
		Object v = values.get(0);
		if (v instanceof Integer) {
			writeInts(dos, (ArrayList<Integer>) values);
		} else if (v instanceof Long) {
			writeLongs(dos, (ArrayList<Long>) values);
		} else if (v instanceof String) {
			writeStrings(dos, (ArrayList<String>) values);
		} else if (v instanceof Float) {
			writeFloats(dos, (ArrayList<Float>) values);
		} else {
			throw new RuntimeException("Unknown data type " + values);
		}
	}

	/**
	 * Reads only the count and elements; readArrays has already consumed the element-type tag.
	 */
	private void readInts(DataInputStream dis, ArrayList<Integer> values) throws IOException {
		int count = dis.readInt();
		for (int i = 0; i < count; i++) {
			values.add(dis.readInt());
		}
	}

	/**
	 * Writes the element-type tag, then the count, then each value unboxed, so a null element
	 * throws NullPointerException.
	 */
	private void writeInts(DataOutputStream dos, ArrayList<Integer> values) throws IOException {
		dos.writeInt(DataType.INT.ordinal());
		dos.writeInt(values.size());
		for (int i : values) {
			dos.writeInt(i);
		}
	}

	private void readLongs(DataInputStream dis, ArrayList<Long> values) throws IOException {
		int count = dis.readInt();
		for (int i = 0; i < count; i++) {
			values.add(dis.readLong());
		}
	}

	private void writeLongs(DataOutputStream dos, ArrayList<Long> values) throws IOException {
		dos.writeInt(DataType.LONG.ordinal());
		dos.writeInt(values.size());
		for (long l : values) {
			dos.writeLong(l);
		}
	}

	private void readStrings(DataInputStream dis, ArrayList<String> values) throws IOException {
		int count = dis.readInt();
		for (int i = 0; i < count; i++) {
			values.add(dis.readUTF());
		}
	}

	/**
	 * writeUTF rejects a string whose encoded form exceeds 65535 bytes with
	 * UTFDataFormatException, which ends the whole save in saveArrays' catch.
	 */
	private void writeStrings(DataOutputStream dos, ArrayList<String> values) throws IOException {
		dos.writeInt(DataType.STRING.ordinal());
		dos.writeInt(values.size());
		for (String s : values) {
			dos.writeUTF(s);
		}
	}

	private void readFloats(DataInputStream dis, ArrayList<Float> values) throws IOException {
		int count = dis.readInt();
		for (int i = 0; i < count; i++) {
			values.add(dis.readFloat());
		}
	}

	/**
	 * Same tag, count and elements layout with 4-byte floats; the tag is 4.
	 */
	private void writeFloats(DataOutputStream dos, ArrayList<Float> values) throws IOException {
		dos.writeInt(DataType.FLOAT.ordinal());
		dos.writeInt(values.size());
		for (float f : values) {
			dos.writeFloat(f);
		}
	}
}

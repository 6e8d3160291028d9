/*
 * Lets a saver on another thread skip unchanged maps: it checks isDirty, calls clean before
 * writing the entries out, and calls markDirty if that write throws.
 */
package com.android.dev.data;

import java.util.HashMap;

/**
 * HashMap that knows whether it changed since it was last loaded or saved. A put makes it dirty;
 * clean() marks it as matching its file again, and markDirty() undoes that when a save fails. A new
 * map is clean.
 */
public class SharedHashMap<K, V> extends HashMap<K, V> {

	// Set on the caller's thread and cleared on the handler's, so volatile.
	private volatile boolean dirty;

	@Override
	public V put(K key, V value) {
		// HashMap returns the replaced value, or null for a new key.
		V old = super.put(key, value);
		// Set after the change, so a save that cleared the flag first either writes the new
		// value or sees the map dirty again.
		dirty = true;
		return old;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void clean() {
		dirty = false;
	}

	public void markDirty() {
		dirty = true;
	}
}

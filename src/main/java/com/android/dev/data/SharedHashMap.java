package com.android.dev.data;

import java.util.HashMap;

/**
 * HashMap that knows whether it changed since it was last loaded or saved. A put makes it dirty;
 * clean() marks it as matching its file again. A new map is clean.
 */
public class SharedHashMap<K, V> extends HashMap<K, V> {

	private boolean dirty;

	@Override
	public V put(K key, V value) {
		dirty = true;
		return super.put(key, value);
	}

	public boolean isDirty() {
		return dirty;
	}

	public void clean() {
		dirty = false;
	}
}

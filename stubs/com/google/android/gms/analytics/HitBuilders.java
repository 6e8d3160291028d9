/*
 * Stand-in for the analytics SDK's HitBuilders (the registry does not serve its classes): an event
 * hit is built as a map of its fields.
 */
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

public class HitBuilders {

	public static class EventBuilder {

		private final Map<String, String> hit = new TreeMap<>();

		public EventBuilder(String category, String action) {
			// The real builder keys fields by protocol parameter names, not plain words.
			hit.put("type", "event");
			hit.put("category", category);
			hit.put("action", action);
		}

		public EventBuilder setLabel(String label) {
			hit.put("label", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			hit.put("value", Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			return new TreeMap<>(hit);
		}
	}
}

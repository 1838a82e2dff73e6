// Stand-in for the Google Analytics v3 library (com.google.analytics.tracking.android, not served by any
// registry here): builds the parameter map of one hit.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> map = new LinkedHashMap<String, String>();

	private MapBuilder() {}

	/** An event hit: &t=event, &ec, &ea, &el, &ev (null values are left out). */
	public static MapBuilder createEvent(final String category, final String action, final String label, final Long value) {
		return new MapBuilder().put("&t", "event").put("&ec", category).put("&ea", action).put("&el", label)
				.put("&ev", value == null ? null : value.toString());
	}

	/** An exception hit: &t=exception, &exd description, &exf "1" when fatal, else "0". */
	public static MapBuilder createException(final String description, final Boolean fatal) {
		return new MapBuilder().put("&t", "exception").put("&exd", description)
				.put("&exf", fatal == null ? null : (fatal ? "1" : "0"));
	}

	/** Copies every entry of params (null values are left out). */
	public MapBuilder setAll(final Map<String, String> params) {
		if (params == null) return this;
		synchronized (params) {
			for (final Map.Entry<String, String> entry : params.entrySet()) put(entry.getKey(), entry.getValue());
		}
		return this;
	}

	public Map<String, String> build() {
		return new LinkedHashMap<String, String>(map);
	}

	private MapBuilder put(final String key, final String value) {
		if (key != null && value != null) map.put(key, value);
		return this;
	}
}

/*
 * Records the query string per statement object in a synchronized map; put keeps the first value
 * for a key, and remove clears it so another can be stored.
 */
package valvirel.core.sql;

import java.util.Collections;
import java.util.Map;

import valvirel.core.cache.WeakIdentityHashMap;

class WeakMapOfStatementQueries {

	private final Map<Object, String> map;

	WeakMapOfStatementQueries() {
		map = Collections.synchronizedMap(new WeakIdentityHashMap<Object, String>());
	}

	void put(final Object object, final String value) {
		if (map.get(object) == null) {
			map.put(object, value);
		}
	}

	String get(final Object key) {
		return map.get(key);
	}

	void remove(final Object key) {
		map.remove(key);
	}

}

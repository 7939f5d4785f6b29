/*
 * Records a database vendor per connection object in a synchronized map; put stores a vendor only
 * when the key has no entry yet, so the first vendor wins.
 */
package valvirel.core.sql;

import java.util.Collections;
import java.util.Map;

import valvirel.core.cache.WeakIdentityHashMap;

class WeakMapOfConnectionDatabaseVendors {

	private final Map<Object, DatabaseVendor> map;

	WeakMapOfConnectionDatabaseVendors() {
		this.map = Collections.synchronizedMap(new WeakIdentityHashMap<Object, DatabaseVendor>());
	}

	void put(final Object object, final DatabaseVendor vendor) {
		if (map.get(object) == null) {
			map.put(object, vendor);
		}
	}

	DatabaseVendor get(final Object key) {
		return map.get(key);
	}

}

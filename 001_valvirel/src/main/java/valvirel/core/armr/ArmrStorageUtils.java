/*
 * Adds every rule to the storage and passes it to the holder, or passes null when nothing was
 * stored, then returns the holder's set result.
 */
package valvirel.core.armr;

import valvirel.core.armr.storage.holder.StorageHolder;

public final class ArmrStorageUtils {

	public static <R, S extends ArmrStorage<R>> boolean configureAndApply(S storage, Iterable<R> rules, StorageHolder<S> storageHolder) {
		for (R rule : rules) {
			storage.addRule(rule);
		}
		return storageHolder.set(storage.isEmpty() ? null : storage);
	}

}

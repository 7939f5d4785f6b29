package valvirel.core.armr.storage.holder;

import renlera.impl.utils.ObjectUtils;

/**
* Holds the current storage and allows it to be switched at runtime.
*/
final class SimpleStorageHolder<S extends SimpleStorage> extends StorageHolder<S>
{
	@Override
	public synchronized boolean set( S currentStorage )
	{
		if (ObjectUtils.equals( this.currentStorage, currentStorage ))
			return (this.currentStorage != null);

		if (this.currentStorage != null)
			this.currentStorage.deactivate();

		this.currentStorage = currentStorage;

		// The result depends only on whether a storage is now held, not on the outcome of
		// activate.
		if (currentStorage != null)
			currentStorage.activate();

		return (currentStorage != null);
	}
}

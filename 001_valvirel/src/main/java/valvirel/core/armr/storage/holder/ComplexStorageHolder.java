package valvirel.core.armr.storage.holder;

import renlera.impl.utils.ObjectUtils;

import valvirel.core.logging.BuiltInSelfTest;

/**
* Holds the current storage and allows it to be switched at runtime.
* <p/>
* If the new storage fails to activate, the previous storage is reactivated as a backup.
*/
final class ComplexStorageHolder<S extends ComplexStorage> extends StorageHolder<S>
{
	@Override
	public synchronized boolean set( S currentStorage )
	{
		// Setting the same storage again changes nothing; the result only reports whether a
		// storage is held.
		if (ObjectUtils.equals( this.currentStorage, currentStorage ))
			return (this.currentStorage != null);

		if (this.currentStorage != null)
			this.currentStorage.deactivate();

		/* ensure we start with an empty slate */
		if (currentStorage == null)
		{
			this.currentStorage = null;
			return false;
		}

		// The outgoing storage is already deactivated here; it is kept so it can be reactivated if
		// the new one fails to activate.
		S backupHandler = this.currentStorage;

		this.currentStorage = currentStorage;

		if (this.currentStorage.activate())
			return true;

		/* activation failed, roll back to the previous storage. this should not fail, but we need a
		 * fault tolerant approach.
		 */
		this.currentStorage = backupHandler;

		/* if a backup exists then reactivate it */
		if (backupHandler != null)
		{
			if (backupHandler.activate())
				return true;

			BuiltInSelfTest.ARMR.failIfEnabled( "backup handler " + backupHandler + " failed to re-commit" );

			// If even the backup fails to reactivate, the holder is left empty and set reports
			// false.
			this.currentStorage = null;
		}

		return false;
	}
}

package valvirel.core.armr.storage.holder;

/**
 * Holds the storage currently in force and switches it at runtime.
 *
 * @param <S> the type of storage
 */
public abstract class StorageHolder<S>
{
	protected volatile S currentStorage;

	public static <S extends SimpleStorage> StorageHolder<S> createSimpleHolder()
	{
		return new SimpleStorageHolder<>();
	}

	public static <S extends ComplexStorage> StorageHolder<S> createComplexHolder()
	{
		return new ComplexStorageHolder<>();
	}

	/**
	 * Deactivates the current storage and activates the given one.
	 *
	 * @param currentStorage the new storage, or null to have none in force
	 * @return true if a storage is in force afterwards
	 */
	public abstract boolean set( S currentStorage );

	/**
	 * @return the storage in force, or null
	 */
	public S get()
	{
		return currentStorage;
	}
}

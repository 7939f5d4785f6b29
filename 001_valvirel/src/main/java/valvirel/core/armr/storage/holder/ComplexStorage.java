package valvirel.core.armr.storage.holder;

/**
 * A storage whose activation may fail, in which case its holder reactivates the previous storage.
 */
public interface ComplexStorage
{
	/**
	 * @return true if the storage is now in force
	 */
	boolean activate();

	void deactivate();
}

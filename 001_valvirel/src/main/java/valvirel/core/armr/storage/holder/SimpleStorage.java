package valvirel.core.armr.storage.holder;

/**
 * A storage whose activation cannot fail.
 */
public interface SimpleStorage
{
	void activate();

	void deactivate();
}

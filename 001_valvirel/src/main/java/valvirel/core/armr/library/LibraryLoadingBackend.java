package valvirel.core.armr.library;

import renlera.api.core.ArmrVersion;
import renlera.api.library.ArmrLibrary;

import java.util.Collection;

import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.env.FileSystem;
import valvirel.core.events.engine.SystemEventService;

/**
 * Entry point for applying library rules and checking library loads against them.
 */
public class LibraryLoadingBackend {
	/**
	 * Holds the storage installed by applyRules; getRuleStorage returns null from this holder
	 * until rules have been applied.
	 */
	private static final StorageHolder<LibraryRuleStorage> STORAGE_HOLDER = StorageHolder.createSimpleHolder();

	/**
	 * Obtain the {@link LibraryRuleStorage} which is current active.
	 *
	 * @return A currently active {@link LibraryRuleStorage} or {@code null} if there is none.
	 */
	public static LibraryRuleStorage getRuleStorage() {
		return STORAGE_HOLDER.get();
	}

	/**
	 * Check if given library can be loaded based on the rules present in the currently active {@link LibraryRuleStorage}.
	 * If there is no {@link LibraryRuleStorage}, the method returns true.
	 *
	 * @param path Path of the library to be loaded.
	 *
	 * @return {@code true} if validation passed, {@code false} otherwise.
	 */
	public static boolean isLibraryLoadAllowed(String path) {
		LibraryRuleStorage storage = getRuleStorage();
		// With no storage, no library rules are in force, so every load is allowed.
		if (storage == null)
			return true;
		else return storage.checkAccess(path);
	}

	/**
	 * Build a new {@link LibraryRuleStorage} from the given rules and apply it.
	 * 
	 * @param version            Version identifier for this ARMR.
	 * @param libraries          Collection of all library rules to be applied.
	 * @param services           {@link ArmrRuleServices} implementation providing access to the facade services.
	 * @param systemEventService Service for logging Armr-related events.
	 * @param fileSystem         File system used to resolve library paths.
	 *
	 * @return {@code true} if rules were applied successfully.
	 */
	public static boolean applyRules(ArmrVersion version, Collection<ArmrLibrary> libraries, ArmrRuleServices services,
			SystemEventService systemEventService, FileSystem fileSystem) {

		// Each call builds a new storage with a new rule limiter. It passes that storage and the
		// holder to ArmrStorageUtils, so the previous storage is never refilled.
		return ArmrStorageUtils.configureAndApply(new LibraryRuleStorage(version, services.getRuleLimiterFactory()
			.newRuleLimiter(), services.getRuleEventService(), systemEventService, fileSystem), libraries,
			STORAGE_HOLDER);
	}
}

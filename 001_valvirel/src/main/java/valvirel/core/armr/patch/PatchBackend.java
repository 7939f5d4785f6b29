/*
 * Builds a PatchRuleStorage from the given services and passes it, with the rule list and the
 * shared holder, to ArmrStorageUtils.configureAndApply, returning that call's boolean result.
 * getRuleStorage reads whatever storage the holder currently contains, so what it returns depends
 * on what configureAndApply put there.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;

import java.util.Collection;

import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.env.ArmrCodeBlockCompiler;
import valvirel.core.env.BootCheck;
import valvirel.core.env.JREInfo;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.recompiler.Recompiler;

public final
class PatchBackend
{

	/**
	 * The one holder shared by applyRules and getRuleStorage.
	 */
	private static final StorageHolder<PatchRuleStorage> STORAGE_HOLDER = StorageHolder.createComplexHolder();

	static PatchRuleStorage getRuleStorage() {
		return STORAGE_HOLDER.get();
	}

	public static
	boolean applyRules(
			final Collection<ArmrPatch> ruleProcessorList,
			final ArmrRuleEventService eventService,
			final Recompiler recompiler,
			final JREInfo jreInfo,
			final BootCheck bootCheck,
			final ClassLoader patchCustomCodeBlockClassLoader,
			final ArmrCodeBlockCompiler codeBlockCompiler,
			final CodeBlockLogger logger)
	{
		final PatchRuleStorage backend = new PatchRuleStorage(eventService,
															  recompiler,
															  jreInfo,
															  bootCheck,
															  patchCustomCodeBlockClassLoader,
															  codeBlockCompiler,
															  logger);

		return ArmrStorageUtils.configureAndApply(backend,
												  ruleProcessorList,
												  STORAGE_HOLDER);
	}

}

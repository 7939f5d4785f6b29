/*
 * Holds the active process-rule storage and rebuilds it whenever a rule list is applied. Each
 * applyRules call constructs a fresh ProcessRuleStorage from the injected services, with a limiter
 * taken from the factory at that moment. It passes that storage, the rules and the holder to
 * ArmrStorageUtils.configureAndApply and returns its result. getRuleStorage reads back whatever
 * the holder currently contains.
 */
package valvirel.core.armr.process;

import renlera.api.process.ArmrProcess;

import java.util.List;

import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.env.FileSystem;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.file.ProcessRuleStorageProvider;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;

/**
 * Backend implementation for executable code rules.
 * 
 */
public final class ProcessRuleBackend implements ProcessRuleStorageProvider, ArmrRulesBackend<ArmrProcess> {
	/**
	 * Created once per backend and shared by applyRules, which fills it, and getRuleStorage, which
	 * reads it.
	 */
	private final StorageHolder<ProcessRuleStorage> storageHolder = StorageHolder.createSimpleHolder();
	private final ArmrRuleServices armrRuleServices;
	private final boolean allowWindowsSfn;
	private final SystemEventService systemEventService;
	private final TaintSwitch taintSwitch;
	private final TaintInformationService taintInformationService;
	private final FileSystem fileSystem;

	/**
	 * Constructor
	 * 
     * @param allowWindowsSfn Whether or not to recognise Windows Short File Name patterns when limiting access.
     * @param armrRuleServices Common services from the ARMR subsystem.
     * @param systemEventService Service for system events.
     * @param taintSwitch Taint system
     */
	public ProcessRuleBackend(
			ArmrRuleServices armrRuleServices, boolean allowWindowsSfn,
			SystemEventService systemEventService, TaintSwitch taintSwitch,
			TaintInformationService taintInformationService, FileSystem fileSystem) {
		this.armrRuleServices = armrRuleServices;
		this.allowWindowsSfn = allowWindowsSfn;
		this.systemEventService = systemEventService;
		this.taintSwitch = taintSwitch;
		this.taintInformationService = taintInformationService;
		this.fileSystem = fileSystem;
	}

	@Override
	public ProcessRuleStorage getRuleStorage() {
		return storageHolder.get();
	}

	@Override
	public boolean applyRules(List<ArmrProcess> rules) {
		return ArmrStorageUtils.configureAndApply(
				new ProcessRuleStorage(
						armrRuleServices.getRuleLimiterFactory().newRuleLimiter(),
						allowWindowsSfn,
						armrRuleServices.getRuleEventService(),
						systemEventService, taintSwitch, taintInformationService, fileSystem),
				rules, storageHolder);
	}
}

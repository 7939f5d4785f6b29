/*
 * Builds and publishes socket rule storage. applyRules creates a fresh ArmrSocketRuleStorage from
 * the shared limiter factory, event service, privileged context and taint services. It then hands
 * that storage and the rules to ArmrStorageUtils.configureAndApply, which works against
 * storageHolder. getRuleStorage returns whatever the holder currently stores.
 */
package valvirel.core.armr.socket;

import renlera.api.socket.ArmrSocket;

import java.util.List;

import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.network.SocketRuleStorageProvider;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.privileges.PrivilegedContext;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;

public final class SocketRuleBackend implements SocketRuleStorageProvider, ArmrRulesBackend<ArmrSocket>
{
	private final StorageHolder<ArmrSocketRuleStorage>	storageHolder	= StorageHolder.createSimpleHolder();
	private final ArmrRuleServices						armrRuleServices;
	private final PrivilegedContext						privilegedContext;
	private final TaintSwitch							taintSwitch;
	private final TaintInformationService				taintInformationService;

	public SocketRuleBackend(ArmrRuleServices armrRuleServices, PrivilegedContext privilegedContext,
		TaintSwitch taintSwitch, TaintInformationService taintInformationService)
	{
		this.armrRuleServices = armrRuleServices;
		this.privilegedContext = privilegedContext;
		this.taintSwitch = taintSwitch;
		this.taintInformationService = taintInformationService;
	}

	@Override
	public ArmrSocketRuleStorage getRuleStorage()
	{
		return storageHolder.get();
	}

	@Override
	public boolean applyRules(List<ArmrSocket> rules)
	{
		// Each call builds a new storage with a limiter from newRuleLimiter() instead of changing
		// the one already held; the returned boolean comes straight from configureAndApply.
		return ArmrStorageUtils.configureAndApply(
			new ArmrSocketRuleStorage(armrRuleServices.getRuleLimiterFactory().newRuleLimiter(),
				armrRuleServices.getRuleEventService(), privilegedContext, taintSwitch, taintInformationService),
			rules, storageHolder);
	}
}

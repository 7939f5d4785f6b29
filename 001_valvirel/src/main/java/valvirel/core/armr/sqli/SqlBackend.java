/*
 * Provides the SQL injection backend from the rule storage currently held. applyRules builds a
 * fresh SqlRuleStorage with the debug flag, a new limiter, the event service, the taint services
 * and the allowed-payload matcher. It then hands that storage and the rules to
 * ArmrStorageUtils.configureAndApply. getSQLIBackend reads the held storage and returns its
 * backend.
 */
package valvirel.core.armr.sqli;

import renlera.api.sql.ArmrSql;

import java.util.List;

import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.sql.SQLIBackend;
import valvirel.core.sql.SQLIBackendProvider;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.TextMatcherBySubstringCaseSensitive;

public final class SqlBackend implements ArmrRulesBackend<ArmrSql>, SQLIBackendProvider
{
	private final boolean								isDebug;
	private final ArmrRuleServices						armrRuleServices;
	private final TaintSwitch							taintSwitch;
	private final TaintInformationService				taintInformationService;
	private final TextMatcherBySubstringCaseSensitive	allowedSqliPayloads;

	/**
	 * Uses a complex holder, unlike the simple one in the socket backend; SqlRuleStorage
	 * implements ComplexStorage to match.
	 */
	private final StorageHolder<SqlRuleStorage>			storageHolder	= StorageHolder.createComplexHolder();

	public SqlBackend(boolean isDebug, ArmrRuleServices armrRuleServices, TaintSwitch taintSwitch,
		TaintInformationService taintInformationService, TextMatcherBySubstringCaseSensitive allowedSqliPayloads)
	{
		this.isDebug = isDebug;
		this.armrRuleServices = armrRuleServices;
		this.taintSwitch = taintSwitch;
		this.taintInformationService = taintInformationService;
		this.allowedSqliPayloads = allowedSqliPayloads;
	}

	@Override
	public SQLIBackend getSQLIBackend()
	{
		SqlRuleStorage storage = storageHolder.get();
		// Returns null before any rule set has been stored; the storage's own backend is also null
		// until its activate() has run.
		return storage != null ? storage.getBackend() : null;
	}

	@Override
	public boolean applyRules(List<ArmrSql> rules)
	{
		return ArmrStorageUtils.configureAndApply(
			new SqlRuleStorage(isDebug, armrRuleServices.getRuleLimiterFactory().newRuleLimiter(),
				armrRuleServices.getRuleEventService(), taintSwitch, taintInformationService, allowedSqliPayloads),
			rules, storageHolder);
	}
}

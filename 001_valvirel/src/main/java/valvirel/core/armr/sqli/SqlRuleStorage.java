/*
 * Keeps at most one SQL injection rule for successful attempts and one for failed attempts, and
 * turns them into an SQLIBackend. addRule validates each rule and fills the slot or slots its
 * flags name, refusing a rule whose slot is taken. activate builds per-vendor syntax verifiers,
 * links the rules, creates the backend and enables tainting for their sources. deactivate unlinks
 * and unloads the rules and disables that tainting. The backend is given this storage, and the log
 * methods write events through whichever rule fills the matching slot.
 */
package valvirel.core.armr.sqli;

import renlera.api.sql.ArmrSql;

import java.util.EnumMap;
import java.util.EnumSet;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.storage.holder.ComplexStorage;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.cef.TaintPattern;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.sql.DatabaseVendor;
import valvirel.core.sql.SQLIBackend;
import valvirel.core.sql.SQLSyntaxVerifier;
import valvirel.core.sql.SQLSyntaxVerifierFactory;
import valvirel.core.sql.TaintedParamInfo;
import valvirel.core.tainting.TaintDataUtils;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.TextMatcherBySubstringCaseSensitive;

public class SqlRuleStorage implements ArmrStorage<ArmrSql>, ComplexStorage
{
	private final boolean									isDebug;
	private final ArmrRuleLimiter								ruleLimiter;
	private final ArmrRuleEventService							ruleEventService;
	private final TaintSwitch								taintSwitch;
	private final TaintInformationService					taintInformationService;
	private final TextMatcherBySubstringCaseSensitive	allowedSqliPayloads;
	/**
	 * Holds the sources collected in activate() and enabled on the taint switch; deactivate()
	 * disables exactly these and then empties the set.
	 */
	private final EnumSet<TaintSource>						configuredTaintSources	= EnumSet.noneOf(TaintSource.class);

	private SQLIBackend										sqliBackend;
	private ArmrSqlRuleWrapper								successfulAttemptRule;
	private ArmrSqlRuleWrapper								failedAttemptRule;

	public SqlRuleStorage(boolean isDebug, ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService,
		TaintSwitch taintSwitch, TaintInformationService taintInformationService,
		TextMatcherBySubstringCaseSensitive allowedSqliPayloads)
	{
		this.isDebug = isDebug;
		this.ruleLimiter = ruleLimiter;
		this.ruleEventService = ruleEventService;
		this.taintSwitch = taintSwitch;
		this.taintInformationService = taintInformationService;
		this.allowedSqliPayloads = allowedSqliPayloads;
	}

	public SQLIBackend getBackend()
	{
		return sqliBackend;
	}

	/**
	 * True when both rules claim failed attempts or both claim successful attempts, so a new rule
	 * flagged for both clashes with any rule already held.
	 */
	private static boolean hasSameInjectionType(ArmrSqlRuleWrapper rule1, ArmrSqlRuleWrapper rule2)
	{
		return (rule1.isFailedAttempt() && rule2.isFailedAttempt())
			|| (rule1.isSuccessfulAttempt() && rule2.isSuccessfulAttempt());
	}

	/**
	 * Only a rule that covers failed attempts alone must use vendor "any"; a rule that also covers
	 * successful attempts may name any vendor here.
	 */
	private static boolean hasIncompatibleVendor(ArmrSqlRuleWrapper rule)
	{
		return !rule.isSuccessfulAttempt() && rule.isFailedAttempt()
			&& !"any".equals(rule.getVendor().getName().toString());
	}

	@Override
	public boolean addRule(ArmrSql ruleToAdd)
	{
		ArmrSqlRuleWrapper wrapper = new ArmrSqlRuleWrapper(ruleToAdd, ruleLimiter, ruleEventService);

		if(!isValid(wrapper))
		{
			return false;
		}

		// For example, with a successful-only rule held, a failed-only rule passes both checks and
		// fills the empty slot, while a second successful-only rule fails the first check and is
		// reported as a duplicate.
		if(areRulesCompatible(successfulAttemptRule, wrapper) && areRulesCompatible(failedAttemptRule, wrapper))
		{
			// A rule flagged for both attempts fills both slots with the same wrapper, which
			// activate and deactivate detect by reference.
			if(wrapper.isSuccessfulAttempt())
			{
				successfulAttemptRule = wrapper;
			}

			if(wrapper.isFailedAttempt())
			{
				failedAttemptRule = wrapper;
			}

			return true;
		}
		else
		{
			ruleEventService.processRuleLinkError(ruleToAdd,
				"Rule duplicate, duplicate failed-attempt or successful-attempt rule detected");
			return false;
		}
	}

	private boolean areRulesCompatible(ArmrSqlRuleWrapper rule1, ArmrSqlRuleWrapper rule2)
	{
		if(rule1 == null)
		{
			return true;
		}
		else
		{
			return !hasSameInjectionType(rule1, rule2);
		}
	}

	private boolean isValid(ArmrSqlRuleWrapper rule)
	{
		if(hasIncompatibleVendor(rule))
		{
			ruleEventService.processRuleLinkError(rule.getRule(),
				Messages.RulesValidation.vendorNotSupported(rule.getVendor().getName()));
			return false;
		}
		// "permit" cannot be combined with failed-attempt
		if(rule.shouldPermitQueryProvided() && rule.isFailedAttempt())
		{
			ruleEventService.processRuleLinkError(rule.getRule(),
				"permit paremeter is only supported in a \"successful-attempt\" injection case");
			return false;
		}

		return true;
	}

	@Override
	public boolean isEmpty()
	{
		return successfulAttemptRule == null && failedAttemptRule == null;
	}

	@Override
	public void deactivate()
	{
		// Compares by reference: when one wrapper fills both slots it is cleared once, so that
		// rule gets a single unlink and unload.
		if(successfulAttemptRule != failedAttemptRule)
		{
			logRuleCleared(successfulAttemptRule);
			logRuleCleared(failedAttemptRule);
		}
		// one wrapper covers both cases
		else
		{
			logRuleCleared(successfulAttemptRule);
		}

		// Turns tainting off for the sources this storage enabled, then clears the set so a later
		// activate starts from none.
		taintSwitch.setTaintingDisabled(configuredTaintSources);
		configuredTaintSources.clear();
	}

	private void logRuleCleared(ArmrSqlRuleWrapper ruleWrapper)
	{
		if(ruleWrapper == null || ruleWrapper.getRule() == null)
		{
			return;
		}
		ruleEventService.processRuleUnlink(ruleWrapper.getRule());
		ruleEventService.processRuleUnload(ruleWrapper.getRule());
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if ((obj instanceof SqlRuleStorage) == false)
		{
			return false;
		}
		SqlRuleStorage other = (SqlRuleStorage) obj;
		return ObjectsUtils.equals(successfulAttemptRule, other.successfulAttemptRule)
			&& ObjectsUtils.equals(failedAttemptRule, other.failedAttemptRule);
	}

	@Override
	public int hashCode()
	{
		return ObjectsUtils.hash(successfulAttemptRule, failedAttemptRule);
	}

	@Override
	public boolean activate()
	{
		// Stays true unless the successful-attempt rule has to be dropped for lack of a syntax
		// verifier.
		boolean successfull = true;
		EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>> verifierMap = new EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>>(
			DatabaseVendor.class);

		if(successfulAttemptRule != null)
		{
			// A vendor name that fromParameter does not map gives null; the rule is then kept and
			// linked, with no verifier added to the map.
			DatabaseVendor dbVendor = DatabaseVendor.fromParameter(successfulAttemptRule.getVendor().getName()
				.toString());

			if(dbVendor != null)
			{
				SQLSyntaxVerifier syntaxVerifier = SQLSyntaxVerifierFactory.getSyntaxVerifier(dbVendor,
					ArmrRuleReader.toStringArray(successfulAttemptRule.getVendor().getOptions()),
					taintInformationService);

				if(syntaxVerifier == null)
				{
					ruleEventService.processRuleLinkError(successfulAttemptRule.getRule(),
						Messages.Sqli.noSyntaxVerifier(dbVendor));
					// the rule is dropped, the remaining rules are still activated
					successfulAttemptRule = null;
					successfull = false;
				}
				else
				{
					verifierMap.put(dbVendor, syntaxVerifier);
				}
			}

			// Checked again because the block above may have cleared the slot.
			if(successfulAttemptRule != null)
			{
				EnumSet<TaintSource> taintSources = successfulAttemptRule.getTaintSources();
				configuredTaintSources.addAll(taintSources);
				ruleEventService.processRuleLink(successfulAttemptRule.getRule());
			}
		}

		// Skipped when the same wrapper fills both slots, so that rule is linked and its sources
		// added once. If that shared wrapper was dropped above, the failed slot still holds it and
		// it is linked here.
		if(failedAttemptRule != null && failedAttemptRule != successfulAttemptRule)
		{
			EnumSet<TaintSource> taintSources = failedAttemptRule.getTaintSources();
			configuredTaintSources.addAll(taintSources);
			ruleEventService.processRuleLink(failedAttemptRule.getRule());
		}

		// The backend is built even when no rule is held or the verifier map is empty, and it
		// receives this storage.
		sqliBackend = new SQLIBackend(isDebug, verifierMap, this, taintInformationService, allowedSqliPayloads);

		// Tainting is enabled only after the backend exists, using the union of the sources of the
		// linked rules.
		taintSwitch.setTaintingEnabled(configuredTaintSources);
		return successfull;
	}

	/**
	 * For errorCode 42 this yields "Error Code: 42 in '" followed by the SQL with sensitive parts
	 * masked through the taint information service.
	 */
	private String getAttemptLogMessage(String sql, int errorCode)
	{
		return "Error Code: " + errorCode + " in '"
			+ TaintDataUtils.maskSensitiveInformation(sql, taintInformationService);
	}

	public ArmrSqlRuleWrapper getSuccessfulAttemptRule()
	{
		return successfulAttemptRule;
	}

	public ArmrSqlRuleWrapper getFailedAttemptRule()
	{
		return failedAttemptRule;
	}

	/**
	 * Does nothing without a successful-attempt rule. Otherwise the tainted parameter text becomes
	 * the cause message, and the event gets the vendor, the full SQL and a taint pattern mapped
	 * over the SQL's length.
	 */
	public void logSuccessfulAttemptEvent(final TaintedParamInfo param, final DatabaseVendor vendor, final String sql)
	{
		if(successfulAttemptRule == null)
		{
			return;
		}
		successfulAttemptRule.logEvent(param.getTaintedParam(), new ArmrRuleEventExtensionContainer()
		{
			@Override
			public void addExtensions(ArmrRuleEvent event)
			{
				event.addSystemExtension("databaseVendor", vendor.toString());
				event.addSystemExtension("sql", sql);
				event.addSystemExtension("sqlTaintPattern",
					TaintPattern.map(taintInformationService.getTaintData(sql), StringUtils.length(sql)));
			}
		}, param.getTaintData());
	}

	/**
	 * Works like the successful case, except that the message holds the error code and masked SQL,
	 * the vendor field is absent, and taint data comes from the whole SQL string.
	 */
	public void logFailedAttemptEvent(final String sql, int errorCode)
	{
		if(failedAttemptRule == null)
		{
			return;
		}
		failedAttemptRule.logEvent(getAttemptLogMessage(sql, errorCode), new ArmrRuleEventExtensionContainer()
		{
			@Override
			public void addExtensions(ArmrRuleEvent event)
			{
				event.addSystemExtension("sql", sql);
				event.addSystemExtension("sqlTaintPattern",
					TaintPattern.map(taintInformationService.getTaintData(sql), StringUtils.length(sql)));
			}
		}, taintInformationService.getTaintData(sql));
	}
	
	/**
	 * Requires a successful-attempt rule to be held; the error is reported against that rule at
	 * medium severity.
	 */
	public void logUnknownDbVendor(String vendorName)
	{
		ruleEventService.processRuleExecutionError(successfulAttemptRule.getRule(),
			Messages.Sqli.getUnknownDatabaseVendorLogMessage(vendorName), CefSeverity.MEDIUM);
	}
}

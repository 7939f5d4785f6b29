/*
 * Enforces process-execution rules by delegating to a FilesystemRulesWithAPIProtect rule set built
 * from four static adapters. Each checked launch is wrapped in a ProcessPayload. Its executable
 * path is matched against each rule's process list and used for the event message and "path"
 * extension, while the original command is what taint checks inspect. Rules are added, activate
 * commits them and deactivate clears the rule set, while a separate set of added rules backs
 * isEmpty, equals and hashCode.
 */
package valvirel.core.armr.process;

import renlera.api.process.ArmrProcess;

import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.filesystem.FilesystemRulesWithAPIProtect;
import valvirel.core.armr.filesystem.PathPatternReader;
import valvirel.core.armr.handler.EventPayloadHandler;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.armr.storage.holder.SimpleStorage;
import valvirel.core.env.FileSystem;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.StringUtils;

/**
 * Storage for Process rules.
 * 
 */
public class ProcessRuleStorage implements ArmrStorage<ArmrProcess>, SimpleStorage {
	/**
	 * Supplies each rule's process list as the path patterns to match.
	 */
	private static final PathPatternReader<ArmrProcess> PROCESS_PATHS_READER = new PathPatternReader<ArmrProcess>() {
		@Override
		public String[] getPathPatterns(ArmrProcess rule) {
			return ArmrRuleReader.toStringArray(rule.getProcessList());
		}
	};

	/**
	 * Events carry the executable path both as their default message and as the "path" extension.
	 */
	private static final EventPayloadHandler<ArmrProcess, ProcessPayload> PROCESS_CEF_HANDLER =
			new EventPayloadHandler<ArmrProcess, ProcessPayload>() {
		@Override
		public String getDefaultMessage(ArmrProcess rule, ProcessPayload payload) {
			return payload.executablePath;
		}

		@Override
		public void addPayloadExtensions(ArmrRuleEvent event, ProcessPayload payload) {
			event.addSystemExtension("path", payload.executablePath);
		}
	};

	/**
	 * Taint checks read the original command string, not the executable path.
	 */
	private final static TaintOperationHandler.TaintStringExtractor<ProcessPayload> TAINT_EXTRACTOR =
			new TaintOperationHandler.TaintStringExtractor<ProcessRuleStorage.ProcessPayload>() {
		@Override
		public String getPrimaryString(ProcessPayload payload) {
			return payload.originalCommand;
		}
	};

	private final static FilesystemRulesWithAPIProtect.PayloadPathExtractor<ProcessPayload> EXECUTABLE_EXTRACTOR =
			new FilesystemRulesWithAPIProtect.PayloadPathExtractor<ProcessPayload>() {
		@Override
		public String getFilePath(ProcessPayload payload) {
			return payload.executablePath;
		}
	};

	/**
	 * Core rule storage/enforcement.
	 */
	private final FilesystemRulesWithAPIProtect<ProcessPayload, ArmrProcess> ruleSet;

	/**
	 * Rules that are in storage.
	 */
	private final Set<ArmrProcess> rulesInStorage;

	/**
	 * Constructor
	 * 
	 * @param ruleLimiter Limiter for rule events.
	 * @param allowWindowsSfn Whether or not to recognise Windows Short File Name patterns when limiting access.
	 * @param ruleEventService Service for sending information about ARMR events.
	 * @param systemEventService Service for other types of system-related events.
	 * @param taintSwitch Taint system
	 */
	ProcessRuleStorage(ArmrRuleLimiter ruleLimiter, boolean allowWindowsSfn,
			ArmrRuleEventService ruleEventService,
			SystemEventService systemEventService, TaintSwitch taintSwitch,
			TaintInformationService taintInformationService, FileSystem fileSystem) {
		// The flags and services go straight into the rule set; this class keeps no other
		// reference to them.
		this.rulesInStorage = new HashSet<>();
		this.ruleSet = FilesystemRulesWithAPIProtect.create(PROCESS_PATHS_READER, allowWindowsSfn,
				PROCESS_CEF_HANDLER, EXECUTABLE_EXTRACTOR, TAINT_EXTRACTOR, ruleLimiter,
				ruleEventService, systemEventService, taintSwitch, taintInformationService, fileSystem);
	}

	public boolean checkAccess(
			String executablePath, final String originalCommand,
			final String[] commands) {
		final ArmrRuleEventExtensionContainer extraInfo;
		// Without a commands array no command-line extension is attached; otherwise the array is
		// joined with single spaces inside addExtensions, e.g. {"ls", "-l"} gives "ls -l".
		if (commands == null) {
			extraInfo = ArmrRuleEventExtensionContainer.EMPTY;
		} else {
			extraInfo = new ArmrRuleEventExtensionContainer() {
				@Override
				public void addExtensions(ArmrRuleEvent event) {
					event.addSystemExtension(
							"commandLine",
							StringUtils.join(commands, " "));
				}
			};
		}

		// A new payload is built per call, and the boolean comes unchanged from the rule set's
		// checkAccess.
		return ruleSet.checkAccess(new ProcessPayload(executablePath, originalCommand), extraInfo);
	}

	@Override
	public boolean addRule(ArmrProcess rule) {
		// Always returns true; a duplicate rule leaves rulesInStorage unchanged since it is a set,
		// but ruleSet receives it again.
		ruleSet.addRule(rule);
		rulesInStorage.add(rule);
		return true;
	}

	@Override
	public boolean isEmpty() {
		return rulesInStorage.isEmpty();
	}

	@Override
	public void activate() {
		ruleSet.commit();
	}

	@Override
	public void deactivate() {
		// Only the rule set is cleared; rulesInStorage keeps its rules, so isEmpty and equals
		// still reflect what was added.
		ruleSet.clearRules();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof ProcessRuleStorage)) {
			return false;
		}

		ProcessRuleStorage other = (ProcessRuleStorage) obj;
		// Two storages are equal when their sets of added rules are equal, whatever state their
		// rule sets are in.
		return rulesInStorage.equals(other.rulesInStorage);
	}

	@Override
	public int hashCode() {
		return rulesInStorage.hashCode();
	}

	/**
	 * Holds the two strings that the static adapters above read from each checked launch.
	 */
	private static final class ProcessPayload {
		final String executablePath;
		final String originalCommand;

		ProcessPayload(String executablePath, String originalCommand) {
			this.executablePath = executablePath;
			this.originalCommand = originalCommand;
		}
	}
}

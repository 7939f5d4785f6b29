/*
 * Holds library-load rules keyed by path pattern in a file lookup tree and decides whether a given
 * library path may be loaded. addRule files each rule under every pattern in its library list,
 * registers it with the handler maker and notes whether any allow-or-detect rule exists. activate
 * then gives each tree node that holds a rule its handler and commits the usage report, which
 * checkAccess and deactivate rely on. checkAccess uses the best-matching node's handler; with no
 * match it allows the load unless allow rules exist, in which case it logs a high-severity event
 * and refuses. Equality depends only on the set of added rules.
 */
package valvirel.core.armr.library;

import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrVersion;
import renlera.api.library.ArmrLibrary;

import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrRulePriority;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.filesystem.FileLookupTree;
import valvirel.core.armr.handler.EventPayloadHandler;
import valvirel.core.armr.handler.OperationHandlerMaker;
import valvirel.core.armr.handler.RuleUsageReport;
import valvirel.core.armr.storage.holder.SimpleStorage;
import valvirel.core.env.FileSystem;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.engine.SystemEvent;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;

/**
 * Class for loading/unloading the library rules and evaluating the action to be taken for
 * given library.
 */
class LibraryRuleStorage implements ArmrStorage<ArmrLibrary>, SimpleStorage {
	/**
	 * The payload is the library path: it serves as the default event message and is attached as
	 * the "path" extension.
	 */
	private static final EventPayloadHandler<ArmrLibrary, String> LIBRARY_CEF_HANDLER = new EventPayloadHandler<ArmrLibrary, String>() {

		@Override
		public String getDefaultMessage(ArmrLibrary rule, String payload) {
			return payload;
		}

		@Override
		public void addPayloadExtensions(ArmrRuleEvent event, String payload) {
			event.addSystemExtension("path", payload);
		}
	};

	private final FileLookupTree<LibraryRuleNode> fileLookupTree;
	private final OperationHandlerMaker<ArmrLibrary, String> maker;
	private RuleUsageReport<ArmrLibrary> ruleUsageReport;
	private final Set<ArmrLibrary> rulesInStorage = new HashSet<>();
	/**
	 * Set by addRule and reset only by deactivate; it turns the no-match case in checkAccess from
	 * allow into deny.
	 */
	private boolean hasAllowRules;
	private final String armrVersion;
	private final SystemEventService systemEventService;

	LibraryRuleStorage(ArmrVersion version, ArmrRuleLimiter limiter, ArmrRuleEventService ruleEventService,
			SystemEventService systemEventService, FileSystem fileSystem) {

		this.armrVersion = version.toString();
		this.maker = new OperationHandlerMaker<>(LIBRARY_CEF_HANDLER, limiter, ruleEventService);
		this.systemEventService = systemEventService;
		this.fileLookupTree = new FileLookupTree<>(fileSystem);
	}

	/**
	 * Check if given library can be loaded based on the current ruleset.
	 * 
	 * @param libPath Path of the library to be loaded.
	 *
	 * @return True if it is possible to load the library, false otherwise.
	 */
	boolean checkAccess(String libPath) {
		LibraryRuleNode node = fileLookupTree.findBestMatch(libPath);
		if (node != null)
			return node.handler.checkAccess(libPath, ArmrRuleEventExtensionContainer.EMPTY);
		else {
			// Without allow rules, unmatched paths load freely. Once any allow-or-detect rule
			// exists the patterns act as a whitelist, so a path that matches no pattern is refused
			// and reported.
			if (!hasAllowRules)
				return true;
			else {
				SystemEvent event = new SystemEvent("internal mod", armrVersion, libPath
					+ " is not on the whitelist",
					CefEventType.EXECUTE_RULE, CefSeverity.HIGH);
				event.addExtension("act", ArmrActionType.PROTECT.getName().toString());
				event.addExtension("path", libPath);
				systemEventService.processSystemEvent(event);
				return false;
			}
		}
	}

	@Override
	public boolean addRule(ArmrLibrary rule) {
		for (String libName : ArmrRuleReader.toStringArray(rule.getLibraryList())) {

			// Each pattern keeps a single rule; replace it only when the priority check says so.
			FileLookupTree.Node node = fileLookupTree.getOrCreateNodeForPattern(libName);
			if (node.getValue() == null) {
				LibraryRuleNode o = new LibraryRuleNode();
				o.rule = rule;
				node.setValue(o);
			} else if (ArmrRulePriority.ACTION_AND_SEVERITY.hasHigerPriority(((LibraryRuleNode) node.getValue()).rule,
					rule)) {
				((LibraryRuleNode) node.getValue()).rule = rule;
			}
		}
		// Registration happens once per rule, even when a higher-priority rule kept every one of
		// its patterns and it holds no tree node.
		maker.register(rule);
		rulesInStorage.add(rule);
		if (ArmrRuleReader.isAllowedOrDetect(rule))
			hasAllowRules = true;
		return true;
	}

	@Override
	public boolean isEmpty() {
		return rulesInStorage.isEmpty();
	}

	@Override
	public void activate() {
		// Handlers are created only here, so checkAccess can only use a node's handler after
		// activate has run.
		for (FileLookupTree.Node node : this.fileLookupTree.getAllNodesWithValues()) {
			((LibraryRuleNode) node.getValue()).handler = maker.summonHandler(((LibraryRuleNode) node.getValue()).rule);
		}
		ruleUsageReport = maker.createReport();
		ruleUsageReport.commit();
	}

	@Override
	public void deactivate() {
		// ruleUsageReport is assigned only in activate, so deactivate expects activate to have run
		// first.
		ruleUsageReport.clear();
		hasAllowRules = false;
		rulesInStorage.clear();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof LibraryRuleStorage))
			return false;

		LibraryRuleStorage that = (LibraryRuleStorage) o;

		// Only the rule set is compared, so two storages built from the same rules are equal
		// whatever their version, services or tree.
		return rulesInStorage.equals(that.rulesInStorage);
	}

	@Override
	public int hashCode() {
		return rulesInStorage.hashCode();
	}
}

/*
 * Places the path patterns of each rule into a FileLookupTree whose valued nodes each hold an
 * FsApiNode, then answers access checks by finding the best-matching node for a payload's path and
 * handing the payload to that node's handler. addRule registers each rule with the handler maker
 * and merges it into the node of every pattern the reader yields. commit must run once after all
 * rules are in: it builds a handler per valued node, commits the usage report and drops the maker,
 * so addRule cannot follow it and checkAccess on a matched node needs it. The create factory picks
 * the Windows subclass or this base class.
 */
package valvirel.core.armr.filesystem;

import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

import valvirel.core.apip.armr.handler.ApipOperationHandlerMaker;
import valvirel.core.apip.armr.handler.ApipRuleUsageAndTaintReport;
import valvirel.core.armr.handler.EventPayloadHandler;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.env.FileSystem;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;

/**
 * Rule storage based on {@linkplain FileLookupTree} and specialized APIProtect.
 *
 * Rules are added via {@linkplain #addRule(ArmrActionableRule)}.
 *
 * @param <PAYLOAD> type of the checked payload
 */
public class FilesystemRulesWithAPIProtect<PAYLOAD, T extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule> {

    /**
     * Extracts the file path from a payload.
     */
    public interface PayloadPathExtractor<PAYLOAD> {
        /**
         * The returned path is used for the tree lookup and, in the Windows subclass, for
         * short-filename detection.
         */
        String getFilePath(PAYLOAD payload);
    }

    /**
     * Serves the String-payload create overload, where the payload already is the path.
     */
    private static final PayloadPathExtractor<String> IDENTITY_PATH_EXTRACTOR = new PayloadPathExtractor<String>() {
        @Override
        public String getFilePath(String payload) {
            return payload;
        }
    };

    /**
     * Protected so the Windows subclass can test whether any rule pattern was added.
     */
    protected final FileLookupTree<FsApiNode<PAYLOAD, T>> fileLookupTree;
    /**
     * Not final because commit sets it to null once handlers are built.
     */
    private ApipOperationHandlerMaker<PAYLOAD, T> builder;
    /**
     * Null until commit, and clearRules dereferences it, so clearRules needs a prior commit.
     */
    private ApipRuleUsageAndTaintReport<T> compileReport;

    private final PathPatternReader<T> pathReader;
    protected final PayloadPathExtractor<PAYLOAD> payloadPathExtractor;

    /**
     * Overload for payloads that are plain path strings: pairs the identity path extractor with
     * the identity taint extractor.
     */
    static <T extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule>
                FilesystemRulesWithAPIProtect<String, T> create(
            PathPatternReader<T> pathReader,
            boolean disableWindowsProtection,
            EventPayloadHandler<T, String> payloadHandler,
            ArmrRuleLimiter ruleLimiter,
            ArmrRuleEventService ruleEventService,
            SystemEventService systemEventService,
            TaintSwitch taintSwitch,
            TaintInformationService taintInformationService,
            FileSystem fileSystem) {

        return create(
                pathReader,
                disableWindowsProtection,
                payloadHandler,
                IDENTITY_PATH_EXTRACTOR,
                TaintOperationHandler.IDENTITY_EXTRACTOR,
                ruleLimiter,
                ruleEventService,
                systemEventService,
                taintSwitch,
                taintInformationService,
                fileSystem);

    }

    public static <PAYLOAD, T extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule>
                FilesystemRulesWithAPIProtect<PAYLOAD, T> create(PathPatternReader<T> pathReader,
                                                   boolean disableWindowsProtection,
                                                   EventPayloadHandler<T, PAYLOAD> payloadHandler,
                                                   PayloadPathExtractor<PAYLOAD> payloadPathExtractor,
                                                   TaintOperationHandler.TaintStringExtractor<PAYLOAD> taintStringExtractor,
                                                   ArmrRuleLimiter ruleLimiter,
                                                   ArmrRuleEventService ruleEventService,
                                                   SystemEventService systemEventService,
                                                   TaintSwitch taintSwitch,
                                                   TaintInformationService taintInformationService,
                                                   FileSystem fileSystem) {

        ApipOperationHandlerMaker<PAYLOAD, T> builder = new ApipOperationHandlerMaker<>(
                taintStringExtractor,
                payloadHandler,
                ruleLimiter,
                ruleEventService,
                taintSwitch,
                taintInformationService);

        // Both conditions are needed for the Windows subclass; for example, WINDOWS with
        // disableWindowsProtection true yields the base class, still with a Windows-mode lookup
        // tree built from fileSystem.
        if (FileSystem.WINDOWS == fileSystem && !disableWindowsProtection) {
            return new WindowsFilesystemRulesWithAPIProtect<>(
                    pathReader,
                    builder,
                    payloadPathExtractor,
                    taintStringExtractor,
                    systemEventService);
        } else {
            return new FilesystemRulesWithAPIProtect<>(
                    pathReader,
                    builder,
                    payloadPathExtractor,
                    taintStringExtractor,
                    new FileLookupTree<>(fileSystem));
        }
    }

    protected FilesystemRulesWithAPIProtect(PathPatternReader<T> pathReader,
                                            ApipOperationHandlerMaker<PAYLOAD, T> builder,
                                            PayloadPathExtractor<PAYLOAD> payloadPathExtractor,
                                            TaintOperationHandler.TaintStringExtractor<PAYLOAD> taintStringExtractor,
                                            FileLookupTree<FsApiNode<PAYLOAD, T>> fileLookupTree) {
        this.pathReader = pathReader;
        this.builder = builder;
        this.payloadPathExtractor = payloadPathExtractor;
        this.fileLookupTree = fileLookupTree;
    }

    public void addRule(T rule) {
        // Registration comes before the tree update, so the maker knows the rule by the time
        // commit asks it for handlers.
        builder.register(rule);

        String[] paths = pathReader.getPathPatterns(rule);
        // A rule with several patterns is merged into several nodes, one per pattern.
        for (String path : paths) {
            addRuleAt(path, rule);
        }
    }

    public void commit() {
        // Only nodes that hold a value get a handler; each spec already merges every rule added at
        // that pattern.
        for (FileLookupTree.Node<FsApiNode<PAYLOAD, T>> node : fileLookupTree.getAllNodesWithValues()) {
            FsApiNode<PAYLOAD, T> apiNode = node.getValue();
            apiNode.handler = builder.summonHandler(apiNode.spec);
        }

        compileReport = builder.createReport();
        compileReport.commit();
        // Dropping the maker makes commit one-shot.
        builder = null;
    }

    public void clearRules() {
        compileReport.clear();
    }

    /**
     * Checks the access for the given payload. The `container` is passed on to the matching handler.
     */
    public boolean checkAccess(PAYLOAD payload, ArmrRuleEventExtensionContainer container) {
        // A null result means no pattern covers the path, which routes to the fallback below.
        FsApiNode<PAYLOAD, T> noden = getNodeFor(payload);
        if (noden != null) {
            // The handler is set only by commit, so a match before commit has no handler.
            return noden.handler.checkAccess(payload, container);
        }

        return checkAccessWhenHandlerNotFound(payload);
    }

    protected boolean checkAccessWhenHandlerNotFound(PAYLOAD payload) {
        // In the base class, paths outside every rule pattern are allowed; the Windows subclass
        // overrides this.
        return true;
    }

    boolean checkAccess(PAYLOAD payload) {
        // The EMPTY container is passed when the caller has no extensions to add.
        return checkAccess(payload, ArmrRuleEventExtensionContainer.EMPTY);
    }

    private FsApiNode<PAYLOAD, T> getNodeFor(PAYLOAD payload) {
        String filePath = payloadPathExtractor.getFilePath(payload);
        return fileLookupTree.findBestMatch(filePath);
    }

    private void addRuleAt(String path, T value) {
        FileLookupTree.Node<FsApiNode<PAYLOAD, T>> node = fileLookupTree.getOrCreateNodeForPattern(path);
        FsApiNode<PAYLOAD, T> subNode = node.getValue();
        // createOrUpdate reuses an existing node, so two rules with the same pattern share one
        // node and one merged spec.
        node.setValue(FsApiNode.createOrUpdate(subNode, value));
    }
}

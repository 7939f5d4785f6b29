package valvirel.core.armr.filesystem;

import renlera.api.filesystem.ArmrFileSystem;
import renlera.java.ArmrPrimitives;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.handler.EventPayloadHandler;
import valvirel.core.armr.storage.holder.SimpleStorage;
import valvirel.core.env.FileSystem;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.privileges.PrivilegedContextController;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;

/**
 * Filesystem protection rule storage. Holds READ/WRITE rules and path traversal rules.
 * If READ rule is not present all reads from filesystem are allowed, if WRITE rule is not present all writes to filesystem are allowed.
 * Main entry points are {@linkplain #canReadFrom(String)} and {@linkplain #canWriteTo(String)}.
 */
class FileSystemRuleStorage implements ArmrStorage<ArmrFileSystem>, SimpleStorage {

    /**
     * Each rule yields one or more path patterns, and each pattern becomes a node in the read or
     * write lookup tree.
     */
    private static final PathPatternReader<ArmrFileSystem> FILESYSTEM_PATHS_READER = new PathPatternReader<ArmrFileSystem>() {
        @Override
        public String[] getPathPatterns(ArmrFileSystem rule) {
            return FileArmrRuleReader.getFilePaths(rule);
        }
    };
    
    /**
     * Shared by the read and write sets. The default event message comes from the rule's
     * operation, and the checked path is attached as the "path" extension.
     */
    private static final EventPayloadHandler<ArmrFileSystem, String> FILESYSTEM_CEF_HANDLER =
            new EventPayloadHandler<ArmrFileSystem, String>() {
        @Override
        public String getDefaultMessage(ArmrFileSystem rule, String path) {
            return Messages.Filesystem.operation(rule.getOperation());
        }

        @Override
        public void addPayloadExtensions(ArmrRuleEvent e, String payload) {
            e.addSystemExtension("path", payload);
        }
    };


    private final FilesystemRulesWithAPIProtect<String, ArmrFileSystem> readRuleSet;
    private final FilesystemRulesWithAPIProtect<String, ArmrFileSystem> writeRuleSet;
    private final PathTraversalRuleStorage pathTraversalStorage;
    /**
     * Holds every rule that was actually stored, whichever set keeps it. It alone drives isEmpty,
     * size, equals and hashCode.
     */
    private final Set<ArmrFileSystem> rulesInStorage = new HashSet<>();
    private final PrivilegedContextController privilegedContext;

    FileSystemRuleStorage(
            ArmrRuleLimiterFactory factory,
            boolean disableWindowsProtection,
            ArmrRuleEventService ruleEventService,
            SystemEventService systemEventService,
            TaintSwitch taintSwitch,
            TaintInformationService taintInformationService,
            PrivilegedContextController privilegedContext,
            FileSystem fileSystem) {
        this.privilegedContext = privilegedContext;

        // The read set, the write set and path traversal each get their own limiter from the
        // factory, so event limits are counted separately.
        readRuleSet = FilesystemRulesWithAPIProtect.create(
                FILESYSTEM_PATHS_READER,
                disableWindowsProtection,
                FILESYSTEM_CEF_HANDLER,
                factory.newRuleLimiter(),
                ruleEventService,
                systemEventService,
                taintSwitch,
                taintInformationService,
                fileSystem);
        writeRuleSet = FilesystemRulesWithAPIProtect.create(
                FILESYSTEM_PATHS_READER,
                disableWindowsProtection,
                FILESYSTEM_CEF_HANDLER,
                factory.newRuleLimiter(),
                ruleEventService,
                systemEventService,
                taintSwitch,
                taintInformationService,
                fileSystem);
        pathTraversalStorage =
                new PathTraversalRuleStorage(factory.newRuleLimiter(), ruleEventService, taintSwitch);
    }

    @Override
    public boolean addRule(ArmrFileSystem rule) {
        // The path traversal flags take precedence over the operation: such a rule goes only to
        // the traversal storage, even if its operation is READ or WRITE. It is tracked only when
        // accepted, so a rejected duplicate leaves size and equality unchanged.
        if (ArmrPrimitives.toJavaBoolean(rule.onPathTraversalRelative())
                || ArmrPrimitives.toJavaBoolean(rule.onPathTraversalAbsolute())) {
            boolean added = pathTraversalStorage.addRule(rule);
            if (added) {
                rulesInStorage.add(rule);
            }
            return added;
        }
        switch (rule.getOperation()) {
            case READ:
                readRuleSet.addRule(rule);
                rulesInStorage.add(rule);
                break;
            case WRITE:
                writeRuleSet.addRule(rule);
                rulesInStorage.add(rule);
                break;
            // NOOP rules are accepted (true is returned) but stored nowhere, so they do not count
            // toward isEmpty or size.
            case NOOP:
                break;
            default:
                throw new IllegalArgumentException("Unrecognized rule type " + rule.getOperation());
        }
        return true;
    }

    /**
     * @return true if no rules were added to this storage
     */
    @Override
    public boolean isEmpty() {
        return rulesInStorage.isEmpty();
    }

    int size() {
        return rulesInStorage.size();
    }

    /**
     * Must run after the last addRule and before any access check. Commit builds each node's
     * handler, and afterwards no more rules can be added to the read or write sets.
     */
    @Override
    public void activate() {
        readRuleSet.commit();
        writeRuleSet.commit();
        pathTraversalStorage.activate();
    }

    /**
     * Clears the usage reports created in activate, so this is only valid after activate.
     */
    @Override
    public void deactivate() {
        readRuleSet.clearRules();
        writeRuleSet.clearRules();
        pathTraversalStorage.deactivate();
    }

    /**
     * Returns true if read access to specified path should be allowed.
     *
     * @param path path on filesystem to be checked
     * @return true if read should be allowed.
     */
    public boolean canReadFrom(String path) {
        // Inside a privileged context every read is allowed without consulting the rules;
        // getAbsolutePath depends on this.
        return privilegedContext.isInsidePrivilegedContext() || readRuleSet.checkAccess(path);
    }

    /**
     * Returns true if read access to specified file should be allowed or detected.
     *
     * @param file file to be checked
     * @return true if read should be allowed (or detected)
     */
    public boolean canReadFrom(File file) {
        // The File is resolved to an absolute path before matching, so relative files are checked
        // against the same patterns as absolute ones.
        return privilegedContext.isInsidePrivilegedContext() || readRuleSet.checkAccess(getAbsolutePath(file));
    }

    /**
     * Returns true if write access to specified path should be allowed.
     *
     * @param path path on filesystem to be checked
     * @return true if write should be allowed.
     */
    public boolean canWriteTo(String path) {
        return privilegedContext.isInsidePrivilegedContext() || writeRuleSet.checkAccess(path);
    }

    /**
     * Returns true if write access to specified file should be allowed or detected.
     *
     * @param file file to be checked
     * @return true if write should be allowed (or detected)
     */
    public boolean canWriteTo(File file) {
        return privilegedContext.isInsidePrivilegedContext() || writeRuleSet.checkAccess(getAbsolutePath(file));
    }

    public PathTraversalRuleStorage getPathTraversalRuleStorage() {
        return pathTraversalStorage;
    }

    /**
     * Equality depends only on the set of stored rules, not on activation state or on the built
     * handlers.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileSystemRuleStorage)) return false;
        FileSystemRuleStorage storage = (FileSystemRuleStorage) o;
        return rulesInStorage.equals(storage.rulesInStorage);
    }

    @Override
    public int hashCode() {
        return rulesInStorage.hashCode();
    }

    /**
     * Resolves the absolute path inside a privileged context, so the resolution itself is not checked by the rules.
     */
    private String getAbsolutePath(File file) {
        // The finally block closes the privileged context even if resolution throws, so later
        // checks do not stay unrestricted.
        privilegedContext.startPrivilegedContext();
        try {
            return file.getAbsolutePath();
        } finally {
            privilegedContext.endPrivilegedContext();
        }
    }
}

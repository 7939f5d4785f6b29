/*
 * Answers file read and write permission checks from the currently applied file system rule
 * storage, and rebuilds that storage from a rule list. applyRules creates a FileSystemRuleStorage
 * from the injected services and adds every rule. It keeps the storage only if it holds rules;
 * otherwise it clears the holder. Every check reads the holder once. When the holder is empty, all
 * reads and writes are allowed and no path traversal storage is returned.
 */
package valvirel.core.armr.filesystem;

import renlera.api.filesystem.ArmrFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.List;

import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.env.FileSystem;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.file.FileProtectionService;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.privileges.PrivilegedContextController;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;

public final class FileProtectionBackend implements FileProtectionService, ArmrRulesBackend<ArmrFileSystem> {

    /**
     * A null value means no rules are in effect; getFileRuleStorage returns whatever the holder
     * has at call time.
     */
    private final StorageHolder<FileSystemRuleStorage> storageHolder = StorageHolder.createSimpleHolder();
    private final ArmrRuleServices armrRuleServices;
    private final boolean allowWindowsSfn;
    private final SystemEventService systemEventService;
    private final TaintSwitch taintSwitch;
    private final PrivilegedContextController privilegedContext;
    private final TaintInformationService taintInformationService;
    private final FileSystem fileSystem;

    public FileProtectionBackend(ArmrRuleServices armrRuleServices, boolean allowWindowsSfn,
                                 SystemEventService systemEventService, TaintSwitch taintSwitch,
                                 TaintInformationService taintInformationService,
                                 PrivilegedContextController privilegedContext, FileSystem fileSystem) {
        this.armrRuleServices = armrRuleServices;
        this.allowWindowsSfn = allowWindowsSfn;
        this.systemEventService = systemEventService;

        this.taintSwitch = taintSwitch;
        this.taintInformationService = taintInformationService;
        this.privilegedContext = privilegedContext;
        this.fileSystem = fileSystem;
    }

    private FileSystemRuleStorage getFileRuleStorage() {
        return this.storageHolder.get();
    }


    @Override
    public boolean applyRules(List<ArmrFileSystem> rules) {
        FileSystemRuleStorage ruleStorage = new FileSystemRuleStorage(this.armrRuleServices.getRuleLimiterFactory(),
                this.allowWindowsSfn, this.armrRuleServices.getRuleEventService(), this.systemEventService,
                this.taintSwitch, this.taintInformationService, this.privilegedContext, this.fileSystem);

        for (ArmrFileSystem rule : rules) {
            ruleStorage.addRule(rule);
        }

        // An empty storage becomes null so checks take the allow-all path; the holder's set result
        // is what applyRules returns.
        return this.storageHolder.set(ruleStorage.isEmpty() ? null : ruleStorage);
    }

    @Override
    public PathTraversalRuleStorage getPathTraversalRuleStorage() {
        FileSystemRuleStorage fsRuleStorage = getFileRuleStorage();
        // Null when no rules are applied.
        return fsRuleStorage != null ? fsRuleStorage.getPathTraversalRuleStorage() : null;
    }

    @Override
    public boolean canReadFrom(String filePath) {
        FileSystemRuleStorage fileStorage = getFileRuleStorage();
        // Short-circuits to true with no rules; otherwise the storage decides.
        return fileStorage == null || fileStorage.canReadFrom(filePath);
    }

    @Override
    public boolean canReadFrom(File file) {
        FileSystemRuleStorage fileStorage = getFileRuleStorage();
        return fileStorage == null || fileStorage.canReadFrom(file);
    }

    @Override
    public boolean canWriteTo(String filePath) {
        FileSystemRuleStorage fileStorage = getFileRuleStorage();
        return fileStorage == null || fileStorage.canWriteTo(filePath);
    }

    @Override
    public boolean canWriteTo(File file) {
        FileSystemRuleStorage fileStorage = getFileRuleStorage();
        return fileStorage == null || fileStorage.canWriteTo(file);
    }

    @Override
    public void checkFileReadAndWriteRule(List<File> readPaths, List<File> writePaths) throws IOException {
        // Fetched once so both loops check against the same rule set, even if applyRules swaps
        // storages meanwhile.
        FileSystemRuleStorage ruleStorage = getFileRuleStorage();
        if (ruleStorage == null) {
            return;
        }

        // Reads are checked before writes. The first denied file throws an IOException naming it,
        // and null entries are skipped.
        for (File file : readPaths) {
            if (file != null && !ruleStorage.canReadFrom(file)) {
                throw new IOException("Cannot read " + file);
            }
        }

        for (File file : writePaths) {
            if (file != null && !ruleStorage.canWriteTo(file)) {
                throw new IOException("Cannot write " + file);
            }
        }
    }
}

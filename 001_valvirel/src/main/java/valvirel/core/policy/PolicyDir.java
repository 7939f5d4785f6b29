/*
 * Represents the configured policy directory and gathers rule sources from it. createfromPath
 * validates the path and logs unexpected entries once. getArmrSources re-lists the directory on
 * every call, taking readable .armr files directly and expanding readable zip archives through
 * ArmrZipFile. Problems go to the system event service as RELOAD_RULES events: high severity for
 * setup failures and low for stray files.
 */
package valvirel.core.policy;

import renlera.java.parser.ArmrSource;
import renlera.java.parser.FileArmrSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.utils.ArraysUtils;

class PolicyDir {

    public static PolicyDir createfromPath(FixedOptionValue<String> dirOptionValue, SystemEventService systemEventService) {
        // An empty value means no directory is configured and yields null without any event. A
        // major setup error also yields null, while a minor one (missing, not a directory,
        // unreadable) keeps the instance.
        if (!"".equals(dirOptionValue.getValue())) {
            VMLog.debug(LogCategory.RULES_UPDATER_SERVICE, "ArmrDir configured to "
                    + dirOptionValue.getValue());
            PolicyDir armrDir = new PolicyDir(dirOptionValue.getValue(), systemEventService);
            try {
                armrDir.checkInvalidSetup();
                return armrDir;
            } catch (InvalidPolicyFilesException ex) {
                armrDir.logProblem(ex);
                ConsoleLogger.getInstance().warning(ex.getMessage());

                if (ex instanceof MinorInvalidPolicyFilesException) {
                    return armrDir;
                }

                return null;
            }
        }

        return null;
    }


    private final File dir;

    private final SystemEventService systemEventService;

    PolicyDir(String path, SystemEventService systemEventService) {
        dir = new File(path);
        this.systemEventService = systemEventService;
    }

    public List<ArmrSource> getArmrSources() {
        File[] dirFiles = dir.listFiles();
        // Only top-level entries are considered; subdirectories are never descended. A directory
        // named x.armr fails canAccessFile because it is not a regular file, and one named x.zip
        // fails isZipFile because reading it throws.
        if (!ArraysUtils.containsElements(dirFiles)) {
            return Collections.emptyList();
        }

        List<ArmrSource> armrSources = new ArrayList<ArmrSource>();
        for (File dirFile : dirFiles) {
            if (PolicyFileUtils.isValidArmrFile(dirFile)
                    && PolicyFileUtils.canAccessFile(dirFile)) {
                armrSources.add(new FileArmrSource(dirFile));
            } else if (PolicyFileUtils.isZipFile(dirFile)
                    && PolicyFileUtils.canAccessFile(dirFile)) {
                // Each call builds a fresh ArmrZipFile, so the archive is re-validated and
                // re-opened every time sources are listed.
                ArmrZipFile armrZipFile = ArmrZipFile.createfromPath(dirFile.getAbsolutePath(), systemEventService);
                // an invalid archive has already been reported and is skipped
                if (armrZipFile != null) {
                    armrSources.addAll(armrZipFile.getArmrFiles());
                }
            }
        }
        return armrSources;
    }

    public File getPolicyDir() {
        return dir;
    }

    private void validateConfiguration() throws InvalidPolicyFilesException {
        // The order of checks sets the severity. An empty path is major; missing, non-directory
        // and unreadable paths are minor. Hidden, relative or ".."-containing paths are major, but
        // these checks are only reached for an existing, readable directory.
        if (dir.getPath().trim().length() == 0) {
            throw new InvalidPolicyFilesException(Messages.PolicyDir.SHOULD_NOT_BE_EMPTY_STRING);
        } else if (!dir.exists()) {
            throw new MinorInvalidPolicyFilesException(Messages.PolicyDir.directoryDoesNotExist(dir.getPath()));
        } else if (!dir.isDirectory()) {
            throw new MinorInvalidPolicyFilesException(Messages.PolicyDir.directoryIsInvalid(dir.getPath()));
        } else if (!dir.canRead()) {
            throw new MinorInvalidPolicyFilesException(Messages.PolicyDir.directoryIsNotAccessible(dir.getPath()));
        } else if (dir.isHidden()) {
            throw new InvalidPolicyFilesException(Messages.PolicyDir.directoryShouldNotBeHidded(dir.getPath()));
        } else if (!dir.isAbsolute() || dir.getPath().contains("..")) {
            throw new InvalidPolicyFilesException(Messages.PolicyDir.directoryShouldNotBeRelative(dir.getPath()));
        }
    }

    void checkInvalidSetup() throws InvalidPolicyFilesException {
        validateConfiguration();
        // Zip files are skipped here because each is validated on its own by ArmrZipFile when
        // sources are gathered. Other entries that are not readable regular .armr files only
        // produce a low-severity event.
        for (File dirFile : dir.listFiles()) {
            if (!PolicyFileUtils.isZipFile(dirFile)) {
                if (!PolicyFileUtils.isValidArmrFile(dirFile) || !PolicyFileUtils.canAccessFile(dirFile)) {
                    logInfo(Messages.PolicyDir.unexpectedFile(dirFile.getName()));
                }
            }
        }
    }

    private void log(String message, CefSeverity severity) {
        systemEventService.processEngineEvent(CefEventType.RELOAD_RULES, severity, message);
    }

    private void logProblem(Exception exception) {
        log(exception.getMessage(), CefSeverity.HIGH);
    }

    void logInfo(String message) {
        log(message, CefSeverity.LOW);
    }
}

/*
 * Wraps one policy archive: createfromPath validates the path, opens it as a ZipFile and reports
 * stray entries, then getArmrFiles turns each non-directory .armr entry into a parser source.
 * Setup problems become RELOAD_RULES engine events plus a console warning, and the exception
 * subtype decides whether the caller still gets an instance. When setup stopped before or during
 * opening, zipFile stays null and the instance yields no sources.
 */
package valvirel.core.policy;

import renlera.java.parser.ArmrSource;
import renlera.java.parser.ZipArmrSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import valvirel.core.Messages;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.logging.ConsoleLogger;

class ArmrZipFile {

    /**
     * Returns null for a null path or a major setup failure. A minor one (missing, unreadable or
     * empty archive) is logged at high severity but still returns the instance, which then lists
     * no entries.
     */
    static ArmrZipFile createfromPath(String path, SystemEventService systemEventService) {
        if (path != null) {
            ArmrZipFile armrZipFile = new ArmrZipFile(path, systemEventService);
            try {
                armrZipFile.checkInvalidSetup();
                return armrZipFile;
            } catch (InvalidPolicyFilesException ex) {
                armrZipFile.logProblem(ex);
                ConsoleLogger.getInstance().warning(ex.getMessage());
                if (ex instanceof MinorInvalidPolicyFilesException) {
                    return armrZipFile;
                }
                return null;
            }
        }
        return null;
    }

    private final File file;

    /**
     * Set only by setupZipFile. It stays null until an open succeeds, and listFiles treats null as
     * an archive with no entries.
     */
    private ZipFile zipFile;
    private final SystemEventService systemEventService;

    ArmrZipFile(String path, SystemEventService systemEventService) {
        this.file = new File(path);
        this.systemEventService = systemEventService;
    }

    public List<ArmrSource> getArmrFiles() {
        List<ArmrSource> armrFiles = new ArrayList<ArmrSource>();
        for (ZipEntry entry : listFiles()) {
            if (PolicyFileUtils.isValidArmrFile(new File(entry.getName()))
                    && !entry.isDirectory()) {
                // Every source is handed the same zipFile instance that this object opened.
                armrFiles.add(new ZipArmrSource(zipFile, entry));
            }
        }
        return armrFiles;
    }

    private ArrayList<? extends ZipEntry> listFiles() {
        if (zipFile == null) {
            return new ArrayList<ZipEntry>();
        }
        return Collections.list(zipFile.entries());
    }

    public File getFile() {
        return file;
    }

    private void validateConfiguration() throws InvalidPolicyFilesException {
        // A path that trims to nothing or to just ".zip" (any case) is a major error. Missing and
        // unreadable files are checked before absoluteness, so a missing relative path is reported
        // as the minor "does not exist" case. An existing path such as /data/a/../p.zip fails the
        // ".." check.
        if (file.getPath().trim().length() == 0 || file.getPath().trim().equalsIgnoreCase(PolicyFileUtils.ZIP_FILE_EXTENSION)) {
            throw new InvalidPolicyFilesException(Messages.ArmrZip.SHOULD_NOT_BE_EMPTY_STRING);
        } else if (!file.exists()) {
            throw new MinorInvalidPolicyFilesException(Messages.ArmrZip.doesNotExist(file.getPath()));
        } else if (!file.canRead()) {
            throw new MinorInvalidPolicyFilesException(Messages.ArmrZip.isNotAccessible(file.getPath()));
        } else if (!file.isAbsolute() || file.getPath().contains("..")) {
            throw new InvalidPolicyFilesException(Messages.ArmrZip.isNotAbsolute(file.getPath()));
        }
    }

    private void setupZipFile() throws InvalidPolicyFilesException {
        try {
            zipFile = new ZipFile(file);
        } catch (ZipException ex) {
            // The empty-archive case is recognised by the exception text and downgraded to minor;
            // any other format error is major.
            if (ex.getMessage().contains("zip file is empty")) {
                throw new MinorInvalidPolicyFilesException(Messages.ArmrZip.isEmpty(file.getPath()));
            } else {
                throw new InvalidPolicyFilesException(Messages.ArmrZip.hasFormatError(file.getPath()) + ex);
            }
        } catch (IOException ex) {
            throw new InvalidPolicyFilesException(Messages.ArmrZip.canNotBeOpened(file.getPath())
                    + ex.getMessage());
        }
    }

    /**
     * Validation runs first, so setupZipFile is only reached for an existing, readable, absolute
     * path. Entries that are directories or not .armr files only produce a low-severity event and
     * do not fail setup.
     */
    void checkInvalidSetup() throws InvalidPolicyFilesException {
        validateConfiguration();
        setupZipFile();
        for (ZipEntry entry : listFiles()) {
            if (!PolicyFileUtils.isValidArmrFile(new File(entry.getName())) || entry.isDirectory()) {
                logInfo(Messages.ArmrZip.unexpectedFile(entry.getName()));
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

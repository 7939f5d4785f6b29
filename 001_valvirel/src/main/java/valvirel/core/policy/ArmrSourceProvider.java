package valvirel.core.policy;

import renlera.java.parser.ArmrSource;
import renlera.java.parser.FileArmrSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import valvirel.core.Messages;
import valvirel.core.env.FileSystem;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.logging.ConsoleLogging;
import valvirel.core.utils.FileUtils;

class ArmrSourceProvider {
    private boolean shouldPrintWarningForInaccessibleRulesFile = true;
    private final FileSystem fileSystem;
    private final ConsoleLogging consoleLogging;
    private final File policyFile;
    private final PolicyDir policyDir;
    private final SystemEventService systemEventService;
    private final PolicyConfiguration policyConfiguration;

    ArmrSourceProvider(final ConsoleLogging consoleLogging,
                       final PolicyConfiguration policyConfiguration,
                       final SystemEventService systemEventService,
                       final FileSystem fileSystem) {
        this.consoleLogging = consoleLogging;
        this.policyConfiguration = policyConfiguration;
        policyFile = policyConfiguration.getPolicyFile();
        policyDir = policyConfiguration.getPolicyDir();
        this.systemEventService = systemEventService;
        this.fileSystem = fileSystem;
    }

    public Collection<ArmrSource> getSources() {
        final Collection<ArmrSource> sources = new ArrayList<>();
        addLocalFileSources(sources);
        addDirSources(sources);
        return sources;
    }

    private void addLocalFileSources(final Collection<ArmrSource> sources) {
        if (!isFileReadable(policyFile)) {
            if (shouldPrintWarningForInaccessibleRulesFile && policyConfiguration.isPolicyFileConfigured()) {
                printWarningForInaccessibleRulesFile();
            }
            return;
        }

        if (PolicyFileUtils.isZipFile(policyFile)) {
            sources.addAll(
                    ArmrZipFile.createfromPath(policyFile.getAbsolutePath(), systemEventService).getArmrFiles()
            );
            shouldPrintWarningForInaccessibleRulesFile = true;//reset
            return;
        }

        shouldPrintWarningForInaccessibleRulesFile = true; //reset
        sources.add(new FileArmrSource(policyFile));
    }

    private void addDirSources(final Collection<ArmrSource> sources) {
        if (policyDir == null) {
            return; //no defined policy dir
        }
        for (final ArmrSource source : policyDir.getArmrSources()) {
            final String path = source.getAbsoluteFilePath();
            if (path.contains(".zip::") || isFileReadable(new File(path))) {
                sources.add(source);
                continue;
            }
            printWarningForInaccessibleRulesFileFileFromDir(
                    policyConfiguration.getPolicyFilePathOptionValue().getFullPropertyName(), source
            );
        }
    }

    protected void printWarningForInaccessibleRulesFile() {
        shouldPrintWarningForInaccessibleRulesFile = false;
        logWarning(
                Messages.localRulesFileInvalid(
                        policyConfiguration.getPolicyFilePathOptionValue().getFullPropertyName(),
                        policyFile.getAbsolutePath()
                )
        );
    }

    private void printWarningForInaccessibleRulesFileFileFromDir(final String propertyName,
                                                                 final ArmrSource source) {
        logWarning(Messages.rulesFileFromDirInvalid(propertyName, source.getAbsoluteFilePath()));
    }

    private void logWarning(final String details) {
        consoleLogging.warning(details);
        this.systemEventService.processEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW, details);
    }

    private boolean isFileReadable(final File file) {
        return file.canRead() && ((FileSystem.UNIX == this.fileSystem)
                || (file.length() <= 0)
                || (FileUtils.testTextFileReadLine(file)));
    }
}

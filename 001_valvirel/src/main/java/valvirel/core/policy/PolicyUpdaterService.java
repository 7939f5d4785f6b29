package valvirel.core.policy;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.policy.util.DirWatcher;
import valvirel.core.policy.util.FileEventListener;
import valvirel.core.policy.util.SingleFileWatcher;
import valvirel.core.policy.util.WatchedFileEvent;

/**
 * Reloads the policy when its file, or a policy file of its directory, is created, modified or deleted.
 */
public final class PolicyUpdaterService {

    /**
     * The policy whose files are watched.
     */
    public interface RuleWatcher {

        File getPolicyFile();

        /**
         * @return the configured policy directory, or null
         */
        PolicyDir getPolicyDir();

        /** Reloads the policy and puts it in force. */
        void refreshRules();
    }

    private final SingleFileWatcher fileWatcher;
    private final DirWatcher dirWatcher;

    /**
     * @param ruleWatcher the policy to reload
     * @param intervalSeconds seconds between two checks of the files
     */
    public PolicyUpdaterService(final RuleWatcher ruleWatcher, final int intervalSeconds) {
        final Set<FileEventListener> listeners = Collections.<FileEventListener>singleton(new FileEventListener() {
            @Override
            public void onFileEvent(final File file, final WatchedFileEvent event) {
                VMLog.info(LogCategory.RULES_UPDATER_SERVICE, "Policy file " + file + " " + event.name().toLowerCase()
                        + ", reloading the policy");
                ruleWatcher.refreshRules();
            }
        });
        fileWatcher = new SingleFileWatcher(listeners, ruleWatcher.getPolicyFile(), intervalSeconds);
        final PolicyDir policyDir = ruleWatcher.getPolicyDir();
        dirWatcher = policyDir == null ? null
                : new DirWatcher(listeners, policyDir.getPolicyDir(), DirWatcher.VALID_ARMR_OR_ZIP_FILES_FILTER,
                        intervalSeconds);
    }

    public void start() {
        fileWatcher.start();
        if (dirWatcher != null) {
            dirWatcher.start();
        }
    }
}

package oceanic.portal;

import java.io.File;
import java.io.IOException;

import oceanic.Messages;
import oceanic.configuration.AgentConfiguration;
import oceanic.configuration.RuleConfigurationChangeNotifier;
import oceanic.connectivity.MessageTransporter;
import oceanic.localfs.FileOperations;
import oceanic.logger.Logger;
import oceanic.portal.status.AgentStatus;
import oceanic.privileges.SimplePrivilegedContext;
import oceanic.properties.AgentProperty;

/**
 * Decides when the node policy must be downloaded and replaces the local rules file with the fresh
 * copy.
 */
final class PolicyController {

  private final AgentConfiguration agentConfiguration;
  private final AgentStatus agentStatus;
  private final NodeCredentials nodeCredentials;
  private final MessageTransporter transporter;
  private final RuleConfigurationChangeNotifier ruleChangeNotifier;
  private final SimplePrivilegedContext privilegedContext;
  private final File rulesFile;
  private final Logger logger;

  /**
   * Constructs a new configuration controller to manage configuration synchronization actions
   * @param logger the java agent logger
   * @param agentConfiguration the java agent configuration
   * @param agentStatus the java agent status
   * @param nodeCredentials the node credentials
   * @param transporter the controller origin connectivity implementation
   * @param ruleChangeNotifier the rule configuration change listener to send change notifications
   * @param privilegedContext provides actions that require elevated privileges on controlled resources
   * @param rulesFile the rule file used by the java agents, it may exist already, may not exist but it won't be null.
   */
  public  PolicyController (final Logger logger,
                            final AgentConfiguration agentConfiguration,
                            final AgentStatus agentStatus,
                            final NodeCredentials nodeCredentials,
                            final MessageTransporter transporter,
                            final RuleConfigurationChangeNotifier ruleChangeNotifier,
                            final SimplePrivilegedContext privilegedContext,
                            final File rulesFile) {
    this.logger = logger;
    this.agentConfiguration = agentConfiguration;
    this.agentStatus = agentStatus;
    this.nodeCredentials = nodeCredentials;
    this.transporter = transporter;
    this.ruleChangeNotifier = ruleChangeNotifier;
    this.privilegedContext = privilegedContext;
    this.rulesFile = rulesFile;
  }

  /**
   * Checks if a policy file download should be initiated and returns true if confirmed.
   * Returns false for a deleted node; otherwise verifies that the node is authorized and that the registration is completed.
   * @return true if a policy download should be initiated
   * @throws ControllerException will throw on node not currently authorized and if the registration was not successfully completed.
   */
  public boolean isPolicyRefreshRequired () throws ControllerException {
    // The deleted check comes first, so a deleted node returns false instead of throwing for
    // authorization or registration.
    if (agentStatus.getInternalNodeStatus().isNodeDeleted()) {
      return false;
    }
    // Authorization is checked before registration, so an unauthorized node reports invalid
    // credentials rather than incomplete registration.
    verifyNodeAuthorized();
    verifyRegistrationCompleted();
    return agentStatus.getInternalNodeStatus().isConfigurationRefreshRequired();
  }

  /**
   * Throws if the registration was not successfully completed.
   * @throws ControllerException thrown if the registration was not successfully completed
   */
  private void verifyRegistrationCompleted() throws ControllerException {
    if (agentStatus.getInternalNodeStatus().isRegistrationRequired()) {
      throw new ControllerException(Messages.registrationWasNotCompletedExceptionMessage(agentConfiguration.getPortalMode()));
    }
  }

  /**
   * Throws if the current node is not authorized to download policy files.
   * @throws ControllerException thrown if the agent node is not authorized
   */
  private void verifyNodeAuthorized() throws ControllerException {
    if (agentStatus.getInternalNodeStatus().isUnAuthorized()) {
      throw new ControllerException(Messages.invalidCredentialsExceptionMessage(agentConfiguration.getPortalMode()));
    }
  }

  /**
   * Downloads the rule content to a temporary file, replaces the rules file with it and notifies the rule change listener.
   * Makes a backup of the existing rules file before replacing it with the fresh download.
   *
   * @throws ControllerException if the rule content cannot be downloaded for the agent node or if the content cannot be written to the configuration file.
   */
  public void refreshPolicyFile() throws ControllerException {
    // When tryBeginRuleDownload returns false the call does nothing and throws nothing. Once it
    // returns true, finishRuleDownload runs on every exit path.
    if (agentStatus.tryBeginRuleDownload()) {
      try {
        // The download goes into a sibling temp file, so a failed fetch leaves the current rules
        // file untouched.
        final File tmp = new File(rulesFile.getPath() + ".tmp");

        // Elevated privileges cover only the fetch and the file swap, and are released in finally
        // even when these fail.
        privilegedContext.startPrivilegedContext();
        try {
          transporter.fetchRulesToFile(nodeCredentials, agentConfiguration.getPortalApi(), nodeCredentials.getId(), tmp);
          // The backup is taken only after the fetch has succeeded, so a failed download produces
          // no backup.
          FileOperations.makeBackup(logger, rulesFile);
          final String rulesFileDescripion = " existing '" + AgentProperty.RULES_LOCAL.key() +"' file";
          // The old file is deleted before the rename because File.renameTo can fail on some
          // platforms when the target exists.
          if (rulesFile.exists() && !rulesFile.delete()) {
            logger.severe("unable to delete" + rulesFileDescripion);
            throw new IOException("unable to delete" + rulesFileDescripion);
          }
          // Any rules file still present at this point aborts the swap before the rename is
          // attempted.
          if (rulesFile.exists()) {
            logger.severe("unable to replace" + rulesFileDescripion);
            throw new IOException("unable to replace" + rulesFileDescripion);
          }
          // If the rename fails, the old rules file is already gone and the downloaded content
          // remains in the temp file.
          if (!tmp.renameTo(rulesFile)) {
            logger.severe("unable to rename" + rulesFileDescripion);
            throw new IOException("unable to rename" + rulesFileDescripion);
          }
        } finally {
          privilegedContext.endPrivilegedContext();
        }
        // Listeners are notified only after the new file is in place and privileges are released;
        // any IOException skips the notification.
        ruleChangeNotifier.notifyRulesChange();
      } catch (IOException ioe) {
        // IOExceptions from the fetch or the file swap are rethrown wrapped in a
        // ControllerException.
        throw new ControllerException(Messages.UNABLE_TO_SET_CONFIG_FILES_EXCEPTION_MESSAGE, ioe);
      } finally {
        agentStatus.finishRuleDownload();
      }
    }
  }

  /**
   * Performs a policy file download if this operation is required.
   * @throws ControllerException if the policy file download fails
   */
  public void refreshPolicyIfNeeded () throws ControllerException {
    if (isPolicyRefreshRequired()) {
      refreshPolicyFile();
    }
  }
}

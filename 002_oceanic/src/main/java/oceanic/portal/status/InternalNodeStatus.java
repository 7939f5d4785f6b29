package oceanic.portal.status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oceanic.portal.messages.NodeStatusResponseMessage;

/**
 * What the controller last said about this instance; listeners hear of every change.
 */
public final class InternalNodeStatus {

    public interface ChangeListener {
        void onStatusChanged(InternalNodeStatus status);
    }

    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    private volatile boolean registrationRequired;
    private volatile boolean unAuthorized;
    private volatile boolean nodeDeleted;
    private volatile boolean nodeAssignedToApplication;
    private volatile boolean configurationRefreshRequired;

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    /** Takes the controller's answer; the rules need a refresh when their checksum differs from the local one. */
    void update(NodeStatusResponseMessage response, String localRulesChecksum) {
        registrationRequired = response.isNotFound();
        unAuthorized = response.isUnauthorized() || response.isForbidden();
        nodeDeleted = response.isDeleted();
        nodeAssignedToApplication = response.isAssignedToApplication();
        configurationRefreshRequired = response.getRulesChecksum() != null
            && !response.getRulesChecksum().equalsIgnoreCase(localRulesChecksum);
        fireChanged();
    }

    public void onSuccessfulRegistration() {
        registrationRequired = false;
        unAuthorized = false;
        nodeDeleted = false;
        fireChanged();
    }

    private void fireChanged() {
        for (ChangeListener listener : listeners) {
            listener.onStatusChanged(this);
        }
    }

    public boolean isRegistrationRequired() {
        return registrationRequired;
    }

    public boolean isUnAuthorized() {
        return unAuthorized;
    }

    public boolean isNodeDeleted() {
        return nodeDeleted;
    }

    public boolean isNodeAssignedToApplication() {
        return nodeAssignedToApplication;
    }

    public boolean isConfigurationRefreshRequired() {
        return configurationRefreshRequired;
    }
}

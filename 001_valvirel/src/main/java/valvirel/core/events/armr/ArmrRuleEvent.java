/*
 * Mutable holder for one rule event. The rule, event type and severity are fixed at construction,
 * and the add methods fill three extension collections. A service later reads these back through
 * getters that return the fields themselves, not copies.
 */
package valvirel.core.events.armr;

import renlera.api.core.ArmrRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;

public final class ArmrRuleEvent {

    private final ArmrRule armrRule;
    private final CefEventType eventType;
    private final CefSeverity severity;

    /**
     * Keyed by extension name, so adding a key again replaces its earlier value, unlike the user
     * extension list.
     */
    private final Map<String, String> systemExtensions = new HashMap<>();
    private final Map<String, String> taintExtensions = new HashMap<>();
    /**
     * Keeps insertion order and duplicates, so the same name may appear more than once.
     */
    private final List<UserExtension> userExtensions = new ArrayList<>();

    public ArmrRuleEvent(ArmrRule armrRule, CefEventType eventType, CefSeverity severity) {
        this.armrRule = armrRule;
        this.eventType = eventType;
        this.severity = severity;
    }

    public void addSystemExtension(String key, String value) {
        systemExtensions.put(key, value);
    }

    public void addTaintExtension(String key, String value) {
        taintExtensions.put(key, value);
    }

    public void addUserExtension(String key, String value) {
        userExtensions.add(new UserExtension(key, value));
    }

    public ArmrRule getArmrRule() {
        return armrRule;
    }

    public CefEventType getEventType() {
        return eventType;
    }

    public CefSeverity getSeverity() {
        return severity;
    }

    public Map<String, String> getSystemExtensions() {
        return systemExtensions;
    }

    public Map<String, String> getTaintExtensions() {
        return taintExtensions;
    }

    public List<UserExtension> getUserExtensions() {
        return userExtensions;
    }

    /**
     * A name and value pair; the constructor turns a null value into the string "null" through
     * String.valueOf but stores the name as given.
     */
    static final class UserExtension {

        private final String name;
        private final String value;

        private UserExtension(String name, String value) {
            this.name = name;
            this.value = String.valueOf(value);
        }

        String getName() {
            return name;
        }

        String getValue() {
            return value;
        }
    }

}

/*
 * Supplies the agent name, support sentence and options-table prefix that Messages splices into
 * its texts.
 */
package valvirel.core;

public final class MessagesWhitelabel {

    /**
     * Agent Name
     */
    public static final String AGENT_NAME = "AAMS Agent";
    static final String PLEASE_CONTACT = "Please contact the Acme Support team for assistance.";
    static final String OPTIONS_TABLE_PREFIX = "AAMS";

    private MessagesWhitelabel() {
        // Defend against instantiation.
    }
}

package valvirel.core.logging;

import valvirel.core.Messages;
import valvirel.core.agent.config.OptionKey;
import valvirel.core.ai.logging.Logging;

/**
 * A logger that delegates to an instance of {@link Logging}.
 */
public class ConsoleLogger implements ConsoleLogging {
    /**
     * Stays null until setRemotePeer is called.
     */
    private static ConsoleLogger CONNECTED;

    private final Logging peer;

    private ConsoleLogger(final Logging peer) {
        if (peer == null) {
            throw new NullPointerException("Logging peer should never be null");
        }
        this.peer = peer;
    }

    /**
     * retrieve an instance of this object which delegates to the Logging instance.
     *
     * @return ConsoleLogger
     */
    public static ConsoleLogger getInstance() {
        // Before a peer is set, every call returns a new logger backed by Logging.NOOP. Instances
        // obtained earlier keep that peer even after setRemotePeer.
        return CONNECTED != null ? CONNECTED : new ConsoleLogger(Logging.NOOP);
    }

    /**
     * initialize an instance of this object with a connected Logging peer.
     *
     * @param connected Logging
     */
    public static void setRemotePeer(final Logging connected) {
        // Replaces any earlier peer. A null peer throws from the constructor and leaves CONNECTED
        // unchanged.
        CONNECTED = new ConsoleLogger(connected);
    }

    /**
     * @param o String
     */
    @Override
    public void severe(final String o) {
        peer.severe(o);
    }

    /**
     * @param o String
     */
    @Override
    public void warning(final String o) {
        peer.warning(o);
    }

    /**
     * @param key OptionKey<?, ?>
     * @param o   String
     */
    @Override
    public void warning(final OptionKey<?, ?> key, final String o) {
        // Produces e.g. "(shortKey) message".
        warning("(" + key.getShortKey() + ") " + o);
    }

    /**
     * @param o String
     */
    @Override
    public void info(final String o) {
        peer.info(o);
    }

    /**
     * @param key OptionKey<?, ?>
     * @param o   String
     */
    @Override
    public void debug(final OptionKey<?, ?> key, final String o) {
        info(Messages.debugPrefix(key.getShortKey()) + o);
    }
}

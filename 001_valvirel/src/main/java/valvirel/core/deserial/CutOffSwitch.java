package valvirel.core.deserial;

/**
 * Interface used to disable deserial processing
 */
public interface CutOffSwitch {
    /** A cut-off switch that does nothing at all */
    CutOffSwitch NOOP = new CutOffSwitch() {

        // Used where nothing needs switching off; disable() has no effect.
        @Override
        public void disable() {
        }
    };

    /**
     * Disables deserial processing
     */
    void disable();
}

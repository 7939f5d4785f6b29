package valvirel.core.config;

/**
 * The product feature an agent flag belongs to; flags are grouped by it when they are printed.
 */
public enum FlagFeature {
    AGENT,
    LAUNCHER,
    DEBUG_LOGGING,
    PORTAL,
    SECURITY,
    SECURITY_EVENTS,
    TAINTING
}

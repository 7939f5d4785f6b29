/*
 * Builds the tainting service: a shared no-op instance when the taint module is disabled,
 * otherwise a TaintBackend configured from the agent options, wrapped in a TaintTracingBackend
 * when tainting tracing is on.
 */
package valvirel.core.tainting;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.agent.secure.SecureModules;

public final class TaintingServiceFactory {

    private TaintingServiceFactory() {
    }

    public static TaintingService createTaintingService(
            final AgentOptions properties,
            final TaintingOptions options,
            final TaintStore taintStore,
            final TaintSwitch taintSwitch) {

        if (!SecureModules.TAINT.isEnabled())
            return NoopTaintingService.INSTANCE;

        // Initialized from the tainting options before any backend is constructed, and skipped
        // entirely when tainting is disabled.
        TaintCache.initialize(options);

        final TaintBackend taintingService = new TaintBackend(
                taintStore,
                properties.get(UserOptionsAgentConfig.TAINT_HASHED_STRINGS).getValue(),
                taintSwitch,
                (Integer) properties.get(UserOptionsAgentConfig.MAX_TAINT_DATA_LENGTH).getValue());

        return TaintDebugger.traceTainting() ?
                new TaintTracingBackend(taintingService) : taintingService;
    }

}

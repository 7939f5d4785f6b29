/*
 * Exposes the agent's debug settings for tainting and trace collection as typed accessors. make
 * always returns AgentTaintingOptions, which caches nothing and looks up the matching
 * DebugOptionsAgentConfig key in AgentOptions on every call. Boolean and Integer results are cast
 * and unboxed, so a value of another type fails with ClassCastException and a null value with
 * NullPointerException.
 */
package valvirel.core.tainting;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;

public abstract class TaintingOptions {

    public static TaintingOptions make(AgentOptions agentOptions) {
        return new AgentTaintingOptions(agentOptions);
    }

    public abstract boolean logTraceCollector();

    public abstract int maxTaintDataFlows();

    public abstract boolean runTraceCollectorAfterSystemCollector();

    public abstract boolean runTraceCompaction();

    public abstract int traceCollectorInterval();

    public abstract int traceCollectorYieldInterval();

    public abstract int traceCollectorYield();

    public abstract String[] traceMemoryTainting();

    public abstract boolean useAtomicTracing();

    /**
     * Package-private, unlike the other accessors, so only classes in this package can read it.
     */
    abstract boolean useObjectHeaderTainting();

    public abstract boolean useTraceCollector();

    public abstract boolean useWeakTracing();

    private static class AgentTaintingOptions extends TaintingOptions {

        private final AgentOptions agentOptions;

        private AgentTaintingOptions(AgentOptions agentOptions) {
            // Keeps a reference to the options and copies no values, so each accessor reads
            // whatever the options hold at call time.
            this.agentOptions = agentOptions;
        }

        @Override
        public boolean logTraceCollector() {
            return (Boolean) agentOptions.get(DebugOptionsAgentConfig.LOG_TRACE_COLLECTOR).getValue();
        }

        @Override
        public int maxTaintDataFlows() {
            // Integer settings are unboxed as stored; no range or sign check is applied here.
            return (Integer) agentOptions.get(DebugOptionsAgentConfig.MAX_TAINT_DATA_FLOWS).getValue();
        }

        @Override
        public boolean runTraceCollectorAfterSystemCollector() {
            return (Boolean) agentOptions.get(DebugOptionsAgentConfig.RUN_TRACE_COLLECTOR_AFTER_SYSTEM_COLLECTOR).getValue();
        }

        @Override
        public boolean runTraceCompaction() {
            return (Boolean) agentOptions.get(DebugOptionsAgentConfig.RUN_TRACE_COMPACTION).getValue();
        }

        @Override
        public int traceCollectorInterval() {
            return (Integer) agentOptions.get(DebugOptionsAgentConfig.TRACE_COLLECTOR_INTERVAL).getValue();
        }

        @Override
        public int traceCollectorYield() {
            return (Integer) agentOptions.get(DebugOptionsAgentConfig.TRACE_COLLECTOR_YIELD).getValue();
        }

        @Override
        public int traceCollectorYieldInterval() {
            return (Integer) agentOptions.get(DebugOptionsAgentConfig.TRACE_COLLECTOR_YIELD_INTERVAL).getValue();
        }

        @Override
        public String[] traceMemoryTainting() {
            // The only accessor without a cast: the result of getValue() is returned directly as a
            // String[].
            return agentOptions.get(DebugOptionsAgentConfig.TRACE_MEMORY_TAINTING).getValue();
        }

        @Override
        public boolean useAtomicTracing() {
            return (Boolean) agentOptions.get(DebugOptionsAgentConfig.USE_ATOMIC_TRACING).getValue();
        }

        @Override
        boolean useObjectHeaderTainting() {
            return (Boolean) agentOptions.get(DebugOptionsAgentConfig.USE_OBJECT_HEADER_TAINTING).getValue();
        }

        @Override
        public boolean useTraceCollector() {
            return (Boolean) agentOptions.get(DebugOptionsAgentConfig.USE_TRACE_COLLECTOR).getValue();
        }

        @Override
        public boolean useWeakTracing() {
            return (Boolean) agentOptions.get(DebugOptionsAgentConfig.USE_WEAK_TRACING).getValue();
        }
    }
}

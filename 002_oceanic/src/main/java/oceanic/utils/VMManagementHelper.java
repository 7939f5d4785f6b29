package oceanic.utils;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.List;

import oceanic.Messages;
import oceanic.logger.Logger;
import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;

/**
 * Facts about the running JVM: its process id and its command arguments.
 */
public final class VMManagementHelper {
    private static final String UNKNOWN_PID = "0";

    private VMManagementHelper() {
    }

    public static PidResult getPidResult() {
        try {
            return new PidResult(String.valueOf(ProcessHandle.current().pid()), null);
        } catch (Throwable failed) {
            return new PidResult(UNKNOWN_PID, failed);
        }
    }

    /** Whether the JVM may be asked for its arguments ({@link AgentProperty#PROBE_JAVA_VM}, on by default). */
    public static boolean probeJavaVM(AgentProperties agentProperties) {
        return agentProperties.getBooleanOrTrue(AgentProperty.PROBE_JAVA_VM);
    }

    public static List<String> getVmArguments(Logger logger) {
        try {
            return ManagementFactory.getRuntimeMXBean().getInputArguments();
        } catch (Exception e) {
            logger.warning(Messages.failedToGetVMArguments(e));
            return Collections.emptyList();
        }
    }

    /** The process id, or a stand-in value and the error that prevented reading it. */
    public static final class PidResult {
        private final String pid;
        private final Throwable error;

        PidResult(String pid, Throwable error) {
            this.pid = pid;
            this.error = error;
        }

        public String getPid() {
            return pid;
        }

        public boolean hasError() {
            return error != null;
        }

        public Throwable getError() {
            return error;
        }
    }
}

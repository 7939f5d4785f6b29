package oceanic.privileges;

/**
 * Marks the current thread while the agent itself works (e.g. talks to the controller), so the core can leave
 * the agent's own operations alone; published to the core as the "privileges.agentPrivilegedContext" capability.
 * Contexts nest: each start is matched by an end.
 */
public final class SimplePrivilegedContext {
    private final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

    public void startPrivilegedContext() {
        depth.get()[0]++;
    }

    public void endPrivilegedContext() {
        int[] current = depth.get();
        if (current[0] > 0) {
            current[0]--;
        }
    }

    public boolean isInPrivilegedContext() {
        return depth.get()[0] > 0;
    }
}

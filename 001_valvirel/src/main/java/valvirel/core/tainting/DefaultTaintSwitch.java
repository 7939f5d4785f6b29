/*
 * Counts how many times each taint source has been switched on and keeps one global tainting flag
 * in step with those counts. Enable and disable calls only count sources that are also in the
 * active set given to the constructor. After each change the flag is recomputed as "at least one
 * source still enabled". When the flag actually flips, the taint debugger state is reset and the
 * change is logged. The flag keeps its constructor value until the first enable or disable call.
 */
package valvirel.core.tainting;

import java.util.EnumMap;
import java.util.EnumSet;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

/**
 * Default implementation of {@link TaintSwitch} interface.
 */
public final class DefaultTaintSwitch implements TaintSwitch {

	/**
	 * Global flag read by isTaintingEnabled; written only through the private setter, which skips
	 * writes that would not change it.
	 */
	private boolean isTaintingEnabled;

	/**
	 * Sources this switch reacts to; sources outside this set are ignored by both the enable and
	 * disable calls.
	 */
	private final EnumSet<TaintSource> activeTaintSources;
	/**
	 * Number of outstanding enable calls per source. A source is a key only while its count is at
	 * least one, so containsKey means "enabled".
	 */
	private final EnumMap<TaintSource, Integer> enabledSources = new EnumMap<>(TaintSource.class);

	public DefaultTaintSwitch(final boolean isTaintingEnabled, final EnumSet<TaintSource> activeTaintSources) {
		this.isTaintingEnabled = isTaintingEnabled;
		this.activeTaintSources = activeTaintSources;
	}

	@Override
	public synchronized void setTaintingEnabled(final EnumSet<TaintSource> sources) {
		// Example: enabling {A} twice gives A=2; one disable then leaves A=1, so A stays enabled
		// until a second disable.
		for (final TaintSource source : activeTaintSources) {
			if (sources.contains(source)) {
				if (enabledSources.containsKey(source)) {
					enabledSources.put(source, enabledSources.get(source) + 1);
				} else {
					enabledSources.put(source, 1);
				}
			}
		}
		this.resetTaintMode();
	}

	@Override
	public synchronized void setTaintingDisabled(final EnumSet<TaintSource> sources) {
		for (final TaintSource source : activeTaintSources) {
			if (sources.contains(source)) {
				if (!enabledSources.containsKey(source)) {
					// Disabling a source that has no count reports a self-test failure when
					// self-tests are on, then skips the source so its count never goes negative.
					BuiltInSelfTest.TAINTING.failIfEnabled("disabling taint source [" + source + "] without enabling it first");
					continue;
				}
				enabledSources.put(source, enabledSources.get(source) - 1);
				// Removing the key at zero keeps containsKey and the isEmpty check in
				// resetTaintMode accurate.
				if (enabledSources.get(source) == 0) {
					enabledSources.remove(source);
				}
			}
		}
		this.resetTaintMode();
	}

	@Override
	public boolean isTaintSourceEnabled(final TaintSource source) {
		return enabledSources.containsKey(source);
	}

	@Override
	public boolean isTaintingEnabled() {
		return isTaintingEnabled;
	}

	/**
	 * Called after every counter change, under the caller's lock.
	 */
	private void resetTaintMode() {
		this.setTaintingEnabled(!enabledSources.isEmpty());
	}

	private void setTaintingEnabled(final boolean isTaintingEnabled) {
		// Unchanged state returns early, so nested enables do not reset the debugger or log again.
		if (this.isTaintingEnabled == isTaintingEnabled) {
			return;
		}
		TaintDebugger.resetState();
		this.isTaintingEnabled = isTaintingEnabled;
		VMLog.info(LogCategory.TAINTING, "Memory-Tainting mode set to " + (isTaintingEnabled ? "ENABLED" : "DISABLED"));
	}
}

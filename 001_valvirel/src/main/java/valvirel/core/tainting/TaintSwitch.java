package valvirel.core.tainting;

import java.util.EnumSet;

/**
 * Turns memory tainting on and off. Each protection that needs tainted data enables the
 * {@link TaintSource}s it relies on and disables them again when its rules are removed;
 * tainting stays on while any source is enabled.
 */
public interface TaintSwitch {

    boolean isTaintingEnabled();

    boolean isTaintSourceEnabled(TaintSource source);

    void setTaintingEnabled(EnumSet<TaintSource> sources);

    void setTaintingDisabled(EnumSet<TaintSource> sources);
}

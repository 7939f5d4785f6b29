package valvirel.core.deserial;

import renlera.api.marshal.ArmrMarshal;

import java.util.List;

import valvirel.core.agent.secure.SecureModules;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.marshal.DeserialRuleStorage;
import valvirel.core.armr.marshal.MarshalRuleStorage;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.utils.TextMatcherBySubstringCaseSensitive;

/**
 * Contains the state that is used by all the Deserial overrides.
 */
public class DeserialBackend implements CutOffSwitch, ArmrRulesBackend<ArmrMarshal> {

    /**
     * Read once when the class loads. Boundary-counter self-checks run only when this is set.
     */
    private static final boolean SELF_TEST = BuiltInSelfTest.DE_ESCALATION.isEnabled();

    /**
     * Use a SimpleHolder because there is no need for holder operations.
     */
    private final StorageHolder<MarshalRuleStorage> storageHolder = StorageHolder.createSimpleHolder();

    private final ArmrRuleServices armrRuleServices;

    private final TextMatcherBySubstringCaseSensitive allowedPrivileges;

    private final DeserialConfiguration deserialConfiguration;
    /**
     * thread specific context, depth counter
     */
    protected final ThreadLocalDeserialStates deserialStates = new ThreadLocalDeserialStates();

    /**
     * If this happens to be true, all DESERIAL protection must be ignored.
     */
    private boolean disabled;

    public DeserialBackend(
            final ArmrRuleServices armrRuleServices
            , final String[] allowedPrivileges
            , final DeserialConfiguration deserialConfiguration
    ) {
        // Starts disabled when the DESERIAL module is off. Nothing in this class clears the flag
        // once set.
        disabled = !SecureModules.DESERIAL.isEnabled();
        this.armrRuleServices = armrRuleServices;
        this.allowedPrivileges = TextMatcherBySubstringCaseSensitive.make(allowedPrivileges);
        this.deserialConfiguration = deserialConfiguration;
    }

    /**
     * Invoke to disable all DESERIAL protection. This shall be called in an unrecoverable "emergency", like if a
     * critical internal exception is thrown.
     */
    @Override
    public void disable() {
        disabled = true;
    }

    @Override
    public boolean applyRules(final List<ArmrMarshal> rules) {
        // Every call builds a new MarshalRuleStorage with a fresh rule limiter and hands it, with
        // the rules, to storageHolder.
        return ArmrStorageUtils.configureAndApply(
                new MarshalRuleStorage(armrRuleServices.getRuleLimiterFactory().newRuleLimiter()
                        , armrRuleServices.getRuleEventService())
                , rules
                , storageHolder
        );
    }

    public MarshalRuleStorage getMarshalStorage() {
        // Null until rules have been applied, so the getters below return null in that case.
        return storageHolder.get();
    }

    public DeserialRuleStorage getDosRuleStorage() {
        final MarshalRuleStorage marshalRuleStorage = getMarshalStorage();
        if(marshalRuleStorage == null) {
            return null;
        }
        return marshalRuleStorage.getDosRuleStorage();
    }

    public DeserialRuleStorage getRceRuleStorage() {
        final MarshalRuleStorage marshalRuleStorage = getMarshalStorage();
        if(marshalRuleStorage == null) {
            return null;
        }
        return marshalRuleStorage.getRceRuleStorage();
    }

    /**
     * @return true if the Deserial rule is enabled.
     * @see SecureModules#DESERIAL
     */
    public boolean isRuleEnabled() {
        if(disabled) {
            return false;
        }
        // Either rule with at least one entry enables deserial handling.
        return isRceRuleEnabled() || isDosRuleEnabled();
    }

    public boolean isRceRuleEnabled() {
        if(disabled) {
            return false;
        }
        final DeserialRuleStorage rceRuleStorage = getRceRuleStorage();
        // A missing storage and an empty rule set both count as disabled.
        return rceRuleStorage != null && !rceRuleStorage.isEmpty();
    }

    public boolean isDosRuleEnabled() {
        if(disabled) {
            return false;
        }
        final DeserialRuleStorage dosRuleStorage = getDosRuleStorage();
        return dosRuleStorage != null && !dosRuleStorage.isEmpty();
    }

    /**
     * Pauses the deserial monitoring for the current thread while inside the boundaries.
     * @param location The location of request
     */
    void pauseDeEscalation(final String location) {
        if(disabled) {
            return;
        }
        final LocalDeserialState state = deserialStates.summonState();
        // Pause and resume only take effect while the thread is inside a hook boundary. Outside
        // one, they are ignored.
        if(state.isBoundariesCounterPositive()) {
            state.pauseDeEscalation(location);
        }
    }

    /**
     * Resumes the previously paused de-escalation monitoring for the current thread while inside the boundaries.
     * @param location The location of request
     */
    void resumeDeEscalation(final String location) {
        if(disabled) {
            return;
        }
        final LocalDeserialState state = deserialStates.summonState();
        if(state.isBoundariesCounterPositive()) {
            state.resumeDeEscalation(location);
        }
    }

    /**
     * Logs that the maximum number of bytes read was exceeded and protects if the DoS rule action is protect.
     * @param totalBytesRead total bytes read so far
     * @return false if the DoS rule protected, true otherwise
     */
    boolean logDosForMaxBytesRead(final long totalBytesRead) {
        // True means not protected, so a disabled DoS rule lets the caller carry on.
        if(!isDosRuleEnabled()) {
            return true;
        }
        // We know DOS rule is enabled, so we must log the event.
        final DeserialRuleStorage dosRuleStorage = getDosRuleStorage();
        // In protect mode this returns false, so the caller calls again and logs again on every
        // later read over the limit.
        dosRuleStorage.logDosMaxBytesReadEvent(totalBytesRead);
        // If Protect, protect and return false.
        // Otherwise it is detect, so just log and return true.
        if(dosRuleStorage.isActionProtect()) {
            dosRuleStorage.protect();
            return false;
        }
        return true;
    }

    /**
     * Adds a "hashCode" invocation to the count for the current thread and calls
     * {@link #checkDosAccess(int, String)}
     * @param callerSignature Debug information. Signature of the invoker.
     */
    void hashCodeInvoked(final String callerSignature) {
        // Quick abort. If rule is not enabled, do not process.
        if(disabled || !isDosRuleEnabled() || !isObjectDeserializationActive() || hasAttackBeenFound()) {
            // Once an attack has been found on this thread, further hashCode calls are no longer
            // counted.
            return;
        }
        // Thread-specific counter.
        final int numMethodInvocations = deserialStates.incrementHashCodeInvocationsCounter();
        // Check if threshold has been reached + take actions.
        checkDosAccess(numMethodInvocations, callerSignature);
    }

    /**
     * Returns true if an attack has been found on this thread.
     * @return true if an attack is discovered.
     */
    boolean hasAttackBeenFound() {
        if(disabled) {
            return false;
        }
        return deserialStates.hasAttackBeenFound();
    }

    /**
     * Marks that an attack has been found on this thread.
     */
    void attackFound() {
        // Unlike the other state methods, this is not gated by the disabled flag.
        deserialStates.attackFound();
    }

    private boolean isDeEscalationPaused(final String callerSignature) {
        if(disabled) {
            return false;
        }
        final LocalDeserialState state = deserialStates.summonState();
        // A pause only counts while the thread is inside a boundary.
        return state.isBoundariesCounterPositive() && state.isDeEscalationPaused(callerSignature);
    }

    boolean checkDosAccess(final int numMethodInvocations, final String callerSignature) {
        // Reports only if all three hold: the caller is not an allowed privilege, it is not
        // paused, and the count is over the limit. With the limit of 100000, the 100001st call is
        // the first one reported.
        if(!isWhiteListedPrivilege(callerSignature) && !isDeEscalationPaused(callerSignature)
                && !deserialConfiguration.isMethodInvocationAllowed(numMethodInvocations)) {
            // Get our DoS rule to check what action is specified.
            final DeserialRuleStorage dosRuleStorage = getDosRuleStorage();
            // The storage is read again here and can be null even though the caller saw the rule
            // enabled.
            if(dosRuleStorage == null) {
                // Rule was probably just disabled. Return as true
                return true;
            }
            dosRuleStorage.logInvocationsLimitEvent(callerSignature);
            // If action is detect, return true without protecting.
            if(dosRuleStorage.isActionDetect()) {
                // In detect mode the attack flag is set, so hashCodeInvoked stops counting on this
                // thread after one event. In protect mode the flag is not set here.
                attackFound();
                return true;
            }
            dosRuleStorage.protect();
            return false;
        }
        return true;
    }

    /**
     * Call when entering into the hooks boundaries
     * @see ThreadLocalDeserialStates
     */
    void boundaryEntered() {
        if(disabled) {
            return;
        }
        // Nested entries each increment the counter, and each one must be matched by
        // boundaryExited.
        deserialStates.incrementBoundariesCounter();
    }

    /**
     * Call when exiting from the hooks boundaries
     * @see ThreadLocalDeserialStates
     */
    void boundaryExited() {
        if(disabled) {
            return;
        }
        final LocalDeserialState state = deserialStates.summonState();
        // The counter is decremented before the self-check, so an unmatched exit shows up as a
        // negative count.
        state.decrementBoundariesCounter();
        if(SELF_TEST) {
            checkBoundariesCounter();
        }
        // State is reset only when the outermost boundary is left. Pause state, counters and the
        // attack flag therefore survive nested calls.
        if(state.isOutsideBoundaries()) {
            deserialStates.reset();
        }
    }

    /**
     * @return true when boundariesCounter is positive
     */
    public boolean isObjectDeserializationActive() {
        if(disabled) {
            return false;
        }
        if(SELF_TEST) {
            checkBoundariesCounter();
        }
        // Object deserialization is active when the thread-specific counter is positive.
        return deserialStates.isBoundariesCounterPositive();
    }

    private void checkBoundariesCounter() {
        // Only reached when SELF_TEST is set.
        if(deserialStates.isBoundariesCounterNegative()) {
            BuiltInSelfTest.DE_ESCALATION.failIfEnabled("DESERIAL boundariesCounter has negative value");
        }
    }

    /**
     * Returns false only when the RCE rule is in protect mode and the caller is neither allowed
     * nor paused during deserialization. In every other case it returns true.
     */
    public boolean checkSystemAccess(final String callerSignature) {
        // If rule is not enabled, return true.
        if(disabled || !isRceRuleEnabled() || isDeEscalationPaused(callerSignature) || isWhiteListedPrivilege(
                callerSignature) || !isObjectDeserializationActive()) {
            return true;
        }

        // The attack flag is set before the storage is checked, so it is set even in detect mode
        // or when the storage has gone.
        attackFound();

        // Report nefarious methods with the RCE rule.
        final DeserialRuleStorage rceRuleStorage = getRceRuleStorage();
        if(rceRuleStorage == null) {// Rule was probably just disabled. Continue.
            return true;
        }
        rceRuleStorage.logMethodInvocationEvent(callerSignature);
        // If action is PROTECT and we got here, protect and return false.
        if(rceRuleStorage.isActionProtect()) {
            rceRuleStorage.protect();
            return false;
        }
        return true;
    }

    /**
     * @return true if the current marshal storage has an XXE configuration
     */
    public boolean isExternalXmlEnabled() {
        MarshalRuleStorage storage = storageHolder.get();
        // Storage is null before any rules are applied.
        return storage != null && storage.hasXXEConfiguration();
    }

    /**
     * Some Privileges are allowed for non serialization purpose. We do not want to
     * generate a false positive for those calls.
     * @param point where is it from
     */
    private boolean isWhiteListedPrivilege(final String point) {
        // Case-sensitive substring match against the configured privilege strings.
        return allowedPrivileges.matches(point);
    }

}

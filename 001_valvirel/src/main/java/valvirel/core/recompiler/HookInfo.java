/*
 * Base for hook tables keyed by a target class, always kept in slash form.
 */
package valvirel.core.recompiler;

abstract class HookInfo {

    public static final int UNKNOWN_ACCESS_FLAGS = -1;

    /**
     * Target class name with "/" separators.
     */
    protected final String targetClass;

    protected HookInfo(final String targetClass) { this.targetClass = targetClass.replace('.', '/'); }

    @SuppressWarnings("unused")
    public final String getTargetClass() {
        // Compound instances carry only a placeholder name, so asking them for a target class is
        // an invalid-state error.
        if (getClass() == CompoundMethodHookInfo.class) {
            throw RecompilerError.invalidState();
        }

        return this.targetClass;
    }

}

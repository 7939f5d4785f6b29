package valvirel.core.trampolines;

/**
 * Hands the trampolines their implementation from the core and returns the trampoline class, whose hooks the
 * core then registers.
 *
 * @see TrampolineInitializerRasp
 */
public final class TrampolineInitializer {

    private TrampolineInitializer() {
    }

    /**
     * The implementation registers itself with its trampoline when it is made.
     *
     * @return the trampoline the implementation extends (the class right below {@link BootstrapTrampoline})
     */
    public static Class<?> initLoadClassTrampoline(BootstrapTrampoline implementation) {
        Class<?> trampoline = implementation.getClass();
        while (trampoline.getSuperclass() != BootstrapTrampoline.class) {
            trampoline = trampoline.getSuperclass();
        }
        return trampoline;
    }

    public static Class<?> initTaintPropagationTrampoline(TaintPropagationTrampolineSPI implementation) {
        TaintPropagationTrampoline.setSpi(implementation);
        return TaintPropagationTrampoline.class;
    }
}

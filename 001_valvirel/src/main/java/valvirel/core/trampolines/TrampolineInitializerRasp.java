package valvirel.core.trampolines;

/**
 * Hands the trampolines of the RASP protections their implementation from the core and returns the trampoline
 * class, whose hooks the core then registers.
 *
 * @see TrampolineInitializer
 */
public final class TrampolineInitializerRasp {

    private TrampolineInitializerRasp() {
    }

    public static Class<?> initDnsTrampoline(DNSLookupTrampolineSPI implementation) {
        DNSLookupTrampoline.setSpi(implementation);
        return DNSLookupTrampoline.class;
    }
}

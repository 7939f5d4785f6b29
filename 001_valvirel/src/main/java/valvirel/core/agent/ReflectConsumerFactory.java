package valvirel.core.agent;

import valvirel.core.recompiler.InvokeRedirectConsumerFactory;
import valvirel.core.trampolines.ReflectTrampoline;

/**
 * Redirects reflective calls ({@code Method.invoke}) to the reflect trampoline, which sends a call of a hooked
 * method to its invoke hook (module REFLECT).
 */
final class ReflectConsumerFactory extends InvokeRedirectConsumerFactory {
    ReflectConsumerFactory() {
        super(false, "java/lang/reflect/Method", "invoke",
                "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", ReflectTrampoline.class);
    }
}

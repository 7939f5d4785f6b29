package valvirel.core.hook;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Hands the caller of the method to the annotated static trampoline method.
 * The method is given as {@code owner/Class.name(descriptor)}; {@code os} and {@code jre} restrict
 * the hook to the platforms they name (empty: all). Read by {@code HookRegistry}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CallerHookFor {
    String method();

    /** Callers (class names or their prefixes, with / or .) whose calls are not hooked. */
    String[] reject() default {};

    String[] os() default {};

    String[] jre() default {};
}

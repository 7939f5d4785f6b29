package valvirel.core.hook;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Redirects every call to the method to the annotated static trampoline method.
 * The method is given as {@code owner/Class.name(descriptor)}; {@code os} and {@code jre} restrict
 * the hook to the platforms they name (empty: all). Read by {@code HookRegistry}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InvokeHookFor {
    String method();

    /** More methods redirected to the same trampoline method. */
    String[] methods() default {};

    /** Whether calls from the hooked class itself are redirected too. */
    boolean appliesToSelf() default false;

    String[] os() default {};

    String[] jre() default {};
}

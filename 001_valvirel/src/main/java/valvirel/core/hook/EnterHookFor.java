package valvirel.core.hook;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Calls the annotated static trampoline method on entry to the method.
 * The method is given as {@code owner/Class.name(descriptor)}; {@code os} and {@code jre} restrict
 * the hook to the platforms they name (empty: all). Read by {@code HookRegistry}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EnterHookFor {
    String method();

    boolean override() default false;

    String[] os() default {};

    String[] jre() default {};
}

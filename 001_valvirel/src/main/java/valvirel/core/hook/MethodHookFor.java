package valvirel.core.hook;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Replaces the result of the method with that of the annotated static trampoline method.
 * The method is given as {@code owner/Class.name(descriptor)}; {@code os} and {@code jre} restrict
 * the hook to the platforms they name (empty: all). Read by {@code HookRegistry}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodHookFor {
    String method();

    boolean override() default false;

    String[] os() default {};

    String[] jre() default {};
}

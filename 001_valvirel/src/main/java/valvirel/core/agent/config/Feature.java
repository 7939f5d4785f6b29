package valvirel.core.agent.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import valvirel.core.config.FlagFeature;

/**
 * Marks an option constant with the feature it belongs to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Feature {
    FlagFeature feature();
}

package valvirel.core.proxies;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method of an {@link ObjectProxy} subclass as the implementation of a method of the
 * generated proxy class. Without a value the proxy method has the same name and descriptor; otherwise
 * each value names a proxy method as name and descriptor, e.g. {@code "setWriteListener(Ljavax/servlet/WriteListener;)V"}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ObjectProxyMethod {
	String[] value() default {};
}

package valvirel.core.trampolines;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatException;

import valvirel.core.hook.InvokeHookFor;

/**
 * Bootstrap trampoline for the string concatenation of Java 9+ ({@code invokedynamic} with StringConcatFactory):
 * the bootstrap methods are redirected here, and the call sites they return call {@link #concat} or
 * {@link #concatWithConstants}, so that the taint of the concatenated values reaches the result.
 */
public abstract class StringConcatFactoryTrampoline extends BootstrapTrampoline {
    protected static StringConcatFactoryTrampoline impl;

    protected StringConcatFactoryTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract String concatWithConstantsImpl(MethodHandle handle, String recipe, Object[] concatConstants,
            MethodType methodType, Object[] args) throws Throwable;

    protected abstract CallSite makeConcatWithConstantsImpl(MethodHandles.Lookup lookup, String name, MethodType type,
            String recipe, Object[] constants) throws StringConcatException;

    protected abstract String concatImpl(MethodHandle handle, MethodType methodType, Object[] args) throws Throwable;

    protected abstract CallSite makeConcatImpl(MethodHandles.Lookup lookup, String name, MethodType type)
            throws StringConcatException;

    @InvokeHookFor(method = "java/lang/invoke/StringConcatFactory.makeConcatWithConstants(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/invoke/CallSite;")
    public static CallSite makeConcatWithConstants(MethodHandles.Lookup lookup, String name, MethodType type,
            String recipe, Object... constants) throws StringConcatException {
        return impl.makeConcatWithConstantsImpl(lookup, name, type, recipe, constants);
    }

    @InvokeHookFor(method = "java/lang/invoke/StringConcatFactory.makeConcat(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;")
    public static CallSite makeConcat(MethodHandles.Lookup lookup, String name, MethodType type)
            throws StringConcatException {
        return impl.makeConcatImpl(lookup, name, type);
    }

    /** The target of the call sites made by {@link #makeConcatWithConstants}. */
    public static String concatWithConstants(MethodHandle handle, String recipe, Object[] concatConstants,
            MethodType methodType, Object[] args) throws Throwable {
        return impl.concatWithConstantsImpl(handle, recipe, concatConstants, methodType, args);
    }

    /** The target of the call sites made by {@link #makeConcat}. */
    public static String concat(MethodHandle handle, MethodType methodType, Object[] args) throws Throwable {
        return impl.concatImpl(handle, methodType, args);
    }
}

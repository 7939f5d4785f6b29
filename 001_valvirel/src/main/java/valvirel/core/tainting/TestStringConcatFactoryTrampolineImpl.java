/*
 * Wraps the tainting string-concatenation trampoline in a self-test that uses the same one-shot
 * setImpl and active-impl check as the StringBuilder wrapper. For concat and concatWithConstants,
 * it first computes a reference string by invoking the cached method handle directly, then runs
 * the tainted implementation and compares the two through TaintDebugger.testEquals. Call-site
 * creation is forwarded without any comparison.
 */
package valvirel.core.tainting;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatException;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.trampolines.StringConcatFactoryTrampoline;

public class TestStringConcatFactoryTrampolineImpl extends StringConcatFactoryTrampoline
{
    StringConcatFactoryTrampolineImpl taintImpl;

    public TestStringConcatFactoryTrampolineImpl()
    {
        if (impl != this) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }

        ConsoleLogger.getInstance().debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST, "tainted java.lang.invoke.StringConcatFactory testing is enabled");
    }

    public final void setImpl(StringConcatFactoryTrampolineImpl taintImpl)
    {
        if (this.taintImpl != null) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }

        this.taintImpl = taintImpl;
    }

    @Override
    protected String concatWithConstantsImpl(MethodHandle cache, String recipe, Object[] constants, MethodType type, Object[] args) throws Throwable
    {
        // invokeExact requires the handle's type to be exactly (Object[])String, which the String
        // cast and the Object[] argument supply; any other type throws WrongMethodTypeException.
        // Outside the try, a failure of this reference call propagates unchanged.
        String toTest = (String) cache.invokeExact(args);

        try {
            String result = taintImpl.concatWithConstantsImpl(cache, recipe, constants, type, args);

            TaintDebugger.testEquals(toTest, result);
            return result;
        } catch (Throwable t) {
            // There is no replay here because the reference call already ran before the try.
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected CallSite makeConcatWithConstantsImpl(MethodHandles.Lookup lookup, String name, MethodType mt, String recipe, Object[] constants) throws StringConcatException
    {
        // The tainted implementation's call site is returned as is, with no reference to check it
        // against.
        return taintImpl.makeConcatWithConstantsImpl(lookup, name, mt, recipe, constants);
    }

    @Override
    protected String concatImpl(MethodHandle cache, MethodType type, Object[] args) throws Throwable
    {
        String toTest = (String) cache.invokeExact(args);

        try {
            String result = taintImpl.concatImpl(cache, type, args);

            TaintDebugger.testEquals(toTest, result);
            return result;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected CallSite makeConcatImpl(MethodHandles.Lookup lookup, String name, MethodType mt) throws StringConcatException
    {
        return taintImpl.makeConcatImpl(lookup, name, mt);
    }
}

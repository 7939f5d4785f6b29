/*
 * Rethrows a throwable as unchecked when it is an UncatchableThrowable, after first looking
 * through one InvocationTargetException layer; any other throwable lets evaluateImpl return
 * normally.
 */
package valvirel.core.exception;

import java.lang.reflect.InvocationTargetException;

import valvirel.core.trampolines.UncatchableThrowablesTrampoline;
import valvirel.core.utils.ThrowableUtils;

public class UncatchableThrowablesTrampolineImpl extends UncatchableThrowablesTrampoline {
    @Override
    protected void evaluateImpl(Throwable t) {
        if ( t instanceof InvocationTargetException) {
            t = ((InvocationTargetException) t).getTargetException();
        }
        if (t instanceof UncatchableThrowable) {
            ThrowableUtils.rethrowAsUncheckedException(t);
        }
    }
}

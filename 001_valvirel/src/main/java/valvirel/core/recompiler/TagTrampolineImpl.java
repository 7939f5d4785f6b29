/*
 * Serves the trampoline's tag lookups through TagAccessor, with null for a null object.
 */
package valvirel.core.recompiler;

import valvirel.core.trampolines.TagTrampoline;

public final class TagTrampolineImpl extends TagTrampoline {
    @Override
    protected Object getTagImpl(Object object) {
        return TagAccessor.getTag(object);
    }
}

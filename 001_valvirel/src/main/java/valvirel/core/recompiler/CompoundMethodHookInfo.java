/*
 * Merges two method hook sources into one read-only view, built only through combine, which
 * returns the other argument when either side is null. Hook iterators chain the first source's
 * hooks before the second's. Each onEnter, onExecute and onExit query asks both sources and
 * accepts an answer from at most one of them, so two sources can be merged only while they never
 * both claim the same member.
 */
package valvirel.core.recompiler;

import java.util.Iterator;

import valvirel.core.utils.CompoundIterator;

final class CompoundMethodHookInfo extends MethodHookInfo {

    private final MethodHookInfo firstInfo;
    private final MethodHookInfo secondInfo;

    /**
     * The "<COMPOUND>" target name is a placeholder, which is why HookInfo.getTargetClass throws
     * for instances of this class instead of returning it.
     */
    private CompoundMethodHookInfo(MethodHookInfo firstInfo, MethodHookInfo secondInfo) {
        super("<COMPOUND>");
        this.firstInfo = firstInfo;
        this.secondInfo = secondInfo;
    }

    /**
     * The combined iterator yields every enter hook of the first source before those of the
     * second.
     */
    @Override
    public Iterator<MemberInfo> enterHooks() { return CompoundIterator.combine(firstInfo.enterHooks(), secondInfo.enterHooks()); }

    @Override
    public Iterator<MemberInfo> executeHooks() { return CompoundIterator.combine(firstInfo.executeHooks(), secondInfo.executeHooks()); }

    /**
     * Hooks cannot be added through the merged view; a caller must add them to one of the
     * underlying sources instead.
     */
    @Override
    public void addMethodHook(MemberInfo memberInfo, ReturnHook newHook) { throw new UnsupportedOperationException(); }

    @Override
    public void addEnterHook(MemberInfo memberInfo, ActionHook newHook) { throw new UnsupportedOperationException(); }

    @Override
    public void addExitHook(MemberInfo memberInfo, ReturnHook newHook) { throw new UnsupportedOperationException(); }

    @Override
    public ReturnHook onExecute(MemberInfo memberInfo, int accessFlags) {
        // Both sources are always queried, so any side effects of the second query happen even
        // when the first has already answered. One non-null answer is returned; two non-null
        // answers raise an invalid-state error naming the member.
        ReturnHook result = firstInfo.onExecute(memberInfo, accessFlags);
        ReturnHook result2 = secondInfo.onExecute(memberInfo, accessFlags);
        if (result == null) {
            result = result2;
        } else if (result2 != null) {
            throw RecompilerError.invalidState("memberInfo:" + memberInfo);
        }
        return result;
    }

    @Override
    public ActionHook onEnter(final MemberInfo memberInfo, final int accessFlags) {
        ActionHook result = firstInfo.onEnter(memberInfo, accessFlags);
        ActionHook result2 = secondInfo.onEnter(memberInfo, accessFlags);
        if (result == null) {
            result = result2;
        } else if (result2 != null) {
            throw RecompilerError.invalidState("memberInfo:" + memberInfo);
        }
        return result;
    }

    @Override
    public ReturnHook onExit(final MemberInfo memberInfo, final int accessFlags) {
        ReturnHook result = firstInfo.onExit(memberInfo, accessFlags);
        ReturnHook result2 = secondInfo.onExit(memberInfo, accessFlags);
        if (result == null) {
            result = result2;
        } else if (result2 != null) {
            throw RecompilerError.invalidState("memberInfo:" + memberInfo);
        }
        return result;
    }

    /**
     * When both arguments are null the result is null; a compound is created only when both sides
     * exist, so nesting stays as shallow as the inputs allow.
     */
    static MethodHookInfo combine(MethodHookInfo firstInfo, MethodHookInfo secondInfo) {
        if (firstInfo == null) { return secondInfo; }
        if (secondInfo == null) { return firstInfo; }
        return new CompoundMethodHookInfo(firstInfo, secondInfo);
    }

}

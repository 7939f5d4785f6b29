/*
 * Holds reference-type pool entries as parsed, with the indices they name still raw. link resolves
 * those indices through the given pool and builds the matching Constant subclass. Where a draft
 * holds a tag, link passes it on so the constant can write it back. A lookup that finds the wrong
 * kind surfaces as a PoolAccessException. The mark, index and next fields are kept for the caller
 * and are not read in this file.
 */
package valvirel.core.patch.cg.constpool;

import valvirel.core.patch.cg.bytes.Mark;

abstract class ConstantDraft<T> {

    final Mark mark;
    final int index;
    final ConstantKind<T> kind;
    /**
     * Mutable link for chaining drafts; nothing in this file sets or reads it.
     */
    ConstantDraft<T> next;

    ConstantDraft(Mark mark, int index, ConstantKind<T> kind) {
        this.mark = mark;
        this.index = index;
        this.kind = kind;
    }

    /**
     * Implementations only read the pool, and each call builds a new Constant object rather than
     * caching one.
     */
    abstract Constant<T> link(ConstantPool pool) throws PoolAccessException;

    static final class StringRefDraft extends ConstantDraft<String> {
        private final int tag;
        private final int refIndex;

        StringRefDraft(Mark mark, int index, ConstantKind<String> kind, int tag, int refIndex) {
            super(mark, index, kind);
            this.tag = tag;
            this.refIndex = refIndex;
        }

        @Override
        Constant<String> link(ConstantPool pool) throws PoolAccessException {
            // The referenced entry must be a UTF8 constant; its text becomes the resulting
            // constant's value.
            return new Constant.StringRefConstant(kind, tag, pool.getConstant(Constants.UTF8, refIndex));
        }
    }

    static final class NameAndTypeDraft extends ConstantDraft<NameAndType> {
        private final int tag;
        private final int nameIndex;
        private final int descriptorIndex;

        NameAndTypeDraft(Mark mark, int index, ConstantKind<NameAndType> kind, int tag,
                         int nameIndex, int descriptorIndex)
        {
            super(mark, index, kind);
            this.tag = tag;
            this.nameIndex = nameIndex;
            this.descriptorIndex = descriptorIndex;
        }

        @Override
        Constant<NameAndType> link(ConstantPool pool) throws PoolAccessException {
            // Name and descriptor must both be UTF8 entries, and either failed lookup aborts the
            // link.
            Constant<String> name = pool.getConstant(Constants.UTF8, nameIndex);
            Constant<String> descriptor = pool.getConstant(Constants.UTF8, descriptorIndex);

            return new Constant.NameAndTypeConstant(kind, tag, name, descriptor);
        }
    }

    static final class MemberReferenceDraft extends ConstantDraft<MemberReference> {
        private final int tag;
        private final int classIndex;
        private final int memberIndex;

        MemberReferenceDraft(Mark mark, int index, ConstantKind<MemberReference> kind, int tag,
                             int classIndex, int memberIndex)
        {
            super(mark, index, kind);
            this.tag = tag;
            this.classIndex = classIndex;
            this.memberIndex = memberIndex;
        }

        @Override
        Constant<MemberReference> link(ConstantPool pool) throws PoolAccessException {
            // The class index must name a CLASS entry and the member index a NAME_AND_TYPE entry.
            Constant<String> definingClass = pool.getConstant(Constants.CLASS, classIndex);
            Constant<NameAndType> member = pool.getConstant(Constants.NAME_AND_TYPE, memberIndex);

            return new Constant.MemberReferenceConstant(kind, tag, definingClass, member);
        }
    }

    static final class MethodHandleDraft extends ConstantDraft<MethodHandle> {
        private final int tag;
        private final int refType;
        private final int refIndex;

        MethodHandleDraft(Mark mark, int index, ConstantKind<MethodHandle> kind, int tag,
                          int refType, int refIndex)
        {
            super(mark, index, kind);
            this.tag = tag;
            this.refType = refType;
            this.refIndex = refIndex;
        }

        @Override
        Constant<MethodHandle> link(ConstantPool pool) throws PoolAccessException {
            // Looked up without a kind and then checked by hand, because three different kinds are
            // acceptable targets.
            Constant<?> target = pool.get(refIndex);

            // A handle may target a field ref, a method ref or an interface method ref; refType
            // itself is not checked against the target kind here.
            if ((target.getKind() != Constants.FIELD_REF) &&
                    (target.getKind() != Constants.METHOD_REF) &&
                    (target.getKind() != Constants.INTERFACE_METHOD_REF))
            {
                throw new PoolAccessException("Value's type at index " + refIndex + " of " +
                        target.getKind().getName() + " is not a member reference type");
            }

            return new Constant.MethodHandleConstant(kind, tag, refType, (Constant<MemberReference>) target);
        }
    }

    static final class DynamicInfoDraft extends ConstantDraft<DynamicInfo> {
        private final int bootstrapMethodIndex;
        private final int memberIndex;

        DynamicInfoDraft(Mark mark, int index, ConstantKind<DynamicInfo> kind,
                         int bootstrapMethodIndex, int memberIndex)
        {
            super(mark, index, kind);
            this.bootstrapMethodIndex = bootstrapMethodIndex;
            this.memberIndex = memberIndex;
        }

        @Override
        Constant<DynamicInfo> link(ConstantPool pool) throws PoolAccessException {
            // Only the name-and-type index is resolved; bootstrapMethodIndex is passed on raw and
            // is not checked against any bootstrap table here.
            Constant<NameAndType> member = pool.getConstant(Constants.NAME_AND_TYPE, memberIndex);
            return new Constant.DynamicInfoConstant(kind, bootstrapMethodIndex, member);
        }
    }

}

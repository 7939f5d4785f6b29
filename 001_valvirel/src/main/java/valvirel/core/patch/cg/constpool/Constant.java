/*
 * Defines the typed, resolved constants of a constant pool and how each one is written back out. A
 * Constant pairs a kind with a value, and equality compares the concrete class, the kind by
 * identity, and the value. Writing takes two steps driven by a ConstantPoolBuilder:
 * putDependenciesIntoBuilder first gives every referenced constant an index, then writeTo emits
 * the tag and those indices. getRepresentationByteCount must match the bytes that writeTo
 * produces. Reference subclasses keep the linked Constant objects they point to, and their indices
 * are looked up again in the target builder when written.
 */
package valvirel.core.patch.cg.constpool;

import valvirel.core.patch.cg.bytes.ByteArrayWriter;
import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.FormatException;

public abstract class Constant<T> {

    private final ConstantKind<T> kind;
    private final T value;

    /**
     * Kind must not be null, since getKind, equals and hashCode use it without checks; value is
     * not checked here.
     */
    Constant(ConstantKind<T> kind, T value) {
        if (kind == null) {
            throw new IllegalArgumentException("Constant's kind could not be null");
        }

        this.kind = kind;
        this.value = value;
    }

    /** @return {@code ConstantKind} for this constant. */
    public final ConstantKind<T> getKind() {
        return kind;
    }

    /** @return Value of this constant */
    public final T getValue() {
        return value;
    }

    @Override
    public final int hashCode() {
        return 31 * kind.hashCode() + value.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        Constant<?> that = (Constant<?>) obj;
        // Kinds are compared by reference, so each kind is expected to be a single shared
        // instance.
        return (this.kind == that.kind) && (this.value.equals(that.value));
    }

    /**
     * Number of pool indices this constant occupies; the default is 1, and only PrimitiveConstant
     * overrides it here.
     */
    int getRequiredSlotCount() {
        return 1;
    }

    /**
     * Must run before writeTo, which only looks up indices that this step has registered in the
     * builder.
     */
    abstract void putDependenciesIntoBuilder(ConstantPoolBuilder builder) throws PoolAccessException;

    abstract int getRepresentationByteCount();

    abstract void writeTo(ByteArrayWriter writer, ConstantPoolBuilder builder);

    /**
     * Placeholder of a known kind with no value; every pool-building operation throws, so none may
     * remain once the pool is linked.
     */
    static class ConstantPromise<T> extends Constant<T> {
        ConstantPromise(ConstantKind<T> kind) {
            super(kind, null);
        }
        static <T> ConstantPromise<T> make(ConstantKind<T> kind) {
            return new ConstantPromise<>(kind);
        }

        @Override
        void putDependenciesIntoBuilder(ConstantPoolBuilder builder) {
            throw new IllegalStateException("Constant promices should never be present after pool is linked");
        }
        @Override
        int getRepresentationByteCount() {
            throw new IllegalStateException("Constant promices should never be present after pool is linked");
        }
        @Override
        void writeTo(ByteArrayWriter writer, ConstantPoolBuilder builder) {
            throw new IllegalStateException("Constant promices should never be present after pool is linked");
        }
    }

    static class Utf8 extends Constant<String> {
        private final ByteSequence representation;

        /**
         * The value is decoded from a sub-range of the representation starting at offset 1, while
         * the full representation, kept as is, is what gets measured and written.
         */
        Utf8(ConstantKind<String> kind, ByteSequence representation) throws FormatException {
            super(kind,
                    representation.subSequence(
                            1, representation.getByteCount() - 1).asUtf8String());
            this.representation = representation;
        }

        @Override
        void putDependenciesIntoBuilder(ConstantPoolBuilder builder) throws PoolAccessException {
            /* Nothing to do */
        }

        @Override
        int getRepresentationByteCount() {
            return representation.getByteCount();
        }

        @Override
        void writeTo(ByteArrayWriter writer, ConstantPoolBuilder builder) {
            writer.writeBytes(representation);
        }
    }

    static class PrimitiveConstant extends Constant<ByteSequence> {
        /**
         * Number of pool indices this entry takes, supplied by the caller and reported through
         * getRequiredSlotCount.
         */
        private final int requiredSlotCount;

        PrimitiveConstant(ConstantKind<ByteSequence> kind, ByteSequence representation, int requiredSlotCount) {
            super(kind, representation);
            this.requiredSlotCount = requiredSlotCount;
        }

        @Override
        int getRequiredSlotCount() {
            return requiredSlotCount;
        }

        @Override
        void putDependenciesIntoBuilder(ConstantPoolBuilder builder) {
            /* Nothing to do */
        }

        @Override
        int getRepresentationByteCount() {
            return getValue().getByteCount();
        }

        @Override
        void writeTo(ByteArrayWriter writer, ConstantPoolBuilder builder) {
            writer.writeBytes(getValue());
        }
    }

    static class StringRefConstant extends Constant<String> {
        private final int tag;
        private final Constant<String> nameConstant;

        StringRefConstant(ConstantKind<String> kind, int tag, Constant<String> nameConstant) {
            // The value is just the referenced UTF-8 text, so two string refs of different kinds
            // with equal text differ only by kind in equals.
            super(kind, nameConstant.getValue());
            this.tag = tag;
            this.nameConstant = nameConstant;
        }

        @Override
        void putDependenciesIntoBuilder(ConstantPoolBuilder builder) throws PoolAccessException {
            builder.addIfNotExistsAndGetIndex(nameConstant);
        }

        @Override
        int getRepresentationByteCount() {
            // One tag byte plus a two-byte pool index: 1 + 2 = 3.
            return 3;
        }

        @Override
        void writeTo(ByteArrayWriter writer, ConstantPoolBuilder builder) {
            writer.writeByte(tag);
            // The index comes from the builder writing this pool, not from where the name sat in
            // the source pool.
            writer.writeShort(builder.getIndexInternal(nameConstant));
        }
    }

    static class NameAndTypeConstant extends Constant<NameAndType> {
        private final int tag;
        private final Constant<String> nameConstant;
        private final Constant<String> typeConstant;

        NameAndTypeConstant(ConstantKind<NameAndType> kind, int tag,
                            Constant<String> nameConstant, Constant<String> typeConstant) {
            super(kind, new NameAndType(nameConstant.getValue(), typeConstant.getValue()));
            this.tag = tag;
            this.nameConstant = nameConstant;
            this.typeConstant = typeConstant;
        }

        @Override
        void putDependenciesIntoBuilder(ConstantPoolBuilder builder) throws PoolAccessException {
            builder.addIfNotExistsAndGetIndex(nameConstant);
            builder.addIfNotExistsAndGetIndex(typeConstant);
        }

        @Override
        int getRepresentationByteCount() {
            // A tag byte plus two two-byte indices for name and descriptor: 1 + 2 + 2 = 5.
            return 5;
        }

        @Override
        void writeTo(ByteArrayWriter writer, ConstantPoolBuilder builder) {
            writer.writeByte(tag);
            writer.writeShort(builder.getIndexInternal(nameConstant));
            writer.writeShort(builder.getIndexInternal(typeConstant));
        }
    }

    static class MemberReferenceConstant extends Constant<MemberReference> {
        private final int tag;
        private final Constant<String> classConstant;
        private final Constant<NameAndType> memberConstant;

        MemberReferenceConstant(ConstantKind<MemberReference> kind, int tag,
                                Constant<String> classConstant, Constant<NameAndType> memberConstant) {
            super(kind, new MemberReference(classConstant.getValue(), memberConstant.getValue()));
            this.tag = tag;
            this.classConstant = classConstant;
            this.memberConstant = memberConstant;
        }

        @Override
        void putDependenciesIntoBuilder(ConstantPoolBuilder builder) throws PoolAccessException {
            builder.addIfNotExistsAndGetIndex(classConstant);
            builder.addIfNotExistsAndGetIndex(memberConstant);
        }

        @Override
        int getRepresentationByteCount() {
            // A tag byte, then the class index and the name-and-type index at two bytes each: 5.
            return 5;
        }

        @Override
        void writeTo(ByteArrayWriter writer, ConstantPoolBuilder builder) {
            writer.writeByte(tag);
            writer.writeShort(builder.getIndexInternal(classConstant));
            writer.writeShort(builder.getIndexInternal(memberConstant));
        }
    }

    static class MethodHandleConstant extends Constant<MethodHandle> {
        private final int tag;

        MethodHandleConstant(ConstantKind<MethodHandle> kind, int tag,
                             int refType, Constant<MemberReference> memberRefConstant) {

            // The member reference constant is held inside the MethodHandle value, and both
            // dependency registration and writeTo read it from there.
            super(kind, new MethodHandle(refType, memberRefConstant));
            this.tag = tag;
        }

        @Override
        void putDependenciesIntoBuilder(ConstantPoolBuilder builder) throws PoolAccessException {
            builder.addIfNotExistsAndGetIndex(getValue().getMemberRef());
        }

        @Override
        int getRepresentationByteCount() {
            // A tag byte, one ref-type byte, then a two-byte member reference index: 1 + 1 + 2 =
            // 4.
            return 4;
        }

        @Override
        void writeTo(ByteArrayWriter writer, ConstantPoolBuilder builder) {
            MethodHandle mh = getValue();

            writer.writeByte(tag);
            writer.writeByte(mh.getRefType());
            writer.writeShort(builder.getIndexInternal(mh.getMemberRef()));
        }
    }

    static class DynamicInfoConstant extends Constant<DynamicInfo> {

        DynamicInfoConstant(ConstantKind<DynamicInfo> kind, int bootstrapMethodIndex,
                            Constant<NameAndType> memberConstant) {

            // Only the raw bootstrap method index and the resolved name-and-type value are kept,
            // not the member Constant itself.
            super(kind, new DynamicInfo(bootstrapMethodIndex, memberConstant.getValue()));
        }

        @Override
        void putDependenciesIntoBuilder(ConstantPoolBuilder builder) throws PoolAccessException {
            // Refused because bootstrap methods cannot be carried to another pool, so a
            // DynamicInfo can never be added to a builder through this path.
            throw new PoolAccessException(
                    "Can't transfer DynamicInfo constant into another pool because " +
                            "migration of bootstrap methods is not supported");
        }

        @Override
        int getRepresentationByteCount() {
            // The size still reports a tag byte plus two two-byte indices, even though writeTo
            // refuses to emit them.
            return 5;
        }

        @Override
        void writeTo(ByteArrayWriter writer, ConstantPoolBuilder builder) {
            throw new UnsupportedOperationException(
                    "DynamicInfo constants are not writeable (using its writeTo method) as they could not be migrated");
        }
    }

}

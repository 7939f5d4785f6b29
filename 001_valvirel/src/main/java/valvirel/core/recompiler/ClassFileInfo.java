/*
 * Reads a class file from a byte array lazily, finding the offsets of the constant pool entries,
 * access flags, fields, methods and class attributes only on first request and caching them in
 * fields. loadConstantPool walks the pool once and records where each entry's body starts; the end
 * of the pool is the access-flags offset, and the fields, methods and class-attribute offsets are
 * each found by skipping the section before. Strings from UTF-8 and Class entries are cached per
 * pool index, and field and method name/descriptor pairs are cached as linked MemberInfo chains.
 * isCompatible checks these details against a loaded Class through reflection, and reset lets one
 * instance be reused for other bytes.
 */
package valvirel.core.recompiler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.asm.AdditionalOpcodes;
import valvirel.core.utils.ByteUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * ClassFileInfo holds the byte code of a class file.
 * It provides a simple class file parser conveniently parsing class file details without creating objects for every
 * single detail prior to its request (metadata item, constant pool entry, etc).
 * It also checks whether the byte code represented in this class matches a class loaded in the Java VM.
 */
public final class ClassFileInfo implements AdditionalOpcodes, Cloneable {
    /**
     * Returned by lookups that find nothing, and stored in items for the unused second slot of a
     * long or double constant.
     */
    private static final int INVALID_VALUE = -1;

    /**
     * Constant pool item index:
     * <p>
     * The constant pool item index is in the range [0; getConstantPoolCount()[.
     * The index 0 is never used. Long and double constants take up two constant pool slots in the table;
     * the second slot is marked invalid.
     */

    // constant pool item tag:
    static final int CONSTANT_Class = 7;
    static final int CONSTANT_Fieldref = 9;
    static final int CONSTANT_Methodref = 10;
    static final int CONSTANT_InterfaceMethodref = 11;
    static final int CONSTANT_String = 8;
    static final int CONSTANT_Integer = 3;
    static final int CONSTANT_Float = 4;
    static final int CONSTANT_Long = 5;
    static final int CONSTANT_Double = 6;
    static final int CONSTANT_NameAndType = 12;
    static final int CONSTANT_Utf8 = 1;
    static final int CONSTANT_MethodHandle = 15;
    static final int CONSTANT_MethodType = 16;
    static final int CONSTANT_InvokeDynamic = 18;

    private static final int SYNTHETIC = 0x1000;

    /**
     * All offsets kept below are absolute positions in this array, not relative to startIndex;
     * endIndex is exclusive.
     */
    private byte[] classFile;
    private int startIndex, endIndex;

    /**
     * Set by clone on the instance being copied, and so also carried into the copy, so a later
     * reset on either one drops the arrays they share.
     */
    private volatile boolean cloned;
    /**
     * Zero means the pool has not been read yet; loadConstantPool sets it and getConstantPoolCount
     * uses it as the trigger.
     */
    private int constantPoolCount;
    /**
     * items[n] holds the offset of the byte just after entry n's tag, so items[n] - 1 is the tag
     * itself; slot 0 is never filled.
     */
    private int[] items;
    /**
     * Zero means not computed yet; a computed offset always lies after the header, so it is never
     * zero.
     */
    private int accessFlagsIndex, fieldsIndex, methodsIndex, classAttributesIndex;
    /**
     * Indexed by constant pool index: a UTF-8 entry caches its decoded text and a Class entry
     * caches the text of its name entry.
     */
    private String[] stringConstants;
    /**
     * Heads of the field and method chains built by getFieldInfo and getMethodInfo; null until
     * first asked for.
     */
    private MemberInfo firstFieldInfo, firstMethodInfo;

    /**
     * Forces class initialization first, so a class that fails to initialize is treated as
     * incompatible; any error thrown during the comparison is reported to the recompiler self-test
     * and also gives false.
     */
    boolean isCompatible(Class<?> clazz) {
        try {
            UnsafeUtils.ensureClassInitialized(clazz);
        }
        catch (Throwable t) {
            return false;
        }

        try {
            return isCompatibleImpl(clazz);
        }
        catch (Throwable t) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled(t);
            return false;
        }
    }


    /**
     * Checks in order name, superclass, modifiers, interfaces, then fields, methods and
     * constructors, and stops at the first mismatch; each member of the loaded class must be found
     * in the class file with matching masked modifiers.
     */
    private boolean isCompatibleImpl(Class<?> clazz) throws Exception {
        if (clazz == null) return false;

        if (!isName(clazz)) return false;

        if (!isSuperclass(clazz.getSuperclass())) return false;

        if (!isModifiers(clazz.getModifiers())) return false;

        if (!hasInterfaces(clazz.getInterfaces())) return false;

        Field[] fields;
        try {
            fields = clazz.getDeclaredFields();
        }
        catch (NoClassDefFoundError ignored) {
            // a declared field type could not be loaded
            return false;
        }

        // Equal counts plus every reflected field being found means the two field sets match.
        if (getFieldCount() != fields.length) return false;

        // One probe object is refilled for each reflected member, so no MemberInfo is allocated
        // per field or method.
        MemberInfo memberInfo = new MemberInfo();

        MemberInfo fieldInfo = getFieldInfo();

        for (Field field : fields) {
            memberInfo.set(field.getName(), field.getType());
            if ((fieldInfo == null) || !fieldInfo.hasMember(memberInfo)) return false;

            if (!isFieldModifiersMatch(memberInfo, field.getModifiers())) return false;
        }

        Method[] methods = clazz.getDeclaredMethods();
        Constructor[] constructors = clazz.getDeclaredConstructors();

        // Reflection lists no static initializer, so a <clinit> in the class file adds one to the
        // expected method count; e.g. 3 methods, 1 constructor and a <clinit> expect 5.
        int count = methods.length + constructors.length;
        MemberInfo methodInfo = getMethodInfo();
        if ((methodInfo != null) && methodInfo.hasMember("<clinit>", "()V")) count++;
        if (getMethodCount() != count) {
            count = 0;

            if ((methodInfo != null) && methodInfo.hasMember("<clinit>", "()V")) count++;

            count += methods.length;
            for (Constructor ignored : constructors) {
                count++;
            }

            if (getMethodCount() != count) return false;
        }

        // methods
        for (Method method : methods) {
            memberInfo.set(method.getName(), method.getParameterTypes(), method.getReturnType());
            if ((methodInfo == null) || !methodInfo.hasMember(memberInfo)) return false;

            if (!isMethodModifiersMatch(memberInfo, method.getModifiers())) return false;
        }

        // constructors
        for (Constructor constructor : constructors) {
            memberInfo.setConstructor(constructor.getParameterTypes());
            if ((methodInfo == null) || !methodInfo.hasMember(memberInfo)) return false;

            if (!isMethodModifiersMatch(memberInfo, constructor.getModifiers())) return false;
        }

        return true;
    }


    private int getFieldsIndex() {
        if (fieldsIndex == 0) {
            // The 6 bytes are access flags, this_class and super_class; then comes the interface
            // count and 2 bytes per interface, e.g. 3 interfaces put the fields at access offset +
            // 6 + 2 + 6.
            int index = getAccessFlagsIndex() + 6;
            index += 2 + (readShort(index) * 2);
            fieldsIndex = index;
        }
        return fieldsIndex;
    }

    private int getMethodsIndex() {
        if (methodsIndex == 0) {
            int index = getFieldsIndex();
            int count = readShort(index);
            index += 2;
            // Each field entry has 6 bytes of access flags, name index and descriptor index, then
            // its attributes.
            for (int i = 0; i < count; i++) {
                index += 6;
                index = skipAttributes(index);
            }
            methodsIndex = index;
        }
        return methodsIndex;
    }

    /**
     * Needs the method section's start, so it depends on the field section having been walked
     * first.
     */
    private int getClassAttributesIndex() {
        if (classAttributesIndex == 0) {
            int index = getMethodsIndex();
            int count = readShort(index);
            index += 2;
            for (int i = 0; i < count; i++) {
                index += 6;
                index = skipAttributes(index);
            }
            classAttributesIndex = index;
        }
        return classAttributesIndex;
    }

    /**
     * Each attribute is a 2-byte name index, a 4-byte length and then that many bytes; e.g. an
     * attribute at 100 with length 10 ends at 102 + 4 + 10 = 116.
     */
    private int skipAttributes(int index) {
        int n, k, c = readShort(index);
        index += 2;
        for (n = 0; n < c; n++) {
            k = index + 2;
            index = k + 4 + readInt(k);
        }
        return index;
    }

    public ClassFileInfo(byte[] classFile) {
        this(classFile, 0, classFile.length);
    }

    /**
     * Stores a view over part of the array; nothing is parsed until a getter needs it.
     */
    private ClassFileInfo(byte[] classFile, int start, int length) {
        this.classFile = classFile;
        this.startIndex = start;
        this.endIndex = start + length;
    }

    // Cloneable

    @Override
    public ClassFileInfo clone() {
        // The copy is shallow, so it shares classFile, items, stringConstants and the member
        // chains with this instance.
        try {
            cloned = true;
            return (ClassFileInfo) super.clone();
        }
        catch (CloneNotSupportedException e) {
            // Since the class implements Cloneable this branch is not reached in practice; it
            // would build a fresh instance over the same bytes.
            return new ClassFileInfo(classFile, startIndex, endIndex - startIndex);
        }
    }

    // reset
    ClassFileInfo reset(byte[] classFile) {
        return reset(classFile, 0, classFile.length);
    }

    private ClassFileInfo reset(byte[] classFile, int start, int length) {
        // A cloned instance must not keep arrays it shares with its copy, since loadConstantPool
        // would write into items and the string cache would keep old entries.
        if (cloned) resetClone();

        this.classFile = classFile;
        this.startIndex = start;
        this.endIndex = start + length;

        // Zeroing these makes every lazy getter recompute from the new bytes; items is kept so its
        // array can be reused if it is large enough.
        constantPoolCount = 0;

        accessFlagsIndex = 0;
        fieldsIndex = 0;
        methodsIndex = 0;
        classAttributesIndex = 0;

        // The cached strings and member chains belong to the old bytes and would give wrong
        // answers for the new pool indexes.
        stringConstants = null;
        firstFieldInfo = null;
        firstMethodInfo = null;

        return this;
    }

    private void resetClone() {
        classFile = null;
        items = null;
        stringConstants = null;
        firstFieldInfo = null;
        firstMethodInfo = null;
        cloned = false;

        // When the self-test is on, checks that every non-static reference field of this instance
        // is now null.
        if (BuiltInSelfTest.RECOMPILER.isEnabled()) testResetClone();
    }

    private void testResetClone() {
        for (java.lang.reflect.Field field : getClass().getDeclaredFields()) {
            // Static and primitive fields are skipped since only shared object references matter
            // for a clone.
            if (!(Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive())) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(this);
                    if (value != null) {
                        BuiltInSelfTest.REFLECTION.fail("reset of clone ClassFileInfo failed; field '" + field + "' was not cleared");
                    }
                }
                catch (Throwable t) {
                    BuiltInSelfTest.RECOMPILER.fail(t);
                }
            }
        }
    }

    // class file methods

    public int getMajorVersion() {
        // The magic number takes 4 bytes and the minor version 2, so the major version is at
        // offset 6.
        int index = startIndex + 6;
        return readShort(index);
    }

    private void loadConstantPool() {
        // A loaded pool always has a count of at least 1, so a positive count means there is
        // nothing to do.
        if (constantPoolCount > 0) return;

        try {
            int[] items = this.items;
            byte[] classFile = this.classFile;
            // The pool count sits at offset 8 and is one more than the highest index, as index 0
            // is never used.
            int count, index = startIndex + 8;
            this.constantPoolCount = count = readShort(index);
            // Reuses the existing array when it is large enough; extra slots from earlier bytes
            // stay but lie outside the valid index range.
            if ((items == null) || (count > items.length)) {
                items = new int[count];
                this.items = items;
            }

            index += 2;

            int value, tag, n, k;
            // Each step reads a tag and then advances by the entry's full size, tag byte included.
            for (n = 1; n < count; n++) {
                tag = classFile[index];
                items[n] = index + 1;
                switch (tag) {
                    case CONSTANT_Fieldref:
                    case CONSTANT_Methodref:
                    case CONSTANT_InterfaceMethodref:
                    case CONSTANT_Integer:
                    case CONSTANT_Float:
                    case CONSTANT_NameAndType:
                    case CONSTANT_InvokeDynamic:
                        // Tag plus 4 bytes, whether two 2-byte indexes or one 4-byte value.
                        value = 5;
                        break;
                    case CONSTANT_Long:
                    case CONSTANT_Double:
                        // Tag plus 8 bytes; the entry also takes the next pool index, which is
                        // marked invalid and skipped by ++n.
                        value = 9;
                        items[++n] = INVALID_VALUE;
                        break;
                    case CONSTANT_Utf8:
                        k = index + 1;
                        // Tag, a 2-byte length and the bytes; e.g. a 4-byte string takes 3 + 4 =
                        // 7.
                        value = 3 + readShort(k);
                        break;
                    case CONSTANT_MethodHandle:
                        // Tag, a 1-byte kind and a 2-byte index.
                        value = 4;
                        break;
                    default:
                        // Class, String and MethodType hold one 2-byte index; any other tag is
                        // also read as 3 bytes.
                        value = 3;
                }
                index += value;
            }
            // The pool ends right where the class access flags begin.
            this.accessFlagsIndex = index;
        }
        catch (Exception e) {
            // An index running past the array during the walk is turned into a ClassFormatError
            // that keeps the first exception as its cause.
            ClassFormatError cfe = new ClassFormatError(e.toString());
            cfe.initCause(e);
            throw cfe;
        }
    }

    /**
     * Reads an unsigned big-endian 16-bit value; e.g. bytes 0x01 0x2C give 300.
     */
    int readShort(int index) {
        byte[] classFile = this.classFile;
        return (((classFile[index] & 0xff) << 8) | (classFile[index + 1] & 0xff));
    }

    /**
     * Used for the 4-byte attribute and code lengths.
     */
    private int readInt(int index) {
        return ByteUtils.intValue(classFile, index);
    }


    /**
     * Returns the whole backing array, which may hold bytes outside startIndex and endIndex.
     */
    public byte[] getBytes() {
        return classFile;
    }

    public byte[] getBytesTrimmed() {
        // Copies only when the range does not cover the whole array; otherwise the caller gets the
        // backing array itself.
        return (startIndex == 0) && (endIndex == classFile.length) ? classFile : Arrays.copyOfRange(classFile, startIndex, endIndex);
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getLength() {
        return endIndex - startIndex;
    }

    public int getMagicIndex() {
        return startIndex;
    }

    public int getConstantPoolCount() {
        // The first call reads the whole constant pool.
        int count = constantPoolCount;
        if (count > 0) return count;
        loadConstantPool();
        return constantPoolCount;
    }

    private boolean isValidConstantPoolItem(int itemIndex) {
        // Valid indexes run from 1 to count - 1.
        return (itemIndex > 0) && (itemIndex < getConstantPoolCount());
    }

    private int getConstantPoolType(int itemIndex) {
        if (isValidConstantPoolItem(itemIndex)) {
            int index = items[itemIndex];
            // Skips the invalid second slot of a long or double, whose stored value is negative.
            if (index > 0) return classFile[index - 1];
        }

        return INVALID_VALUE;
    }


    /**
     * Returns the UTF-8 string referenced by the given UTF-8 constant pool item.
     * <p>
     * This implementation returns the same string instance
     * if invoked several times on a given constant pool item.
     *
     * @param itemIndex the constant pool index where is located the UTF-8 string
     * @return the string, or null if the item is not a UTF-8 constant
     */
    public String getUTF8Constant(int itemIndex) {
        int tag = getConstantPoolType(itemIndex);
        if (tag != CONSTANT_Utf8) return null;

        // Besides the lookup, this allocates the cache on first use, so the store below always has
        // an array.
        String s = getStringConstant(itemIndex);
        if (s != null) {
            return s;
        }

        int index = items[itemIndex];
        int count = readShort(index);
        index += 2;
        // The bytes are decoded with the platform default charset.
        s = new String(classFile, index, count);

        stringConstants[itemIndex] = s;

        return s;
    }

    /**
     * Returns null on a miss and makes sure stringConstants exists, sized to the pool count, so
     * the caller can store its result.
     */
    private String getStringConstant(int itemIndex) {
        String[] strings = stringConstants;
        if (strings != null) {
            String s = strings[itemIndex];
            if (s != null) return s;
        }
        else {
            stringConstants = new String[constantPoolCount];
        }
        return null;
    }

    /**
     * A Class entry's body is the 2-byte index of its name entry; the name is cached under the
     * Class entry's own index as well.
     */
    private String getClassConstant(int itemIndex) {
        int tag = getConstantPoolType(itemIndex);
        if (tag != CONSTANT_Class) return null;

        String s = getStringConstant(itemIndex);
        if (s != null) {
            return s;
        }

        s = getUTF8Constant(readShort(items[itemIndex]));

        stringConstants[itemIndex] = s;

        return s;
    }

    /**
     * A method ref's body is a class index followed by a name-and-type index.
     */
    public String getMethodrefClass(int itemIndex) {
        int tag = getConstantPoolType(itemIndex);
        if (tag == CONSTANT_Methodref || tag == CONSTANT_InterfaceMethodref) {
            return getClassConstant(readShort(items[itemIndex]));
        }
        else return null;
    }

    public String getMethodrefName(int itemIndex) {
        int tag = getConstantPoolType(itemIndex);
        if (tag != CONSTANT_Methodref && tag != CONSTANT_InterfaceMethodref) return null;

        // The second index points to a NameAndType entry, whose body is a name index followed by a
        // descriptor index.
        int i = readShort(items[itemIndex] + 2);
        return getUTF8Constant(readShort(items[i]));
    }

    public String getMethodrefDescriptor(int itemIndex) {
        int tag = getConstantPoolType(itemIndex);
        if (tag != CONSTANT_Methodref && tag != CONSTANT_InterfaceMethodref) return null;

        int i = readShort(items[itemIndex] + 2);
        return getUTF8Constant(readShort(items[i] + 2));
    }

    /**
     * Compares stored bytes directly with chars, so only ASCII text can match; similar requires
     * equal length, otherwise a prefix match is enough, e.g. "Code" then matches an entry "CodeX".
     */
    private boolean isUTF8Constant(int itemIndex, String s, boolean similar) {
        int tag = getConstantPoolType(itemIndex);
        if (tag != CONSTANT_Utf8) return false;

        int index = items[itemIndex];
        int k, count = readShort(index), count2 = s.length();
        if ((count < count2) || (similar && (count != count2))) return false;

        index += 2;
        for (k = 0; k < count2; k++) {
            if (classFile[index + k] != s.charAt(k)) return false;
        }
        return true;
    }


    private boolean isClassConstant(int itemIndex, String s, boolean similar) {
        int tag = getConstantPoolType(itemIndex);
        if (tag != CONSTANT_Class) return false;

        return isUTF8Constant(readShort(items[itemIndex]), s, similar);
    }

    /**
     * Class files separate packages with '/' while Class.getName uses '.', so a '/' in the file
     * matches a '.' in the name, e.g. java/lang/Object against java.lang.Object.
     */
    private boolean isClassConstant(int itemIndex, Class clazz) {
        int tag = getConstantPoolType(itemIndex);
        if (tag != CONSTANT_Class) return false;

        int i = readShort(items[itemIndex]);
        tag = getConstantPoolType(i);
        if (tag != CONSTANT_Utf8) return false;

        String s = clazz.getName();
        int j, k, n = items[i];
        int count = readShort(n), count2 = s.length();
        if (count != count2) return false;

        n += 2;
        byte b;
        for (k = 0; k < count2; k++) {
            j = n + k;
            b = classFile[j];
            if ((b != s.charAt(k)) && (!(b == '/' && s.charAt(k) == '.'))) return false;
        }
        return true;
    }

    /**
     * The first call loads the constant pool, whose end gives this offset.
     */
    public int getAccessFlagsIndex() {
        int index = accessFlagsIndex;
        if (index > 0) return index;
        loadConstantPool();
        return accessFlagsIndex;
    }

    public int getAccessFlags() {
        return readShort(getAccessFlagsIndex());
    }

    /**
     * Starts from the class access flags; if an InnerClasses attribute lists this class, that
     * entry's flags are used instead, and the result is masked with 0xC1D, the same mask
     * isModifiers applies to the reflected value.
     */
    public int getModifiers() {
        int flags = getAccessFlags();
        int index = getClassAttributesIndex();
        int n, k, count = readShort(index);
        index += 2;

        String s;
        for (n = 0; n < count; n++) {
            k = readShort(index);
            if (isUTF8Constant(k, "InnerClasses", true)) break;
            index += 6;
            // Skips the 6-byte attribute header plus the length stored in its last 4 bytes.
            index += readInt(index - 4);
        }
        if (n < count) {
            // After the 6-byte header comes the class count, then 8-byte entries of inner class,
            // outer class, name index and flags, so the flags sit at +6 within an entry.
            count = readShort(index + 6);
            index += 8;
            s = getName();
            for (n = 0; n < count; n++) {
                // Only the entry whose inner class is this class itself is used.
                if (isClassConstant(readShort(index), s, true)) {
                    flags = readShort(index + 6);
                    break;
                }
                index += 8;
            }
        }

        return flags & 0xC1D;
    }

    private boolean isModifiers(int modifiers) {
        return getModifiers() == (modifiers & 0xC1D);
    }

    public boolean isInterface() {
        return (getAccessFlags() & 0x200) != 0;
    }

    public String getName() {
        // this_class is the 2-byte index right after the access flags.
        int i = readShort(getAccessFlagsIndex() + 2);
        return getClassConstant(i);
    }

    public boolean hasNoName() {
        return (getName() == null);
    }

    private boolean isName(Class clazz) {
        return isClassConstant(readShort(getAccessFlagsIndex() + 2), clazz);
    }

    public String getSuperclass() {
        int i = readShort(getAccessFlagsIndex() + 4);
        // An interface's file records a superclass, but it is reported as null here, as a zero
        // index is.
        if ((i != 0) && !isInterface()) {
            return getClassConstant(i);
        } else {
            return null;
        }
    }

    private boolean isSuperclass(Class similar) {
        int i = readShort(getAccessFlagsIndex() + 4);
        if ((i != 0) && !isInterface()) {
            return isClassConstant(i, similar);
        }
        // Reflection gives null for an interface and for a class with no superclass, which matches
        // the cases above.
        return (similar == null);
    }

    public int getInterfaceCount() {
        // The interface count follows access flags, this_class and super_class.
        return readShort(getAccessFlagsIndex() + 6);
    }

    public String[] getInterfaces() {
        int index = getAccessFlagsIndex() + 6;
        int n, count = readShort(index);
        String[] interfaces = new String[count];
        index += 2;

        for (n = 0; n < count; n++) {
            // Interface indexes are consecutive 2-byte values after the count.
            interfaces[n] = getClassConstant(readShort(index + (n * 2)));
        }
        return interfaces;
    }

    private boolean hasInterfaces(Class[] interfaces) {
        // Matches by position, so both lists must name the same interfaces in the same order.
        if (getInterfaceCount() != interfaces.length) return false;
        String[] classfileInterfaces = getInterfaces();
        int n;
        String s;
        for (n = 0; n < interfaces.length; n++) {
            // Turns dots into slashes to compare with the class file's internal names.
            s = interfaces[n].getName().replace('.', '/');
            if (!s.equals(classfileInterfaces[n])) return false;
        }
        return true;
    }


    public int getFieldCount() {
        return readShort(getFieldsIndex());
    }

    /**
     * The chain is built once and kept; later calls return the same head.
     */
    public MemberInfo getFieldInfo() {
        MemberInfo result = firstFieldInfo;

        if (result == null) {
            int index = getFieldsIndex();
            int i, count = readShort(index);
            MemberInfo fieldInfo = null, prevInfo = null;
            index += 2;

            for (i = 0; i < count; i++) {
                // Within a member entry the name index is at +2 and the descriptor index at +4.
                fieldInfo = new MemberInfo(getUTF8Constant(readShort(index + 2)), getUTF8Constant(readShort(index + 4)));

                if (result == null) {
                    result = fieldInfo;
                }
                else {
                    prevInfo.setNextMember(fieldInfo);
                }
                prevInfo = fieldInfo;

                index += 6;
                index = skipAttributes(index);
            }

            firstFieldInfo = result;
        }

        return result;
    }

    public MemberInfo[] getFields() {
        return MemberInfo.toArray(getFieldInfo(), getFieldCount());
    }

    /**
     * Returns the offset of the matching member's access flags, or -1 when no entry has exactly
     * this name and descriptor.
     */
    private int getMemberIndex(String name, String mask, int start) {
        int access, count = readShort(start);
        start += 2;

        while (count > 0) {
            access = readShort(start + 2);
            if (isUTF8Constant(access, name, true) && isUTF8Constant(readShort(start + 4), mask, true))
                return start;
            start += 6;
            start = skipAttributes(start);
            count--;
        }

        return -1;
    }

    private int getFieldAccessFlags(MemberInfo memberInfo) {
        int index = getFieldsIndex();
        int count = readShort(index);
        index += 2;

        while (count > 0) {
            // Returns the raw flags of the first field that memberInfo.equals accepts by name and
            // descriptor.
            if (memberInfo.equals(getUTF8Constant(readShort(index + 2)), getUTF8Constant(readShort(index + 4)))) {
                return readShort(index);
            }
            index += 6;
            index = skipAttributes(index);
            count--;
        }

        return INVALID_VALUE;
    }

    private int getFieldModifiers(MemberInfo memberInfo) {
        int flags = getFieldAccessFlags(memberInfo);
        // The not-found value is returned unmasked so it never equals a masked reflected value.
        if (flags == INVALID_VALUE)
            return flags;
        else
            return flags & 0xDF;
    }


    private boolean isFieldModifiersMatch(MemberInfo fieldInfo, int modifiers) {
        return getFieldModifiers(fieldInfo) == (modifiers & 0xDF);
    }

    public int getMethodCount() {
        return readShort(getMethodsIndex());
    }


    public MemberInfo getMethodInfo() {
        MemberInfo result = firstMethodInfo;

        if (result == null) {
            int index = getMethodsIndex();
            int i, count = readShort(index);
            MemberInfo methodInfo = null, prevInfo = null;
            index += 2;

            for (i = 0; i < count; i++) {
                methodInfo = new MemberInfo(getUTF8Constant(readShort(index + 2)), getUTF8Constant(readShort(index + 4)));

                if (result == null) {
                    result = methodInfo;
                }
                else {
                    prevInfo.setNextMember(methodInfo);
                }
                prevInfo = methodInfo;

                index += 6;
                index = skipAttributes(index);
            }

            firstMethodInfo = result;
        }

        return result;
    }

    private int getMethodIndex(String name, String mask) {
        return getMemberIndex(name, mask, getMethodsIndex());
    }

    public boolean hasMethod(String name, String mask) {
        // Found offsets lie after the header and so are positive, while -1 means not found.
        return getMethodIndex(name, mask) > 0;
    }


    private int getMethodAttributeIndex(String methodName, String signature, String attributeName) {
        int i = getMethodIndex(methodName, signature);
        if (i > 0) {
            // A member's attributes start after its 6 bytes of access flags, name and descriptor.
            return getAttributeIndex(i + 6, attributeName);
        } else {
            return INVALID_VALUE;
        }
    }


    boolean hasStackMapTableAttribute(String methodName, String signature) {
        return getStackMapTableAttributeIndex(methodName, signature) > 0;
    }

    /**
     * After the 6-byte Code header come max_stack and max_locals (4 bytes), the 4-byte code length
     * and the code, then the exception table count and 8-byte entries; e.g. code length 20 read at
     * 110 puts the count at 134, and one entry puts the attributes at 144.
     */
    private int getStackMapTableAttributeIndex(String methodName, String signature) {
        int k;
        int index = getMethodAttributeIndex(methodName, signature, "Code");
        if (index > 0) {
            // skip to the code length, the code and the exception table
            index += 6;
            index += 4;
            k = readInt(index);
            index += 4 + k;
            index = getAttributeIndex(index + 2 + readShort(index) * 8, "StackMapTable");
            if (index > 0) return index;
        }
        return INVALID_VALUE;
    }


    /**
     * Walks the Code attribute the same way as getStackMapTableAttributeIndex, but looks for
     * LineNumberTable.
     */
    int getLineNumberAttributeIndex(String methodName, String signature) {
        int k;
        int index = getMethodAttributeIndex(methodName, signature, "Code");
        if (index > 0) {
            // skip to the code length, the code and the exception table
            index += 6;
            index += 4;
            k = readInt(index);
            index += 4 + k;
            index = getAttributeIndex(index + 2 + readShort(index) * 8, "LineNumberTable");
            if (index > 0) return index;
        }
        return INVALID_VALUE;
    }


    /**
     * Returns the offset of the matching attribute's name index, or INVALID_VALUE when none of the
     * attributes match.
     */
    private int getAttributeIndex(int index, String attributeName) {
        int i, k, count = readShort(index);
        index += 2;

        for (i = 0; i < count; i++) {
            k = readShort(index);
            if (isUTF8Constant(k, attributeName, true)) {
                return index;
            }
            index += 6;
            index += readInt(index - 4);
        }

        return INVALID_VALUE;
    }


    private int getMethodAccessFlags(MemberInfo memberInfo) {
        int index = getMethodsIndex();
        int count = readShort(index);
        index += 2;

        while (count > 0) {
            if (memberInfo.equals(getUTF8Constant(readShort(index + 2)), getUTF8Constant(readShort(index + 4)))) {
                return readShort(index);
            }
            index += 6;
            index = skipAttributes(index);
            count--;
        }

        return INVALID_VALUE;
    }

    public int getMaxLocals(String methodName, String signature) {
        int index = getMethodAttributeIndex(methodName, signature, "Code");
        // Past the 6-byte Code header and the 2-byte max_stack lies max_locals.
        return (index > 0) ? readShort(index + 8) : -1;
    }

    private int getMethodModifiers(MemberInfo memberInfo) {
        int flags = getMethodAccessFlags(memberInfo);
        if (flags == INVALID_VALUE) return flags;

        // Constructors use the mask 7 and other methods 3391; isMethodModifiersMatch applies the
        // same choice to the reflected value.
        return flags & (memberInfo.getName().equals("<init>") ? 7 : 3391);
    }

    private boolean isMethodModifiersMatch(MemberInfo memberInfo, int modifiers) {
        int mask = (memberInfo.getName().equals("<init>")) ? 7 : 3391;
        return getMethodModifiers(memberInfo) == (modifiers & mask);
    }
}

package valvirel.core.patch.cg.constpool;

import valvirel.core.patch.cg.bytes.ByteSequence;

/**
 * The kinds of constant pool entries (JVMS 4.4). Numeric values are kept as their raw entry bytes, tag included.
 */
public final class Constants
{
	public static final ConstantKind<String> UTF8 = new ConstantKind<>("Utf8");
	public static final ConstantKind<ByteSequence> INTEGER = new ConstantKind<>("Integer");
	public static final ConstantKind<ByteSequence> FLOAT = new ConstantKind<>("Float");
	public static final ConstantKind<ByteSequence> LONG = new ConstantKind<>("Long");
	public static final ConstantKind<ByteSequence> DOUBLE = new ConstantKind<>("Double");
	public static final ConstantKind<String> CLASS = new ConstantKind<>("Class");
	public static final ConstantKind<String> STRING = new ConstantKind<>("String");
	public static final ConstantKind<MemberReference> FIELD_REF = new ConstantKind<>("Fieldref");
	public static final ConstantKind<MemberReference> METHOD_REF = new ConstantKind<>("Methodref");
	public static final ConstantKind<MemberReference> INTERFACE_METHOD_REF = new ConstantKind<>("InterfaceMethodref");
	public static final ConstantKind<NameAndType> NAME_AND_TYPE = new ConstantKind<>("NameAndType");
	public static final ConstantKind<MethodHandle> METHOD_HANDLE = new ConstantKind<>("MethodHandle");
	public static final ConstantKind<String> METHOD_TYPE = new ConstantKind<>("MethodType");
	public static final ConstantKind<DynamicInfo> DYNAMIC_INFO = new ConstantKind<>("Dynamic");
	public static final ConstantKind<DynamicInfo> INVOKE_DYNAMIC_INFO = new ConstantKind<>("InvokeDynamic");
	public static final ConstantKind<String> MODULE = new ConstantKind<>("Module");
	public static final ConstantKind<String> PACKAGE = new ConstantKind<>("Package");

	private Constants()
	{
	}
}

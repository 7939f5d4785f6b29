/*
 * Renders a constant-pool entry as comma-separated text for a CanonicalTextConsumer, dispatching
 * on the entry's kind to an appender registered in a static map. Method handles and dynamic
 * constants recurse: a handle writes its reference kind, then its member reference through the
 * same dispatch. A dynamic constant writes its bootstrap method, each argument looked up in the
 * pool, and its name and descriptor. The pool and bootstrap table are passed through so that
 * nested entries resolve against the same class.
 */
package valvirel.core.patch.cg.checksum;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.classfile.dynamics.BootstrapMethod;
import valvirel.core.patch.cg.classfile.dynamics.BootstrapMethodTable;
import valvirel.core.patch.cg.constpool.Constant;
import valvirel.core.patch.cg.constpool.ConstantKind;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.Constants;
import valvirel.core.patch.cg.constpool.DynamicInfo;
import valvirel.core.patch.cg.constpool.MemberReference;
import valvirel.core.patch.cg.constpool.MethodHandle;
import valvirel.core.patch.cg.constpool.NameAndType;
import valvirel.core.patch.cg.constpool.PoolAccessException;

final class ConstantCanonicalText
{
	/**
	 * Kinds without a registered appender throw IllegalStateException.
	 */
	static void append (Constant <?> constant, ConstantPool cp, BootstrapMethodTable bms, CanonicalTextConsumer to) {
		Impl impl = APPENDERS.get(constant.getKind());
		if (impl == null) throw new IllegalStateException("Unknown constant kind " + constant.getKind());
		// The value is passed unchecked to the appender, which relies on each kind being mapped to
		// an appender of the matching value type.
		impl.append(constant.getValue(), bms, to, cp);
	}

	private static void appendMethodReference (MethodHandle mh, ConstantPool cp, BootstrapMethodTable bms, CanonicalTextConsumer to)
	{
		// Cases follow the JVM reference kinds 1 to 9. invokeStatic and invokeSpecial also record
		// whether the target is an interface method, since both kinds may reference either.
		switch (mh.getRefType()) {
			case 1: // REF_getField
				to.append("GetField");
				break;
			case 2: // REF_getStatic
				to.append("GetStatic");
				break;
			case 3: // REF_putField
				to.append("PutField");
				break;
			case 4: // REF_putStatic
				to.append("PutStatic");
				break;
			case 5: // REF_invokeVirtual
				to.append("InvokeVirtual");
				break;
			case 6: // REF_invokeStatic
				to.append(mh.getMemberRef().getKind() == Constants.INTERFACE_METHOD_REF ? "InvokeStaticInterfaceMethodRef" : "InvokeStaticMethodRef");
				break;
			case 7: // REF_invokeSpecial
				to.append(mh.getMemberRef().getKind() == Constants.INTERFACE_METHOD_REF ? "InvokeSpecialInterfaceMethodRef" : "InvokeSpecialMethodRef");
				break;
			case 8: // REF_newInvokeSpecial
				to.append("NewInvokeSpecial");
				break;
			case 9: // REF_invokeInterface
				to.append("InvokeInterface");
				break;
			default:
				throw new IllegalArgumentException("Invalid method reference type " + mh.getRefType());
		}

		to.append(',');
		append(mh.getMemberRef(), cp, bms, to);
	}

	private static abstract class Impl <T>
	{
		abstract void append (T value, BootstrapMethodTable bms, CanonicalTextConsumer to, ConstantPool cp);
	}

	private static class TypedStringImpl extends Impl <String>
	{
		TypedStringImpl (String type) { this.type = type; }

		/**
		 * Writes the tag, a comma, then the string, so a class entry whose name is Foo reads
		 * name,Foo.
		 */
		@Override
		void append (String value, BootstrapMethodTable bms, CanonicalTextConsumer to, ConstantPool cp) { to.append(type).append(',').append(value); }

		private final String type;
	}

	private static class MethodRefImpl extends Impl <MemberReference>
	{
		public MethodRefImpl (String type) { this.type = type; }

		@Override
		void append (MemberReference value, BootstrapMethodTable bms, CanonicalTextConsumer to, ConstantPool cp) {
			to.append(type).append(',').append(value.getClassName()).append(',')
					.append(value.getMember().getName()).append(',').append(value.getMember().getType());
		}

		private final String type;
	}

	private static class DynamicImpl extends Impl <DynamicInfo>
	{
		public DynamicImpl (String type) { this.type = type; }

		@Override
		void append (DynamicInfo value, BootstrapMethodTable bms, CanonicalTextConsumer to, ConstantPool cp) {
			to.append(type).append(',');
			// The bootstrap index selects an entry in the class's bootstrap table, not in the
			// pool.
			appendBootstrapMethod(cp, bms, to, bms.getBootstrapMethod(value.getBootstrapMethodIndex()));

			to.append(',')
					.append(value.getMember().getName()).append(',').append(value.getMember().getDescriptor());
		}

		/**
		 * Writes "((handle)", then ",(arg)" for each static argument, then a closing ")". For an
		 * InvokeDynamic with one string argument, the whole entry reads like
		 * InvokeDynamic,((InvokeStaticMethodRef,MethodRef,C,m,d),(value,s)),name,desc.
		 */
		private void appendBootstrapMethod (ConstantPool cp, BootstrapMethodTable bms, CanonicalTextConsumer to, BootstrapMethod bm) {
			to.append('(').append('(');
			appendMethodReference(bm.getMethodHandle(), cp, bms, to);
			to.append(')');

			for (int index : bm.getBootstrapArgumentIndices()) {
				to.append(',').append('(');

				Constant <?> arg;
				try {
					arg = cp.get(index);
				} catch (PoolAccessException e) {
					throw new IllegalArgumentException("Invalid bootstrap argument references pool item " + index, e);
				}

				// Dynamic arguments are written as a bracketed bootstrap method plus name and
				// descriptor, without the ValueDynamic or InvokeDynamic prefix used at top level.
				if (arg.getKind() == Constants.DYNAMIC_INFO || arg.getKind() == Constants.INVOKE_DYNAMIC_INFO) {
					DynamicInfo dynamic = (DynamicInfo) arg.getValue();
					appendBootstrapMethod(cp, bms, to, bms.getBootstrapMethod(dynamic.getBootstrapMethodIndex()));

					to.append(',')
							.append(dynamic.getMember().getName()).append(',').append(dynamic.getMember().getDescriptor());
				}
				else ConstantCanonicalText.append(arg, cp, bms, to);

				to.append(')');
			}

			to.append(')');
		}

		private final String type;
	}

	/**
	 * Keyed by constant kind, with several kinds sharing one appender instance; the map is filled
	 * once in the static initializer and only read afterwards.
	 */
	private static final Map <ConstantKind <?>, Impl <?>> APPENDERS = new HashMap <>();
	static {
		Impl <String> stringValueAppender = new Impl <String>() {
			@Override
			void append (String value, BootstrapMethodTable bms, CanonicalTextConsumer to, ConstantPool cp) { to.append(value); }
		};

		APPENDERS.put(Constants.UTF8, stringValueAppender);

		Impl <ByteSequence> hexValueAppender = new Impl <ByteSequence>() {
			@Override
			void append (ByteSequence value, BootstrapMethodTable bms, CanonicalTextConsumer to, ConstantPool cp) {
				// Drops the first byte of the stored value and prints the remaining bytes as
				// uppercase hex, two digits per byte.
				value = value.subSequence(1, value.getByteCount() - 1);

				for (int i = 0; i < value.getByteCount(); ++i) {
					int b = value.byteAt(i);
					to.append(HEX_ALPHABET.charAt(b >> 4 & 0x0F)).append(HEX_ALPHABET.charAt(b & 0x0F));
				}
			}

			private static final String HEX_ALPHABET = "0123456789ABCDEF";
		};

		// All numeric constants are rendered from their raw bytes rather than as a decimal value.
		APPENDERS.put(Constants.INTEGER, hexValueAppender);
		APPENDERS.put(Constants.FLOAT, hexValueAppender);
		APPENDERS.put(Constants.LONG, hexValueAppender);
		APPENDERS.put(Constants.DOUBLE, hexValueAppender);

		APPENDERS.put(Constants.CLASS, new TypedStringImpl("name"));
		APPENDERS.put(Constants.STRING, new TypedStringImpl("value"));

		// Field references are written as class, name and type with no leading type tag, unlike
		// method references.
		APPENDERS.put(Constants.FIELD_REF, new Impl <MemberReference>() {
			@Override
			void append (MemberReference value, BootstrapMethodTable bms, CanonicalTextConsumer to, ConstantPool cp) {
				to.append(value.getClassName()).append(',').append(value.getMember().getName()).append(',').append(value.getMember().getType());
			}
		});

		APPENDERS.put(Constants.METHOD_REF, new MethodRefImpl("MethodRef"));
		APPENDERS.put(Constants.INTERFACE_METHOD_REF, new MethodRefImpl("InterfaceMethodRef"));

		APPENDERS.put(Constants.NAME_AND_TYPE, new Impl <NameAndType>() {
			@Override
			void append (NameAndType value, BootstrapMethodTable bms, CanonicalTextConsumer to, ConstantPool cp) {
				to.append(value.getName()).append(',').append(value.getType());
			}
		});

		APPENDERS.put(Constants.METHOD_HANDLE, new Impl <MethodHandle>() {
			@Override
			void append (MethodHandle value, BootstrapMethodTable bms, CanonicalTextConsumer to, ConstantPool cp) {
				appendMethodReference(value, cp, bms, to);
			}
		});

		// Method types are written as their bare string value, as UTF-8 entries are.
		APPENDERS.put(Constants.METHOD_TYPE, stringValueAppender);

		APPENDERS.put(Constants.DYNAMIC_INFO, new DynamicImpl("ValueDynamic"));
		APPENDERS.put(Constants.INVOKE_DYNAMIC_INFO, new DynamicImpl("InvokeDynamic"));

		APPENDERS.put(Constants.MODULE, stringValueAppender);
		APPENDERS.put(Constants.PACKAGE, stringValueAppender);
	}
}

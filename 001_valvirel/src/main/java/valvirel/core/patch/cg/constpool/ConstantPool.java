/*
 * Parses a class-file constant pool from a ByteStream into an array of Constant objects indexed by
 * pool index, and serves typed lookups by index. Parsing runs in two phases. First, readConstants
 * walks the entries once: Utf8 and numeric values are stored directly, and each entry that refers
 * to other entries gets a promise plus a queued draft. Then LinkingContext.link replaces every
 * promise once the whole array exists, so forward references resolve. The raw bytes of all entries
 * are kept as one section, so ConstantPoolBuilder can copy them unchanged and append new constants
 * after them.
 */
package valvirel.core.patch.cg.constpool;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;

public final class ConstantPool
{
	/**
	 * Indexed by pool index. Slot 0 is never filled, and the second slot of each long or double
	 * stays null. The length equals the count read from the stream, e.g. 10 for entries at indices
	 * 1..9.
	 */
	private final Constant<?>[]  constants;
	/**
	 * Raw bytes of every entry, from just after the count short to the end of the last entry; the
	 * count itself is not included.
	 */
	private final ByteSequence valuesSection;

	private ConstantPool(Constant<?>[] constants, ByteSequence valuesSection)
	{
		this.constants = constants;
		this.valuesSection = valuesSection;
	}

	public Constant<?> get(int index) throws PoolAccessException
	{
		// Valid indices run from 1 to length - 1, so a count of 5 allows 1..4, and index 0 is
		// always rejected.
		if(index < 1 || index >= constants.length)
		{
			throw new PoolAccessException("Index " + index + " is out of range (1, " + (constants.length - 1) + ")");
		}
		final Constant<?> constant = constants[index];
		if(constant == null)
		{
			// the second slot of a long or double has no constant of its own
			throw new PoolAccessException(
						   "Index " + index + " is not vaild pool index. It references higher part of long or double");
		}
		return constant;
	}

	/**
	 * Returns the decoded value of the entry at index. The unchecked cast relies on the entry's
	 * kind being the requested ConstantKind<T>, which getConstant checks first.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(ConstantKind<T> kind, int index) throws PoolAccessException
	{
		return (T) getConstant(kind, index).getValue();
	}

	@SuppressWarnings("unchecked")
	<T> Constant<T> getConstant(ConstantKind<T> kind, int index) throws PoolAccessException
	{
		final Constant<?> constant = get(index);
		// Kinds are compared by identity, so a lookup matches only when the same ConstantKind
		// instance was used at parse time, such as the shared ones in Constants.
		if(constant.getKind() != kind)
		{
			throw new PoolAccessException("Can't get " + kind.getName() + " at " + index + ", actual constant type is "
																			   + constant.getKind().getName());
		}
		return (Constant<T>) constant;
	}

	/**
	 * Raw access for the builder: there is no range check, and a long or double tail slot yields
	 * null instead of throwing.
	 */
	Constant<?> internalGet(int index)
	{
		return constants[index];
	}

	/**
	 * Returns the array length, which is the count value to write back and is one more than the
	 * highest index.
	 */
	int getUsedSlotsCount()
	{
		return constants.length;
	}

	ByteSequence getValuesSection()
	{
		return valuesSection;
	}

	public static ConstantPool parse(ByteStream err) throws FormatException
	{
		// Marks the pool start so that any failure is reported at the pool's first byte, wrapping
		// the more specific cause.
		final Mark m = err.mark();

		try
		{
			final int size = err.readUShort("pool size");
			// A count of 0 can't be valid because index 0 is reserved; a count of 1 gives an empty
			// pool.
			if(size == 0)
			{
				throw new FormatException(m, "Constant pool could not be empty");
			}

			// Taken after the count so the recorded section holds entries only; the builder writes
			// its own count in front of it.
			final Mark valueSectionMark = err.mark();

			final Constant<?>[] constants = new Constant<?>[size];
			final LinkingContext linkingContext = new LinkingContext(constants);

			readConstants(err, linkingContext);

			// The pool must exist before linking, because drafts resolve their references through
			// its lookup methods.
			final ConstantPool constantPool = new ConstantPool(constants, valueSectionMark.getMarkedBytes());
			linkingContext.link(constantPool);

			return constantPool;
		}
		catch(FormatException e)
		{
			throw new FormatException(m, "Malformed constant pool", e);
		}
	}

	private static void readConstants(ByteStream err, LinkingContext linkingContext) throws FormatException
	{
		final int poolSize = linkingContext.constants.length; // poolSize >= 1

		// Starts at 1 because index 0 is reserved. Long and double entries advance i by one extra
		// step.
		for(int i = 1; i < poolSize; i++)
		{
			// Each stored Utf8 or numeric constant takes its bytes from this mark, so it includes
			// its tag byte along with its payload.
			final Mark lineCursor = err.mark();

			try
			{
				final int tag = err.readUByte("constant tag");

				switch(tag)
				{
				// Utf8 constant
				case 1:
				{
					// Only the length is decoded here; the string is skipped and kept as raw
					// bytes.
					final int byteCount = err.readUShort("utf-8 length");
					err.readBytes("utf-8 string", byteCount);
					linkingContext.constants[i] = new Constant.Utf8(Constants.UTF8, lineCursor.getMarkedBytes());
				}
				break;
				// StringRef constants
				case 8:
					// Reference entries get a promise now and a draft carrying the referenced
					// index; LinkingContext.link later replaces the promise with the real
					// constant.
					linkingContext.constants[i] = Constant.ConstantPromise.make(Constants.STRING);
					linkingContext.stringRefs.add(new ConstantDraft.StringRefDraft(
							lineCursor, i, Constants.STRING, tag, err.readUShort("string value index")
							));
					break;
				case 7:
					linkingContext.constants[i] = Constant.ConstantPromise.make(Constants.CLASS);
					linkingContext.stringRefs.add(new ConstantDraft.StringRefDraft(
							lineCursor, i, Constants.CLASS, tag, err.readUShort("class name index")
							));
					break;
				case 19:
					linkingContext.constants[i] = Constant.ConstantPromise.make(Constants.MODULE);
					linkingContext.stringRefs.add(new ConstantDraft.StringRefDraft(
							lineCursor, i, Constants.MODULE, tag, err.readUShort("name index")
							));
					break;
				case 20:
					linkingContext.constants[i] = Constant.ConstantPromise.make(Constants.PACKAGE);
					linkingContext.stringRefs.add(new ConstantDraft.StringRefDraft(
							lineCursor, i, Constants.PACKAGE, tag, err.readUShort("name index")
							));
					break;
				case 16:
					linkingContext.constants[i] = Constant.ConstantPromise.make(Constants.METHOD_TYPE);
					linkingContext.stringRefs.add(new ConstantDraft.StringRefDraft(
							lineCursor, i, Constants.METHOD_TYPE, tag, err.readUShort("method type descriptor index")
							));
					break;
				// MethodHandle constants
				case 15:
				{
					linkingContext.constants[i] = Constant.ConstantPromise.make(Constants.METHOD_HANDLE);
					final Mark start = err.mark();
					final int refKind = err.readUByte("method handle type");
					// Only reference kinds 1 through 9 are accepted, and the member index is read
					// only after this check passes.
					if(refKind < 1 || 9 < refKind)
					{
						throw new FormatException(start, "Invalid method handle type " + refKind);
					}
					linkingContext.methodHandles.add(new ConstantDraft.MethodHandleDraft(lineCursor, i,
							Constants.METHOD_HANDLE, tag,
							refKind, err.readUShort("method reference index")
							));
					break;
				}
				// MemberReference constants
				case 9:
					linkingContext.constants[i] = Constant.ConstantPromise.make(Constants.FIELD_REF);
					linkingContext.memberRefs.add(new ConstantDraft.MemberReferenceDraft(lineCursor, i,
							Constants.FIELD_REF, tag,
							err.readUShort("class index"), err.readUShort("name and type index")
							));
					break;
				case 10:
					linkingContext.constants[i] = Constant.ConstantPromise.make(Constants.METHOD_REF);
					linkingContext.memberRefs.add(new ConstantDraft.MemberReferenceDraft(lineCursor, i,
							Constants.METHOD_REF, tag,
							err.readUShort("class index"), err.readUShort("name and type index")
							));
					break;
				case 11:
					linkingContext.constants[i] = Constant.ConstantPromise.make(Constants.INTERFACE_METHOD_REF);
					linkingContext.memberRefs.add(new ConstantDraft.MemberReferenceDraft(lineCursor, i,
							Constants.INTERFACE_METHOD_REF, tag,
							err.readUShort("class index"), err.readUShort("name and type index")
							));
					break;
				// DynamicInfo constants
				case 17:
					linkingContext.constants[i] = Constant.ConstantPromise.make(Constants.DYNAMIC_INFO);
					linkingContext.dynamicInfoDrafts.add(new ConstantDraft.DynamicInfoDraft(lineCursor, i,
							Constants.DYNAMIC_INFO,
							err.readUShort("bootstrap method index"), err.readUShort("descriptor index")
							));
					break;
				case 18:
					linkingContext.constants[i] = Constant.ConstantPromise.make(Constants.INVOKE_DYNAMIC_INFO);
					linkingContext.dynamicInfoDrafts.add(new ConstantDraft.DynamicInfoDraft(lineCursor, i,
							Constants.INVOKE_DYNAMIC_INFO, err.readUShort("bootstrap method index"),
							err.readUShort("descriptor index")
							));
					break;
				// NameAndType constant
				case 12:
					linkingContext.constants[i] = Constant.ConstantPromise.make(Constants.NAME_AND_TYPE);
					linkingContext.nameAndTypeRefs.add(new ConstantDraft.NameAndTypeDraft(lineCursor, i,
							Constants.NAME_AND_TYPE, tag,
							err.readUShort("name index"), err.readUShort("descriptor index")
							));
					break;
				// Values
				case 3:
					// Numeric values are stored undecoded; the last argument is the number of pool
					// slots the entry occupies.
					err.readBytes("int value", 4);
					linkingContext.constants[i] = new Constant.PrimitiveConstant(
							Constants.INTEGER, lineCursor.getMarkedBytes(), 1
					);
					break;
				case 5:
					// A long occupies slots i and i+1, so it can't start in the final slot. With a
					// count of 5, a long at index 4 would need index 5.
					if(i == poolSize - 1)
					{
						throw new FormatException(lineCursor, "Tail of the long value is outside of the pool");
					}
					err.readBytes("long value", 8);
					// The post-increment stores the constant at i and leaves i+1 null; the loop's
					// own increment then moves on to i+2.
					linkingContext.constants[i++] = new Constant.PrimitiveConstant(
							Constants.LONG, lineCursor.getMarkedBytes(), 2
					);
					break;
				case 4:
					err.readBytes("float value", 4);
					linkingContext.constants[i] = new Constant.PrimitiveConstant(
							Constants.FLOAT, lineCursor.getMarkedBytes(), 1
					);
					break;
				case 6:
					if(i == poolSize - 1)
					{
						throw new FormatException(lineCursor, "Tail of the double value is outside of the pool");
					}
					err.readBytes("double value", 8);
					linkingContext.constants[i++] = new Constant.PrimitiveConstant(
							Constants.DOUBLE, lineCursor.getMarkedBytes(), 2
					);
					break;
				default:
					throw new FormatException(lineCursor, "Invalid constant tag " + tag);
				}
			}
			catch(FormatException e)
			{
				// Wraps every per-entry failure with its index, inside the pool-level wrapper
				// added by parse.
				throw new FormatException(lineCursor, "Invalid constants at index " + i, e);
			}
		}
	}
}

/*
 * Collects constants to add to an existing parsed pool and serializes the combined pool as bytes.
 * The original entries are copied verbatim and new ones are appended, each taking the next free
 * index. An index is reused when an equal constant is already present, whether in the original
 * pool or among the added ones.
 */
package valvirel.core.patch.cg.constpool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.patch.cg.bytes.ByteArrayWriter;
import valvirel.core.patch.cg.bytes.Bytes;

public final class ConstantPoolBuilder implements Bytes
{
	private static final int MAX_UNSIGNED_SHORT_VALUE = 0xFFFF;

	private final ConstantPool originalPool;

	private final Map<Constant<?>, Integer> constantIndices = new HashMap<>();
	private final List<Constant<?>> addedConstants          = new ArrayList<>();

	private int slotCount;
	private int totalBytes;

	ConstantPoolBuilder(ConstantPool originalPool)
	{
		this.originalPool = originalPool;
		// Two bytes for the count short plus the original entry bytes; each added constant then
		// adds its own representation size.
		this.totalBytes = 2 + originalPool.getValuesSection().getByteCount();

		// slotCount starts at the original count, which is also the first free index.
		final int constantCount = slotCount = originalPool.getUsedSlotsCount();
		for(int i = 1; i < constantCount; i++)
		{
			final Constant<?> constant = originalPool.internalGet(i);
			if(constant != null)
			{
				constantIndices.put(constant, i);
			}
		}
	}

	/**
	 * Dependencies are registered first, so they get lower indices and are written before the
	 * constant. For example, with a count of 10, adding an int gives index 10 and count 11, and a
	 * long then gets index 11 and count 13.
	 */
	public int addIfNotExistsAndGetIndex(Constant<?> placer) throws PoolAccessException
	{
		final Integer index = constantIndices.get(placer);
		if(index != null)
		{
			return index;
		}

		// dependencies are added before the constant itself
		placer.putDependenciesIntoBuilder(this);

		final int requiredSlotCount = placer.getRequiredSlotCount();
		// Keeps the count that copyTo writes within an unsigned short.
		if(slotCount + requiredSlotCount > MAX_UNSIGNED_SHORT_VALUE)
		{
			throw new PoolAccessException("Can't allocate additional " + requiredSlotCount
											+ " slots in the pool of size " + slotCount);
		}

		final int newIndex = slotCount;
		constantIndices.put(placer, newIndex);
		addedConstants.add(placer);
		slotCount += requiredSlotCount;
		totalBytes += placer.getRepresentationByteCount();
		return newIndex;
	}

	@Override
	public int getByteCount()
	{
		return totalBytes;
	}

	@Override
	public void copyTo(byte[] arr, int offset)
	{
		final ByteArrayWriter w = new ByteArrayWriter(arr, offset, getByteCount());
		w.writeShort(slotCount);
		w.writeBytes(originalPool.getValuesSection());
		for(Constant<?> constant : addedConstants)
		{
			constant.writeTo(w, this);
		}
		w.verifyFilled();
	}

	/**
	 * Expects the constant to be registered already; for an unknown constant the unboxing of the
	 * missing value throws.
	 */
	int getIndexInternal(Constant<?> placer)
	{
		return constantIndices.get(placer);
	}

	public static ConstantPoolBuilder createFor(ConstantPool pool)
	{
		return new ConstantPoolBuilder(pool);
	}
}

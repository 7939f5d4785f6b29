/*
 * Chooses, for one class file, at most one patch variant per method from the candidate class
 * patches, then supplies the rewritten method attributes when the class is rebuilt. Callers add
 * every candidate with addPatch, which matches each method patch to a method by name and
 * descriptor and to a variant by the class checksum. Later additions for a method replace earlier
 * ones. reportEffectivePatches then announces the final picks, and patch, as the MethodPatcher
 * callback, fills constant pool references into the chosen variant. Every decision is reported to
 * the sensor.
 */
package valvirel.core.patch.cg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.classfile.Attributes;
import valvirel.core.patch.cg.classfile.ClassFile;
import valvirel.core.patch.cg.classfile.Method;
import valvirel.core.patch.cg.classfile.MethodPatcher;
import valvirel.core.patch.cg.constpool.Constant;
import valvirel.core.patch.cg.constpool.ConstantPoolBuilder;
import valvirel.core.patch.cg.constpool.PoolAccessException;
import valvirel.core.patch.cg.patchfile.ClassPatch;
import valvirel.core.patch.cg.patchfile.MethodPatchInfo;
import valvirel.core.patch.cg.patchfile.MethodPatchVariant;

final class MethodPatchSelector
	implements MethodPatcher
{
	private final String classSlashName;
	private final ClassFile classFile;
	private final int classChecksum;
	private final CombinedPatchSensor sensor;
	/**
	 * At most one entry per target method, since select updates an existing entry instead of
	 * adding a second.
	 */
	private final Collection<PatchSelection> chosenPatches = new ArrayList<>();

	MethodPatchSelector(
		String classSlashName,
		ClassFile classFile,
		int classFileChecksum,
		CombinedPatchSensor sensor
	)
	{
		this.classSlashName = classSlashName;
		this.classFile = classFile;
		this.classChecksum = classFileChecksum;
		this.sensor = sensor;
	}

	void
	addPatch(String patchName,ClassPatch cp)
	{
		for(MethodPatchInfo mpi: cp.getMethodPatches())
			addMethodPatch(patchName,mpi);
	}

	/**
	 * Reads the current selections, so it belongs after the last addPatch call; earlier, it would
	 * report choices that later patches may still replace.
	 */
	void
	reportEffectivePatches()
	{
		for(PatchSelection ps: chosenPatches) {
			sensor.patchSelected(
				classSlashName,classFile,ps.targetMethod,ps.chosenPatchName
			);
		}

		if(noApplicablePatches()) {
			sensor.noApplicablePatchesFound(
				classSlashName,classFile
			);
		}
	}

	boolean
	noApplicablePatches()
	{
		return chosenPatches.isEmpty();
	}

	@Override
	public Bytes
	patch(
		String methodName,
		String methodDescriptor,
		Attributes attributes,
		ConstantPoolBuilder poolBuilder
	)
		throws PoolAccessException
	{
		PatchSelection ps = findSelection(methodName,methodDescriptor);
		return ps != null ?
			applyPatchVariant(ps.chosenPatchData,poolBuilder) : null;
	}

	private void
	addMethodPatch(String patchName,MethodPatchInfo mpi)
	{
		Method tgt = findTargetMethod(mpi);
		if(tgt == null) {
			sensor.targetMethodNotFound(
				classSlashName,classFile,patchName,mpi
			);
		} else {
			MethodPatchVariant mpv = getPatchVariant(mpi);
			if(mpv == null) {
				sensor.noCompatiblePatch(
					classSlashName,classFile,classChecksum,patchName,mpi
				);
			} else {
				select(patchName,tgt,mpv);
			}
		}
	}

	private Method
	findTargetMethod(MethodPatchInfo mpi)
	{
		for(Method m: classFile.getMethods().getMethods()) {
			if(m.getName().equals(mpi.getName()) &&
				m.getDescriptor().equals(mpi.getDescriptor())) return m;
		}

		return null;
	}

	private MethodPatchVariant
	getPatchVariant(MethodPatchInfo mpi)
	{
		MethodPatchVariant catchAll = null;
		for(MethodPatchVariant mpv: mpi.getPatchVariants()) {
			// A variant with no checksums applies to any class, but only as a fallback. With
			// variants A{0x1111}, B{} and C{0x2222}, checksum 0x2222 gives C even though B comes
			// first, while 0x3333 gives B. If several fallbacks exist, the last one wins.
			if(mpv.getChecksums().length == 0) {
				catchAll = mpv;
			} else {
				if(mpv.applicableToChecksum(classChecksum))
					return mpv;
			}
		}

		return catchAll;
	}

	private void
	select(String patchName,Method m,MethodPatchVariant p)
	{
		PatchSelection prev = findSelection(m);
		if(prev == null) {
			sensor.patchObserved(classSlashName,classFile,m,patchName);

			PatchSelection newSelection = new PatchSelection(
				m,patchName,p
			);

			chosenPatches.add(newSelection);
		} else {
			sensor.patchSuppressed(
				classSlashName,classFile,m,
				prev.chosenPatchName,patchName
			);

			// Updated in place, so the method keeps its first position in chosenPatches and in the
			// report order.
			prev.chosenPatchName = patchName;
			prev.chosenPatchData = p;
		}
	}

	private PatchSelection
	findSelection(Method m)
	{
		for(PatchSelection ps: chosenPatches) {
			if(ps.targetMethod == m) return ps;
		}

		return null;
	}

	private PatchSelection
	findSelection(String methodName,String methodDescriptor)
	{
		for(PatchSelection ps: chosenPatches) {
			if(ps.targetMethod.getName().equals(methodName) &&
				ps.targetMethod.getDescriptor().equals(methodDescriptor))
					return ps;
		}

		return null;
	}

	private Bytes
	applyPatchVariant(
		MethodPatchVariant selected,ConstantPoolBuilder poolBuilder
	)
		throws PoolAccessException
	{
		byte[] attributesBytes = attributesBlobAsBytes(selected);
		int[] relocations = selected.getRelocations();
		List<Constant<?>> constants = selected.getRelocatedConstanst();
		// relocations[i] is the byte offset where the pool index of constants.get(i) goes, so
		// constants needs at least as many entries; each constant is added to the pool unless
		// already present.
		for(int i = 0;i < relocations.length;i++) {
			int poolIndex = poolBuilder.addIfNotExistsAndGetIndex(
				constants.get(i)
			);

			int relocation = relocations[i];
			// Written as a big-endian two-byte index: pool index 0x0123 puts 0x01 at the offset
			// and 0x23 after it; each offset must leave room for both bytes.
			attributesBytes[relocation + 0] = (byte)(poolIndex >> 8);
			attributesBytes[relocation + 1] = (byte)(poolIndex);
		}

		return new ByteSequence(attributesBytes);
	}

	private static byte[]
	attributesBlobAsBytes(MethodPatchVariant mpv)
	{
		// A fresh copy per call, so relocation writes never change the variant's stored blob and
		// each class's pool indices are written over the unmodified bytes.
		byte[] bytes = new byte[mpv.getAttributesBlob().getByteCount()];
		mpv.getAttributesBlob().copyTo(bytes,0);
		return bytes;
	}

	static final class PatchSelection
	{
		private final Method targetMethod;
		private String chosenPatchName;
		private MethodPatchVariant chosenPatchData;

		PatchSelection(
			Method targetMethod,
			String chosenPatchName,
			MethodPatchVariant chosenPatchData
		)
		{
			this.targetMethod = targetMethod;
			this.chosenPatchName = chosenPatchName;
			this.chosenPatchData = chosenPatchData;
		}
	}
}

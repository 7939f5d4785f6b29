/*
 * Rewrites the bytes of a loading class using the patches registered for its name. The patches are
 * grouped once by target class, and each group is sorted by ascending priority. For a requested
 * class, the bytes are parsed and a Murmur3 checksum is computed over a canonical text form of the
 * class. A MethodPatchSelector then chooses which patches apply, and a patched class file is
 * serialized. Every path that leaves the class unchanged returns null, which a
 * ClassFileTransformer treats as keeping the original bytes. Each outcome is reported to the
 * sensor.
 */
package valvirel.core.patch.cg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.checksum.CanonicalText;
import valvirel.core.patch.cg.checksum.Murmur3TextConsumer;
import valvirel.core.patch.cg.classfile.ClassFile;
import valvirel.core.patch.cg.classfile.WriteOnlyPatchedClassFile;
import valvirel.core.patch.cg.constpool.PoolAccessException;
import valvirel.core.patch.cg.patchfile.PatchDescription;

/**
 * Transforms the bytes of specific class files according to the patches registered for their class names.
 */
final class ClassBytesTransformer {
    /**
     * Orders by patch priority alone, so priorities 5 and 2 sort as 2 then 5. Equal priorities
     * compare as 0, and because Collections.sort is stable, such patches keep the order in which
     * the Iterable supplied them.
     */
    private static final Comparator<PatchDescription> PATCH_PRIORITY_COMPARATOR =
            new Comparator<PatchDescription>() {
                @Override
                public int compare(PatchDescription description, PatchDescription otherDescription) {
                    if (description.getPatchBody().getPatchPriority() < otherDescription.getPatchBody().getPatchPriority()) {
                        return -1;
                    } else if (description.getPatchBody().getPatchPriority() > otherDescription.getPatchBody().getPatchPriority()) {
                        return 1;
                    }

                    return 0;
                }
            };

    /**
     * The grouping and sorting are done once here, so later lookups during class loading need only
     * a single map get.
     */
    static ClassBytesTransformer create(Iterable<PatchDescription> patches, CombinedPatchSensor patchSensor) {
        final Map<String, List<PatchDescription>> resortedPatches = sortAndOrganizePatches(patches);
        return new ClassBytesTransformer(resortedPatches, patchSensor);
    }

    private final CombinedPatchSensor patchSensor;
    private final Map<String, List<PatchDescription>> patches;

    private ClassBytesTransformer(Map<String, List<PatchDescription>> patches, CombinedPatchSensor patchSensor) {
        this.patches = patches;
        this.patchSensor = patchSensor;
    }

    /**
     * The lookup uses className exactly as given, so patch target names must use the same
     * slash-separated form that the JVM passes in.
     */
    public byte[] transfrom(String className, byte[] classbuffer) {
        final List<PatchDescription> classPatches = patches.get(className);

        // A class with no registered patches is reported and left unchanged by returning null.
        if (classPatches == null || classPatches.isEmpty()) {
            patchSensor.noPatchesFound(className);
            return null;
        }

        final ClassFile classFile;
        final int byteChecksum;
        try {
            // A FormatException from parsing or from building the checksum text leads to the same
            // invalidClassFile report and a null result.
            classFile = ClassFile.read(new ByteSequence(classbuffer, className));
            byteChecksum = calculateChecksum(classFile);
        } catch (FormatException e) {
            patchSensor.invalidClassFile(className, classbuffer, e);
            return null;
        }

        final MethodPatchSelector patchSelector =
                new MethodPatchSelector(className, classFile, byteChecksum, patchSensor);

        // Patches are handed to the selector in sorted order, lowest priority value first.
        for (PatchDescription patchDescription : classPatches) {
            patchSelector.addPatch(patchDescription.getName(),
                    patchDescription.getPatchBody());
        }

        patchSelector.reportEffectivePatches();

        // Even when patches exist for the class, none may match its methods or checksum; the class
        // then keeps its original bytes.
        if (patchSelector.noApplicablePatches()) {
            return null;
        }

        final Bytes classBytes;
        try {
            // Serializing can fail on constant pool access; that case is reported and the class
            // stays unchanged.
            classBytes = WriteOnlyPatchedClassFile.from(classFile, patchSelector);
        } catch (PoolAccessException e) {
            patchSensor.patchFailureDueToConstantPool(className, classFile, e);
            return null;
        }

        // The result is copied into an array of exactly getByteCount() bytes, so the JVM receives
        // no trailing padding.
        final byte[] newClassBuffer = new byte[classBytes.getByteCount()];
        classBytes.copyTo(newClassBuffer, 0);
        patchSensor.classPatched(className, classbuffer, newClassBuffer);
        return newClassBuffer;
    }

    /**
     * Returns true whenever the map has an entry for the name. transfrom can still return null for
     * such a class if none of its patches apply.
     */
    boolean canTransform(String className) {
        return patches.containsKey(className);
    }

    private int calculateChecksum(ClassFile classFile) throws FormatException {
        final Murmur3TextConsumer textConsumer = new Murmur3TextConsumer();
        CanonicalText.createText(classFile, textConsumer);
        return textConsumer.finish();
    }

    /**
     * Builds one list per target class on its first occurrence, so every list in the map holds at
     * least one patch.
     */
    private static Map<String, List<PatchDescription>> sortAndOrganizePatches(Iterable<PatchDescription> patches) {
        final Map<String, List<PatchDescription>> patchesByTargetName = new HashMap<String, List<PatchDescription>>();

        for (PatchDescription patchDescription : patches) {
            final String targetClassName = patchDescription.getPatchBody().getTargetClass();
            List<PatchDescription> classPatches = patchesByTargetName.get(targetClassName);

            if (classPatches == null) {
                classPatches = new ArrayList<PatchDescription>();
                patchesByTargetName.put(targetClassName, classPatches);
            }

            classPatches.add(patchDescription);
        }

        for (List<PatchDescription> classPatches : patchesByTargetName.values()) {
            // Lower patch priority values come first
            Collections.sort(classPatches, PATCH_PRIORITY_COMPARATOR);
        }

        return patchesByTargetName;
    }
}

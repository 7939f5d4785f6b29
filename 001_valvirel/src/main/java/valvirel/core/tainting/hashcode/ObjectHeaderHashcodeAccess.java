package valvirel.core.tainting.hashcode;

import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.env.JREInfo;
import valvirel.core.utils.UnsafeUtils;

/**
 * Handles the access to the different object header formats that exists in each compiled JRE.
 * This class provides a mask that can be used to check for the existence of an IHC on an object:
 *     boolean hasIHC = ( ObjectHeaderHashcodeAccess.hashCodeMask & UnsafeUtils.getLong(javaObject, 0) ) != 0
 * This approach avoids to do a costly call to System.identityHashCode(javaObject)
 */
@SuppressWarnings("WeakerAccess")
public final class ObjectHeaderHashcodeAccess {



    /**
     * Known mask of the object header bits holding the identity hashcode on OpenJDK/Oracle with a 32 bit address size.
     */
    private static final long OPENJDK_HASH_CODE_MASK_32BIT = 0xFFFFFF80L;
    /**
     * Known mask of the object header bits holding the identity hashcode on OpenJDK/Oracle with a 64 bit address size.
     */
    static final long OPENJDK_HASH_CODE_MASK_64BIT = 0x7FFFFFFF00L;


    /**
     * Mask used when no hashcode mask is known (ie: JRockit or IBM, or detection failed or disabled).
     */
    static final long NO_HASH_CODE_MASK = 0;
    /**
     * Cleared from any detected mask so that a change of this lock bit while probing is not
     * mistaken for hashcode bits.
     */
    private static final long BIASED_LOCK_BIT_MASK = 0x4;


    /**
     * Mask used to check if an object in the Java Heap already has an Identity hashcode. Objects located in the java heap
     * get bits of their header set after a call to System.identityHashcode() was made on that object.
     * If an object holds an hashcode, then ( ObjectHeaderHashcodeAccess.hashCodeMask & UnsafeUtils.getLong(javaObject, 0) ) != 0
     * This approach avoids to do a costly call to System.identityHashCode(javaObject)
     * A detected mask never contains the BIASED_LOCK_BIT_MASK bit.
     */
    public static long hashCodeMask;


    /**
     * Must run before hasIdentityHashcode. Until then hashCodeMask keeps its default of 0, which
     * counts as no mask, so every non-null object is reported as hashed.
     */
    public static void initialize(JREInfo jreInfo, FixedOptionValue<Boolean> enableObjectHashcodeDetectionOption){
        hashCodeMask = selectHashcodeMask(jreInfo, UnsafeUtils.addressSize(), enableObjectHashcodeDetectionOption.getValue()  );
    }

    /**
     * heapWordSize comes from UnsafeUtils.addressSize(). JRockit and IBM always get no mask, and
     * runtime detection runs only for unknown vendors and only when enabled.
     */
    static long selectHashcodeMask(JREInfo jreInfo, int heapWordSize, boolean enableObjectHashcodeDetection){

            long mask;

            if ( jreInfo.isOpenJDK() || jreInfo.isOracle() ) {

                mask = selectMaskBasedOnWordSize(heapWordSize);

            } else if ( jreInfo.isJRockit() || jreInfo.isIBM() ) {

                return NO_HASH_CODE_MASK;

            } else {
                // Unknown vendor: detect the mask at runtime, if enabled.
                mask = enableObjectHashcodeDetection ? detectHashCodeMask() : NO_HASH_CODE_MASK;

            }

        return mask;
    }

    private static long selectMaskBasedOnWordSize(final int heapWordSize) {
        long mask;
        // Only 4 and 8 byte address sizes have a known mask; any other size yields no mask.
        switch (heapWordSize) {
            case 4:
                mask = OPENJDK_HASH_CODE_MASK_32BIT;
                break;
            case 8:
                mask = OPENJDK_HASH_CODE_MASK_64BIT;
                break;
            default:
                mask = NO_HASH_CODE_MASK;
                break;
        }

        return mask;
    }

    /**
     * False whenever no mask was selected, including before initialize runs.
     */
    public static boolean wasInitializationSuccessful(){
        return hashCodeMask != NO_HASH_CODE_MASK;
    }

    static long detectHashCodeMask(){

        // A union that missed any hash bit, or caught an extra header bit, differs from the known
        // mask and so yields no mask rather than a partial one.
        long detectedMask = computeHashCodeMask();

        // Only the known 64 bit mask is accepted as a detection result
        return detectedMask == OPENJDK_HASH_CODE_MASK_64BIT ? OPENJDK_HASH_CODE_MASK_64BIT : NO_HASH_CODE_MASK;
    }

    private static long computeHashCodeMask() {
        long safeMask = 0;
        long maskCandidate;
        // A single probe only shows hash bits that differ from the header's prior value, so a hash
        // bit that happens to be 0 goes unseen. OR-ing 100 fresh objects collects every hash bit.
        for (int i = 0; i < 100; i++) {
            maskCandidate = extractBitsChangedByIdentityHashcode();
            safeMask |= maskCandidate;
        }

        return ( safeMask & ~BIASED_LOCK_BIT_MASK);
    }

    /**
     * Analyzes the bits that has been modified in the first 8 bytes of an object
     * before and after a call to System.identityHashcode
     */
    private static long extractBitsChangedByIdentityHashcode(){

        Object valueHolder = new Object();
        // Read before identityHashCode so that the XOR below keeps exactly the bits the call
        // changed.
        final long valueHolderFirstEightBytesBeforeIHC = UnsafeUtils.getLong(valueHolder, 0);

        // It is important to make that call as it will modify the object in memory
        // changing the value at the position 0 (ie the object's header).
        System.identityHashCode(valueHolder);
        final long firstEightBytesOfValueHolder = UnsafeUtils.getLong(valueHolder, 0);

        final long changedBitsByIHC_XOR = valueHolderFirstEightBytesBeforeIHC ^ firstEightBytesOfValueHolder;

        return changedBitsByIHC_XOR;
    }



    /**
     * We check if an object has an identity hash code.
     * If no IHC mask is known, every non-null object is assumed to have one.
     */
    static boolean hasIdentityHashcode(final Object target){

        if ( target == null){
            return false;
        }

        // Read the static field once so the NO_HASH_CODE_MASK check and the masking use the same
        // value.
        final long hashCodeMask = ObjectHeaderHashcodeAccess.hashCodeMask;

        if ( hashCodeMask == NO_HASH_CODE_MASK ){
            // we assume the object does have an IHC and we don't need to check it.
            return true;
        } else {

            // The first 8 bytes are the header; any set bit under the mask means a hash is stored.
            // For example, a header of 0x100 under the 64 bit mask gives 0x100, which is nonzero.
            final long targetHashCode = UnsafeUtils.getLong(target, 0);
            final long registersObjectHashCode = (hashCodeMask & targetHashCode);

            final boolean objectHasIHC = ( registersObjectHashCode != 0);

            return objectHasIHC;

        }

    }

}

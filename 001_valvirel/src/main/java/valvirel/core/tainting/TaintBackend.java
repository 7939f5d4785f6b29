/*
 * Implements the tainting service as a guarding layer over a TaintStore. Each call rejects null
 * targets and caps taint arrays at maxTaintDataLength before handing the work to the store, while
 * enable and disable calls go to the TaintSwitch. Strings are always tagged on a fresh copy made
 * with new String, so the caller's instance does not receive taint here. Whether already-hashed
 * strings may be tagged is settled once in the constructor and consulted only by the deprecated
 * in-place setter; every other String write passes true to the store.
 */
package valvirel.core.tainting;

import java.util.Arrays;
import java.util.EnumSet;

import valvirel.core.env.JREInfo;
import valvirel.core.utils.StringInternals;
import valvirel.core.utils.UnsafeUtils;

final class TaintBackend implements TaintingService {

    /**
     * Holds all taint; every read and write in this class reaches it only after the null and
     * length checks.
     */
    private final TaintStore taintStore;

    /**
     * Fixed at construction by figureOutIfCanTaintHashedString; when false, setTaintDataDeprecated
     * refuses strings whose hash is already cached.
     */
    private final boolean canTaintHashedStrings;

    /**
     * Upper bound on taint entries for one object. Larger arrays for strings and builders are
     * replaced by null rather than truncated, and char or byte arrays longer than this are left
     * untouched.
     */
    private final int maxTaintDataLength;

    private final TaintSwitch taintSwitchImpl;

    /**
     * True only on OpenJDK or Oracle runtimes; consulted only when the store's
     * isStringHashcodeTainted returns true and no override was given.
     */
    static boolean jvmSupportsTaintedHashcodes(JREInfo jreInfo) {
        return jreInfo.isOpenJDK() || jreInfo.isOracle();
    }

    TaintBackend(TaintStore taintStore,
                 Boolean canTaintHashedOverride,
                 TaintSwitch taintSwitchImpl,
                 int maxTaintDataLength) {
        this.taintStore = taintStore;
        this.canTaintHashedStrings = figureOutIfCanTaintHashedString(canTaintHashedOverride, taintStore);
        this.taintSwitchImpl = taintSwitchImpl;
        this.maxTaintDataLength = maxTaintDataLength;
    }

    @Override
    public boolean isTaintSourceEnabled(TaintSource taintSource) {
        return taintSwitchImpl.isTaintSourceEnabled(taintSource);
    }

    @Override
    public boolean isTaintingEnabled() {
        return taintSwitchImpl.isTaintingEnabled();
    }

    /**
     * Enabling and disabling are passed unchanged to the TaintSwitch; this class keeps no switch
     * state of its own.
     */
    @Override
    public void setTaintingEnabled(EnumSet<TaintSource> taintSources) {
        taintSwitchImpl.setTaintingEnabled(taintSources);
    }

    @Override
    public synchronized void setTaintingDisabled(EnumSet<TaintSource> taintSources) {
        taintSwitchImpl.setTaintingDisabled(taintSources);
    }

    /**
     * Decides in three steps. An explicit override wins. A store whose isStringHashcodeTainted is
     * false allows hashed strings outright. Otherwise the host JVM vendor decides. Example:
     * override null, store tainting hash codes, host OpenJDK gives true.
     */
    private boolean figureOutIfCanTaintHashedString(Boolean canTaintHashedOverride, TaintStore taintStore) {
        if (canTaintHashedOverride != null) {
            return canTaintHashedOverride;
        }
        if (!taintStore.isStringHashcodeTainted()) {
            return true;
        }
        JREInfo jreInfo = JREInfo.getHostInfo();
        return jvmSupportsTaintedHashcodes(jreInfo);
    }

    @Override
    public boolean isTainted(String str) {
        // A null reference counts as untainted, so isTainted(null) is false and isNotTainted(null)
        // is true for every overload in this class.
        return str != null && taintStore.isTainted(str);
    }

    @Override
    public boolean isTainted(StringBuilder sb) {
        return sb != null && taintStore.isTainted(sb);
    }

    @Override
    public boolean isTainted(StringBuffer sb) {
        return sb != null && taintStore.isTainted(sb);
    }

    @Override
    public boolean isNotTainted(String str) {
        return str == null || !taintStore.isTainted(str);
    }

    @Override
    public boolean isNotTainted(StringBuilder sb) {
        return sb == null || !taintStore.isTainted(sb);
    }

    @Override
    public boolean isNotTainted(StringBuffer sb) {
        return sb == null || !taintStore.isTainted(sb);
    }

    /**
     * Oversized arrays become null instead of being shortened, so the target gets no taint at all.
     * Example: with a limit of 1000, a 1200-entry array yields null and a 1000-entry array passes
     * through unchanged.
     */
    private TaintData[] checkTaintDataSize(TaintData[] taintData) {
        if (taintData != null && taintData.length > maxTaintDataLength) {
            return null;
        }
        else {
            return taintData;
        }
    }

    /**
     * Reads the String's cached hash field directly at STRING_HASH_OFFSET. A nonzero field on a
     * string the store already tracks as tainted is not counted as hashed. A zero field means
     * either not yet hashed or a string whose real hash is zero, which leaves the field at zero
     * even after hashing; the real hash is computed so the second case is reported as hashed.
     */
    private boolean isStringHashed(String str) {
        boolean hasHashcode = UnsafeUtils.getInt(str, StringInternals.STRING_HASH_OFFSET) != 0;
        if (hasHashcode) {
            return !taintStore.isTainted(str);
        }

        int realHashcode = HashcodeHelper.computeHashCode(str);
        return realHashcode == 0;
    }

    @Override
    public void clearTaintData(String str) {
        // Only strings that currently carry taint are touched; null taint goes to the store with
        // canTaintHashed set to true, whatever the hashed-string setting is.
        if (isTainted(str)) {
            setTaintDataUnsafe(str, null, true);
        }
    }

    @Override
    public String newTaintedString(String str, TaintData taintData) {
        if (str != null) {
            // The copy gets the tag, so the caller's String keeps whatever taint it already had.
            str = new String(str);
            if (taintData != null) {
                int len = str.length();
                // Strings longer than the limit come back as an untainted copy. Example: a
                // 3-character string gets a 3-entry array whose every slot holds the same
                // taintData reference.
                if (len <= maxTaintDataLength) {
                    TaintData taintDatas[] = new TaintData[len];
                    Arrays.fill(taintDatas, taintData);
                    setTaintDataUnsafe(str, taintDatas, true);
                }
            }
        }

        return str;
    }

    @Override
    public String newTaintedString(char[] str, TaintData[] taintData) {
        if (str != null) {
            // Covers the whole array; a null array yields null rather than an exception.
            return newTaintedString(str, 0, str.length, taintData);
        }

        return null;
    }

    @Override
    public String newTaintedString(char[] buffer,
                                   int offset,
                                   int len,
                                   TaintData[] taintData) {
        String str = null;
        if (buffer != null) {
            // The String constructor checks offset and len against the buffer and throws before
            // any taint is applied. The taint array is not resized to len, so its length reaches
            // the store as given.
            str = new String(buffer, offset, len);
            taintData = checkTaintDataSize(taintData);
            if (taintData != null) {
                setTaintDataUnsafe(str, taintData, true);
            }
        }
        return str;
    }

    @Override
    public String newTaintedString(String str, TaintData[] taintData) {
        if (str != null) {
            str = new String(str);
            taintData = checkTaintDataSize(taintData);
            if (taintData != null) {
                setTaintDataUnsafe(str, taintData, true);
            }
        }
        return str;
    }

    /**
     * Single path for every String write in this class, so the canTaintHashed argument is the only
     * place the hashed-string rule reaches the store.
     */
    private void setTaintDataUnsafe(String str, TaintData[] taintData, boolean canTaintHashed) {
        taintStore.setTaintData(str, taintData, canTaintHashed);
    }

    @Override
    @Deprecated
    public void setTaintDataDeprecated(String str, TaintData[] taintData) {
        if (str != null) {
            // Unlike the newTaintedString methods this tags str in place, so a string with a
            // cached hash is skipped unless hashed strings are allowed. An oversized array still
            // reaches the store, as null.
            if (canTaintHashedStrings || !isStringHashed(str)) {
                taintData = checkTaintDataSize(taintData);
                setTaintDataUnsafe(str, taintData, canTaintHashedStrings);
            }
        }
    }

    @Override
    public void setTaintData(StringBuilder sb, TaintData[] taintData) {
        if (sb != null) {
            // Unlike the String paths, a null array left by the size check is still passed on to
            // the store.
            taintData = checkTaintDataSize(taintData);
            taintStore.setTaintData(sb, taintData);
        }
    }

    @Override
    public void updateTaintData(
            StringBuilder expected,
            TaintData[] expectedTaintData,
            TaintData[] newTaintData) {
        if (expected != null) {
            // Only the new array is size-checked; expectedTaintData goes to the store exactly as
            // given.
            newTaintData = checkTaintDataSize(newTaintData);
            taintStore.updateTaintData(
                    expected,
                    expectedTaintData,
                    newTaintData);
        }
    }

    @Override
    public void setTaintData(StringBuffer sb, TaintData[] taintData) {
        if (sb != null) {
            taintData = checkTaintDataSize(taintData);
            taintStore.setTaintData(sb, taintData);
        }
    }

    @Override
    public void updateTaintData(
            StringBuffer expected,
            TaintData[] expectedTaintData,
            TaintData[] newTaintData) {
        if (expected != null) {
            // Same contract as the StringBuilder overload: only newTaintData is capped.
            newTaintData = checkTaintDataSize(newTaintData);
            taintStore.updateTaintData(
                    expected,
                    expectedTaintData,
                    newTaintData);
        }
    }

    @Override
    public TaintData[] getTaintData(String str) {
        if (str != null) {
            return taintStore.getTaintData(str);
        }
        return null;
    }

    @Override
    public TaintData[] getTaintData(StringBuilder sb) {
        if (sb != null) {
            return taintStore.getTaintData(sb);
        }
        return null;
    }

    @Override
    public TaintData[] getTaintData(StringBuffer sb) {
        if (sb != null) {
            return taintStore.getTaintData(sb);
        }
        return null;
    }

    @Override
    public TaintData[] getTaintData(char[] literalString) {
        if (literalString != null) {
            return taintStore.getTaintData(literalString);
        }

        return null;
    }

    @Override
    public void setTaintData(char[] literalString, TaintData[] taintData) {
        // An array longer than the limit is skipped entirely. A taint array of the wrong length is
        // resized with copyOf, which cuts extra entries and fills missing ones with null. Example:
        // a 4-char literal with a 6-entry array keeps entries 0 to 3; with a 2-entry array,
        // entries 2 and 3 become null.
        if (literalString != null &&
                literalString.length <= maxTaintDataLength) {
            if (taintData != null && literalString.length != taintData.length) {
                taintData = Arrays.copyOf(taintData, literalString.length);
            }
            taintStore.setTaintData(literalString, taintData);
        }
    }

    @Override
    public void setTaintData(char[] literalString, int offset, int length, TaintData taintData) {
        if (literalString != null &&
                literalString.length <= maxTaintDataLength) {
            // Expands the single TaintData into length identical entries and writes them from
            // offset onward; a negative length throws NegativeArraySizeException here, before the
            // store is reached.
            TaintData taintDataArray[] = new TaintData[length];
            Arrays.fill(taintDataArray, taintData);
            taintStore.updateTaintData(literalString, offset, taintDataArray, 0, length);
        }
    }

    @Override
    public void updateTaintData(
            char[] literalString,
            int literalStringOffset,
            TaintData[] taintData,
            int taintDataOffset,
            int length) {
        // Range arguments go to the store unchecked; only the overall array length is capped here.
        if (literalString != null &&
                literalString.length <= maxTaintDataLength) {
            taintStore.updateTaintData(
                    literalString,
                    literalStringOffset,
                    taintData,
                    taintDataOffset,
                    length);
        }
    }

    @Override
    public boolean isTainted(char[] literalString) {
        if (literalString != null) {
            return taintStore.isTainted(literalString);
        }

        return false;
    }

    @Override
    public boolean isNotTainted(char[] literalString) {
        return !isTainted(literalString);
    }

    @Override
    public String toTaintedString(char[] buffer, int offset, int len) {
        if (buffer == null) {
            return null;
        }

        // Reuses the buffer's own taint for the slice [offset, offset + len). copyOfRange pads
        // with null past the end of the taint array. Example: 10 taint entries, offset 8, len 4
        // gives entries 8 and 9 followed by two nulls. An offset outside the taint array or a
        // non-positive len drops the taint and yields a plain String.
        TaintData[] taintData = getTaintData(buffer);
        if (taintData != null) {
            if (offset >= 0 && offset < taintData.length && len > 0) {
                taintData = Arrays.copyOfRange(taintData, offset, offset + len);
            }
            else {
                taintData = null;
            }
        }

        return newTaintedString(buffer, offset, len, taintData);
    }

    @Override
    public TaintData[] getTaintData(byte[] buffer) {
        if (buffer != null) {
            return taintStore.getTaintData(buffer);
        }
        return null;
    }

    @Override
    public void setTaintData(byte[] buffer, TaintData[] taintData) {
        // Same resize rule as the char[] overload. Example: a 3-byte buffer with a 5-entry array
        // keeps only the first 3 entries.
        if (buffer != null &&
                buffer.length <= maxTaintDataLength) {
            if (taintData != null && buffer.length != taintData.length) {
                taintData = Arrays.copyOf(taintData, buffer.length);
            }
            taintStore.setTaintData(buffer, taintData);
        }
    }

    @Override
    public void setTaintData(byte[] buffer,
                             int offset,
                             int length,
                             TaintData taintData) {
        if (buffer != null &&
                buffer.length <= maxTaintDataLength) {
            // Fill-then-update as in the char[] variant; the limit is checked against the whole
            // buffer length, not against offset plus length.
            TaintData taintDataArray[] = new TaintData[length];
            Arrays.fill(taintDataArray, taintData);
            taintStore.updateTaintData(buffer, offset, taintDataArray, 0, length);
        }
    }

    @Override
    public void updateTaintData(byte[] buffer,
                                int bufferOffset,
                                TaintData[] taintData,
                                int taintDataOffset,
                                int length) {
        if (buffer != null &&
                buffer.length <= maxTaintDataLength) {
            taintStore.updateTaintData(buffer,
                    bufferOffset,
                    taintData,
                    taintDataOffset,
                    length);
        }
    }

    @Override
    public boolean isTainted(byte[] buffer) {
        if (buffer != null) {
            return taintStore.isTainted(buffer);
        }

        return false;
    }

    @Override
    public boolean isNotTainted(byte[] buffer) {
        return !isTainted(buffer);
    }

    @Override
    public int maxTaintDataLength() {
        return maxTaintDataLength;
    }

    @Override
    public TaintCapabilities getTaintCapabilities() {
        return taintStore.getTaintCapabilities();
    }
}

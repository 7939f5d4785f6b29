/*
 * Defines how taint metadata, as arrays of TaintData, is read from and attached to strings, string
 * builders, string buffers, byte arrays and char arrays. Concrete subclasses supply the storage
 * mechanism and the string hashcode rule. The base class logs which subclass was built. It also
 * supplies the builder and buffer update methods, which write only when a different array instance
 * is passed.
 */
package valvirel.core.tainting;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

public abstract class TaintStore {

   protected static final int NOT_TAINTED_INDEX = -1;

   protected TaintStore() {
      // Logs the runtime class rather than TaintStore itself. Every subclass constructor runs
      // this, so each wrapper layer also logs its own concrete class.
      VMLog.info(LogCategory.TAINTING, "TaintStore initialized with " + this.getClass().getName());
   }

   abstract TaintCapabilities getTaintCapabilities();

   abstract boolean isStringHashcodeTainted();

   abstract boolean isTainted(String str);

   abstract boolean isTainted(StringBuilder sb);

   abstract boolean isTainted(StringBuffer sb);

   abstract void setTaintData(String str, TaintData[] tData, boolean append);

   abstract void setTaintData(StringBuilder sb, TaintData[] tData);

   void updateTaintData(StringBuilder sb, TaintData[] tDataBefore, TaintData[] tData) {
      // This compares references, not contents. If a caller changed the old array in place and
      // passes that same array as both arguments, nothing is written. Only a new array instance
      // reaches setTaintData.
      if (tData != tDataBefore) {
         setTaintData(sb, tData);
      }
   }

   abstract void setTaintData(StringBuffer sb, TaintData[] tData);

   void updateTaintData(StringBuffer sb, TaintData[] tDataBefore, TaintData[] tData) {
      // This uses the same identity check as the StringBuilder variant, so an array changed in
      // place and passed back unchanged causes no write.
      if (tData != tDataBefore) {
         setTaintData(sb, tData);
      }
   }

   abstract TaintData[] getTaintData(String str);

   abstract TaintData[] getTaintData(StringBuilder sb);

   abstract TaintData[] getTaintData(StringBuffer sb);

   // Lets the store decide how the hashcode of a string is computed.
   abstract int hashCode(String str, int hash);

   // ************************byte[]****************************************
   abstract boolean isTainted(byte[] bytes);

   abstract TaintData[] getTaintData(byte[] bytes);

   abstract void setTaintData(byte[] bytes, TaintData[] tData);

   abstract void updateTaintData(byte[] bytes, int bytesOffset, TaintData[] tData, int tdataOffset, int len);

   // ************************char[]****************************************
   abstract boolean isTainted(char[] chars);

   abstract TaintData[] getTaintData(char[] chars);

   abstract void setTaintData(char[] chars, TaintData[] tData);

   abstract void updateTaintData(char[] chars, int offset, TaintData[] tData, int tdataOffset, int len);

}

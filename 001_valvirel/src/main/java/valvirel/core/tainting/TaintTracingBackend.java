/*
 * Wraps a TaintingService and forwards nearly every call unchanged. The exceptions are the taint
 * checks for String, StringBuilder and StringBuffer. Those checks fetch the taint data from the
 * peer, report it to TaintDebugger's statistics under the matching DataType, and treat any
 * non-null array as tainted. Each such check is bracketed by TaintDebugger.startTracing and
 * stopTracing. The byte[] and char[] checks and all writes, string construction and capability
 * queries go straight to the peer without statistics.
 */
package valvirel.core.tainting;

import java.util.EnumSet;

final class TaintTracingBackend implements TaintingService {

   /**
    * Every call ends at this service. Nothing here checks it for null, so it must be set at
    * construction.
    */
   private final TaintingService peer;

   TaintTracingBackend(TaintingService peer) {
      this.peer = peer;
   }

   @Override
   public void setTaintingEnabled(EnumSet<TaintSource> disableReasons) {
      peer.setTaintingEnabled(disableReasons);
   }

   @Override
   public void setTaintingDisabled(EnumSet<TaintSource> disableReasons) {
      peer.setTaintingDisabled(disableReasons);
   }


   @Override
   public TaintData[] getTaintData(String str) {
      return peer.getTaintData(str);
   }

   @Override
   public TaintData[] getTaintData(byte[] bytes) {
      return peer.getTaintData(bytes);
   }

   @Override
   public TaintData[] getTaintData(char[] chars) {
      return peer.getTaintData(chars);
   }

   @Override
   public TaintData[] getTaintData(StringBuilder sb) {
      return peer.getTaintData(sb);
   }

   @Override
   public TaintData[] getTaintData(StringBuffer sb) {
      return peer.getTaintData(sb);
   }

   @Override
   public boolean isTainted(String str) {
      // A null string counts as untainted and skips both the tracing and the statistics.
      if (str == null) {
         return false;
      }
      // When startTracing returns true, the answer is false and the peer is never asked. This
      // return sits outside the try, so stopTracing runs only for calls whose tracing actually
      // started.
      if (TaintDebugger.startTracing()) {
         return false;
      }
      try {
         // This calls getTaintData rather than the peer's isTainted, so the data can feed the
         // statistics. Any non-null array counts as tainted, even an empty one; only null means
         // untainted.
         TaintData[] tData = peer.getTaintData(str);
         TaintDebugger.updateIsTaintedStats(DataType.STRING, tData);
         return tData != null;
      } finally {
         // The finally block makes sure stopTracing runs even if the peer or the statistics update
         // throws.
         TaintDebugger.stopTracing(true);
      }
   }

   @Override
   public boolean isNotTainted(String str) {
      // Negating the traced check means isNotTainted(null) returns true and still updates the
      // statistics.
      return !isTainted(str);
   }

   @Override
   public boolean isTainted(byte[] bytes) {
      // Byte arrays get no null check, tracing or statistics here; the peer decides everything.
      return peer.isTainted(bytes);
   }

   @Override
   public boolean isNotTainted(byte[] bytes) {
      // Unlike the string types, this forwards to the peer's own isNotTainted instead of negating
      // the local check.
      return peer.isNotTainted(bytes);
   }

   @Override
   public boolean isTainted(char[] chars) {
      return peer.isTainted(chars);
   }

   @Override
   public boolean isNotTainted(char[] chars) {
      return peer.isNotTainted(chars);
   }

   @Override
   public boolean isTainted(StringBuilder sb) {
      if (sb == null) {
         return false;
      }
      // This applies the same tracing guard as the String check, with the matching stopTracing
      // only when tracing started.
      if (TaintDebugger.startTracing()) {
         return false;
      }
      try {
         TaintData[] tData = peer.getTaintData(sb);
         // Statistics are recorded under STRINGBUILDER, so builder checks are counted apart from
         // String checks.
         TaintDebugger.updateIsTaintedStats(DataType.STRINGBUILDER, tData);
         return tData != null;
      } finally {
         TaintDebugger.stopTracing(true);
      }
   }

   @Override
   public boolean isNotTainted(StringBuilder sb) {
      // This is routed through the traced check, so a null builder gives true.
      return !isTainted(sb);
   }

   @Override
   public boolean isTainted(StringBuffer sb) {
      if (sb == null) {
         return false;
      }
      if (TaintDebugger.startTracing()) {
         return false;
      }
      try {
         TaintData[] tData = peer.getTaintData(sb);
         // Statistics are recorded under STRINGBUFFER.
         TaintDebugger.updateIsTaintedStats(DataType.STRINGBUFFER, tData);
         return tData != null;
      } finally {
         TaintDebugger.stopTracing(true);
      }
   }

   @Override
   public boolean isNotTainted(StringBuffer sb) {
      // This is routed through the traced check, so a null buffer gives true.
      return !isTainted(sb);
   }

   @Override
   public boolean isTaintingEnabled() {
      return peer.isTaintingEnabled();
   }

   @Override
   public String newTaintedString(String source, TaintData[] taintData) {
      // Tainted string construction is forwarded without tracing or statistics.
      return peer.newTaintedString(source, taintData);
   }

   @Override
   public String newTaintedString(char[] value, TaintData[] taintData) {
      return peer.newTaintedString(value, taintData);
   }

   @Override
   public String newTaintedString(char[] value, int beginIndex, int plength, TaintData[] taintData) {
      return peer.newTaintedString(value, beginIndex, plength, taintData);
   }

   @Override
   public String toTaintedString(char[] value, int beginIndex, int endIndex) {
      return peer.toTaintedString(value, beginIndex, endIndex);
   }

   @Override
   public String newTaintedString(String source, TaintData taintData) {
      return peer.newTaintedString(source, taintData);
   }

   @Override
   public void clearTaintData(String str) {
      peer.clearTaintData(str);
   }

   @Override
   public void setTaintDataDeprecated(String str, TaintData[] tData) {
      peer.setTaintDataDeprecated(str, tData);
   }

   @Override
   public void setTaintData(byte[] bytes, TaintData[] tData) {
      peer.setTaintData(bytes, tData);
   }

   @Override
   public void setTaintData(byte[] bytes, int bytesOffset, int len, TaintData tData) {
      peer.setTaintData(bytes, bytesOffset, len, tData);
   }

   @Override
   public void updateTaintData(byte[] bytes, int bytesOffset, TaintData[] tData, int tdataOffset, int len) {
      peer.updateTaintData(bytes, bytesOffset, tData, tdataOffset, len);
   }

   @Override
   public void setTaintData(char[] chars, TaintData[] tData) {
      peer.setTaintData(chars, tData);
   }

   @Override
   public void setTaintData(char[] chars, int offset, int len, TaintData tData) {
      peer.setTaintData(chars, offset, len, tData);
   }

   @Override
   public void updateTaintData(char[] chars, int offset, TaintData[] tData, int tdataOffset, int len) {
      peer.updateTaintData(chars, offset, tData, tdataOffset, len);
   }

   @Override
   public void setTaintData(StringBuilder sb, TaintData[] tData) {
      peer.setTaintData(sb, tData);
   }

   @Override
   public void updateTaintData(StringBuilder sb, TaintData[] tDataBefore, TaintData[] tData) {
      // The check that the before and after arrays differ is left to the peer.
      peer.updateTaintData(sb, tDataBefore, tData);
   }

   @Override
   public void setTaintData(StringBuffer sb, TaintData[] tData) {
      peer.setTaintData(sb, tData);
   }

   @Override
   public void updateTaintData(StringBuffer sb, TaintData[] tDataBefore, TaintData[] tData) {
      peer.updateTaintData(sb, tDataBefore, tData);
   }

   @Override
   public boolean isTaintSourceEnabled(TaintSource taintSource) {
      return peer.isTaintSourceEnabled(taintSource);
   }

   @Override
   public int maxTaintDataLength() {
      return peer.maxTaintDataLength();
   }

   @Override
   public TaintCapabilities getTaintCapabilities() {
      // Capabilities come from the peer, so this wrapper changes nothing about what the backend
      // can do.
      return peer.getTaintCapabilities();
   }
}

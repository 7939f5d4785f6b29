/*
 * Chooses which TaintStore implementation backs tainting and builds it. The select method checks
 * whether the taint module is enabled, then whether object header tainting is possible, then
 * whether String, StringBuilder and StringBuffer all share one internal encoding. The static
 * makeTaintStore records the chosen constant in a gauge and asks that constant to build its store.
 * It fails through the self-test when the result is unsupported while tainting is on, and can wrap
 * the store in test and tracing decorators. Each constant except OBJECT_HEADER warns that object
 * header tainting is off before building its store.
 */
package valvirel.core.tainting;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.secure.SecureModules;
import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.metrics.Metrics;
import valvirel.core.tainting.hashcode.ObjectHeaderHashcodeAccess;
import valvirel.core.utils.StringInternals;
import valvirel.otel.Attributes;

/**
 * This class is responsible for choosing the tainting method. Order is: 1. Object header tainting 2. a store for char[] coded strings 3. a store for byte[] coded strings.
 **/
@SuppressWarnings("Duplicates")
public enum TaintStoreSelector {
   OBJECT_HEADER() {
      @Override
      public TaintStore makeTaintStore() {
         // Only a warning is logged here. The object header store is created whether or not header
         // access initialized.
         if (!ObjectHeaderHashcodeAccess.wasInitializationSuccessful()) {
            ConsoleLogger.getInstance().warning(DebugOptionsAgentConfig.USE_OBJECT_HEADER_TAINTING, "Object header access failed.");
         }
         return new ObjectHeaderTraceCacheTaintStore();
      }
   },
   NO_METADATA_CHAR_FIELD() {
      @Override
      public TaintStore makeTaintStore() {
         warningNoObjectHeaderTracing();
         return new NoMetadataCharFieldTaintStore();
      }
   },
   NO_METADATA_BYTE_FIELD() {
      @Override
      public TaintStore makeTaintStore() {
         warningNoObjectHeaderTracing();
         return new NoMetadataByteFieldTaintStore();
      }
   },
   UNSUPPORTED() {
      @Override
      public TaintStore makeTaintStore() {
         warningNoObjectHeaderTracing();
         return new UnsupportedTaintStore();
      }
   };
   

   private static TaintStoreSelector select(JREInfo jreInfo, TaintingOptions taintingOptions) {
      // With the taint module disabled, UNSUPPORTED is returned. Because the check in
      // makeTaintStore also requires the module to be enabled, that path builds the store without
      // throwing.
      if (!SecureModules.TAINT.isEnabled()) {
         return UNSUPPORTED;
      }
      // Check if the hashcode field hack can run
      if (isObjectHeaderTracingSupported(jreInfo, taintingOptions)) {
         // Object header tainting is tried first. The encoding-based stores are considered only
         // when it is unavailable or turned off in the options.
         return OBJECT_HEADER;
      } else if (StringInternals.CHAR_CODED_STRING && StringInternals.CHAR_CODED_STRING_BUILDER && StringInternals.CHAR_CODED_STRING_BUFFER) {
         return NO_METADATA_CHAR_FIELD;
      } else if (!StringInternals.CHAR_CODED_STRING && !StringInternals.CHAR_CODED_STRING_BUILDER && !StringInternals.CHAR_CODED_STRING_BUFFER) {
         return NO_METADATA_BYTE_FIELD;
      } else {
         // The types mix encodings here, for example char[] strings with a byte[] builder. Neither
         // field store fits, so a self-test failure is reported and UNSUPPORTED is returned.
         BuiltInSelfTest.TAINTING.failIfEnabled("mixed char[]/byte[] string types");
         return UNSUPPORTED;
      }
   }

   public static TaintStore makeTaintStore(JREInfo jreInfo, TaintingOptions taintingOptions) {
      TaintStoreSelector selectorUsed = select(jreInfo, taintingOptions);
      // Sets a gauge to 1 tagged with the constant's name, for example "NO_METADATA_BYTE_FIELD",
      // to record which store was picked.
      Metrics.TAINT_STORE_SELECTOR_GAUGE.set(1L, Attributes.of(Metrics.TAINT_STORE_SELECTOR, selectorUsed.name()));
      TaintStore taintStoreToUse = selectorUsed.makeTaintStore();
      if (taintStoreToUse instanceof UnsupportedTaintStore && SecureModules.TAINT.isEnabled()) {
         // The self-test call yields the exception that is thrown here. This happens only when
         // tainting is enabled but no working store exists.
         throw BuiltInSelfTest.ENVIRONMENT.failIfEnabledWithThrow("Memory tracing is not supported");
      }

      // The decorators nest in this order. When both are on, the tracing store wraps the test
      // store, which wraps the real store.
      if (TaintDebugger.TEST_TAINTING) {
         taintStoreToUse = new TestTaintStore(taintStoreToUse);
      }
      if (TaintDebugger.traceTainting()) {
         taintStoreToUse = new TracingTaintStore(taintStoreToUse);
      }
      return taintStoreToUse;
   }

   private static void warningNoObjectHeaderTracing() {
      ConsoleLogger.getInstance().warning(DebugOptionsAgentConfig.USE_OBJECT_HEADER_TAINTING, "Object header tainting is disabled.");
   }


   static boolean isObjectHeaderTracingSupported(JREInfo jreInfo, TaintingOptions taintingOptions) {
      // Both conditions are required. The tainting option can switch the feature off even on a JRE
      // that supports it.
      return taintingOptions.useObjectHeaderTainting() && isObjectHeaderTracingSupported(jreInfo);
   }

   private static boolean isObjectHeaderTracingSupported(JREInfo jreInfo) {
      // Oracle and OpenJDK runtimes are accepted without checking header access. Other vendors
      // qualify only if header access initialized successfully.
      if ((jreInfo.isOracle() || jreInfo.isOpenJDK())) {
         return true;
      } else {
         return ObjectHeaderHashcodeAccess.wasInitializationSuccessful();
      }
   }

   public abstract TaintStore makeTaintStore();

}

/*
 * Describes the running JVM as a vendor plus a major version, and answers compatibility questions
 * about it. getHostInfo reads the java.specification.version and java.vm.name system properties,
 * maps them through getJvmVersion and Vendor.fromJvmName, and caches the resulting instance in a
 * static field. When either value is unknown it reports to BuiltInSelfTest.ENVIRONMENT and throws
 * UnsupportedOperationException. Instances never change after construction and answer exact,
 * bounded and vendor queries directly. isCompatible instead turns a rule name such as
 * "ANY_11_PLUS" into a JREVersionMatcher, which holds an optional vendor and inclusive bounds, and
 * tests the instance against it.
 */
package valvirel.core.env;

import static valvirel.core.env.JREInfo.Vendor.*;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Provides access to a used JVM information (such as a JRE version) and uses it to select compatible implementations.
 * Currently, it considers a current JVM as a host VM.
 * 
 */
public final class JREInfo {
	/**
	 * Represents a JVM vendor detected in a runtime environment.
	 */
	public enum Vendor {
		ORACLE,
		IBM,
		OPENJDK,
		JROCKIT,
		SAP;

		/**
		 * Tests the name against the marker substrings in a fixed order and returns the vendor of
		 * the first marker it contains, so a name holding two markers gets the earlier one. A name
		 * with no marker yields null, which getHostInfo turns into an exception. The argument must
		 * not be null.
		 */
		static Vendor fromJvmName(String jvmName) {
			if (jvmName.contains("JRockit")) return JROCKIT;
			if (jvmName.contains("HotSpot")) return ORACLE;
			if (jvmName.contains("IBM J9")) return IBM;
			if (jvmName.contains("OpenJDK")) return OPENJDK;
			if (jvmName.contains("SAP")) return SAP;
			return null;
		}
	}

	/**
	 * Holds an optional vendor and an inclusive version range built from a rule name; a null
	 * vendor or a bound of -1 leaves that part unchecked.
	 */
	private static class JREVersionMatcher {
		static final Vendor ANY_VENDOR = null;
		static final int ANY_VERSION = -1;

		/**
		 * Looks rule names up by exact string comparison, and any name not listed, null included,
		 * ends in IllegalArgumentException. VENDOR_N rules pin one exact version, ANY_N_PLUS rules
		 * leave the upper bound open, and rules such as ANY_ORACLE keep the vendor but drop both
		 * bounds. For example, ANY_11_PLUS becomes (any vendor, 11, no upper bound).
		 */
		public static JREVersionMatcher parse(String jreVersion) {
			// Specific vendor versions
			if ("JROCKIT_6".equals(jreVersion)) return new JREVersionMatcher(JROCKIT, 6);

			if ("ORACLE_6".equals(jreVersion)) return new JREVersionMatcher(ORACLE, 6);
			if ("ORACLE_7".equals(jreVersion)) return new JREVersionMatcher(ORACLE, 7);
			if ("ORACLE_8".equals(jreVersion)) return new JREVersionMatcher(ORACLE, 8);
			if ("ORACLE_9".equals(jreVersion)) return new JREVersionMatcher(ORACLE, 9);
			if ("ORACLE_10".equals(jreVersion)) return new JREVersionMatcher(ORACLE, 10);
			if ("ORACLE_11".equals(jreVersion)) return new JREVersionMatcher(ORACLE, 11);
			if ("ORACLE_12".equals(jreVersion)) return new JREVersionMatcher(ORACLE, 12);
			if ("ORACLE_13".equals(jreVersion)) return new JREVersionMatcher(ORACLE, 13);
			if ("ORACLE_14".equals(jreVersion)) return new JREVersionMatcher(ORACLE, 14);
			if ("ORACLE_15".equals(jreVersion)) return new JREVersionMatcher(ORACLE, 15);
			if ("ORACLE_16".equals(jreVersion)) return new JREVersionMatcher(ORACLE, 16);
			if ("ORACLE_17".equals(jreVersion)) return new JREVersionMatcher(ORACLE, 17);
			if ("ORACLE_18".equals(jreVersion)) return new JREVersionMatcher(ORACLE, 18);
			if ("ORACLE_19".equals(jreVersion)) return new JREVersionMatcher(ORACLE, 19);
			if ("ORACLE_20".equals(jreVersion)) return new JREVersionMatcher(ORACLE, 20);
			if ("ORACLE_21".equals(jreVersion)) return new JREVersionMatcher(ORACLE, 21);

			if ("IBM_6".equals(jreVersion)) return new JREVersionMatcher(IBM, 6);
			if ("IBM_7".equals(jreVersion)) return new JREVersionMatcher(IBM, 7);
			if ("IBM_8".equals(jreVersion)) return new JREVersionMatcher(IBM, 8);
			if ("IBM_9".equals(jreVersion)) return new JREVersionMatcher(IBM, 9);

			if ("OPENJDK_6".equals(jreVersion)) return new JREVersionMatcher(OPENJDK, 6);
			if ("OPENJDK_7".equals(jreVersion)) return new JREVersionMatcher(OPENJDK, 7);
			if ("OPENJDK_8".equals(jreVersion)) return new JREVersionMatcher(OPENJDK, 8);
			if ("OPENJDK_9".equals(jreVersion)) return new JREVersionMatcher(OPENJDK, 9);
			if ("OPENJDK_10".equals(jreVersion)) return new JREVersionMatcher(OPENJDK, 10);
			if ("OPENJDK_11".equals(jreVersion)) return new JREVersionMatcher(OPENJDK, 11);
			if ("OPENJDK_12".equals(jreVersion)) return new JREVersionMatcher(OPENJDK, 12);
			if ("OPENJDK_13".equals(jreVersion)) return new JREVersionMatcher(OPENJDK, 13);
			if ("OPENJDK_14".equals(jreVersion)) return new JREVersionMatcher(OPENJDK, 14);
			if ("OPENJDK_15".equals(jreVersion)) return new JREVersionMatcher(OPENJDK, 15);
			if ("OPENJDK_16".equals(jreVersion)) return new JREVersionMatcher(OPENJDK, 16);
			if ("OPENJDK_17".equals(jreVersion)) return new JREVersionMatcher(OPENJDK, 17);
			if ("OPENJDK_18".equals(jreVersion)) return new JREVersionMatcher(OPENJDK, 18);
			if ("OPENJDK_19".equals(jreVersion)) return new JREVersionMatcher(OPENJDK, 19);
			if ("OPENJDK_20".equals(jreVersion)) return new JREVersionMatcher(OPENJDK, 20);
			if ("OPENJDK_21".equals(jreVersion)) return new JREVersionMatcher(OPENJDK, 21);

			if ("SAP_6".equals(jreVersion)) return new JREVersionMatcher(SAP, 6);
			if ("SAP_7".equals(jreVersion)) return new JREVersionMatcher(SAP, 7);
			if ("SAP_8".equals(jreVersion)) return new JREVersionMatcher(SAP, 8);
			if ("SAP_9".equals(jreVersion)) return new JREVersionMatcher(SAP, 9);
			if ("SAP_10".equals(jreVersion)) return new JREVersionMatcher(SAP, 10);

			// Generic JVM versions
			if ("ANY_6".equals(jreVersion)) return new JREVersionMatcher(ANY_VENDOR, 6);
			if ("ANY_6_PLUS".equals(jreVersion)) return new JREVersionMatcher(ANY_VENDOR, 6, ANY_VERSION);
			if ("ANY_7".equals(jreVersion)) return new JREVersionMatcher(ANY_VENDOR, 7);
			if ("ANY_7_PLUS".equals(jreVersion)) return new JREVersionMatcher(ANY_VENDOR, 7, ANY_VERSION);
			if ("ANY_8".equals(jreVersion)) return new JREVersionMatcher(ANY_VENDOR, 8);
			if ("ANY_9_PLUS".equals(jreVersion)) return new JREVersionMatcher(ANY_VENDOR, 9, ANY_VERSION);
			if ("ANY_11".equals(jreVersion)) return new JREVersionMatcher(ANY_VENDOR, 11, 11);
			if ("ANY_11_PLUS".equals(jreVersion)) return new JREVersionMatcher(ANY_VENDOR, 11, ANY_VERSION);
			if ("ANY_12_PLUS".equals(jreVersion)) return new JREVersionMatcher(ANY_VENDOR, 12, ANY_VERSION);
			if ("ANY_15_PLUS".equals(jreVersion)) return new JREVersionMatcher(ANY_VENDOR, 15, ANY_VERSION);
			if ("ANY_17".equals(jreVersion)) return new JREVersionMatcher(ANY_VENDOR, 17, 17);
			if ("ANY_17_PLUS".equals(jreVersion)) return new JREVersionMatcher(ANY_VENDOR, 17, ANY_VERSION);
			if ("ANY_21".equals(jreVersion)) return new JREVersionMatcher(ANY_VENDOR, 21, 21);
			if ("ANY_21_PLUS".equals(jreVersion)) return new JREVersionMatcher(ANY_VENDOR, 21, ANY_VERSION);

			if ("ANY_ORACLE".equals(jreVersion)) return new JREVersionMatcher(ORACLE, ANY_VERSION, ANY_VERSION);
			if ("ANY_IBM".equals(jreVersion)) return new JREVersionMatcher(IBM, ANY_VERSION, ANY_VERSION);
			if ("ANY_OPENJDK".equals(jreVersion)) return new JREVersionMatcher(OPENJDK, ANY_VERSION, ANY_VERSION);
			if ("ANY_JROCKIT".equals(jreVersion)) return new JREVersionMatcher(JROCKIT, ANY_VERSION, ANY_VERSION);

			if ("ANY".equals(jreVersion)) {
				return new JREVersionMatcher(ANY_VENDOR, ANY_VERSION, ANY_VERSION);
			}

			throw new IllegalArgumentException("Cannot parse JRE version string: " + jreVersion);
		}

		private final Vendor vendor;
		private final int minVersion;
		private final int maxVersion;

		/**
		 * Single-version form: the minimum and maximum both equal the given version, so ORACLE_8
		 * matches version 8 only.
		 */
		JREVersionMatcher(Vendor vendor, int jreVersion) {
			this(vendor, jreVersion, jreVersion);
		}
		JREVersionMatcher(Vendor vendor, int minVersion, int maxVersion) {
			this.vendor = vendor;
			this.minVersion = minVersion;
			this.maxVersion = maxVersion;
		}

		/**
		 * Rejects on the first failing check and accepts otherwise. For example, an OPENJDK 17
		 * runtime passes ANY_11_PLUS (no vendor check, 17 is not below 11, no upper bound) but
		 * fails ORACLE_17 on the vendor check.
		 */
		public boolean matches(JREInfo jre) {
			if (vendor != ANY_VENDOR && vendor != jre.vendor) return false;
			if (minVersion != ANY_VERSION && jre.jreVersion < minVersion) return false;
			if (maxVersion != ANY_VERSION && jre.jreVersion > maxVersion) return false;
			return true;
		}
	}

	// cached host information
	private static JREInfo hostInfo;

	/**
	 * Gets a JRE information for a current VM runtime.
	 * This method will throw a {@link UnsupportedOperationException} for unknown VMs.
	 */
	public static JREInfo getHostInfo() {
		// Only a successful lookup is stored, so on an unknown JVM every call reads the properties
		// again and throws again.
		if (hostInfo != null) return hostInfo;

		int jreVersion = getJvmVersion();
		// The default keeps fromJvmName away from a null name; the default contains no vendor
		// marker, so a missing property ends in the exception below.
		String vmName = System.getProperty("java.vm.name", "<unknown>");
		Vendor vendor = Vendor.fromJvmName(vmName);
		if (vendor == null) {
			String msg = "Unknown JVM '" + vmName + "'";
			BuiltInSelfTest.ENVIRONMENT.failIfEnabled(msg);
			throw new UnsupportedOperationException(msg);
		}

		hostInfo = new JREInfo(vendor, jreVersion);
		return hostInfo;
	}

	/**
	 * Turns the specification version into a major number. Legacy values such as "1.8" keep only
	 * the text after "1.", giving 8, while newer values such as "17" parse directly. A missing
	 * property is reported to the self-test and raises UnsupportedOperationException.
	 */
	private static int getJvmVersion() {
		String javaSpecVersion = System.getProperty("java.specification.version");
		if (javaSpecVersion == null) {
			String msg = "Cannot determine JVM version";
			BuiltInSelfTest.ENVIRONMENT.failIfEnabled(msg);
			throw new UnsupportedOperationException(msg);
		}

		if (javaSpecVersion.startsWith("1."))
			return Integer.parseInt(javaSpecVersion.substring(2));

		// Otherwise the specification version is the plain major number
		return Integer.parseInt(javaSpecVersion);
	}

	/**
	 * Current JRE version in the form from 6 upwards.
	 */
	private final int jreVersion;
	
	/**
	 * The current Java vendor. 
	 */
	private final Vendor vendor;

	/**
	 * Creates an instance of a JREInfo with a given JRE version and Java VM vendor.
	 * It's recommended to use the {@link #getHostInfo()} method, which will be able to parse JVM version and vendor automatically.
	 */
	public JREInfo(Vendor vendor, int jreVersion) {
		// Versions below 6 are rejected here, so every instance holds a jreVersion of at least 6.
		if (jreVersion < 6) throw new IllegalArgumentException("jreVersion must be 6 or greater");
		this.jreVersion = jreVersion;
		this.vendor = vendor;
	}

	/**
	 * Gets the class file major version number associated with this Java version.
	 */
	public int getMajorClassVersion() {
		// Class file major versions run 44 above the Java release, so 8 gives 52 and 17 gives 61.
		return jreVersion + 44;
	}

	public String getSpecVersion() {
		// Inverse of getJvmVersion: releases up to 8 use the legacy "1.N" form (8 gives "1.8"),
		// and later ones use the bare number (11 gives "11").
		if (jreVersion <= 8)
			return "1." + jreVersion;
		else
			return Integer.toString(jreVersion);
	}

	//
	// Exact version checks
	//
	public boolean isJava6() {
		// The exact checks compare for equality only, so isJava8 is false on 11; the Plus and
		// Minus forms below cover ranges.
		return jreVersion == 6;
	}
	
	public boolean isJava7() {
		return jreVersion == 7;
	}
	
	public boolean isJava8() {
		return jreVersion == 8;
	}
	
	public boolean isJava9() {
		return jreVersion == 9;
	}
	
	public boolean isJava10() {
		return jreVersion == 10;
	}
	
	public boolean isJava11() {
		return jreVersion == 11;
	}
	
	public boolean isJava12() {
		return jreVersion == 12;
	}

	public boolean isJava13() {
		return jreVersion == 13;
	}
	public boolean isJava14() {
		return jreVersion == 14;
	}
	public boolean isJava15() {
		return jreVersion == 15;
	}
	public boolean isJava16() {
		return jreVersion == 16;
	}
	public boolean isJava17() {
		return jreVersion == 17;
	}
	public boolean isJava18() {
		return jreVersion == 18;
	}
	public boolean isJava19() {
		return jreVersion == 19;
	}
	public boolean isJava20() {
		return jreVersion == 20;
	}
	public boolean isJava21() {
		return jreVersion == 21;
	}
	public boolean isJava22() {
		return jreVersion == 22;
	}
	public boolean isJava23() {
		return jreVersion == 23;
	}
	public boolean isJava24() {
		return jreVersion == 24;
	}


	//
	// J2SE 6+, 7+, 8+, 9+, etc compatibility methods
	//

	public boolean isJava6Plus() { return jreVersion >= 6; }
	/**
	 * Plus and Minus bounds are both inclusive, so isJava11Plus and isJava11Minus are both true on
	 * 11. Since the constructor rejects versions below 6, isJava6Plus above is true for every
	 * instance.
	 */
	public boolean isJava7Plus() { return jreVersion >= 7; } 
	public boolean isJava7Minus() { return jreVersion <= 7; }
	public boolean isJava8Plus() { return jreVersion >= 8; }
	public boolean isJava8Minus() { return jreVersion <= 8; }
	public boolean isJava9Plus() { return jreVersion >= 9; }
	public boolean isJava9Minus() { return jreVersion <= 9; }
	public boolean isJava10Plus() { return jreVersion >= 10; }
	public boolean isJava10Minus() { return jreVersion <= 10; }
	public boolean isJava11Plus() { return jreVersion >= 11; }
	public boolean isJava11Minus() { return jreVersion <= 11; }
	public boolean isJava17Plus() { return jreVersion >= 17; }
	public boolean isJava17Minus() { return jreVersion <= 17; }
	public boolean isJava18Plus() { return jreVersion >= 18; }
	public boolean isJava18Minus() { return jreVersion <= 18; }
	public boolean isJava19Plus() { return jreVersion >= 19; }
	public boolean isJava19Minus() { return jreVersion <= 19; }
	public boolean isJava20Plus() { return jreVersion >= 20; }
	public boolean isJava20Minus() { return jreVersion <= 20; }
	public boolean isJava21Plus() { return jreVersion >= 21; }
	public boolean isJava21Minus() { return jreVersion <= 21; }
	public boolean isJava22Plus() { return jreVersion >= 22; }
	public boolean isJava24Plus() { return jreVersion >= 24; }
	public boolean isJava26Plus() { return jreVersion >= 26; }


	//
	// Java Vendor compatibility methods
	// 

	public boolean isOracle() { return vendor == Vendor.ORACLE; }
	/**
	 * Enum constants are singletons, so identity comparison is exact for these vendor checks.
	 */
	public boolean isIBM() { return vendor == Vendor.IBM; }
	public boolean isOpenJDK() { return vendor == Vendor.OPENJDK; }
	public boolean isJRockit() { return vendor == Vendor.JROCKIT; }
	public boolean isSAP() { return vendor == Vendor.SAP; }

	/**
	 * The rule string is parsed on every call, and an unrecognized one throws
	 * IllegalArgumentException rather than returning false.
	 */
	public boolean isCompatible(String jreVersionMatch) {
		return JREVersionMatcher.parse(jreVersionMatch).matches(this);
	}

	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares, so equal instances get equal hash
		// codes.
		return jreVersion * 31 + vendor.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// The cast makes the call resolve to the equals(JREInfo) overload instead of recursing
		// into this method, and the class check keeps other types out before the cast.
		return this == obj || (obj != null && getClass() == obj.getClass() && equals((JREInfo) obj));
	}

	public boolean equals(JREInfo other) {
		return jreVersion == other.jreVersion && vendor == other.vendor;
	}
}

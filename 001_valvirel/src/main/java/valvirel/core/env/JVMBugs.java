/*
 * Keeps known JVM defects as static boolean flags, each set during class initialization by a probe
 * that checks JREInfo.getHostInfo() and system properties, and each described by a JVMBugInfo
 * annotation. hasFatalBugs finds the annotated flags by reflection and logs each fatal flag that
 * is set: at info level when it has a workaround, and at severe level with upgrade suggestions
 * otherwise. It returns true only for the second kind. applyWorkarounds is the separate call that
 * installs the workaround for HAS_HOTSPOT11_IAE.
 */
package valvirel.core.env;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;

import valvirel.core.MessagesWhitelabel;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;

/**
 * Contains definitions for known defects in JVMs.
 * 
 */
public final class JVMBugs {
	/**
	 * Walks every declared field and keeps those carrying a JVMBugInfo annotation;
	 * getBoolean(null) works on them because they are static booleans of this class. Reflection
	 * returns fields in no guaranteed order, so the order of log lines can vary.
	 */
	public static boolean hasFatalBugs() {
		try {
			boolean fatal = false;
			Field[] fields = JVMBugs.class.getDeclaredFields();
	
			for (Field f : fields) {
				JVMBugInfo bugInfo = f.getAnnotation(JVMBugInfo.class);
	
				// skip everything else (usually constants defined in this class) 
				if (bugInfo == null) continue;

				if (f.getBoolean(null)) {
					StringBuilder builder = new StringBuilder(MessagesWhitelabel.AGENT_NAME).append(": this JVM may be affected by defect '")
							.append(bugInfo.description())
							.append("'");
				
					// Only fatal flags produce output; a set non-fatal flag leaves no log line and
					// does not change the result.
					if (bugInfo.isFatal()) {
						if (bugInfo.hasWorkaround()) {
							// workaround is applied by applyWorkarounds
							builder.append(", applying a workaround.");
							ConsoleLogger.getInstance().info(builder.toString());
						} else {

							fatal = true;

							String[] versions = bugInfo.fixedVersions();
							if (versions != null && versions.length > 0) {
								builder.append(", we recommend upgrading to ");
								// Joins the fixed versions, so {A, B} yields ", we recommend
								// upgrading to A, or B, or higher."
								for (int i = 0; i < versions.length; i++) {
									if (i > 0) builder.append(", or ");
									builder.append(versions[i]);
								}
								builder.append(", or higher.");
							}
							
							ConsoleLogger.getInstance().severe(builder.toString());
						}
					}
				}
			}

			return fatal;
		} catch (Exception e) {
			// Any reflection failure is reported to the self-test and treated as no fatal defect,
			// which discards whatever was found before it.
			BuiltInSelfTest.ENVIRONMENT.failIfEnabled(e);
			return false;
		}
	}

	/**
	 * Static flags are initialized in declaration order when the class loads. Each probe calls
	 * JREInfo.getHostInfo(), so its exception for an unknown JVM surfaces during class
	 * initialization.
	 */
	@JVMBugInfo(
		description = "IBM J9 VM APAR IV66944, Defect 78947",
		isFatal = true,
		fixedVersions = {
			"IBM Java Release 6 SR16 FP3 (6.0.16.3)",
			"IBM Java Release 7 SR8 FP10 (7.0.8.10)",
			"IBM Java Release 7R1 SR2 FP10 (7.1.2.10)"
		}
	)
	private static final boolean HAS_IV66944 = hasIV66944();
	
	/**
	 * Only IBM runtimes on 6 or 7 are checked. Java 7 has two VM lines, and because
	 * java.vm.version equals at most one of "2.6" and "2.7", at most one call can report true.
	 */
	private static boolean hasIV66944() {
		JREInfo jreInfo = JREInfo.getHostInfo();

		if (!jreInfo.isIBM())
			return false;
		
		if (jreInfo.isJava6()) {
			return isBeforeIBMVersion("2.4", 16, 3);
		} else if (jreInfo.isJava7()) {
			return isBeforeIBMVersion("2.6", 8, 10) || isBeforeIBMVersion("2.7", 2, 10);
		} else {
			return false;
		}
	}

	@JVMBugInfo(hasWorkaround = true, description = "OpenJDK 11 IllegalAccessError after JVMTI retransform/redefine", isFatal = true, fixedVersions = { })
	private static final boolean HAS_HOTSPOT11_IAE = hasHotSpot11IAE();

	/**
	 * Returns true only when java.vm.version equals vmVersion and the service release and fix pack
	 * parsed from java.runtime.version fall below the minimums. A missing "(SR" or FP section
	 * counts as older, while any parse exception counts as not affected. For example, "(SR8 FP9)"
	 * checked against 8 and 10 gives an equal SR of 8, then FP 9 < 10, so true.
	 */
	private static boolean isBeforeIBMVersion(String vmVersion, int minSR, int minFP) {
		try {
			String actualVersion = System.getProperty("java.vm.version", "");
			if (!actualVersion.equals(vmVersion)) {
				return false;
			} else {
				String srToken = "(SR";
				String fpToken = "FP";

				String runtimeVersion = System.getProperty("java.runtime.version", "");
				
				int srIndex = runtimeVersion.lastIndexOf(srToken);
				if (srIndex < 0) return true;
				
				int curSrIndex = srIndex + srToken.length();
				while (Character.isDigit(runtimeVersion.charAt(curSrIndex))) ++curSrIndex;
				
				int actualSR = Integer.parseInt(runtimeVersion.substring(srIndex + srToken.length(), curSrIndex).trim()); 

				if (actualSR < minSR) {
					return true;
				} else if (actualSR > minSR) {
					return false;
				}
				
				int fpIndex = runtimeVersion.indexOf(fpToken, curSrIndex);
				int closeParentheses = runtimeVersion.indexOf(")", fpIndex);
				if (fpIndex < 0 || closeParentheses < 0) return true;
				
				int actualFP = Integer.parseInt(runtimeVersion.substring(fpIndex + fpToken.length(), closeParentheses).trim());
				
				return actualFP < minFP;
			}
		} catch (Exception e) {
			// fail on exception
			BuiltInSelfTest.ENVIRONMENT.failIfEnabled(e);
			return false;
		}
	}

	/**
	 * Reads the update number after '_' in java.version, so "1.8.0_31" gives 31, which is below
	 * 40, hence true. A version with no underscore counts as early.
	 */
	private static boolean isEarlyHotspot8() {
		JREInfo jreInfo = JREInfo.getHostInfo();

		if (! (jreInfo.isOracle() && jreInfo.isJava8()))
			return false;
		
		String javaVersion = System.getProperty("java.version");
		int fixPackSpecIndex = javaVersion.indexOf('_');
		if (fixPackSpecIndex <= 0) return true;
		
		int topVersion = Integer.parseInt(javaVersion.substring(fixPackSpecIndex + 1));
		
		return topVersion < 40;
	}

	private static boolean hasHotSpot11IAE() {
		JREInfo jreInfo = JREInfo.getHostInfo();

		if (! (jreInfo.isJava11Plus() && (jreInfo.isOracle() || jreInfo.isOpenJDK())))
			return false;
		
		return true;
	}

	@JVMBugInfo(
		isFatal = false, 
		description = "Crash on early HotSpot 8, fixed in https://www.oracle.com/java/technologies/javase/8u40-bugfixes.html",
		fixedVersions = "Oracle HotSpot 8 update 40 and above"
	)
	private static final boolean IS_EARLY_HOTSPOT_8 = isEarlyHotspot8();

	/**
	 * Must be called with the Instrumentation instance for the workaround that hasFatalBugs
	 * announces to take effect.
	 */
	public static void applyWorkarounds(Instrumentation instrumentation) {
		if (HAS_HOTSPOT11_IAE) {
			instrumentation.addTransformer(new HotSpot11IAEWorkaroundTransformer());
		}
	}


	public static final String getOsName() { return System.getProperty("os.name"); }

	/**
	 * RUNTIME retention is what lets getAnnotation find this annotation on the fields in
	 * hasFatalBugs. isFatal defaults to true and hasWorkaround to false.
	 */
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	private @interface JVMBugInfo {
		boolean isFatal() default true;
		boolean hasWorkaround() default false;
		String description();
		String[] fixedVersions();
	}
}

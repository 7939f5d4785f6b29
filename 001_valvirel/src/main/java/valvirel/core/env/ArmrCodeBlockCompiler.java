/*
 * Chooses a compiler jar by matching the running JVM's java.specification.version against fixed
 * version lists, and supplies javac options to go with it. The caller can force the system javac.
 * Otherwise the first constant whose list contains the version wins. A version that matches no
 * list logs a warning, calls the recompiler self-test hook and falls back to the system compiler.
 */
package valvirel.core.env;

import java.util.Arrays;
import java.util.Collections;

import valvirel.core.Messages;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;

/**
 * Compilers capable of ArmrCodeBlock service.
 */
public enum ArmrCodeBlockCompiler {
    COMPILER_8("compiler-8.jar") {
        private final String[] versions = {
                "1.4",
                "1.5",
                "1.6",
                "1.7",
                "1.8"
        };

        @Override
        boolean isMatchingVersion() {
            return isMatchingJavaSpeficicationVersion(versions);
        }
    },
    COMPILER_17("compiler-17.jar") {
        private final String[] versions = {
                "9",
                "10",
                "11",
                "12",
                "13",
                "14",
                "15",
                "16",
                "17"
        };

        @Override
        boolean isMatchingVersion() {
            return isMatchingJavaSpeficicationVersion(versions);
        }
    },
    COMPILER_21("compiler-21.jar") {
        private final String[] versions = {
                "18",
                "19",
                "20",
                "21"
        };

        @Override
        boolean isMatchingVersion() {
            return isMatchingJavaSpeficicationVersion(versions);
        }
    },
    COMPILER_25("compiler-25.jar") {
        private final String[] versions = {
                "22",
                "23",
                "24",
                "25"
        };

        @Override
        boolean isMatchingVersion() {
            return isMatchingJavaSpeficicationVersion(versions);
        }
    },
    /**
     * Matches any version and passes no options, so the compiler's own defaults apply; its jar
     * name is javac.
     */
    SYSTEM_COMPILER("javac") {
        @Override
        boolean isMatchingVersion() {
            return true;
        }

        @Override
        public Iterable<String> getJavaCompilerOptions(JREInfo jreInfo) {
            return Collections.emptyList();
        }
    };

    public static ArmrCodeBlockCompiler getArmrCodeBlockCompiler(boolean useSystemCompiler) {
        if (useSystemCompiler)
            return SYSTEM_COMPILER;

        return getCompatible();
    }

    /**
     * The constants are checked in declaration order using exact string equality. For example,
     * "1.8" gives COMPILER_8 and "11" gives COMPILER_17, while "26", or a missing property read as
     * an empty string, matches none.
     */
    private static ArmrCodeBlockCompiler getCompatible() {
        if (COMPILER_8.isMatchingVersion())
            return COMPILER_8;
        if (COMPILER_17.isMatchingVersion())
            return COMPILER_17;
        if (COMPILER_21.isMatchingVersion())
            return COMPILER_21;
        if (COMPILER_25.isMatchingVersion())
            return COMPILER_25;

        // The warning names the runtime and uses <unknown> for either property that is absent.
        ConsoleLogger.getInstance().warning(
                Messages.unsupportedByArmr(
                        System.getProperty("java.runtime.name", "<unknown>"),
                        System.getProperty("java.runtime.version", "<unknown>")));
        BuiltInSelfTest.RECOMPILER.failIfEnabled("Armr Code block compiler not found");

        return SYSTEM_COMPILER;
    }

    private final String jarFileName;

    ArmrCodeBlockCompiler(String jarFileName) {
        this.jarFileName = jarFileName;
    }

    public String getJarName() {
        return jarFileName;
    }

    abstract boolean isMatchingVersion();

    /**
     * Source and target both follow the spec version from JREInfo, not the system property used
     * for matching. For "17" this yields -source 17 -target 17 -XDuseUnsharedTable=true.
     */
    public Iterable<String> getJavaCompilerOptions(JREInfo jreInfo) {
        final String specVersion = jreInfo.getSpecVersion();

        return Arrays.asList(
                "-source", specVersion,
                "-target", specVersion,
                "-XDuseUnsharedTable=true");
    }

    private static boolean isMatchingJavaSpeficicationVersion(String[] cases) {
        return isMatchingVersion(System.getProperty("java.specification.version", ""), cases);
    }

    private static boolean isMatchingVersion(String version, String[] cases) {
        for (String aCase : cases) {
            if (version.equals(aCase))
                return true;
        }
        return false;
    }
}

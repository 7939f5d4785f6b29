/*
 * Checks the start of a class file before it is loaded. The factory turns a string-array option
 * into class-name prefixes for verbose load logging. verifyClassHeader then logs matching names,
 * hands the bytes to the disk saver, and checks the length, the magic number and the version
 * against the host JRE's major class version. Failures are thrown as a ClassFormatError produced
 * through ClassReaderVerifier, or as an UnsupportedClassVersionError.
 */
package valvirel.core.recompiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.env.JREInfo;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.utils.ByteUtils;
import valvirel.core.utils.ClassName;

public final class ClassHeaderVerifier {

    /**
     * Read once at class initialization from the host JRE info; every version check compares
     * against this value.
     */
    private static final int JRE_MAJOR_CLASS_VERSION = JREInfo.getHostInfo().getMajorClassVersion();

    private final List<ClassName> verboseLoadingClasses;

    public static ClassHeaderVerifier make(FixedOptionValue<String[]> optionValue) {
        return new ClassHeaderVerifier(parseVerboseClassLoading(optionValue.getValue()));
    }

    /**
     * An empty option array yields an immutable empty list, which makes verifyClassHeader skip
     * logging; otherwise each dotted name becomes a ClassName prefix, kept in option order.
     */
    private static List<ClassName> parseVerboseClassLoading(String[] options) {
        if (options.length == 0) {
            return Collections.emptyList();
        }

        List<ClassName> classes = new ArrayList<>(options.length);
        for (String name : options) {
            classes.add(ClassName.fromDotName(name));
        }

        return classes;
    }

    private ClassHeaderVerifier(List<ClassName> verboseLoadingClasses) {
        this.verboseLoadingClasses = verboseLoadingClasses;
    }

    void verifyClassHeader(boolean aot, String name, byte[] classfileBuffer, int off, int len,
                           ClassToDisk classToDisk) {
        ClassName className = ClassName.fromDotName(name);
        if (!this.verboseLoadingClasses.isEmpty() && name != null) {
            logVerboseClassLoading(className, classfileBuffer, off, len, name);
        }
        // The save happens before any check, so bytes that later fail validation are still handed
        // to the disk saver.
        classToDisk.saveBeforeToDisk(className, classfileBuffer, off, len);
        // Eight bytes cover the four-byte magic plus the two-byte minor and major versions;
        // shorter input is reported with a magic-value message.
        if (len < 8) {
            String classNameText = toClassNameOrEmpty(name);
            String exceptionMessage = "Incompatible magic value in class file " + classNameText;
            throw classFormatErrorDuringLoading(aot, classNameText, exceptionMessage,
                 classfileBuffer, off, len);
        }
        int magic = ByteUtils.intValue(classfileBuffer, off);
        if (magic != 0xCAFEBABE) {
            String classNameText = toClassNameOrEmpty(name);
            // Widening to long with a mask prints the magic as unsigned, so bytes FF FF FF FF show
            // as 4294967295 rather than -1.
            String exceptionMessage = "Incompatible magic value " + ((long) magic & 0xFFFFFFFFL) +
                    " in class file" + classNameText;
            throw classFormatErrorDuringLoading(aot, classNameText, exceptionMessage,
                    classfileBuffer, off, len);
        }
        off += 4;

        // minor and major versions are stored big-endian after the magic value
        final int highMinor = classfileBuffer[off++] & 0xFF;
        final int lowMinor = classfileBuffer[off++] & 0xFF;

        final int highMajor = classfileBuffer[off++] & 0xFF;
        final int lowMajor = classfileBuffer[off++] & 0xFF;

        // For example, bytes 00 00 00 34 after the magic give minor 0 and major 52.
        final int minor = (highMinor << 8) | lowMinor;
        final int major = (highMajor << 8) | lowMajor;
        if (!isValidMajorMinorVersion(major, minor)) {
            throw new UnsupportedClassVersionError(toClassNameOrEmpty(name) + "Unsupported major.minor version "
                    + major + '.' + minor);
        }
    }

    static void logClassLoading(String className, String providedName) {
        System.out.println("Oceanic debug (" + DebugOptionsAgentConfig.VERBOSE_CLASS_LOADING.getShortKey() + "):" +
                " Loading '" + className +"', provided name '" + providedName +"'");
    }

    private void logVerboseClassLoading(ClassName name, byte[] classfileBuffer, int off, int len, String providedName) {
        for (ClassName verboseName : this.verboseLoadingClasses) {
            // Matching is a plain string prefix on slash names, so one entry also covers nested
            // packages, and a class matching several entries is logged once per entry.
            if (name.getSlashName().startsWith(verboseName.getSlashName())) {
                logClassLoading(name.getSlashName(), providedName);
            }
        }
    }

    /**
     * Older majors pass with any minor; the host's own major passes only with minor 0, so minor
     * 65535 at the host major fails, as does any newer major.
     */
    private static boolean isValidMajorMinorVersion(int major, int minor) {
        return major < JRE_MAJOR_CLASS_VERSION ||
                (major == JRE_MAJOR_CLASS_VERSION && minor == 0);
    }

    private static String toClassNameOrEmpty(String name) {
        // Returns the slash form followed by ": " so it can prefix messages directly, for example
        // "a.b.C" gives "a/b/C: "; null gives an empty string.
        return name == null ? "" : name.replace('.', '/') + ": ";
    }

    private static ClassFormatError classFormatErrorDuringLoading(boolean aot, String classNameText,
                                                                  String exceptionMessage, byte[] classfileBuffer, int off, int len) {
        // The error is built here, and the result of
        // ClassReaderVerifier.classFileErrorDuringLoading, given the aot flag and buffer range, is
        // what callers throw.
        ClassFormatError error = new ClassFormatError(exceptionMessage);
        return ClassReaderVerifier.classFileErrorDuringLoading(aot, classNameText, error, exceptionMessage, classfileBuffer,
                off, len);
    }
}

package valvirel.core.recompiler;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

import valvirel.core.env.JREInfo;

/**
 * The {@code RecompilerClassWriter} is a concrete implementation of the ASM {@code ClassWriter}. By default it computes
 * maxima and frames on Java 24 and later, and nothing otherwise.
 *
 * @see Recompiler
 */
public class RecompilerClassWriter extends ClassWriter {

    /**
     * No ASM computation flags.
     */
    public static final int COMPUTE_NOTHING = 0;

    /**
     * Maxima and frames are computed on Java 24 and later.
     */
    private static final int DEFAULT_RECOMPILER_FLAGS =
            JREInfo.getHostInfo().isJava24Plus() ? COMPUTE_MAXS | COMPUTE_FRAMES : COMPUTE_NOTHING;

    /**
     * These stay null when the writer is built without a class reader; getCommonSuperClass then
     * answers java/lang/Object.
     */
    private String thisClassName;
    private String superClassName;
    private String[] superInterfaces;

    public RecompilerClassWriter() {
        this(DEFAULT_RECOMPILER_FLAGS);
    }

    public RecompilerClassWriter(ClassReader classReader) {
        this(classReader, DEFAULT_RECOMPILER_FLAGS);
    }

    public RecompilerClassWriter(final int flags) {
        super(flags);
    }

    public RecompilerClassWriter(final ClassReader classReader, final int flags) {
        super(classReader, flags);
        // Tracks data about this class to assist with custom logic in getCommonSuperClass(), below
        // (ASM's ClassWriter.visit is final: the names are taken from the reader).
        this.thisClassName = classReader.getClassName();
        this.superClassName = classReader.getSuperName();
        this.superInterfaces = classReader.getInterfaces();
    }

    /**
     * Falls back to loading the types separately when ASM fails with a class circularity error or a
     * missing type, using this class and its interfaces to find a common supertype.
     */
    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        try {
            // ASM resolves the types by loading them, which can fail while this class itself is
            // still being defined.
            return super.getCommonSuperClass(type1, type2);
        }
        catch (ClassCircularityError | TypeNotPresentException e) {
            // Without a class reader there is no data about this class to fall back on
            if (thisClassName == null) {
                return "java/lang/Object";
            }

            // Try to load the types separately
            ClassLoader cl = getClassLoader();

            // Each type is tried on its own, so the one that fails can be told apart from the
            // other.
            ClassLoadingResult c1 = tryLoad(type1, cl);
            ClassLoadingResult c2 = tryLoad(type2, cl);

            // One of the types isn't available
            if (c1.notFound || c2.notFound) {
                return "java/lang/Object";
            }

            if (c1.circularityError && c2.circularityError) {
                // neither type can be loaded; fall back to this class
                return thisClassName;
            }

            // The type that cannot load is taken to be this class, so its interfaces and
            // superclass stand in for it. A failure in the retried super call propagates.
            if (c1.circularityError) {
                // see if there's a common supertype in the interface list
                String commonSuper = tryGetCommonSuperInterface(c2.klass, cl);
                if (commonSuper != null)
                    return commonSuper;

                // no interface matched; let's hope they have a common super class
                return super.getCommonSuperClass(superClassName, type2);
            }
            else if (c2.circularityError) {
                // see if there's a common supertype in the interface list
                String commonSuper = tryGetCommonSuperInterface(c1.klass, cl);
                if (commonSuper != null)
                    return commonSuper;

                // no interface matched; let's hope they have a common super class
                return super.getCommonSuperClass(type1, superClassName);
            }

            // Reached only when both separate loads succeed.
            throw new IllegalStateException(
                    "Both types could be loaded, but ClassCircularityError was thrown the first time around");
        }
    }

    private String tryGetCommonSuperInterface(Class c, ClassLoader cl) {
        // Interfaces are tried in declared order, and the first one assignable from the other type
        // wins.
        for (String n : superInterfaces) {
            ClassLoadingResult clr = tryLoad(n, cl);
            // An interface that cannot be loaded is skipped.
            if (clr.klass != null && clr.klass.isAssignableFrom(c)) {
                return n;
            }
        }
        return null;
    }

    /**
     * Outcome of one load attempt: a class, or exactly one failure flag.
     */
    private static class ClassLoadingResult {
        private final Class klass;
        private final boolean circularityError;
        private final boolean notFound;

        private ClassLoadingResult(Class klass) {
            this.klass = klass;
            this.circularityError = false;
            this.notFound = false;
        }

        private ClassLoadingResult(boolean circularityError, boolean notFound) {
            // Exactly one of circularityError and notFound can be true
            assert (circularityError || notFound) && !(circularityError && notFound);
            this.klass = null;
            this.circularityError = circularityError;
            this.notFound = notFound;
        }

        /**
         * Shared instances for the two failure outcomes.
         */
        private static final ClassLoadingResult CIRCULARITY_ERROR = new ClassLoadingResult(true, false);
        private static final ClassLoadingResult NOT_FOUND = new ClassLoadingResult(false, true);
    }

    private ClassLoadingResult tryLoad(String untrustedName, ClassLoader cl) {
        try {
            // Internal names use '/', while Class.forName expects '.'. Initialization is off, so
            // no static initializer runs. Other errors from loading propagate.
            Class c = Class.forName(untrustedName.replace('/', '.'), false, cl);
            return new ClassLoadingResult(c);
        }
        catch (ClassNotFoundException e) {
            return ClassLoadingResult.NOT_FOUND;
        }
        catch (ClassCircularityError e) {
            return ClassLoadingResult.CIRCULARITY_ERROR;
        }
    }
}

/*
 * Rewrites class bytecode inside the running JVM through the Instrumentation API. start registers
 * a ClassFileTransformer and then reloads every loaded class, either by retransformation, which
 * routes bytes back through that transformer, or by redefinition, which builds ClassDefinitions
 * directly from stored bytecode. Both paths first drop classes that fail the transformability
 * filters and classes no MethodConsumerFactory wants. Each surviving class is recompiled through
 * RecompiledClass, and duration and success metrics are recorded. The preferRetransform choice is
 * fixed in the constructor and decides both how the transformer is registered and which reload
 * path runs.
 */
package valvirel.core.agent;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.metrics.Metrics;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ClassHeaderVerifier;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.recompiler.ClassVersionVerifier;
import valvirel.core.recompiler.ClassWriterVisitor;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompiledClass;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.recompiler.RecompilerLock;
import valvirel.core.recompiler.SkipClassRecompilation;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.utils.ThrowableUtils;
import valvirel.otel.Attributes;

/**
 * AgentRecompiler does the actual recompilation.
 */
final class AgentRecompiler extends Recompiler {
    /**
     * Prefixes exist in dotted and slash form because names reach the checks both as binary names
     * from Class.getName and as internal names from the transformer and class files.
     */
    private static final String SUN_REFLECT_PACKAGE_DOT = "sun.reflect.";
    private static final String SUN_REFLECT_PACKAGE_SLASH = "sun/reflect/";

    /**
     * The same pair of prefixes for jdk.internal.reflect, checked the same way as sun.reflect.
     */
    private static final String JDK_REFLECT_PACKAGE_DOT = "jdk.internal.reflect.";
    private static final String JDK_REFLECT_PACKAGE_SLASH = "jdk/internal/reflect/";

    /**
     * Transformer Implementation
     */
    private final class TransformImpl implements ClassFileTransformer {
        /**
         * Returning null tells the JVM to keep the original bytes. Any Throwable from
         * transformImpl is therefore reported to the built-in self test and the class loads
         * unchanged instead of failing.
         */
        @Override
        public byte[] transform(final ClassLoader loader, final String className, final Class<?> classBeingRedefined, final ProtectionDomain protectionDomain, final byte[] classfileBuffer) {
            try {
                return transformImpl(loader, className, classBeingRedefined, classfileBuffer);
            } catch (final Throwable e) {
                BuiltInSelfTest.RECOMPILER.failIfEnabled(e);
                return null;
            }
        }
    }

    private final static LogCategory LOG_CATEGORY = LogCategory.RECOMPILER;

    private final boolean isDebug;
    private final MethodConsumerFactory[] methodConsumerFactories;
    private final ClassToDisk classToDisk;
    private final int compactConstantPoolThreshold;
    private final ClassVersionVerifier classVersionVerifier;
    private final SkipClassRecompilation skipClassRecompilation;
    private final Instrumentation instAPI;
    /**
     * Set once in the constructor; it is true only when retransformation was requested and the JVM
     * supports it.
     */
    private final boolean preferRetransform;
    private final ClassHeaderVerifier classHeaderVerifier;
    private final ClassTransformationCondition classTransformationCondition;
    private final boolean stripStackMapFramesFromJava6;

    /**
     * Builds a RecompiledClass from all settings, runs it, and always records one counter
     * increment and one duration sample. Both are tagged with recompiler type, class major version
     * and success.
     */
    private static RecompiledClass recompile(final boolean isDebug, final Recompiler recompiler,
                                             final ClassLoader loader, final Class classBeingRedefined, final String className, final ClassFileInfo fileInfo, final
                                             ClassVersionVerifier classVersionVerifier,
                                             final ClassToDisk classToDisk,
                                             final MethodConsumerFactory[] methodConsumerFactories, final ClassHeaderVerifier classHeaderVerifier,
                                             final boolean preferRetransform, final boolean stripStackMapFramesFromJava6) {
        final RecompiledClass rc = new RecompiledClass(isDebug, recompiler,
                loader, classBeingRedefined, className, fileInfo, classVersionVerifier, classToDisk, methodConsumerFactories,
                classHeaderVerifier, preferRetransform, stripStackMapFramesFromJava6);

        if (isDebug) {
            VMLog.debug(LOG_CATEGORY, "Start class=" + rc.getName() + " with classloader=" + loader);
        }

        // success becomes true only after run returns normally, so the finally block tags failed
        // runs as unsuccessful. The original Throwable is then rethrown unchecked.
        boolean success = false;
        final long startTime = System.nanoTime();
        try {
            try {
                rc.run();
                success = true;
            } catch (Throwable e) {
                if (isDebug) {
                    VMLog.debug(LOG_CATEGORY, "Error class=" + rc.getName());
                }
                ThrowableUtils.rethrowAsUncheckedException(e);
            }
        } finally {
            final long elapsedTimeNano = System.nanoTime() - startTime;
            // Converts nanoseconds to fractional milliseconds, for example 2,500,000 ns becomes
            // 2.5 ms.
            final double elapsedTimeMillis = (double) elapsedTimeNano / 1e6;

            if (isDebug) {
                VMLog.debug(LOG_CATEGORY, "End class=" + rc.getName());
            }
            final Attributes attrs = Attributes.of(
                    Metrics.RECOMPILER_TYPE, "agent_recompiler",
                    Metrics.CLASS_VERSION, (long) rc.getClassFileInfo().getMajorVersion(),
                    Metrics.SUCCESS, success
            );
            Metrics.RECOMPILER_CLASSES_RECOMPILED_COUNTER.add(1L, attrs);
            Metrics.RECOMPILER_CLASSES_RECOMPILE_DURATION.record(elapsedTimeMillis, attrs);
        }

        return rc;
    }

    AgentRecompiler(final boolean isDebug,
                    final Instrumentation instAPI,
                    final boolean retransformRequested,
                    final SkipClassRecompilation skipClassRecompilation,
                    final int compactConstantPoolThreshold,
                    final ClassVersionVerifier classVersionVerifier,
                    final ClassToDisk classToDisk,
                    final ClassInformationService classInformationService,
                    final FixedOptionValue<String[]> classHeaderOptionValue,
                    final ClassTransformationCondition classTransformationCondition,
                    final MethodConsumerFactory[] methodConsumerFactories,
                    final boolean stripStackMapFramesFromJava6) {

        super(classInformationService);
        this.instAPI = instAPI;
        this.isDebug = isDebug;
        this.compactConstantPoolThreshold = compactConstantPoolThreshold;
        this.skipClassRecompilation = skipClassRecompilation;
        this.classVersionVerifier = classVersionVerifier;
        this.classToDisk = classToDisk;
        // shouldPreferRetransform queries instAPI, so this line has to stay after instAPI is
        // assigned.
        this.preferRetransform = shouldPreferRetransform(retransformRequested);
        this.classHeaderVerifier = ClassHeaderVerifier.make(classHeaderOptionValue);
        this.classTransformationCondition = classTransformationCondition;
        this.methodConsumerFactories = methodConsumerFactories;
        this.stripStackMapFramesFromJava6 = stripStackMapFramesFromJava6;
    }

    @Override
    public void reloadAll(final Set<Class> classes) {
        // A null or empty set does nothing. Otherwise the set goes to retransformAll or
        // redefineAll according to preferRetransform.
        if (classes != null && classes.size() != 0) {
            if (isDebug) VMLog.info(LOG_CATEGORY, "Reloading " + classes);
            final Set<Class> reloaded = preferRetransform ? retransformAll(classes) : redefineAll(classes);
            if (isDebug) {
                VMLog.info(LOG_CATEGORY, "Reloaded " + reloaded);
            }
        }
    }

    void start() {
        enableTransformer();
        // The transformer is registered before the reload, because retransformation only changes
        // classes by passing their bytes through that transformer. The reload then covers every
        // class already loaded at this point.
        reloadAll(makeContainerForClasses(Arrays.asList(instAPI.getAllLoadedClasses())));
    }

    @Override
    protected ClassWriterVisitor makeClassWriter(final RecompilerClassVisitor cv) {
        return new ClassWriterVisitor(cv, compactConstantPoolThreshold);
    }

    private void enableTransformer() {
        // preferRetransform is passed as the canRetransform flag, so the transformer sees
        // retransformations only when that path was chosen.
        instAPI.addTransformer(new TransformImpl(), preferRetransform);
    }

    private boolean shouldPreferRetransform(final boolean requested) {
        // Example: requested is true but retransformation is unsupported, so the result is false
        // and redefinition is used. If redefinition is also unsupported, the constructor throws,
        // whatever was requested.
        final boolean result = requested && instAPI.isRetransformClassesSupported();
        if (!result && !instAPI.isRedefineClassesSupported()) {
            throw new UnsupportedOperationException("Redefine classes is unsupported by this JVM");
        }
        return result;
    }

    private static boolean isJdkReflectClass(final String className) {
        // Only classes directly in the package match. For example,
        // "jdk.internal.reflect.FooAccessorImpl" matches, but "jdk.internal.reflect.sub.Foo" does
        // not, because another separator follows the prefix.
        if (className.startsWith(JDK_REFLECT_PACKAGE_DOT) &&
                className.indexOf('.', JDK_REFLECT_PACKAGE_DOT.length()) < 0) return true;
        if (className.startsWith(JDK_REFLECT_PACKAGE_SLASH) &&
                className.indexOf('/', JDK_REFLECT_PACKAGE_SLASH.length()) < 0) return true;
        return false;
    }

    static boolean isMagicAccessorClass(final String className) {
        // A null name yields false. Otherwise the name must be a direct sun.reflect or
        // jdk.internal.reflect class and end with "AccessorImpl".
        return className != null && (isSunReflectClass(className) || isJdkReflectClass(className)) && className.endsWith("AccessorImpl");
    }

    static boolean isReflectionClass(final String className) {
        // Unlike the internal packages, java.lang.reflect matches its subpackages too, because no
        // separator check follows that prefix.
        return className.startsWith("java.lang.reflect.") || className.startsWith("java/lang/reflect/") ||
                isSunReflectClass(className) || isJdkReflectClass(className);
    }

    private static boolean isSunReflectClass(final String className) {
        if (className.startsWith(SUN_REFLECT_PACKAGE_DOT) &&
                className.indexOf('.', SUN_REFLECT_PACKAGE_DOT.length()) < 0) return true;
        if (className.startsWith(SUN_REFLECT_PACKAGE_SLASH) &&
                className.indexOf('/', SUN_REFLECT_PACKAGE_SLASH.length()) < 0) return true;
        return false;
    }

    private boolean isNotTransformableClass(final Class clazz) {
        // This filter applies to Class objects on the reload and redefinition paths. The getName
        // null test short-circuits before the name-based checks, which would otherwise call
        // methods on null.
        return clazz.isPrimitive() || clazz.isArray() ||
                clazz.getName() == null ||
                classInformationService.isVMAnonymousClass(clazz) ||
                classInformationService.isMagicAccessorClass(clazz) ||
                isReflectionClass(clazz.getName()) ||
                !instAPI.isModifiableClass(clazz) ||
                classTransformationCondition.isNotTransformableClass(clazz) ||
                skipClassRecompilation.shouldSkipClassRecompilation(clazz.getName());
    }

    private boolean isNotTransformableClass(final ClassLoader loader, final ClassFileInfo info) {
        final String name = info.getName();
        // This filter applies to parsed bytecode, where names are in slash form.
        // skipClassRecompilation receives the dotted form, and classes whose superclass is a magic
        // accessor are also excluded.
        return isMagicAccessorClass(name) || isReflectionClass(name) ||
                classTransformationCondition.isNotTransformableClass(loader, name) ||
                skipClassRecompilation.shouldSkipClassRecompilation(name.replace('/', '.')) ||
                isMagicAccessorClass(info.getSuperclass());
    }

    private byte[] recompileClass(final ClassLoader loader, final String className,
                                  final Class classBeingRedefined, final ClassFileInfo fileInfo) {
        final RecompiledClass rc = recompile(isDebug, this, loader, classBeingRedefined, className, fileInfo, classVersionVerifier,
                classToDisk, methodConsumerFactories, classHeaderVerifier, preferRetransform, stripStackMapFramesFromJava6);
        // An unmodified class yields null, so the JVM keeps the original bytes instead of
        // receiving an identical copy.
        return rc.isCodeModified() ? rc.getRecompiledClassFile() : null;
    }

    private Set<Class> redefineAll(final Set<Class> classes) {
        try {
            // Only classes that produced a definition are reported as redefined. Classes that
            // passed the filters but were rejected by redefineOne are only logged in debug mode.
            final HashSet<Class> redefinedClasses = Recompiler.makeContainerForClasses(classes.size());
            final ArrayList<ClassDefinition> definitions = new ArrayList<>();
            for (final Class clazz : classes) {
                if (isNotTransformableClass(clazz)) continue;

                final ClassDefinition definition = redefineOne(clazz);
                if (definition != null) {
                    redefinedClasses.add(clazz);
                    definitions.add(definition);
                } else if (isDebug) {
                    VMLog.info(LOG_CATEGORY, "Skipped " + clazz);
                }
            }

            // All definitions go to the JVM in one batch call. Any Throwable here or in the loop
            // above returns an empty set, so one failure discards the whole batch.
            instAPI.redefineClasses(definitions.toArray(new ClassDefinition[0]));
            return redefinedClasses;

        } catch (final Throwable e) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled(e);
            return Collections.emptySet();
        }
    }

    private ClassDefinition redefineOne(final Class clazz) {
        final ClassFileInfo info = classInformationService.getBytecodeForClass(clazz);
        // Returns null when no bytecode is available or no factory wants the class. The JVM then
        // receives the trimmed stored bytes.
        return info == null || thereIsNoReasonToRecompile(info) ? null : new ClassDefinition(clazz, info.getBytesTrimmed());
    }

    private Set<Class> retransformAll(final Set<Class> classes) {
        try {
            final HashSet<Class> redefinedClasses = Recompiler.makeContainerForClasses(classes.size());
            for (final Class clazz : classes) {
                if (isNotTransformableClass(clazz)) continue;
                redefinedClasses.add(clazz);
            }

            // No factory check happens here. The JVM calls the transformer for each class, and
            // transformImpl decides there whether to recompile.
            instAPI.retransformClasses(redefinedClasses.toArray(new Class[0]));
            return redefinedClasses;
        } catch (final Throwable e) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled(e);
            return Collections.emptySet();
        }
    }

    private boolean isThereReasonToRecompile(final ClassFileInfo fileInfo) {
        try {
            // The first non-null factory whose shouldProcess returns true decides the answer. An
            // exception from any factory counts as no reason to recompile.
            for (int i = 0; i < methodConsumerFactories.length; i++) {
                final MethodConsumerFactory factory = methodConsumerFactories[i];
                if (factory != null && factory.shouldProcess(fileInfo)) {
                    return true;
                }
            }
            return false;
        } catch (final Throwable e) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled(e);
            return false;
        }
    }

    private boolean thereIsNoReasonToRecompile(final ClassFileInfo fileInfo) {
        return !isThereReasonToRecompile(fileInfo);
    }

    private byte[] transformImpl(final ClassLoader loader, final String className,
                                 final Class classBeingRedefined, final byte[] classfileBuffer) {

        // Called on every transform invocation before any filtering.
        RecompilerLock.waitForAgentStartup();
        // The JVM may pass a null class name. Redefinitions of excluded classes are rejected here,
        // before their bytes are parsed.
        if (className == null ||
                (classBeingRedefined != null && isNotTransformableClass(classBeingRedefined))) {
            return null;
        }

        // The bytes are parsed only after the cheap name checks. The bytecode-based filters and
        // the factory check below all work on this parsed form.
        final ClassFileInfo fileInfo = new ClassFileInfo(classfileBuffer);

        if (fileInfo.hasNoName() ||
                isNotTransformableClass(loader, fileInfo) ||
                thereIsNoReasonToRecompile(fileInfo)) {
            return null;
        }

        // Only the name handed to recompile is converted from internal slash form to dotted form.
        // fileInfo keeps the names as the bytecode stores them.
        return recompileClass(loader, className.replace('/', '.'), classBeingRedefined, fileInfo);
    }
}

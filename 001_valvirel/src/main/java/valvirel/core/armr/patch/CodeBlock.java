package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;

import valvirel.core.env.ArmrCodeBlockCompiler;
import valvirel.core.env.JREInfo;
import valvirel.core.env.JavacCompilerLoader;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.utils.StringUtils;

class CodeBlock
{
    private static final char NEW_LINE         = '\n';
    private static final char NEW_LINE_WINDOWS = '\r';

    private static final String PACKAGE                      = "valvirel.core.armr.patch";
    private static final String PACKAGE_SLASH_NAME           = PACKAGE.replace('.', '/');
    /**
     * Static counter, so every block in the JVM gets a distinct name (CodeImpl1, CodeImpl2, ...)
     * and generated classes never collide in the package.
     */
    private static final AtomicInteger UNIQUE_ID = new AtomicInteger(1);

    private static final String PACKAGE_AND_IMPORTS_HEADER = "package "+PACKAGE+";" +
                                           "import renlera.java.*;" +
                                           "import renlera.core.*;";
    private final String   classTemplate;

    private final String     language;
    private final String[]   imports;
    private final String     simpleName;
    private final String     patchCode;
    private final ClassInformationService classInformationService;
    private final ArmrCodeBlockCompiler   armrCodeBlockCompiler;
    private final CodeBlockLogger         codeBlockLogger;

    // One ARMR class loader per calling class loader
    private HashMap<ClassLoader, ARMRClassLoader> activeLoaders;
    private String                                patchedClass;
    private final ClassLoader                     oceanicStartupStepsLoader;

    /**
     * @param language the language of the block (Java-only implemented so far).
     * @param imports imports used in the Java code block, without the "import" keyword.
     * @param patchCode the Java code embedded in the block (unquoted).
     * @param classInformationService class information handed to the file manager used for compilation.
     * @param oceanicStartupStepsLoader the ClassLoader used to load the ARMR classes.
     * @param armrCodeBlockCompiler provides the Java compiler options.
     * @param codeBlockLogger logger for compilation and errors.
     */
    CodeBlock(String language,
              String[] imports,
              String patchCode,
              ClassInformationService classInformationService,
              ClassLoader oceanicStartupStepsLoader,
              ArmrCodeBlockCompiler armrCodeBlockCompiler,
              CodeBlockLogger codeBlockLogger)
    {
        this.language = language;
        this.imports = imports;
        this.simpleName = "CodeImpl"+UNIQUE_ID.getAndIncrement();
        this.patchCode = patchCode;
        this.classTemplate = classTemplate(simpleName);
        this.classInformationService = classInformationService;
        this.oceanicStartupStepsLoader = oceanicStartupStepsLoader;
        this.armrCodeBlockCompiler = armrCodeBlockCompiler;
        this.codeBlockLogger = codeBlockLogger;
    }

    /**
     * @param canonicalSlashName name of class in slash notation
     * @return true if the class uses the naming convention of ARMR patch classes, false otherwise
     */
    static boolean isArmrPatchCanonicalSlashNamePrefix(String canonicalSlashName)
    {
        // A prefix match, so it also accepts derived names such as ".../CodeImpl12$1".
        return canonicalSlashName.startsWith(PACKAGE_SLASH_NAME+"/"+"CodeImpl");
    }

    /**
     * @param className simple name of the CodeImpl generated class.
     * @return a template for the final generated class.
     */
    private static String classTemplate(String className)
    {
        return "final class "+className+" extends "+ CodeImpl.class.getName()+" { ";
    }

    /**
     * Appends the code without its leading and trailing new lines.
     */
    static void appendWithoutNewLines(StringBuilder target, String code)
    {
        int length = code.length();
        if (length == 0) return;

        int start = 0;
        for ( ; start < length &&
            (NEW_LINE == code.charAt(start) || NEW_LINE_WINDOWS == code.charAt(start)); start++);

        int end = length;
        for ( ; end > start &&
            (NEW_LINE == code.charAt(end-1) || NEW_LINE_WINDOWS == code.charAt(end-1)); end--);

        target.append(code, start, end);
    }

    /**
     * Output: the source code of the actual Java class.
     * @return a syntactically correct Java class that will be sent to the Java compiler.
     */
    private String generateSourceCode()
    {
        StringBuilder sourceCode = new StringBuilder();
        sourceCode.append(PACKAGE_AND_IMPORTS_HEADER);
        if (this.imports != null) {
            for (String imp : this.imports)
            {
                // Each import is trimmed and terminated: "java.util.List" becomes "import
                // java.util.List; ".
                imp = imp.trim();
                sourceCode.append("import ").append(imp);
                if (!imp.endsWith(";")) {
                    sourceCode.append(";");
                }
                sourceCode.append(' ');
            }
        }
        sourceCode.append(this.classTemplate);
        appendWithoutNewLines(sourceCode, patchCode);
        sourceCode.append('\n').append('}');
        return sourceCode.toString();
    }

    /**
     * @return the language of the block.
     */
    String getLanguage()
    {
        return this.language;
    }

    /**
     * @return the full canonical name of the generated class.
     */
    private String getClassName()
    {
        return PACKAGE + '.' + this.simpleName;
    }

    /**
     * Generate Java source, add all the metadata to compile the class and load it in cache before instantiating.
     * Errors are reported to the logger and the rule event service.
     * @return the compiled code, ready to run, or null if the code is invalid or any process failed.
     */
    synchronized CodeImpl compile(ArmrRuleEventService armrRuleEventService,
                                  ArmrPatch                    armrPatch,
                                  ClassLoader                  oceanicClassLoader,
                                  String                       debugDetail,
                                  byte[]                       bytecode,
                                  JREInfo                      jreInfo)
    {
        String   compilationErrorMessage = null;
        JavacFileManager javacFileManager = null;
        try
        {
            // Example: "a/b/Foo.bar(I)V" gives "a.b.Foo". The name replaces the generated class
            // name in error messages, and debugDetail must contain a '.'.
            this.patchedClass = debugDetail.substring(0, debugDetail.indexOf(".")).replace('/', '.') ;
            ARMRClassLoader armrClassLoader = null;
            if (this.activeLoaders != null)
            {
                armrClassLoader = this.activeLoaders.get(oceanicClassLoader);
                // A cache hit only creates a new instance: nothing is compiled or logged, and no
                // file manager is opened.
                if (armrClassLoader != null) // class already compiled & cached
                {
                    Class<?> runtimeCodeImplClass = armrClassLoader.findLoadedClassPublic(getClassName());
                    if (runtimeCodeImplClass == null)
                    {
                        BuiltInSelfTest.ARMR.failIfEnabled("Unexpected compilation state");
                    }
                    return CodeBlockTrampoline.runNewInstance(runtimeCodeImplClass);
                }
            }

            javacFileManager =
                JavacFileManager.getInstance(oceanicClassLoader,
                                             this.imports,
                                             debugDetail,
                                             bytecode,
                                             this.classInformationService, jreInfo);
            String sourceCode = generateSourceCode();
            this.codeBlockLogger.showCompilation(debugDetail, armrPatch.getLocation(), sourceCode);
            List<JavacFileManager.SourceCodeBuffer> sourceCodeBuffers = new ArrayList<>();
            sourceCodeBuffers.add(new JavacFileManager.SourceCodeBuffer(getClassName(), sourceCode));
            DiagnosticCollector<JavaFileObject> diagnosticCollector =
                new DiagnosticCollector<>();
            final JavaCompiler javaCompiler = JavacCompilerLoader.getJavaCompiler();
            StringWriter compilerLog = new StringWriter();

            final boolean is_correct_code;

            // compiler calls are not thread-safe
            synchronized (javaCompiler) {
                is_correct_code = javaCompiler.getTask(compilerLog, javacFileManager, diagnosticCollector,
                        this.armrCodeBlockCompiler.getJavaCompilerOptions(jreInfo),
                        null, sourceCodeBuffers).call();
            }

            if (!is_correct_code)
            {
                StringBuilder errorMessage = new StringBuilder();
                List<Diagnostic<? extends JavaFileObject>> diagnostics =
                    diagnosticCollector.getDiagnostics();

                errorMessage.append(compilerLog.toString());
                if (!diagnostics.isEmpty())
                {
                    errorMessage.append(NEW_LINE);
                    for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics)
                    {
                        errorMessage.append(diagnostic).append(NEW_LINE);
                    }
                    // The message ends with the diagnostic count, for example "2 errors".
                    errorMessage.append(NEW_LINE)
                        .append(diagnostics.size())
                        .append(diagnostics.size() == 1 ? " error" : " errors");
                }
                compilationErrorMessage = errorMessage.toString();
                return null;
            }
            armrClassLoader = new ARMRClassLoader(oceanicClassLoader,
                                                  javacFileManager.getGeneratedClasses(),
                                                  this.oceanicStartupStepsLoader);
            Class<?> runtimeCodeImplClass = armrClassLoader.loadClass(getClassName());
            CodeImpl codeImpl = CodeBlockTrampoline.runNewInstance(runtimeCodeImplClass);
            // A loader is cached only after a successful instantiation, so a failed compile is
            // retried on the next call.
            if (this.activeLoaders == null)
            {
                this.activeLoaders = new HashMap<>();
            }
            this.activeLoaders.put(oceanicClassLoader, armrClassLoader);
            return codeImpl;
        }
        catch (Throwable e)
        {
            BuiltInSelfTest.ARMR.failIfEnabled(e);
            // toString keeps the exception class in the message; for other errors an empty message
            // falls back to the class name.
            if (e instanceof ClassNotFoundException) {
                compilationErrorMessage = e.toString();
            } else {
                compilationErrorMessage = e.getMessage();
            }
            if (StringUtils.isNullOrEmpty(compilationErrorMessage)) {
                compilationErrorMessage = e.getClass().getName();
            }

            return null;
        }
        finally
        {
            if (javacFileManager != null)
            {
                try
                {
                    javacFileManager.close();
                }
                catch (IOException ex)
                {
                    // failure closing the file manager is ignored
                }
            }
            // Reporting runs in finally so both the failed-compilation return and the exception
            // path are reported once. Success leaves the message null.
            if (compilationErrorMessage != null)
            {
                compilationErrorMessage = compilationErrorMessage.replace(getClassName(), this.patchedClass);
                StringBuilder errorMessage = new StringBuilder("invalid ARMR patch for ")
                    .append(debugDetail)
                    .append(" at ")
                    .append(armrPatch.getLocation());
                // Makes sure the details always start on their own line after the header.
                if (!compilationErrorMessage.startsWith("\n")) {
                    errorMessage.append("\n");
                }
                errorMessage.append(compilationErrorMessage);
                this.codeBlockLogger.showPatchError(errorMessage);
                armrRuleEventService.processRuleLinkError(armrPatch, compilationErrorMessage);
            }
        }
    }
}

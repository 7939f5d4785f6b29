/*
 * Starts the agent inside the host JVM. A single static start call, guarded by a starting flag and
 * the recompiler lock, reads AgentOptions and prepares logging, module access and class-path
 * hiding. It then builds the tainting service and the rule backends, and registers trampolines and
 * method-consumer factories according to the SecureModules switches. These pieces meet in an
 * AgentRecompiler and in ArmrRules; a policy loader feeds ArmrRules with rules before the
 * recompiler is started. The private instance created during start holds the agent's class loader
 * and class matchers, and it answers whether start-up has completed and whether a given rule is
 * supported.
 */
package valvirel.core.agent;

import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrRule;
import renlera.api.socket.ArmrSocket;
import renlera.core.ArmrEvent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.instrument.Instrumentation;
import java.util.Collections;


import valvirel.core.CoreJar;
import valvirel.core.MessagesWhitelabel;
import valvirel.core.accessors.ServletAccessors;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.agent.secure.SecureModules;
import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.Capabilities;
import valvirel.core.ai.ReflectiveAgentInterfaceSpi;
import valvirel.core.ai.apip.ApiDiscoveryCallback;
import valvirel.core.ai.apip.ApiDiscoveryRequestStatus;
import valvirel.core.apip.integration.AgentDiscoveryRequestAdapter;
import valvirel.core.apip.integration.AgentDiscoveryStatusCallbackAdapter;
import valvirel.core.apip.integration.DiscoveryController;
import valvirel.core.apip.spring.boot.discovery.SpringBootApplicationContextAccess;
import valvirel.core.apip.spring.boot.discovery.SpringBootApplicationStartTrampolineImpl;
import valvirel.core.armr.ArmrCapabilities;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrRuleSupportStrategy;
import valvirel.core.armr.dns.DNSLookupBackend;
import valvirel.core.armr.filesystem.FileProtectionBackend;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.armr.library.LibraryTrampolineImpl;
import valvirel.core.armr.patch.CodeBlockLogger;
import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.armr.patch.PatchRuleConsumerFactory;
import valvirel.core.armr.patch.PatchTrampolineImpl;
import valvirel.core.armr.process.ProcessRuleBackend;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.armr.socket.SocketRuleBackend;
import valvirel.core.armr.sqli.SqlBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.deserial.DeserialConfiguration;
import valvirel.core.deserial.DeserialConsumerFactory;
import valvirel.core.deserial.DeserialTrampolineImpl;
import valvirel.core.deserial.XmlDecoderTrampolineImpl;
import valvirel.core.dns.DNSLookupTrampolineImpl;
import valvirel.core.env.AgentClassChecker;
import valvirel.core.env.AgentClassLoaderChecker;
import valvirel.core.env.ArmrCodeBlockCompiler;
import valvirel.core.env.BootCheck;
import valvirel.core.env.FileSystem;
import valvirel.core.env.JREInfo;
import valvirel.core.env.JavacCompilerLoader;
import valvirel.core.env.JdkModuleClassTransformer;
import valvirel.core.env.JdkVerifyAccessTransformer;
import valvirel.core.env.ModuleSupport;
import valvirel.core.env.ModuleSupportImpl;
import valvirel.core.env.OSInfo;
import valvirel.core.env.ServletApiVersion;
import valvirel.core.env.TaintTrampolinesTransformer;
import valvirel.core.env.TraceExceptions;
import valvirel.core.env.TraceExceptionsTransformer;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.events.cef.CefEventService;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.exception.UncatchableThrowablesTrampolineImpl;
import valvirel.core.file.FileConstructorConsumerFactory;
import valvirel.core.file.FileTrampolineImpl;
import valvirel.core.file.PathTraversalBackend;
import valvirel.core.file.PathTraversalProtectionService;
import valvirel.core.java.lang.JavaLangTrampolineImpl;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.logging.Log;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.LogFactory;
import valvirel.core.logging.VMLog;
import valvirel.core.metrics.AiLoggingObserver;
import valvirel.core.metrics.HookTracer;
import valvirel.core.metrics.Metrics;
import valvirel.core.network.NetworkTrampolineImpl;
import valvirel.core.nio.NioTrampolineImpl;
import valvirel.core.patch.cg.CoarseGrainedPatchService;
import valvirel.core.patch.cg.CombinedPatchSensor;
import valvirel.core.patch.cg.DebugCombinedPatchSensor;
import valvirel.core.patch.cg.RapidPatchApplicator;
import valvirel.core.policy.ArmrPolicyLoader;
import valvirel.core.policy.ArmrRules;
import valvirel.core.policy.PolicyUpdaterService;
import valvirel.core.privileges.PrivilegedContextController;
import valvirel.core.recompiler.ActionTrampolineImpl;
import valvirel.core.recompiler.ArraycopyConsumerFactory;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.recompiler.ClassVersionVerifier;
import valvirel.core.recompiler.DefaultClassInformationService;
import valvirel.core.recompiler.HookRegistry;
import valvirel.core.recompiler.InvokeHookConsumerFactory;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.MethodHookConsumerFactory;
import valvirel.core.recompiler.RecompilerLock;
import valvirel.core.recompiler.SkipClassRecompilation;
import valvirel.core.recompiler.TagTrampolineImpl;
import valvirel.core.recompiler.UncatchableThrowableConsumerFactory;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.servlet.CsrfStpBackend;
import valvirel.core.servlet.DisableOutputVerifiers;
import valvirel.core.servlet.ReloadableServletTaintDataFactory;
import valvirel.core.servlet.SanitizationTrampolineImpl;
import valvirel.core.servlet.ServletRequestTraps;
import valvirel.core.servlet.ServletResponseTraps;
import valvirel.core.servlet.ServletTrampolineImpl;
import valvirel.core.servlet.WeblogicJspWriterTrampolineImpl;
import valvirel.core.servlet.WeblogicServletOutputStreamTrampolineImpl;
import valvirel.core.sql.DefaultSQLTraps;
import valvirel.core.sql.SqlTrampolineImpl;
import valvirel.core.tainting.DefaultTaintSwitch;
import valvirel.core.tainting.StringBufferTrampolineImpl;
import valvirel.core.tainting.StringBuilderTrampolineImpl;
import valvirel.core.tainting.StringConcatFactoryTrampolineImpl;
import valvirel.core.tainting.StringConstructorConsumerFactory;
import valvirel.core.tainting.StringConstructorTrampolineImpl;
import valvirel.core.tainting.StringTrampolineImpl;
import valvirel.core.tainting.TaintCapabilities;
import valvirel.core.tainting.TaintClasses;
import valvirel.core.tainting.TaintDebugger;
import valvirel.core.tainting.TaintPropagationTrampolineImpl;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintStore;
import valvirel.core.tainting.TaintStoreSelector;
import valvirel.core.tainting.TaintTrampolineImpl;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingOptions;
import valvirel.core.tainting.TaintingService;
import valvirel.core.tainting.TaintingServiceFactory;
import valvirel.core.tainting.TestTaintPropagationTrampolineImpl;
import valvirel.core.tainting.data.NaiveTaintDataOperations;
import valvirel.core.tainting.hashcode.ObjectHeaderHashcodeAccess;
import valvirel.core.trampolines.FileTrampoline;
import valvirel.core.trampolines.TrampolineInitializer;
import valvirel.core.trampolines.TrampolineInitializerRasp;
import valvirel.core.trampolines.impl.LoadClassTrampolineImpl;
import valvirel.core.utils.ClassMatcherBySlashName;
import valvirel.core.utils.ClassNameMatcher;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.TextMatcherBySubstringCaseSensitive;
import valvirel.core.xml.XmlParserTrampolineImpl;
import valvirel.core.xss.XssBackend;
import valvirel.otel.impl.TelemetryPrivilegedContext;

/**
 * Implements both ArmrRuleSupportStrategy and BootCheck. The one instance built in start is handed
 * to ArmrRules twice, and is also passed as this to the file and network trampolines.
 */
public class RaspInitialization implements ArmrRuleSupportStrategy, BootCheck {

    /**
     * Host JVM description read once at class initialisation. It is reused by every start step
     * that needs version checks, such as the Java 9+ test that decides whether the string
     * concatenation trampoline is registered.
     */
    private static final JREInfo HOST_INFO = JREInfo.getHostInfo();
    /**
     * Set only at the very end of a start call that ran through without exception. isBooted
     * reports it, so a start that fails part-way leaves the agent reported as not booted.
     */
    private static boolean started;
    /**
     * Set early in start, right after the JDK classes are preloaded. From then on every later
     * start call returns at once, even if the first one stopped afterwards.
     */
    private static boolean starting;

    private final File agentHome;
    /**
     * Class loader that loaded this class. The class loader checker treats it as the agent's own
     * loader, and it is also handed to ArmrRules.
     */
    private final ClassLoader oceanicStartupStepsLoader;
    private final AgentClassLoaderChecker agentClassLoaderChecker;
    private final AgentClassChecker agentClassChecker;
    /**
     * Tainted CharSequence classes, kept as an array for the taint trampolines. The same classes,
     * wrapped in a slash-name matcher, feed the recompiler's transformation condition.
     */
    private final Class<?>[] charSequenceTaintedClasses;
    private final ClassMatcherBySlashName taintedCharSequenceClasses;

    /**
     * Runs the whole start-up sequence under the class lock, so concurrent callers wait and then
     * see starting set. The order matters: logging and JVM checks come first, then class-path
     * hiding and the core transformers precede the creation of services. Trampolines are
     * registered before the method-consumer factories are built, and rules are loaded before the
     * recompiler starts.
     */
    public synchronized static void start(Instrumentation instrumentation, File agentHome,
            AgentOptions agentOptions) throws Exception {
        // Only the first call performs the start-up sequence
        if (starting) {
            return;
        }

        // Preloading happens before the starting flag is set, so if it throws, a later start call
        // tries again from scratch.
        AgentInitializationSteps.preloadJdkClasses();
        starting = true;

        // Held until the final statement of start; it is released only when every step in between
        // completes.
        RecompilerLock.lock();

        // An already installed agent interface SPI takes precedence; the reflective one is used
        // only when none is present.
        if (!AgentInterface.hasSpiInstalled()) {
            AgentInterface.setFallbackSpi(ReflectiveAgentInterfaceSpi.getOceanicAgentSpi());
        }

        AgentInitializationSteps.setUpConsoleLogging();
        AiLoggingObserver.initialize();
        BuiltInSelfTest.configure(agentOptions.get(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST));
        AgentInitializationSteps.checkJVM(agentOptions, instrumentation, HOST_INFO);

        VMLog.configureInstance(
                agentOptions.get(DebugOptionsAgentConfig.DEBUG_LOG).getValue(),
                agentOptions.get(DebugOptionsAgentConfig.DEBUG_LOG_NUMBER_CALLERS).getValue(),
                agentOptions.get(DebugOptionsAgentConfig.DEBUG_LOG_CATEGORY).getValue());

        // Debug logging counts as enabled whenever the DEBUG_LOG option came from any source other
        // than its built-in default, whatever its value. For example, a user setting it explicitly
        // makes this true. The same flag reaches the SQL and XSS backends, the response traps, the
        // patch consumer factory, the code block logger and the recompiler.
        boolean debugLogEnabled = !OptionSource.DEFAULT.equals(agentOptions.get(DebugOptionsAgentConfig.DEBUG_LOG).getSource());
        Log log = LogFactory.getLog(debugLogEnabled);
        AgentInitializationSteps.preventClassCircularityError(HOST_INFO);

        // Agent class-path hiding is configured from HIDE_AGENT_CLASS_PATH. The same sanitizer is
        // later given to the GetURLs trampoline together with the agent home.
        ClassPathSanitizer classPathSanitizer = new ClassPathSanitizer(
                agentOptions.get(UserOptionsAgentConfig.HIDE_AGENT_CLASS_PATH).getValue());
        classPathSanitizer.stripAgentFromClassPaths(agentHome);

        // Coarse-grained patches are created and installed on the instrumentation ahead of the
        // taint and module transformers below. The returned service is later given to the
        // RapidPatchApplicator backend.
        CoarseGrainedPatchService cgPatches = initCoarseGrainedPatches(agentOptions, instrumentation);

        // CompileOversizedMethods: ASM refuses methods over 64 KiB (MethodTooLargeException); such classes load unchanged
        JdkModuleClassTransformer.transformOnce(instrumentation);
        TaintTrampolinesTransformer.registerTransformer(instrumentation);
        // Core trampoline classes are loaded from the core jar only after the taint trampoline
        // transformer has been registered.
        TrampolineLoader.loadCoreTrampolines(HOST_INFO, CoreJar.getJarFile());

        ModuleSupport.install(new ModuleSupportImpl(
                agentOptions.get(DebugOptionsAgentConfig.TRACE_MODULE_SUPPORT).getValue()));
        AgentInitializationSteps.addOpensForJDK9Plus(HOST_INFO);

        JdkVerifyAccessTransformer.install(instrumentation);

        // The exception-tracing transformer is registered only when TraceExceptions.configure
        // returns true for these options.
        if (TraceExceptions.configure(agentOptions)) {
            TraceExceptionsTransformer.initialize(instrumentation);
        }

        HookTracer.configure(agentOptions);

        // Built from USE_SYSTEM_COMPILER. The same compiler object is passed to the javac loader
        // here and to ArmrRules later.
        ArmrCodeBlockCompiler armrCodeBlockCompiler = ArmrCodeBlockCompiler.getArmrCodeBlockCompiler(
                agentOptions.get(UserOptionsAgentConfig.USE_SYSTEM_COMPILER).getValue()
        );
        JavacCompilerLoader.loadJavaCompiler(agentHome, instrumentation, armrCodeBlockCompiler);

        ArmrCapabilities armrCapabilities = RaspInitializationSteps.setUpArmrCapabilities();
        configureSecureAgentCommunication();

        // Created after the core transformers and before SecureModules is configured. Its
        // constructor only captures loaders and matchers and reads no module switch.
        RaspInitialization raspInitialization = new RaspInitialization(agentHome, HOST_INFO);
        // Every SecureModules.isEnabled check below, in tainting, trampoline registration and
        // factory selection, reads this configuration, so it has to stay ahead of them.
        SecureModules.configure(agentOptions.get(UserOptionsAgentConfig.DISABLE_MODULES),
                agentOptions.get(UserOptionsAgentConfig.ENABLE_PARALLEL_STARTUP_FOR_RENSERVER).getValue());

        // Header-based hashcode access is initialised before makeTaintStore chooses the taint
        // store.
        ObjectHeaderHashcodeAccess.initialize(HOST_INFO,
                agentOptions.get(DebugOptionsAgentConfig.USE_OBJECT_HEADER_TAINTING));
        TaintingOptions taintingOptions = TaintingOptions.make(agentOptions);
        TaintStore taintStore = makeTaintStore(HOST_INFO, taintingOptions);
        // One tainting service instance goes to most backends, trampolines and traps built below.
        // It also supplies the maximum taint data length and the taint capabilities used when the
        // factories are selected.
        TaintingService taintingService = raspInitialization.createTaintingService(agentOptions,
                taintingOptions, taintStore);

        // Returns null when the TAINT module is disabled. That value is used only inside
        // addTrampolines under the same TAINT check, so a null is never registered.
        TaintTrampolineImpl taintTrampolineImpl = raspInitialization.initTainting(
                instrumentation, taintingOptions, taintStore);

        AgentInitializationSteps.installAccessImpls();
        // Runs before the dependencies are loaded and the services are created, so those steps
        // already run without a security manager when the option asks for that.
        conditionallyDisableJavaSecurityManager(
                agentOptions.get(UserOptionsAgentConfig.DISABLE_SECURITY_MANAGER).getValue());

        // Loads the renlera and valvirel core packages recursively from the core jar, the renlera
        // tree first.
        DependencyLoader.loadRecursive(CoreJar.getJarFile(), "renlera/");
        DependencyLoader.loadRecursive(CoreJar.getJarFile(), "valvirel/core/");

        // The event service needs the tainting service, the system event service wraps it under
        // the agent name, and the rule services need both. This order follows those dependencies.
        CefEventService eventService = RaspInitializationSteps.createCefEventService(agentOptions, taintingService);
        SystemEventService systemEventService = RaspInitializationSteps.createSystemEventService(eventService,
                MessagesWhitelabel.AGENT_NAME);
        ArmrRuleServices ruleSystemServices = RaspInitializationSteps.createArmrServices(agentOptions,
                eventService, systemEventService);

        // One privileged context controller is shared by telemetry, the DNS, file-protection and
        // socket backends, and the policy loader.
        PrivilegedContextController privilegedContextController = RaspInitializationSteps
                .createPrivilegedContextController();
        TelemetryPrivilegedContext.setPrivilegedContextController(privilegedContextController);

        // Windows is detected from the host OS, and every other OS is treated as UNIX. The
        // short-file-name option goes to the file-protection and process backends. The file system
        // choice also reaches the trampolines, ArmrRules and the policy loader.
        boolean allowWindowsSfn = agentOptions.get(UserOptionsAgentConfig.ALLOW_WINDOWS_SFN).getValue();
        FileSystem fileSystem = OSInfo.isWindows() ? FileSystem.WINDOWS : FileSystem.UNIX;

        // DESERIAL_MAX_READ is held in one configuration object, shared by the deserial backend
        // and later by the deserial trampoline.
        DeserialConfiguration deserialConfig = new DeserialConfiguration(agentOptions.get(
                                                                                 UserOptionsAgentConfig.DESERIAL_MAX_READ).
                        getValue());

        DeserialBackend deserialBackend = new DeserialBackend(ruleSystemServices,
                agentOptions.get(UserOptionsAgentConfig.ALLOWED_DESERIAL_PRIVILEGES).getValue(),
                deserialConfig);

        // Nine backends are built once here, and ArmrRules receives each one by field. The
        // servlet, SQL, file, NIO, network and DNS trampolines read these same instances. The SQL
        // backend matches allowed payloads by case-sensitive substring, taken from
        // ALLOWED_SQLI_PAYLOADS.
        RuleBackends ruleBackends = new RuleBackends(
                deserialBackend,
                new DNSLookupBackend(ruleSystemServices, privilegedContextController, taintingService, taintingService),
                new FileProtectionBackend(ruleSystemServices, allowWindowsSfn, systemEventService,
                        taintingService, taintingService, privilegedContextController, fileSystem),
                new HttpRuleBackend(ruleSystemServices, taintingService, taintingService),
                new ProcessRuleBackend(ruleSystemServices, allowWindowsSfn, systemEventService,
                        taintingService, taintingService, fileSystem),
                new SanitizationBackend(ruleSystemServices),
                new SocketRuleBackend(ruleSystemServices, privilegedContextController,
                        taintingService, taintingService),
                new SqlBackend(debugLogEnabled, ruleSystemServices, taintingService, taintingService,
                        TextMatcherBySubstringCaseSensitive.make(agentOptions.get(UserOptionsAgentConfig
                                                                                          .ALLOWED_SQLI_PAYLOADS)
                                                                         .getValue())),
                new RapidPatchApplicator(ruleSystemServices.getRuleEventService(), cgPatches)
        );

        // Built with the agent class checker, and shared by the recompiler and the
        // latest-user-defined-loader trampoline.
        DefaultClassInformationService classInformationService = new DefaultClassInformationService(instrumentation,
                raspInitialization.agentClassChecker);

        // WebLogic servlet output classes
        ClassNameMatcher charSequenceClassNameMatcher = ClassNameMatcher.fromSlashOrDotNames(
                "weblogic/servlet/internal/ServletOutputStreamImpl", "weblogic/servlet/jsp/JspWriterImpl");

        // Initialises the load-class trampoline and returns the class that the load-class consumer
        // factory is given. addTrampolines registers a separate LoadClassTrampolineImpl instance
        // as a legacy hook.
        Class loadClassTrampoline = TrampolineInitializer.initLoadClassTrampoline(new LoadClassTrampolineImpl());

        HookRegistry hookRegistry = new HookRegistry(OSInfo.getHostInfo(), JREInfo.getHostInfo());
        // SERVLET_API_VERSION is parsed once. The version and the accessors built from it are
        // shared by the request and response traps.
        ServletApiVersion servletApiVersion = ServletApiVersion.fromIdentifier(
                agentOptions.get(UserOptionsAgentConfig.SERVLET_API_VERSION).getValue()
        );
        ServletAccessors servletAccessors = new ServletAccessors(servletApiVersion);

        // Trampolines are registered first. The method-hook and invoke-hook factories built next
        // receive this same registry.
        raspInitialization.addTrampolines(
                debugLogEnabled, log, hookRegistry, ruleBackends, taintingService, classInformationService,
                agentOptions, classPathSanitizer, charSequenceClassNameMatcher, taintTrampolineImpl, deserialConfig,
                servletApiVersion, servletAccessors, fileSystem
        );

        // Yields a fixed twelve-slot array in which disabled modules leave null entries.
        MethodConsumerFactory[] methodConsumerFactories = raspInitialization.getMethodConsumerFactories(
                debugLogEnabled, hookRegistry, charSequenceClassNameMatcher, loadClassTrampoline, deserialBackend,
                taintingService.getTaintCapabilities()
        );

        // The transformation condition combines the tainted CharSequence matcher with the agent
        // class checker. The factory array is passed as built, null slots included.
        AgentRecompiler recompiler = new AgentRecompiler(
                debugLogEnabled,
                instrumentation,
                agentOptions.get(UserOptionsAgentConfig.PREFER_RETRANSFORM_CLASSES).getValue(),
                SkipClassRecompilation.make(agentOptions.get(DebugOptionsAgentConfig.SKIP_CLASS_RECOMPILATION)
                                                    .getValue()),
                agentOptions.get(UserOptionsAgentConfig.COMPACT_CONSTANT_POOL_THRESHOLD).getValue(),
                ClassVersionVerifier.make(agentOptions.get(UserOptionsAgentConfig.VERIFY_CLASS_FILE_VERSION)
                                                  .getValue()),
                ClassToDisk.configure(agentOptions.get(DebugOptionsAgentConfig.LOG_COMPILATION).getValue()),
                classInformationService,
                agentOptions.get(DebugOptionsAgentConfig.VERBOSE_CLASS_LOADING),
                new ClassTransformationCondition(
                        raspInitialization.taintedCharSequenceClasses,
                        raspInitialization.agentClassChecker
                ),
                methodConsumerFactories,
                agentOptions.get(UserOptionsAgentConfig.STRIP_STACKMAP_TABLES_FROM_JAVA6).getValue()
        );

        // The code block logger is configured before its instance is fetched and injected into the
        // trampoline. Next, every ArmrEvent is routed to the rule event service from then on.
        CodeBlockLogger.configure(CodeBlockLogger.Configuration.configure(debugLogEnabled, agentOptions));
        CodeBlockLogger codeBlockLogger = CodeBlockLogger.instance();
        CodeBlockTrampoline.inject(codeBlockLogger);
        ArmrEvent.setEventSink(event -> ruleSystemServices.getRuleEventService().processEvent(event, false));

        // The backends are taken from the RuleBackends fields. raspInitialization is passed twice,
        // next to the agent class loader captured in its constructor.
        ArmrRules armrRules = new ArmrRules(
                armrCapabilities,
                raspInitialization,
                ruleSystemServices,
                systemEventService,
                recompiler,
                HOST_INFO,
                OSInfo.getHostInfo(),
                fileSystem,
                ruleBackends.deserialBackend,
                ruleBackends.dnsBackend,
                ruleBackends.fileProtectionBackend,
                ruleBackends.httpRuleBackend,
                ruleBackends.processRuleBackend,
                ruleBackends.sanitizationBackend,
                ruleBackends.socketBackend,
                ruleBackends.sqlBackend,
                ruleBackends.rapidPatchBackend,
                raspInitialization,
                raspInitialization.oceanicStartupStepsLoader,
                armrCodeBlockCompiler,
                codeBlockLogger
        );
        ArmrPolicyLoader ruleLoader = ArmrPolicyLoader.make(
                agentOptions.get(UserOptionsAgentConfig.POLICY_DIR),
                systemEventService,
                agentOptions.get(UserOptionsAgentConfig.LOCAL_POLICY_FILE_PATH),
                privilegedContextController,
                armrRules,
                fileSystem
        );
        // Rules are loaded and reloading is configured before the recompiler is started.
        RaspInitializationSteps.loadRulesAndConfigureReload(ruleLoader);

        // When autoreload is on, any Throwable raised while creating or starting the updater is
        // swallowed with a console warning. Start then continues without autoreload.
        if (agentOptions.get(UserOptionsAgentConfig.RULES_AUTORELOAD_ENABLED).getValue()) {
            try {
                PolicyUpdaterService policyUpdaterService = new PolicyUpdaterService(
                        ruleLoader,
                        agentOptions.get(UserOptionsAgentConfig.RULES_AUTORELOAD_INTERVAL).getValue());
                policyUpdaterService.start();
            } catch (Throwable e) {
                ConsoleLogger.getInstance().warning("Security policy autoreload is not supported in this " +
                        "configuration.");
            }
        }

        // Started only after every trampoline, factory and rule is in place.
        recompiler.start();

        // Reached only if no earlier step threw. The boot flag and the gauge value of 1 are set
        // before the recompiler lock is released.
        started = true;
        Metrics.AGENT_UP_GAUGE.set(1);

        RecompilerLock.unlock();
    }

    /**
     * Taint debugging is initialised from the options first, so the logged DEBUG_TAINTING state
     * reflects them. Only then is the store implementation selected for this JRE.
     */
    private static final TaintStore makeTaintStore(JREInfo hostInfo, TaintingOptions taintingOptions) {
        TaintDebugger.initialize(taintingOptions);
        VMLog.info(LogCategory.TAINTING, "DEBUG_TAINTING is " + TaintDebugger.isDebuggingEnabled());
        return TaintStoreSelector.makeTaintStore(hostInfo, taintingOptions);
    }

    /**
     * Clears the installed security manager only when one is present and the option is true;
     * otherwise it does nothing. If the installed manager refuses, the SecurityException
     * propagates out of start.
     */
    private static void conditionallyDisableJavaSecurityManager(boolean disableJavaSecurityManager) {
        if (System.getSecurityManager() != null && disableJavaSecurityManager) {
            System.setSecurityManager(null);
        }
    }

    /**
     * Consists solely of API discovery setup.
     */
    private static void configureSecureAgentCommunication() {
        configureApiDiscovery();
    }

    /**
     * Captures this class's loader as the agent loader and builds the loader checker and the class
     * checker on top of it. It reads the tainted CharSequence classes once, so the array and the
     * matcher describe the same set.
     */
    private RaspInitialization(File agentHome, JREInfo hostInfo) {
        this.agentHome = agentHome;
        this.oceanicStartupStepsLoader = this.getClass().getClassLoader();
        this.agentClassLoaderChecker = new AgentClassLoaderChecker(oceanicStartupStepsLoader);
        this.agentClassChecker = new AgentClassChecker(agentClassLoaderChecker);

        this.charSequenceTaintedClasses = TaintClasses.getTaintedCharSequenceClasses();
        this.taintedCharSequenceClasses = new ClassMatcherBySlashName(charSequenceTaintedClasses);
    }

    /**
     * Reads the static started flag, so every instance gives the same answer.
     */
    @Override
    public boolean isBooted() {
        return started;
    }

    @Override
    public boolean isNotBooted() {
        return !isBooted();
    }

    /**
     * Supports every rule except an ArmrSocket rule whose action carries the UPGRADE_TLS or SECURE
     * attribute. For example, a socket rule with a SECURE action returns false. A socket rule
     * whose action is not an ArmrActionWithAttribute, and any non-socket rule, return true.
     */
    @Override
    public boolean supportsArmrRule(ArmrRule rule) {
        return !(rule instanceof ArmrSocket
            && ((ArmrSocket) rule).getAction() instanceof ArmrActionWithAttribute
            && (
                ((ArmrActionWithAttribute) ((ArmrSocket) rule).getAction()).getAttribute() == ArmrActionAttribute.UPGRADE_TLS
                || ((ArmrActionWithAttribute) ((ArmrSocket) rule).getAction()).getAttribute() == ArmrActionAttribute.SECURE
            ));
    }

    private TaintTrampolineImpl initTainting(final Instrumentation inst,
                                                      TaintingOptions taintingOptions,
                                                      TaintStore taintStore) throws Exception {
        if(SecureModules.TAINT.isEnabled()) {
            return TaintTrampolineImpl.initTaintingTrampolines(inst, taintingOptions, taintStore, charSequenceTaintedClasses);
        }
        return null;
    }

    /**
     * Registers hooks in three groups: core hooks always, tainting hooks only with TAINT, then one
     * block per SecureModules switch. Several objects are shared across blocks: the naive taint
     * data operations, the servlet taint data factory and the path traversal service.
     */
    private void addTrampolines(boolean debugLogEnabled, Log log, final HookRegistry hookRegistry,
            final RuleBackends ruleBackends, final TaintingService taintingService,
            final ClassInformationService
            classInformationService, AgentOptions agentOptions, ClassPathSanitizer classPathSanitizer,
            ClassNameMatcher charSequenceClassNameMatcher, TaintTrampolineImpl taintTrampoline,
            DeserialConfiguration deserialConfiguration, ServletApiVersion servletApiVersion,
            ServletAccessors servletAccessors, FileSystem fileSystem) {
        // These nine hooks are registered regardless of any module switch.
        hookRegistry.addLegacyTrampolineHooks(new LoadClassTrampolineImpl());

        hookRegistry
                .addLegacyTrampolineHooks(new LatestUserDefinedLoaderTrampolineImpl(classInformationService,
                        agentClassLoaderChecker, agentOptions.get(UserOptionsAgentConfig.
                        LATEST_USER_DEFINED_LOADER_DEFAULT).getValue()));

        // Receives the agent home and the class path sanitizer that stripped the agent from the
        // class paths at start-up.
        hookRegistry.addLegacyTrampolineHooks(new GetURLsTrampolineImpl(agentHome, classPathSanitizer));
        hookRegistry.addLegacyTrampolineHooks(new PatchTrampolineImpl());
        hookRegistry.addLegacyTrampolineHooks(new LibraryTrampolineImpl());

        hookRegistry.addLegacyTrampolineHooks(new ActionTrampolineImpl());
        hookRegistry.addLegacyTrampolineHooks(new TagTrampolineImpl());
        hookRegistry.addLegacyTrampolineHooks(new UncatchableThrowablesTrampolineImpl());
        hookRegistry.addLegacyTrampolineHooks(new JavaLangTrampolineImpl());

        // Built with the tainting service's maximum taint data length. It is shared by the string
        // trampolines, the propagation trampoline and the servlet response traps.
        NaiveTaintDataOperations naiveTaintDataOperations = new NaiveTaintDataOperations(
                taintingService.maxTaintDataLength());

        if (SecureModules.TAINT.isEnabled()) {
            hookRegistry.addLegacyTrampolineHooks(taintTrampoline);
            hookRegistry.addLegacyTrampolineHooks(new StringTrampolineImpl(taintingService, naiveTaintDataOperations));
            hookRegistry.addLegacyTrampolineHooks(new StringBufferTrampolineImpl(taintingService, naiveTaintDataOperations));

            // Kept in a local because the propagation trampoline below is built around this same
            // instance.
            StringBuilderTrampolineImpl stringBuilderTrampolineImpl = new StringBuilderTrampolineImpl(taintingService, naiveTaintDataOperations);
            hookRegistry.addLegacyTrampolineHooks(stringBuilderTrampolineImpl);
            hookRegistry.addLegacyTrampolineHooks(
                    new StringConstructorTrampolineImpl(taintingService, naiveTaintDataOperations));

            // The propagation trampoline needs both TAINT and TAINT_PROPAGATION. With the TAINTING
            // self-test enabled, the regular propagation trampoline is wrapped in a test variant
            // that also receives the tainting service and the StringBuilder trampoline.
            if (SecureModules.TAINT_PROPAGATION.isEnabled()) {
                hookRegistry.addTrampolineHooks(TrampolineInitializer
                                                        .initTaintPropagationTrampoline(
                                                                BuiltInSelfTest.TAINTING.isEnabled() ?
                                                                        new TestTaintPropagationTrampolineImpl(
                                                                                new TaintPropagationTrampolineImpl(
                                                                                        taintingService,
                                                                                        naiveTaintDataOperations,
                                                                                        stringBuilderTrampolineImpl
                                                                                ),
                                                                                taintingService,
                                                                                stringBuilderTrampolineImpl
                                                                        ) :
                                                                        new TaintPropagationTrampolineImpl(
                                                                                taintingService,
                                                                                naiveTaintDataOperations,
                                                                                stringBuilderTrampolineImpl
                                                                        )
                                                        ));
            }

            // The StringConcatFactory trampoline is added only on Java 9 and later, and only when
            // TAINT is enabled.
            if (HOST_INFO.isJava9Plus()) {
                StringConcatFactoryTrampolineImpl stringConcat =
                        new StringConcatFactoryTrampolineImpl(taintingService);
                hookRegistry.addLegacyTrampolineHooks(stringConcat);
            }
        }

        // REFLECT enables both this trampoline, which is given the registry itself, and the
        // reflect consumer factory.
        if (SecureModules.REFLECT.isEnabled()) {
            hookRegistry.addLegacyTrampolineHooks(new ReflectTrampolineImpl(hookRegistry));
        }

        // Created whatever the switches are, because the servlet, SQL and deserial blocks all take
        // it and each may run on its own.
        ReloadableServletTaintDataFactory servletTaintDataFactory = new ReloadableServletTaintDataFactory(
                agentOptions.get(UserOptionsAgentConfig.REDUCE_TAINT_METADATA)
        );

        // The request and response traps share one CSRF backend. Both the CSRF backend and the XSS
        // backend wrap the same HTTP rule backend.
        if (SecureModules.SERVLET.isEnabled()) {
            HttpRuleBackend httpRuleBackend = ruleBackends.httpRuleBackend;
            CsrfStpBackend csrfStpBackend = new CsrfStpBackend(httpRuleBackend);
            XssBackend xssBackend = new XssBackend(debugLogEnabled, httpRuleBackend, taintingService);

            ServletRequestTraps servletRequestTraps = new ServletRequestTraps(
                    log, httpRuleBackend, taintingService,
                    Tainter
                            .make(taintingService, TaintSource.HTTP_SERVLET, servletTaintDataFactory),
                    csrfStpBackend,
                    ruleBackends.deserialBackend,
                    ruleBackends.sanitizationBackend,
                    agentOptions.get(UserOptionsAgentConfig.SESSION_COOKIE_NAME), servletAccessors,
                    servletTaintDataFactory,
                    agentOptions.get(UserOptionsAgentConfig.REDUCE_TAINT_METADATA), servletApiVersion
            );
            ServletResponseTraps servletResponseTraps = new ServletResponseTraps(
                    debugLogEnabled, log, csrfStpBackend, xssBackend, taintingService,
                    naiveTaintDataOperations, httpRuleBackend, charSequenceClassNameMatcher,
                    new DisableOutputVerifiers(agentOptions.get(DebugOptionsAgentConfig.DISABLE_OUTPUT_VERIFIERS)
                                                       .getValue()),
                    agentOptions.get(UserOptionsAgentConfig.BUFFERLESS_LEXING),
                    agentOptions.get(UserOptionsAgentConfig.LEXER_BYTE_ENCODING),
                    agentOptions.get(DebugOptionsAgentConfig.DISABLE_BYTE_LEXING),
                    agentOptions.get(DebugOptionsAgentConfig.DISABLE_NON_ASCII_LEXING), servletAccessors,
                    StringDataWrapperFactory.makeFactory(
                            agentOptions.get(UserOptionsAgentConfig.FAST_STRING_LEXING).getValue())
            );
            // Only the servlet trampoline gets the traps; the two WebLogic trampolines take no
            // arguments.
            hookRegistry.addLegacyTrampolineHooks(new ServletTrampolineImpl(servletRequestTraps, servletResponseTraps));
            hookRegistry.addLegacyTrampolineHooks(new WeblogicServletOutputStreamTrampolineImpl());
            hookRegistry.addLegacyTrampolineHooks(new WeblogicJspWriterTrampolineImpl());

            // DISABLE_XML_JSON_TAINTING is passed as the option object rather than its value,
            // alongside the servlet taint data factory.
            SanitizationTrampolineImpl sanitizationTrampolineImpl
                    = new SanitizationTrampolineImpl(
                    ruleBackends.sanitizationBackend,
                    taintingService,
                    agentOptions.get(UserOptionsAgentConfig.DISABLE_XML_JSON_TAINTING),
                    servletTaintDataFactory);

            hookRegistry.addLegacyTrampolineHooks(sanitizationTrampolineImpl);
            hookRegistry.addLegacyTrampolineHooks(new XmlParserTrampolineImpl(ruleBackends.deserialBackend,
                    ruleBackends.sanitizationBackend));
        }

        // The SQL traps combine the SQL backend, which holds the allowed-payload matcher, with
        // tainting and the servlet taint data factory.
        if (SecureModules.SQL.isEnabled()) {
            DefaultSQLTraps sqlTraps = new DefaultSQLTraps(
                    ruleBackends.sqlBackend, taintingService, servletTaintDataFactory
            );
            SqlTrampolineImpl sqlTrampoline = new SqlTrampolineImpl(sqlTraps);
            hookRegistry.addLegacyTrampolineHooks(sqlTrampoline);
        }

        // With PATH_TRAVERSAL off, NO_PROTECTION is used. The file and NIO trampolines can then
        // still be registered without a path traversal backend.
        PathTraversalProtectionService pathTraversalProtectionService = SecureModules.PATH_TRAVERSAL.isEnabled()
                ? new PathTraversalBackend(taintingService, ruleBackends.fileProtectionBackend)
                : PathTraversalProtectionService.NO_PROTECTION;

        // this is passed to the file trampoline, as it is to the network trampoline below.
        if (SecureModules.FILE.isEnabled()) {
            hookRegistry.addLegacyTrampolineHooks(
                    new FileTrampolineImpl(
                            this,
                            pathTraversalProtectionService,
                            ruleBackends.fileProtectionBackend,
                            ruleBackends.processRuleBackend,
                            ruleBackends.deserialBackend,
                            fileSystem));
        }

        if (SecureModules.NIO.isEnabled()) {
            hookRegistry.addLegacyTrampolineHooks(
                    new NioTrampolineImpl(
                            pathTraversalProtectionService,
                            ruleBackends.fileProtectionBackend));
        }

        // DESERIAL registers both the deserial and the XmlDecoder trampolines, and it also enables
        // the deserial consumer factory.
        if (SecureModules.DESERIAL.isEnabled()) {
            hookRegistry.addLegacyTrampolineHooks(new DeserialTrampolineImpl(taintingService, ruleBackends.deserialBackend,
                    deserialConfiguration, servletTaintDataFactory));
            hookRegistry.addLegacyTrampolineHooks(new XmlDecoderTrampolineImpl(taintingService, ruleBackends.deserialBackend,
                    servletTaintDataFactory));
        }

        if (SecureModules.NETWORK.isEnabled()) {
            hookRegistry.addLegacyTrampolineHooks(new NetworkTrampolineImpl(ruleBackends.socketBackend, this));
        }

        // DNS, like taint propagation, goes through addTrampolineHooks with an initialiser result
        // rather than as a legacy hook.
        if (SecureModules.DNS.isEnabled()) {
            hookRegistry.addTrampolineHooks(TrampolineInitializerRasp
                    .initDnsTrampoline(new DNSLookupTrampolineImpl(ruleBackends.dnsBackend)));
        }

        if (SecureModules.SPRING_BOOT_APIPROTECT.isEnabled()) {
            hookRegistry.addLegacyTrampolineHooks(new SpringBootApplicationStartTrampolineImpl());
        }

    }

    /**
     * The taint switch combines the CONTINUOUS_TAINTING value with the taint sources active for
     * these options. The factory builds the service around that switch and the given store.
     */
    private TaintingService createTaintingService(AgentOptions agentOptions,
            TaintingOptions taintingOptions, TaintStore taintStore) {
        DefaultTaintSwitch taintSwitch = new DefaultTaintSwitch(
                agentOptions.get(UserOptionsAgentConfig.CONTINUOUS_TAINTING).getValue(),
                TaintSource.getActive(agentOptions));
        return TaintingServiceFactory.createTaintingService(agentOptions, taintingOptions, taintStore, taintSwitch);
    }

    /**
     * Each factory getter from here on returns null when its condition is off, which leaves a null
     * slot in the array built by getMethodConsumerFactories.
     */
    private MethodConsumerFactory getDeserialConsumerFactory(DeserialBackend deserialBackend) {
        return SecureModules.DESERIAL.isEnabled() ? new DeserialConsumerFactory(deserialBackend) : null;
    }

    private MethodConsumerFactory getFileConstructorConsumerFactory() {
        return SecureModules.FILE
                .isEnabled() ? new FileConstructorConsumerFactory(FileTrampoline.class) : null;
    }

    /**
     * Unlike the other getters, this one depends on the tainting service's capabilities rather
     * than on a SecureModules switch.
     */
    private MethodConsumerFactory getArraycopyConsumerFactory(TaintCapabilities taintCapabilities) {
        return taintCapabilities.canTaintPrimitiveArrays() ? new ArraycopyConsumerFactory() : null;
    }

    private MethodConsumerFactory getInvokeHookConsumerFactory(HookRegistry hookRegistry) {
        return SecureModules.INVOKE_HOOKS.isEnabled() ? new InvokeHookConsumerFactory(hookRegistry) : null;
    }

    private MethodConsumerFactory getLatestUserDefinedLoaderConsumerFactory() {
        return SecureModules.LATEST_USER_DEFINED_LOADER_HOOKS.isEnabled()
                ? new LatestUserDefinedLoaderConsumerFactory()
                : null;
    }

    private MethodConsumerFactory getLoadClassConsumerFactory(Class<?> loadClassTrampoline) {
        return SecureModules.LOAD_CLASS_HOOKS.isEnabled() ? new LoadClassConsumerFactory(loadClassTrampoline) : null;
    }

    /**
     * The slot order is fixed: string concat, load class, latest user-defined loader, patch rules,
     * uncatchable throwables, method hooks, arraycopy, invoke hooks, string constructor, file
     * constructor, deserial and reflect. With every switch and primitive-array tainting on, eleven
     * slots are filled, because the string concat slot is always null.
     */
    private MethodConsumerFactory[] getMethodConsumerFactories(boolean debugLogEnabled, final HookRegistry hookRegistry,
            ClassNameMatcher charSequenceClassNameMatcher, final Class<?> loadClassTrampoline,
            final DeserialBackend deserialBackend, final TaintCapabilities taintCapabilities) {
        return new MethodConsumerFactory[] {
                getStringConcatFactoryConsumerFactory(),
                getLoadClassConsumerFactory(loadClassTrampoline),
                getLatestUserDefinedLoaderConsumerFactory(),
                getPatchRuleConsumerFactory(debugLogEnabled),
                getUncatchableThrowablesConsumerFactory(),
                getMethodHookConsumerFactory(hookRegistry, charSequenceClassNameMatcher),
                getArraycopyConsumerFactory(taintCapabilities),
                getInvokeHookConsumerFactory(hookRegistry),
                getStringConstructorConsumerFactory(),
                getFileConstructorConsumerFactory(),
                getDeserialConsumerFactory(deserialBackend),
                getReflectConsumerFactory()
        };
    }

    private MethodConsumerFactory getMethodHookConsumerFactory(HookRegistry hookRegistry,
            ClassNameMatcher charSequenceClassNameMatcher) {
        return SecureModules.METHOD_HOOKS.isEnabled() ? new MethodHookConsumerFactory(
                hookRegistry, charSequenceClassNameMatcher
        ) : null;
    }

    private MethodConsumerFactory getPatchRuleConsumerFactory(boolean debugLogEnabled) {
        return SecureModules.PATCHING_HOOKS.isEnabled() ? new PatchRuleConsumerFactory(debugLogEnabled) : null;
    }

    private MethodConsumerFactory getReflectConsumerFactory() {
        return SecureModules.REFLECT.isEnabled() ? new ReflectConsumerFactory() : null;
    }

    /**
     * Always returns null, so the first slot of the factory array is never filled.
     */
    private MethodConsumerFactory getStringConcatFactoryConsumerFactory() {
        // the bootstraps of the string concatenations go to the trampoline through its invoke hooks, when tainting
        // registers it (StringConcatFactoryJdk9PlusConsumerFactory would redirect them with tainting off too)
        return null;
    }

    private MethodConsumerFactory getStringConstructorConsumerFactory() {
        return SecureModules.TAINT.isEnabled() ? new StringConstructorConsumerFactory() : null;
    }

    private MethodConsumerFactory getUncatchableThrowablesConsumerFactory() {
        return SecureModules.UNCATCHABLETHROWABLE_HOOKS.isEnabled()
                ? new UncatchableThrowableConsumerFactory()
                : null;
    }

    /**
     * Installs API discovery only when the agent interface offers both the discovery callback and
     * the request status capability. If either one is null, nothing is installed.
     */
    private static void configureApiDiscovery() {
        ApiDiscoveryCallback discoveryCallback = AgentInterface.getCapability(
                Capabilities.APIP_API_DISCOVERY_CALLBACK);
        ApiDiscoveryRequestStatus discoveryRequestStatus = AgentInterface.getCapability(
                Capabilities.APIP_API_DISCOVERY_REQUEST_STATUS);

        if (discoveryCallback == null || discoveryRequestStatus == null) {
            return;
        }

        // The callback adapter wraps the request adapter. Both go to the controller together with
        // the Spring Boot application context provider.
        AgentDiscoveryRequestAdapter requestAdapter = new AgentDiscoveryRequestAdapter(discoveryRequestStatus);
        AgentDiscoveryStatusCallbackAdapter callbackAdapter = new AgentDiscoveryStatusCallbackAdapter(discoveryCallback,
                requestAdapter);

        DiscoveryController.install(requestAdapter, callbackAdapter,
                SpringBootApplicationContextAccess.PROVIDER);
    }

    /**
     * The log file name comes from COARSE_GRAINED_PATCH_LOG_FILE, and a null or empty name skips
     * opening. An IOException while opening is swallowed, so start-up continues. The service is
     * created and installed with an empty list as its third argument.
     */
    private static CoarseGrainedPatchService initCoarseGrainedPatches(AgentOptions agentOptions,
            Instrumentation instrumentation) {
        String logFile = agentOptions.get(DebugOptionsAgentConfig.COARSE_GRAINED_PATCH_LOG_FILE).getValue();
        FileWriter fileWriter = null;

        if (StringUtils.isNotNullAndNotEmpty(logFile)) {
            try {
                // FileWriter with a plain path truncates any existing file there.
                fileWriter = new FileWriter(logFile);
            } catch (IOException e) {
                fileWriter = null;
            }
        }

        CombinedPatchSensor sensor;

        // Patch events are only logged when a log file is configured and could be opened
        if (fileWriter == null) {
            sensor = CombinedPatchSensor.NOOP;
        } else {
            // A fresh lock object given only to this sensor. The PrintWriter has auto-flush off,
            // so written lines stay buffered until something flushes the writer.
            Object mutex = new Object();
            PrintWriter out = new PrintWriter(fileWriter, false);
            sensor = new DebugCombinedPatchSensor(out, mutex);
        }

        return CoarseGrainedPatchService.createAndInstall(instrumentation, sensor, Collections.emptyList());
    }

}

/*
 * Holds the static steps the agent runs while it starts up. checkJVM refuses unsupported Java
 * versions and fatally defective JVMs, then applies JVM workarounds through Instrumentation.
 * getAgentOptions merges the option descriptors of three config classes into one AgentOptions.
 * installAccessImpls registers every Access implementation and then verifies them. The remaining
 * steps preload JDK classes through the bootstrap loader, pick a file-system logger from the
 * options, and open JRE packages on Java 9 and later. USER_DIR is computed once, when the class
 * initializes, from the user.dir property.
 */
package valvirel.core.agent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;

import valvirel.core.Messages;
import valvirel.core.access.Access;
import valvirel.core.access.ByteBufferAccess;
import valvirel.core.access.ByteWriterAccess;
import valvirel.core.access.CollectionsAccess;
import valvirel.core.access.DNSNameServiceAccess;
import valvirel.core.access.InetAddressAccess;
import valvirel.core.access.IteratorAccess;
import valvirel.core.access.JspCommonExtraWriterAccess;
import valvirel.core.access.MapAccess;
import valvirel.core.access.MapEntryAccess;
import valvirel.core.access.PrintWriterAccess;
import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.access.SqlCallableStatementAccess;
import valvirel.core.access.SqlClobAccess;
import valvirel.core.access.SqlConnectionAccess;
import valvirel.core.access.SqlDataSourceAccess;
import valvirel.core.access.SqlDatabaseMetaDataAccess;
import valvirel.core.access.SqlNClobAccess;
import valvirel.core.access.SqlPreparedStatementAccess;
import valvirel.core.access.SqlResultSetAccess;
import valvirel.core.access.SqlStatementAccess;
import valvirel.core.access.SqlXmlAccess;
import valvirel.core.access.XMLParserAccess;
import valvirel.core.access.agent.SQLExceptionAccessImpl;
import valvirel.core.access.agent.SqlCallableStatementAccessImpl;
import valvirel.core.access.agent.SqlClobAccessImpl;
import valvirel.core.access.agent.SqlConnectionAccessImpl;
import valvirel.core.access.agent.SqlDatabaseMetaDataAccessImpl;
import valvirel.core.access.agent.SqlPreparedStatementAccessImpl;
import valvirel.core.access.agent.SqlResultSetAccessImpl;
import valvirel.core.access.agent.SqlStatementAccessImpl;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.OceanicJarAgentConfig;
import valvirel.core.agent.config.OptionDescriptor;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.Capabilities;
import valvirel.core.env.JREInfo;
import valvirel.core.env.JVMBugs;
import valvirel.core.env.ModuleSupport;
import valvirel.core.env.OSInfo;
import valvirel.core.events.FileSystemLogger;
import valvirel.core.events.Log4J;
import valvirel.core.events.LogConfig;
import valvirel.core.logging.ConsoleLogger;

/**
 * Methods that are called during Agent initialization
 */
public final class AgentInitializationSteps {
    /**
     * The user dir as an absolute path.
     */
    public static final File USER_DIR = new File(System.getProperty("user.dir")).getAbsoluteFile();

    /**
     * The class only groups static steps, so it is never instantiated.
     */
    private AgentInitializationSteps() {
    }

    /**
     * Connects the console logger to the CONSOLE_LOGGING capability of the remote peer.
     */
    public static void setUpConsoleLogging() {
        // Whatever AgentInterface.getCapability returns for CONSOLE_LOGGING at the moment of the
        // call is passed to the console logger unchanged.
        ConsoleLogger.setRemotePeer(AgentInterface.getCapability(Capabilities.CONSOLE_LOGGING));
    }

    /**
     * Checks whether the JVM in use is the right version and does not have any known defect
     *
     * @param options         the configuration options
     * @param instrumentation the Instrumentation API to use for applying workarounds
     * @param jreInfo         information about installed JDK
     */
    static void checkJVM(AgentOptions options, Instrumentation instrumentation, JREInfo jreInfo) {
        // The version check runs first, so a Java 26+ JVM is refused before the defect check or
        // any workaround touches instrumentation. The message carries the raw
        // java.specification.version property.
        if (jreInfo.isJava26Plus()) {
            throw new UnsupportedOperationException(Messages.unsupportedJavaVersion(System.getProperty("java.specification.version")));
        }

        // Fail because of a JRE defect
        if (JVMBugs.hasFatalBugs() && !options.get(UserOptionsAgentConfig.IGNORE_FATAL_JVM_BUGS).getValue()) {
            // Fatal JVM bugs abort startup unless the user option IGNORE_FATAL_JVM_BUGS is true.
            // In that case execution falls through and the workarounds below are still applied.
            throw new UnsupportedOperationException(Messages.JVM_DEFECT);
        }

        //Apply any workarounds required
        JVMBugs.applyWorkarounds(instrumentation);
    }

    /**
     * Trigger an early load of sun.nio.cs classes to prevent a ClassCircularityError.
     *
     * @param jreInfo the current JRE information
     */
    static void preventClassCircularityError(JREInfo jreInfo) {
        // Only if Java 17 on Windows
        if (jreInfo.isJava17() && OSInfo.isWindows()) {
            // The classes are loaded by name only to get them into the JVM early. One try block
            // covers all four names, so the first missing class skips the ones after it, and the
            // error is swallowed so startup continues.
            try {
                Class.forName("sun.nio.cs.SingleByte");
                Class.forName("sun.nio.cs.SingleByte$Decoder");
                Class.forName("sun.nio.cs.MS1252");
                Class.forName("sun.nio.cs.MS1252$Holder");
            } catch (ClassNotFoundException ignored) {
            }
        }
    }

    /**
     * Builds the agent options from the given arguments.
     *
     * @param args            the option arguments
     * @param requiredSources the sources the options are taken from
     * @return the parsed configuration
     */
    public static AgentOptions getAgentOptions(Map<String, String> args, EnumSet<OptionSource> requiredSources) {
        // Descriptors from the user, debug and jar config classes are combined in that order into
        // one collection. AgentOptions.create resolves that collection against args, limited to
        // requiredSources.
        Collection<OptionDescriptor> descriptors = new ArrayList<>();
        descriptors.addAll(OptionDescriptor.discoverConstants(UserOptionsAgentConfig.class));
        descriptors.addAll(OptionDescriptor.discoverConstants(DebugOptionsAgentConfig.class));
        descriptors.addAll(OptionDescriptor.discoverConstants(OceanicJarAgentConfig.class));
        return AgentOptions.create(descriptors, args, requiredSources);
    }

    /**
     * Installs the access implementations and checks that all of them are installed.
     */
    static void installAccessImpls() {
        // Each access type receives its implementation through its own static install call. Most
        // java.sql types get an agent-specific Impl subclass, while the remaining types get a
        // plain instance of the access class itself.
        InetAddressAccess.install(new InetAddressAccess());
        SQLExceptionAccess.install(new SQLExceptionAccessImpl());
        SqlCallableStatementAccess.install(new SqlCallableStatementAccessImpl());
        SqlClobAccess.install(new SqlClobAccessImpl());
        SqlConnectionAccess.install(new SqlConnectionAccessImpl());
        SqlDatabaseMetaDataAccess.install(new SqlDatabaseMetaDataAccessImpl());
        SqlPreparedStatementAccess.install(new SqlPreparedStatementAccessImpl());
        SqlResultSetAccess.install(new SqlResultSetAccessImpl());
        SqlStatementAccess.install(new SqlStatementAccessImpl());
        SqlDataSourceAccess.install(new SqlDataSourceAccess());
        SqlNClobAccess.install(new SqlNClobAccess());
        SqlXmlAccess.install(new SqlXmlAccess());
        DNSNameServiceAccess.install(new DNSNameServiceAccess());
        MapAccess.install(new MapAccess());
        CollectionsAccess.install(new CollectionsAccess());
        IteratorAccess.install(new IteratorAccess());
        MapEntryAccess.install(new MapEntryAccess());
        ByteBufferAccess.install(new ByteBufferAccess());
        ByteWriterAccess.install(new ByteWriterAccess());
        JspCommonExtraWriterAccess.install(new JspCommonExtraWriterAccess());
        PrintWriterAccess.install(new PrintWriterAccess());
        XMLParserAccess.install(new XMLParserAccess());

        // The check runs only after every install call above, so a new Access type must have its
        // install line added before this point.
        Access.checkAllInstalled();
    }

    /**
     * Binary names of JDK classes that preloadJdkClasses loads and initializes through the
     * bootstrap loader. Names absent from the running JRE are tolerated, so the list may include
     * classes that exist only in some JDK releases.
     */
    private static final String[] PRELOADED_JDK_CLASSES = {
            "java.io.FileWriter",
            "java.util.Arrays$LegacyMergeSort",
            "java.util.ComparableTimSort",
            "java.util.regex.Pattern$GroupTail",
            "java.util.regex.Pattern$Ctype",
            "java.util.regex.Pattern$Curly",
            "java.util.regex.Pattern$Ques",
            "java.util.regex.Pattern$BranchConn",
            "java.util.regex.Pattern$Branch",
            "java.util.regex.Pattern$5",
            "java.util.regex.ASCII",
            "java.util.Formatter$FormatString",
            "java.util.Formatter$FormatSpecifier",
            "java.util.Formatter$Flags",
            "java.util.Formatter$Conversion",
            "java.io.CharArrayReader",
            "java.io.StringReader",
            "java.util.Collections$SynchronizedList",
            "java.util.Collections$SynchronizedRandomAccessList",
            "java.util.concurrent.Callable",
            "java.util.ResourceBundle$Control$1",
            "java.util.PropertyResourceBundle",
            "java.util.regex.Pattern$SliceS",
            "java.lang.annotation.Repeatable",
            "java.util.concurrent.ConcurrentHashMap$EntryIterator",
            "java.util.concurrent.ConcurrentHashMap$MapEntry",
            "java.util.JumboEnumSet",
            "java.util.regex.Pattern$Dot",
            "java.util.regex.Pattern$CharPropertyNames",
            "java.util.regex.Pattern$CharPropertyNames$CharPropertyFactory",
            "java.util.regex.Pattern$CharPropertyNames$1",
            "java.util.regex.Pattern$CharPropertyNames$2",
            "java.util.regex.Pattern$CharPropertyNames$5",
            "java.util.regex.Pattern$CharPropertyNames$3",
            "java.util.regex.Pattern$CharPropertyNames$CloneableProperty",
            "java.util.regex.Pattern$CharPropertyNames$6",
            "java.util.regex.Pattern$CharPropertyNames$4",
            "java.util.regex.Pattern$CharPropertyNames$7",
            "java.util.regex.Pattern$CharPropertyNames$8",
            "java.util.regex.Pattern$CharPropertyNames$9",
            "java.util.regex.Pattern$CharPropertyNames$10",
            "java.util.regex.Pattern$CharPropertyNames$11",
            "java.util.regex.Pattern$CharPropertyNames$12",
            "java.util.regex.Pattern$CharPropertyNames$13",
            "java.util.regex.Pattern$CharPropertyNames$14",
            "java.util.regex.Pattern$CharPropertyNames$15",
            "java.util.regex.Pattern$CharPropertyNames$16",
            "java.util.regex.Pattern$CharPropertyNames$17",
            "java.util.regex.Pattern$CharPropertyNames$18",
            "java.util.regex.Pattern$CharPropertyNames$19",
            "java.util.regex.Pattern$CharPropertyNames$20",
            "java.util.regex.Pattern$CharPropertyNames$21",
            "java.util.regex.Pattern$CharPropertyNames$22",
            "java.util.regex.Pattern$CharPropertyNames$23",
            "java.util.regex.Pattern$All",
            "java.util.regex.Pattern$Category",
            "java.util.regex.Pattern$Block",
            "java.util.regex.Pattern$CharProperty$1",
            "java.util.regex.Pattern$GroupCurly",
            "java.util.Collections$SynchronizedMap",
            "java.util.Collections$EmptyEnumeration",
            "sun.misc.FloatingDecimal$HexFloatPattern",
            "java.net.URLDecoder",
            "java.net.URLEncoder",
            "java.io.FileOutputStream$1",
            "java.util.Formatter$FixedString",
            "java.util.Formattable",
    };

    /**
     * Preloads and initializes the PRELOADED_JDK_CLASSES, ignoring any class that cannot be loaded.
     */
    static void preloadJdkClasses() {
        // Each name is tried on its own. A failure is caught inside the loop, so one missing or
        // failing class never stops the remaining names from loading.
        for (String className : PRELOADED_JDK_CLASSES) {
            // A null ClassLoader selects the bootstrap class loader.
            try {
                // The true argument forces static initialization as well as loading. Catching
                // Throwable also absorbs linkage and initializer errors.
                Class.forName(className, true, null);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * @param options the agent options the log configuration is created from
     * @return The FileSystemLogger, whatever is the implementation depending on options.
     */
    static FileSystemLogger createFileSystemLogger(final AgentOptions options) {
        // Create the Logger Configuration from the parsed arguments
        final LogConfig config = LogConfig.create(options);

        // If we have no Config from Arguments the just return with no Logging
        if (config == null) {
            return FileSystemLogger.NOOP;
        }
        // Else plug Log4j
        else {
            try {
                return FileSystemLogger.create(config, new Log4J());
            } catch (final Throwable e) {
                // Any Throwable while building the Log4J-backed logger, Errors included, falls
                // back to the no-op logger. This means a logging setup failure never aborts agent
                // startup.
                return FileSystemLogger.NOOP;
            }
        }
    }

    /**
     * Opens the JRE packages needed for reflective access on JDK 9+
     *
     * @param jreInfo the current JRE's information
     */
    static void addOpensForJDK9Plus(final JREInfo jreInfo) {
        // On Java 8 and earlier nothing happens. From Java 9 on, "java.lang" and the five listed
        // package names are handed to ModuleSupport.addOpensForJRE in a single call.
        if (jreInfo.isJava9Plus()) {
            ModuleSupport.addOpensForJRE("java.lang",
                    "java.lang.instrument", "jdk.internal.misc", "sun.invoke.util",
                    "sun.reflect.misc", "sun.net.dns");
        }
    }
}

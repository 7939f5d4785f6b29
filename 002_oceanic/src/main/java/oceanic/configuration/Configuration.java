package oceanic.configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import oceanic.Messages;
import oceanic.logger.Logger;
import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;
import oceanic.properties.Encryption;
import oceanic.utils.VMManagementHelper;

/**
 * Helper class, that can be used to bootstrap the Oceanic agent
 */
public final class Configuration {
	private static final String IMPLEMENTATION_VENDOR = "Implementation-Vendor";

	private static final String IMPLEMENTATION_TITLE = "Implementation-Title";

	/** Manifest attribute holding the version of the agent. */    
	public static final String IMPLEMENTATION_VERSION = "Implementation-Version";
	
	/** Versions of ArMR. */
	public static final String ARMR_VERSIONS = "ARMR-Versions";
		
	/** Agent boot time stamp (depends on when this class is initialized). */
	public static final long AGENT_BOOT_TIME_STAMP = System.currentTimeMillis();
	
	/** Core jar filename. */
	public static final String CORE_JAR_FILENAME = "core.jar";

	/** Core trampolines jar filename. */
	public static final String TRAMPOLINES_JAR_FILE_NAME = "core-t.jar";
	
	/** System out stream, that will be used for logging. */
	private static PrintStream stdOut = System.out;
	
	/** System err stream, that will be used for logging. */
	private static PrintStream stdErr = System.err;

	/**
	 * Configures the initial logging state.
	 * 
	 * @param logger
	 *            the Oceanic logger instance
	 * 
	 * @return the given logger instance
	 */
	public static Logger init(Logger logger, AgentProperties agentProperties, String pid) {
		// Console logging starts first so the lines below also reach the console log file.
		initConsoleLogging(agentProperties, logger, pid);

		logger.config("JVM version:                  " + JreConfiguration.getJavaVersion());
		logger.config("java.vm.name:                 " + System.getProperty("java.vm.name"));
		logger.config("java.vm.vendor:               " + System.getProperty("java.vm.vendor"));
		logger.config("java.vm.version:              " + System.getProperty("java.vm.version"));
		logger.config("java.vm.specification.name:   " + System.getProperty("java.vm.specification.name"));
		logger.config("java.vm.specification.vendor: " + System.getProperty("java.vm.specification.vendor"));
		logger.config("sun.boot.class.path:          " + System.getProperty("sun.boot.class.path"));
		
		return logger;
	}
	
	/**
	 * Configures console logging.
	 * 
	 * @param agentProperties agent properties instance
	 * @param logger logger instance
	 * @param pid process identifier
	 */
	private static void initConsoleLogging(AgentProperties agentProperties, Logger logger, String pid) {
		String consoleLogFileOrDirName = agentProperties.getValue(AgentProperty.CONSOLE_LOG);
		// With no console log property, the standard streams are left as they are.
		if (consoleLogFileOrDirName == null) {
			return;
		}

		String consoleLog;
		File consoleLogFileOrDir = new File(consoleLogFileOrDirName);
		// An existing directory gets one file per boot and process, named console_ts<boot
		// ms>_pid<pid>.log. Any other value is used as the file path itself.
		if (consoleLogFileOrDir.exists() && consoleLogFileOrDir.isDirectory()) {
			consoleLog = new File(consoleLogFileOrDirName,
					"console_ts" + AGENT_BOOT_TIME_STAMP + "_pid" + pid + ".log").getAbsolutePath();
		} else {
			consoleLog = consoleLogFileOrDirName;
		}
		
		// The current streams are kept so a failure can put them back, and so the copies still
		// write to the console.
		PrintStream originalStdOut = stdOut;
		PrintStream originalStdErr = stdErr;
		try {
			// Opened in append mode, so later runs add to the same file. Both copying streams
			// share this one file stream.
			FileOutputStream fout = new FileOutputStream(consoleLog, true);
			stdOut = new PrintStream(new CopyingOutputStream(originalStdOut, fout), true);
			stdErr = new PrintStream(new CopyingOutputStream(originalStdErr, fout), true);
		} catch (Exception failed) {
			stdOut = originalStdOut;
			stdErr = originalStdErr;
			logger.warning(Messages.warnConsoleLogInitialization(failed));
		}
		
		// Runs on failure too, when it reinstalls the streams that were in use before.
		System.setOut(stdOut);
		System.setErr(stdErr);
	}

	/**
	 * Resolves and returns path to the agent jar
	 */
	public static File getAgentJarLocation(Class anyAgentClass) {
		// The class must come from a jar: the resource URL then reads
		// jar:file:/path/agent.jar!/pkg/Name.class. Without "file:" and '!' the substring call
		// fails.
		String urlString = anyAgentClass.getResource('/' + anyAgentClass.getName()
				.replace('.', '/') + ".class").toString();

		urlString = urlString.substring(
				urlString.indexOf("file:"), urlString.indexOf('!'));

		try {
			URL url = new URL(urlString);
			// Going through a URI decodes escapes such as %20, so the File gets the real path.
			return new File(url.toURI());
		} catch (MalformedURLException | URISyntaxException e) {
			// A malformed location yields null instead of an exception.
			return null;
		}
	}

	/**
	 * Logs nothing without a title. Version and vendor are optional, as in "Title 1.0, Vendor".
	 */
	public static void logAgentTitleVersionVendor(Logger logger, Map<String, String> manifest) {
		String implTitle = manifest.get(IMPLEMENTATION_TITLE);
		String implVersion = manifest.get(IMPLEMENTATION_VERSION);
		String implVendor = manifest.get(IMPLEMENTATION_VENDOR);
		if (implTitle != null) {
			StringBuilder info = new StringBuilder();
			info.append(implTitle);
			if (implVersion != null) {
				info.append(" ").append(implVersion);
			}
			if (implVendor != null) {
				info.append(", ").append(implVendor);
			}
			logger.config(info.toString());
		}
	}

	public static void logBootInfo(Logger logger, AgentProperties agentProperties) {
		StringBuilder sb = new StringBuilder();

		sb.append("java version \"").append(System.getProperty("java.version")).append("\"\n");
		logger.config(sb.toString());
		sb.setLength(0);

		sb.append(System.getProperty("java.runtime.name")).append(" (build ");
		sb.append(System.getProperty("java.runtime.version")).append(")\n");
		logger.config(sb.toString());
		sb.setLength(0);

		sb.append(System.getProperty("java.vm.name"));
		long heap = Runtime.getRuntime().maxMemory();
		if (heap > 0) {
			// Whole megabytes: 268435456 bytes prints as 256 MB.
			sb.append(", ").append(heap / (1024 * 1024)).append(" MB heap");
		}
		sb.append(" (build ").append(System.getProperty("java.vm.version"));
		String info = System.getProperty("java.vm.info");
		if (info != null) {
			sb.append(", ").append(info);
		}
		sb.append(")\n");
		logger.config(sb.toString());
		sb.setLength(0);

		sb.append(System.getProperty("os.name")).append(" version ");
		sb.append(System.getProperty("os.version")).append(", ");
		sb.append(Runtime.getRuntime().availableProcessors()).append("x ");
		sb.append(System.getProperty("os.arch")).append(" processor(s)\n");
		logger.config(sb.toString());
		sb.setLength(0);

		sb.append(new Date()).append(", started from: ").append(System.getProperty("java.home")).append("\n");
		logger.config(sb.toString());

		sb.setLength(0);

		// Environment values go through maskEncryptedText before logging, as do argument and
		// property values below. Keys are logged unchanged.
		Map <String,String> env = System.getenv();
		int count = 1;
		for (String key : env.keySet()) {
			sb.append("Environment variable ").append(count++).append(": ")
				.append(key).append('=').append(Encryption.maskEncryptedText(env.get(key)));
			logger.config(sb.toString());
			sb.setLength(0);
		}

		// JVM arguments are listed only when VM probing is allowed. Otherwise a single line
		// records that the probe is off.
		if (VMManagementHelper.probeJavaVM(agentProperties)) {
			count = 1;
    		for (String value : VMManagementHelper.getVmArguments(logger)) {
    			sb.append("Command argument ").append(count++).append(": ");
    			
    			// Splits at the first '=' only, so -Dk=a=b masks "a=b" as one value. An argument
    			// without '=' is logged unmasked.
    			String[] keyValue = value.split("=", 2);
    			if (keyValue.length == 2) {
    				sb.append(keyValue[0]).append('=').append(Encryption.maskEncryptedText(keyValue[1]));
    			} else {
    				sb.append(value);
    			}
    
    			logger.config(sb.toString());
    			sb.setLength(0);
    		}
		} else {
			logger.config("Command arguments: " + AgentProperty.PROBE_JAVA_VM.key() + "=false");
		}

		count = 1;
		for (Map.Entry<String, String> entry : agentProperties.export().entrySet()) {
			sb.append("Agent property ").append(count++).append(": ")
				.append(entry.getKey()).append('=').append(Encryption.maskEncryptedText(entry.getValue())).append("\n");
			logger.config(sb.toString());
			sb.setLength(0);
		}
	}
	
	/**
	 * Returns PrintStream, that will correctly work even if System.out will be replaced in runtime.
	 * 
	 * @return PrintStream, that will correctly work even if System.out will be replaced in runtime. 
	 */
	public static PrintStream getSystemOut() {
		// Returns the stream chosen by init, which may also copy into the console log file,
		// whatever System.out is set to later.
		return stdOut;
	}

	/**
	 * Returns PrintStream, that will correctly work even if System.err will be replaced in runtime.
	 * 
	 * @return PrintStream, that will correctly work even if System.err will be replaced in runtime.
	 */
	public static PrintStream getSystemErr() {
		return stdErr;
	}
}

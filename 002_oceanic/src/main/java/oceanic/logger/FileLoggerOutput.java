/*
 * Appends timestamped log lines of every level to a debug file chosen by a property. configure
 * resolves the path, creates the file if needed and writes a session-start line. Every failure is
 * reported on the error stream and answered with the shared silent output, so callers never
 * receive null.
 */
package oceanic.logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import oceanic.Messages;
import oceanic.configuration.Configuration;
import oceanic.properties.PropertyValue;
import oceanic.utils.StringUtils;

class FileLoggerOutput implements LoggerOutput {
	
	private static final String TIMESTAMP_FORMAT="yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	private static final String DEFAULT_LOG_FILE_NAME = "transport.debug.log";

	static LoggerOutput configure(PropertyValue pathPropertyValue, String pid) {
		if(null == pathPropertyValue || StringUtils.isBlank(pathPropertyValue.value()))
			return SilentLoggerOutput.instance();
		String path = pathPropertyValue.value();
		File logPathFile = new File(path);
		if(logPathFile.isDirectory()) {
			if(!logPathFile.exists()) {
				reportInvalidConfiguration(pathPropertyValue, logPathFile + " does not exist.");
				return SilentLoggerOutput.instance();
			}
			// A directory path gets the default file name inside it.
			logPathFile = new File(logPathFile.getPath(), DEFAULT_LOG_FILE_NAME);
		}
		if(!logPathFile.exists()) {
			try {
				logPathFile.createNewFile();
			} catch (IOException ioe) {
				reportInvalidConfiguration(pathPropertyValue, ioe);
				return SilentLoggerOutput.instance();
			}
		}
		try {
			LoggerOutput output = new FileLoggerOutput(logPathFile, pid);
			output.println(Messages.transportDebugSessionStarted(pid), Level.INFO);
			return output;
		} catch(FileNotFoundException fnfe) {
			reportInvalidConfiguration(pathPropertyValue, fnfe);
			return SilentLoggerOutput.instance();
		}
	}

	private static void reportInvalidConfiguration(PropertyValue pathPropertyValue, String message) {
		PrintStream errorStream = Configuration.getSystemErr();
		errorStream.println(Messages.fileLoggerOutputMisconfigured(pathPropertyValue));
		errorStream.println(message);
		errorStream.flush();
	}

	private static void reportInvalidConfiguration(PropertyValue pathPropertyValue, Exception problem) {
		reportInvalidConfiguration(pathPropertyValue, problem.getMessage());
	}
	
	/**
	 * SimpleDateFormat is not thread-safe, so println formats under a lock on this instance.
	 */
	private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
	private final PrintStream printStream;
	private final String pid;

	private FileLoggerOutput(File logFile, String pid) throws FileNotFoundException {
		// Opened in append mode, so earlier sessions stay in the file. A FileNotFoundException
		// here is what configure catches.
		this.printStream = new PrintStream(new FileOutputStream(logFile, true));
		this.pid = pid;
	}
	
	@Override
	public void println(String line, Level level) {
		StringBuilder fullLine;
		synchronized(simpleDateFormat) {
			fullLine = new StringBuilder(simpleDateFormat.format(new Date()));
		}
		// Layout is timestamp, pid, level name and text, separated by spaces. The timestamp is
		// local time with milliseconds and a numeric zone offset, per TIMESTAMP_FORMAT.
		fullLine.append(" ").append(pid).append(" ").append(level).append(" ").append(line);
		if (!line.endsWith(Logger.LINE_SEPARATOR))
			fullLine.append(Logger.LINE_SEPARATOR);
		printStream.print(fullLine.toString());
		// Flushed after each line so the file stays current even if the process stops abruptly.
		printStream.flush();
	}
}

package renlera.java.parser;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * A policy file the agent reads ARMR apps from.
 */
public interface ArmrSource {

	/** @return the file's absolute path; for an entry of a zip file, {@code /path/policy.zip::entry.armr} */
	String getAbsoluteFilePath();

	BufferedReader openReader() throws IOException;
}

package renlera.java.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A policy file inside a zip file.
 */
public class ZipArmrSource implements ArmrSource {

	public static final String SEPARATOR = "::";

	private final ZipFile zipFile;
	private final ZipEntry entry;

	public ZipArmrSource(ZipFile zipFile, ZipEntry entry) {
		this.zipFile = zipFile;
		this.entry = entry;
	}

	@Override
	public String getAbsoluteFilePath() {
		return zipFile.getName() + SEPARATOR + entry.getName();
	}

	@Override
	public BufferedReader openReader() throws IOException {
		return new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry), StandardCharsets.UTF_8));
	}

	@Override
	public String toString() {
		return getAbsoluteFilePath();
	}
}

package renlera.java.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileArmrSource implements ArmrSource {

	private final File file;

	public FileArmrSource(File file) {
		this.file = file;
	}

	@Override
	public String getAbsoluteFilePath() {
		return file.getAbsolutePath();
	}

	@Override
	public BufferedReader openReader() throws IOException {
		return Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return getAbsoluteFilePath();
	}
}

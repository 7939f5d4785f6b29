package renlera.java.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Reads the ARMR apps of policy files.
 */
public class ArmrSourceArmrAppReader extends MultiArmrAppReader<BufferedReader> {

	private final Iterator<? extends ArmrSource> sources;
	private ArmrSource current;

	public ArmrSourceArmrAppReader(Collection<? extends ArmrSource> sources) {
		this.sources = sources.iterator();
	}

	@Override
	protected BufferedReader nextReader() throws IOException {
		if (!sources.hasNext()) {
			return null;
		}
		current = sources.next();
		return current.openReader();
	}

	@Override
	protected String currentFilePath() {
		return current.getAbsoluteFilePath();
	}
}

package renlera.java.parser;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

import renlera.api.core.ArmrApp;
import renlera.api.grammar.ArmrLexer;
import renlera.api.grammar.ArmrParser;
import renlera.java.InvalidArmrAppException;
import renlera.java.InvalidArmrSyntaxError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

/**
 * Reads the ARMR apps of several sources. A source with a syntax error ({@link InvalidArmrSyntaxError}) or an invalid
 * app ({@link InvalidArmrAppException}) stops {@link #readApps()}; calling it again carries on after that source or
 * app, so the caller can report each error and still get every valid app.
 */
public abstract class MultiArmrAppReader<R extends BufferedReader> {

	private final List<ArmrApp> apps = new ArrayList<>();
	private final Deque<ArmrParser.AppContext> pendingApps = new ArrayDeque<>();
	private String pendingFilePath;

	/** @return a reader on the next source, or null when every source was read */
	protected abstract R nextReader() throws IOException;

	/** @return the path of the source of the last {@link #nextReader()} */
	protected abstract String currentFilePath();

	/**
	 * @return the apps of all sources read so far
	 * @throws InvalidArmrSyntaxError if the next source does not follow the grammar
	 * @throws InvalidArmrAppException if the next app is invalid
	 */
	public Collection<ArmrApp> readApps() {
		while (true) {
			if (pendingApps.isEmpty()) {
				try (R reader = nextReader()) {
					if (reader == null) {
						return new ArrayList<>(apps);
					}
					pendingFilePath = currentFilePath();
					pendingApps.addAll(parse(reader, pendingFilePath).app());
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				continue;
			}
			final ArmrParser.AppContext app = pendingApps.poll();
			try {
				apps.add(new ArmrSingleAppVisitor().visitApp(app));
			} catch (InvalidArmrAppException e) {
				throw new InvalidArmrAppException(e.getMessage(), e.getCause(), pendingFilePath);
			}
		}
	}

	private static ArmrParser.AppsContext parse(BufferedReader reader, String filePath) throws IOException {
		final BaseErrorListener errors = new BaseErrorListener() {
			@Override
			public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int column,
					String message, RecognitionException e) {
				throw new InvalidArmrSyntaxError("line " + line + ":" + column + " " + message, filePath);
			}
		};
		final ArmrLexer lexer = new ArmrLexer(CharStreams.fromReader(reader, filePath));
		lexer.removeErrorListeners();
		lexer.addErrorListener(errors);
		final ArmrParser parser = new ArmrParser(new CommonTokenStream(lexer));
		parser.removeErrorListeners();
		parser.addErrorListener(errors);
		return parser.apps();
	}
}

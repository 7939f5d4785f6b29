package renlera;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renlera.api.core.ArmrApp;
import renlera.java.InvalidArmrAppException;
import renlera.java.InvalidArmrSyntaxError;
import renlera.java.parser.ArmrSourceArmrAppReader;
import renlera.java.parser.FileArmrSource;
import renlera.java.parser.MultiArmrAppReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the reader and the validators reject, and that the rest of a policy still loads.
 */
class ArmrValidatorsTest {

	private static final String VALID_SQL = "sql(\"s\"):\n injection(failed-attempt)\n input(http)\n detect(severity: 2)\nendsql\n";

	@TempDir
	Path dir;

	@Test
	void syntaxErrorNamesTheFileAndTheOtherFilesStillLoad() throws IOException {
		final File empty = write("empty.armr", "# no apps yet\n");
		final File broken = write("broken.armr", app("2.0", "sql(\"s\"):\n injection(failed-attempt\n detect()\nendsql\n"));
		final File misnamedEnd = write("end.armr", app("2.0", "sql(\"s\"):\n injection(failed-attempt)\n detect()\nendhttp\n"));
		final File valid = write("valid.armr", app("2.0", VALID_SQL));
		final MultiArmrAppReader<BufferedReader> reader = reader(empty, broken, misnamedEnd, valid);

		final InvalidArmrSyntaxError error = assertThrows(InvalidArmrSyntaxError.class, reader::readApps);
		assertEquals(broken.getAbsolutePath(), error.getFilePath());
		assertTrue(error.getMessage().startsWith("line 5:1 missing ')'"), error.getMessage());
		final InvalidArmrSyntaxError end = assertThrows(InvalidArmrSyntaxError.class, reader::readApps);
		assertEquals(misnamedEnd.getAbsolutePath(), end.getFilePath());
		assertTrue(end.getMessage().contains("expected endsql"), end.getMessage());
		assertEquals(1, reader.readApps().size());
	}

	@Test
	void invalidRuleRejectsItsAppWhileTheOtherAppsLoad() throws IOException {
		final File policy = write("policy.armr", app("2.0", VALID_SQL).replace("test", "first")
				+ app("2.0", VALID_SQL + "sql(\"bad\"):\n injection(any-attempt)\n detect()\nendsql\n")
				+ app("2.0", VALID_SQL).replace("test", "third"));
		final MultiArmrAppReader<BufferedReader> reader = reader(policy);

		final InvalidArmrAppException error = assertThrows(InvalidArmrAppException.class, reader::readApps);
		assertEquals(policy.getAbsolutePath(), error.getFilePath());
		assertEquals("sql rule \"bad\": injection(...) is either successful-attempt or failed-attempt", error.getMessage());
		final List<String> names = new ArrayList<>();
		for (ArmrApp app : reader.readApps()) names.add(app.getAppName().toString());
		assertEquals(List.of("first", "third"), names);
	}

	@Test
	void app() throws IOException {
		assertInvalid(app("3.0", VALID_SQL), "requires ARMR version 3.0, which is not supported");
		assertInvalid(app("2.0", VALID_SQL).replace("requires(version: ARMR/2.0)", ""), "is missing requires(version: ARMR/major.minor)");
		assertInvalid(app("2.0", VALID_SQL + VALID_SQL), "duplicate rule name within the same app");
		assertInvalid(app("2.0", "unknown(\"u\"):\n protect()\nendunknown\n"), "app \"test\" does not contain any valid rules");
	}

	@Test
	void commonDeclarations() throws IOException {
		assertInvalid(rule("sql", "injection(failed-attempt) input(http) os(beos) detect()"), "unknown operating system beos");
		assertInvalid(rule("sql", "injection(failed-attempt) input(http) protect() detect()"), "protect(...) and detect(...) cannot be declared together");
		assertInvalid(rule("sql", "injection(failed-attempt) input(http) protect(severity: 11)"), "severity must be an integer from 0 to 10, not 11");
		assertInvalid(rule("sql", "injection(failed-attempt) input(http) protect(connection: fast)"), "unknown connection attribute fast");
		assertInvalid(rule("sql", "injection(failed-attempt) input(keyboard) protect()"), "unknown input keyboard");
		assertInvalid(rule("sql", "injection(failed-attempt) input(http) protect() colour(red)"), "unexpected declaration colour(...)");
	}

	@Test
	void dnsFilesystemProcessLibrary() throws IOException {
		assertInvalid(rule("dns", "lookup(42) protect()"), "lookup must be a string, not 42");
		assertInvalid(rule("dns", "lookup(any) api() protect()"), "api(...) takes any or paths");
		assertInvalid(rule("filesystem", "read(\"/a\") write(\"/b\") protect()"), "read(...) and write(...) cannot be declared together");
		assertInvalid(rule("filesystem", "traversal(sideways) protect()"), "traversal(...) takes absolute and/or relative, not sideways");
		assertInvalid(rule("filesystem", "traversal(relative) protect()"), "traversal(...) acts on tainted input: input(...) names at least one");
		assertInvalid(rule("sql", "injection(failed-attempt) protect()"), "injection(...) acts on tainted input: input(...) names at least one");
		assertInvalid(rule("process", "protect()"), "missing declaration execute(...)");
		assertInvalid(rule("library", "load(\"\") protect()"), "load must be non-empty strings");
	}

	@Test
	void http() throws IOException {
		assertInvalid(rule("http", "protect()"), "missing feature, one of input-validation, xss");
		assertInvalid(rule("http", "csrf(cookies) protect()"), "csrf(...) takes synchronized-tokens or same-origin");
		assertInvalid(rule("http", "input-validation(parameters, matchers: [integer]) protect()"), "input-validation(...) names its targets");
		assertInvalid(rule("http", "input-validation(method, matchers: [fetch]) protect()"), "unknown method matcher fetch");
		assertInvalid(rule("http", "input-validation(headers, targets: [\"h\"], regex: \"[\") protect()"), "invalid regex [");
		assertInvalid(rule("http", "set-headers() protect()"), "set-headers() acts with http-response: set-header");
		assertInvalid(rule("http", "response-header-injection(body) protect()"), "response-header-injection(...) takes headers or cookies");
		assertInvalid(rule("http", "open-redirect() protect()"), "open-redirect(...) acts on tainted input: input(...) names at least one");
	}

	@Test
	void marshalAndSanitization() throws IOException {
		assertInvalid(rule("marshal", "deserialize(java, rce, dos) protect()"), "takes at most 2 unnamed parameter(s)");
		assertInvalid(rule("marshal", "deserialize(java) protect()"), "deserialize(...) takes java and one of rce or dos");
		assertInvalid(rule("marshal", "xxe(reference: {limit: -1}) protect()"), "xxe reference limit must be an integer from 0");
		assertInvalid(rule("marshal", "xxe(uri: [\"u\"], reference: {limit: 1}) allow()"), "an xxe rule that allows has no reference limits");
		assertInvalid(rule("sanitization", "undetermined(safe: yes) protect()"), "safe must be true or false, not yes");
		assertInvalid(rule("sanitization", "ignore() protect()"), "ignore(...) takes attribute and/or payload");
	}

	@Test
	void patchAndRapidPatch() throws IOException {
		final String code = "\n code(language: java):\n  void p() {}\n endcode";
		assertInvalid(rule("patch", "function(\"Foo.bar\") entry()" + code), "function must be class.method(descriptor)");
		assertInvalid(rule("patch", "function(\"a/Foo.bar()V\")" + code), "missing location, one of entry, exit");
		assertInvalid(rule("patch", "function(\"a/Foo.bar()V\") line(0)" + code), "line must be an integer from 1");
		assertInvalid(rule("patch", "function(\"a/Foo.bar()V\") callsite(\"a/B.c\")" + code), "callsite(...) takes class.method(descriptor)");
		assertInvalid(rule("patch", "function(\"a/Foo.bar()V\") entry() code(language: java):\n endcode"), "code block is empty");
		assertInvalid(rule("rapidpatch", "class(name: \"a/B\"):\n not base64!\n endclass"), "the body of class a/B is not base64");
	}

	@Test
	void socket() throws IOException {
		assertInvalid(rule("socket", "connect(client: \"10.0.0.1:80-70\") protect()"), "invalid port range in socket target \"10.0.0.1:80-70\"");
		assertInvalid(rule("socket", "connect(client: \"300.0.0.1\") protect()"), "invalid IPv4 address \"300.0.0.1\"");
		assertInvalid(rule("socket", "accept(server: \"10.0.0.0/33\") protect()"), "invalid CIDR \"10.0.0.0/33\"");
		assertInvalid(rule("socket", "bind() protect()"), "bind(...) takes a client or server target");
	}

	private void assertInvalid(String policy, String message) throws IOException {
		final InvalidArmrAppException error = assertThrows(InvalidArmrAppException.class,
				() -> reader(write("policy.armr", policy)).readApps());
		assertTrue(error.getMessage().contains(message), error.getMessage());
	}

	private static String rule(String type, String declarations) {
		return app("2.12", type + "(\"r\"):\n " + declarations + "\nend" + type + "\n");
	}

	private static String app(String version, String rules) {
		return "app(\"test\"):\n requires(version: ARMR/" + version + ")\n" + rules + "endapp\n";
	}

	private File write(String name, String text) throws IOException {
		return Files.writeString(dir.resolve(name), text).toFile();
	}

	private static MultiArmrAppReader<BufferedReader> reader(File... files) {
		final Collection<FileArmrSource> sources = new ArrayList<>();
		for (File file : files) sources.add(new FileArmrSource(file));
		return new ArmrSourceArmrAppReader(sources);
	}
}

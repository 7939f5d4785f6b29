package valvirel.core.file;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.process.ArmrProcess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import valvirel.core.armr.ArmrText;
import valvirel.core.armr.RuleBackendFixture;
import valvirel.core.armr.filesystem.FileProtectionBackend;
import valvirel.core.armr.process.ProcessRuleBackend;
import valvirel.core.env.FileSystem;
import valvirel.core.tainting.TaintSource;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Filesystem and process rules read from ARMR text, through the backends as RaspInitialization makes them.
 */
class FileRulesTest {

    private final RuleBackendFixture fixture = new RuleBackendFixture();

    private FileProtectionBackend fileBackend(String rules) throws Exception {
        return fileBackend(rules, FileSystem.UNIX, false);
    }

    private FileProtectionBackend fileBackend(String rules, FileSystem fileSystem, boolean allowWindowsSfn) throws Exception {
        FileProtectionBackend backend = new FileProtectionBackend(fixture.services, allowWindowsSfn, fixture.systemEvents,
                fixture.taints, fixture.taints, fixture.privilegedContext, fileSystem);
        assertTrue(backend.applyRules(ArmrText.rules(ArmrFileSystem.class, rules)));
        return backend;
    }

    private FileRuleExecUtils execUtils(String rules) throws Exception {
        ProcessRuleBackend backend = new ProcessRuleBackend(fixture.services, false, fixture.systemEvents,
                fixture.taints, fixture.taints, FileSystem.UNIX);
        assertTrue(backend.applyRules(ArmrText.rules(ArmrProcess.class, rules)));
        return new FileRuleExecUtils(backend, FileSystem.UNIX);
    }

    @Test
    void deniedPathsAreRefusedForReadAndWrite() throws Exception {
        FileProtectionBackend backend = fileBackend(
                "filesystem(\"r\"):\n read(\"/etc/*\")\n protect(message: \"no\", severity: 5)\nendfilesystem\n"
                        + "filesystem(\"w\"):\n write(\"/var/secret/*\")\n protect(message: \"no\", severity: 5)\nendfilesystem");

        assertFalse(backend.canReadFrom("/etc/passwd"));
        assertFalse(backend.canReadFrom(new File("/etc/../etc/shadow")));
        assertTrue(backend.canReadFrom("/tmp/notes.txt"));
        assertTrue(backend.canWriteTo("/etc/motd"));
        assertFalse(backend.canWriteTo(new File("/var/secret/key")));
        assertThrows(IOException.class,
                () -> backend.checkFileReadAndWriteRule(List.of(new File("/tmp/in")), List.of(new File("/var/secret/out"))));
        assertDoesNotThrow(() -> backend.checkFileReadAndWriteRule(List.of(new File("/tmp/in")), List.of(new File("/tmp/out"))));
        assertFalse(fixture.events.isEmpty());
    }

    @Test
    void windowsShortNamesAreRefusedUnlessAllowed() throws Exception {
        String rule = "filesystem(\"w\"):\n read(\"C:\\\\secret\\\\*\")\n protect(message: \"no\", severity: 5)\nendfilesystem";
        FileProtectionBackend strict = fileBackend(rule, FileSystem.WINDOWS, false);
        FileProtectionBackend lenient = fileBackend(rule, FileSystem.WINDOWS, true);

        assertFalse(strict.canReadFrom("c:\\SECRET\\key.txt"));
        assertFalse(strict.canReadFrom("C:\\PROGRA~1\\app\\x.txt"));
        assertTrue(strict.canReadFrom("C:\\Program Files\\app\\x.txt"));
        assertTrue(lenient.canReadFrom("C:\\PROGRA~1\\app\\x.txt"));
    }

    @Test
    void taintedDotDotEscapingIsCaught() throws Exception {
        FileProtectionBackend backend = fileBackend(
                "filesystem(\"t\"):\n traversal(relative)\n input(http)\n protect(message: \"traversal\", severity: 8)\nendfilesystem");
        PathTraversalBackend traversal = new PathTraversalBackend(fixture.taints, backend);

        assertFalse(traversal.verifyAndApplyAction(fixture.taints.taint("uploads/../../etc/passwd", TaintSource.HTTP_SERVLET)));
        assertTrue(traversal.verifyAndApplyAction(fixture.taints.taint("uploads/report.pdf", TaintSource.HTTP_SERVLET)));
        assertTrue(traversal.verifyAndApplyAction("uploads/../../etc/passwd"));
    }

    /** An executable file named by its real path, as the exec check resolves it. */
    private static String executable(Path dir, String name) throws IOException {
        Path file = Files.createFile(dir.resolve(name));
        assertTrue(file.toFile().setExecutable(true));
        return file.toRealPath().toString();
    }

    @Test
    void deniedCommandIsRefusedAndOthersRun(@TempDir Path dir) throws Exception {
        String shell = executable(dir, "shell");
        String echo = executable(dir, "echo");
        FileRuleExecUtils exec = execUtils("process(\"p\"):\n execute(\"" + shell + "\")\n protect(message: \"shell\", severity: 9)\nendprocess");
        EnvironmentPropertiesContainer env = EnvironmentPropertiesContainer.from(new String[]{"PATH=" + dir.toRealPath()});

        assertThrows(IOException.class, () -> exec.checkExecRule(new String[]{shell, "-c", "id"}, env, null));
        assertThrows(IOException.class, () -> exec.checkExecRule(new String[]{"shell"}, env, null));
        assertDoesNotThrow(() -> exec.checkExecRule(new String[]{echo, "hi"}, env, null));
    }

    @Test
    void commandFromTaintedInputIsCaught(@TempDir Path dir) throws Exception {
        String shell = executable(dir, "shell");
        FileRuleExecUtils exec = execUtils("process(\"p\"):\n execute(\"" + shell + "\")\n input(http)\n protect(message: \"injection\", severity: 9)\nendprocess");
        EnvironmentPropertiesContainer env = EnvironmentPropertiesContainer.from(new String[0]);

        assertThrows(IOException.class, () -> exec.checkExecRule(
                new String[]{fixture.taints.taint(shell, TaintSource.HTTP_SERVLET), "-c", "id"}, env, null));
        assertDoesNotThrow(() -> exec.checkExecRule(new String[]{shell, "-c", "id"}, env, null));
    }
}

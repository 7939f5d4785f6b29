package valvirel.core.armr.filesystem;

import org.junit.jupiter.api.Test;

import valvirel.core.env.FileSystem;
import valvirel.core.utils.WindowsFileSystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The path patterns of filesystem and process rules, as the rule sets put them into their lookup tree.
 */
class PathPatternMatchingTest {

    private static FileLookupTree<String> tree(FileSystem fileSystem, String... patterns) {
        FileLookupTree<String> tree = new FileLookupTree<>(fileSystem);
        for (String pattern : patterns) {
            tree.getOrCreateNodeForPattern(pattern).setValue(pattern);
        }
        return tree;
    }

    @Test
    void directoryWildcardCoversItsTreeOnlyAfterNormalization() {
        FileLookupTree<String> tree = tree(FileSystem.UNIX, "/etc/*", "/root/*");

        assertEquals("/etc/*", tree.findBestMatch("/etc/passwd"));
        assertEquals("/etc/*", tree.findBestMatch("/etc/ssh/sshd_config"));
        assertEquals("/root/*", tree.findBestMatch("/etc/../root/.ssh/id_rsa"));
        assertEquals("/etc/*", tree.findBestMatch("//etc/./passwd"));
        assertNull(tree.findBestMatch("/etcetera/passwd"));
        assertNull(tree.findBestMatch("/home/etc/passwd"));
    }

    @Test
    void exactPathIsNotAPrefixOfLongerNames() {
        FileLookupTree<String> tree = tree(FileSystem.UNIX, "/bin/sh");

        assertEquals("/bin/sh", tree.findBestMatch("/bin/sh"));
        assertNull(tree.findBestMatch("/bin/shell"));
        assertNull(tree.findBestMatch("/bin/s"));
    }

    @Test
    void fileNameWildcardsMatchInAnyDirectory() {
        FileLookupTree<String> tree = tree(FileSystem.UNIX, "*.so", "*cmd.exe");

        assertEquals("*.so", tree.findBestMatch("/usr/lib/libevil.so"));
        assertEquals("*cmd.exe", tree.findBestMatch("/mnt/c/Windows/cmd.exe"));
        assertNull(tree.findBestMatch("/usr/lib/libevil.so.1"));
        assertNull(tree.findBestMatch("/usr/lib/cmd.exe.txt"));
    }

    @Test
    void windowsPathsMatchWithoutCase() {
        FileLookupTree<String> tree = tree(FileSystem.WINDOWS, "C:\\Windows\\*", "*cmd.exe");

        assertEquals("C:\\Windows\\*", tree.findBestMatch("c:\\WINDOWS\\win.ini"));
        assertEquals("*cmd.exe", tree.findBestMatch("D:\\tools\\CMD.EXE"));
        assertNull(tree.findBestMatch("C:\\Users\\me\\win.ini"));
    }

    @Test
    void windowsShortFileNamesAreRecognised() {
        assertTrue(WindowsFileSystem.containsWindowsShortFilename("C:\\PROGRA~1\\app\\x.txt"));
        assertTrue(WindowsFileSystem.containsWindowsShortFilename("C:\\data\\SECRET~1.TXT"));
        assertTrue(WindowsFileSystem.containsWindowsShortFilename("C:/Windows/SYSTEM~2"));
        assertFalse(WindowsFileSystem.containsWindowsShortFilename("C:\\Program Files\\app\\x.txt"));
        assertFalse(WindowsFileSystem.containsWindowsShortFilename("C:\\backup\\file~1"));
        assertFalse(WindowsFileSystem.containsWindowsShortFilename("C:\\data\\LONGERNAME~1.TXT"));
    }
}

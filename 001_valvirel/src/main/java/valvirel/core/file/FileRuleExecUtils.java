/*
 * Decides whether a process launch or a file's executability passes the process rules held by the
 * storage from the injected provider. A command array is first prepared, which on Windows may
 * rejoin arguments split at spaces in a path. Its first element is then resolved to an executable
 * path from the working directory or the PATH entry of the given environment, and Windows and Unix
 * use different lookup rules. When the provider yields no storage, every check passes; otherwise a
 * refusal surfaces as an IOException from checkExecRule or as false from checkCanExecRule.
 */
package valvirel.core.file;

import java.io.File;
import java.io.IOException;
import java.util.List;

import valvirel.core.armr.process.ProcessRuleStorage;
import valvirel.core.env.FileSystem;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.MethodAccess;

final class FileRuleExecUtils {

    /**
     * Calls File.canExecute through MethodAccess by its JVM signature; canExecute treats a lookup
     * that reports unsupported as executable.
     */
    private static final MethodAccess<Boolean> FILE_CAN_EXECUTE = new MethodAccess<Boolean>("java/io/File.canExecute()Z");
    private static final String PATH = "PATH"; //$NON-NLS-1$
    /**
     * Shared empty array; EMPTY_ARGUMENTS aliases it and is passed when a bare file is checked
     * without any command arguments.
     */
    private static final String[] EMPTY_PATHS = {};
    private static final String[] EMPTY_ARGUMENTS = EMPTY_PATHS;
    private static final File CURRENT_DIR = new File("."); //$NON-NLS-1$

    /**
     * Default existence test used by the one-argument workaround: a candidate counts only if it is
     * an existing regular file, not a directory.
     */
    private static final FileExistanceChecker FILE_EXISTANCE_CHECKER = new FileExistanceChecker() {
        @Override
        public boolean isFile(String candidate) {
            return new File(candidate).isFile();
        }
    };

    private final ProcessRuleStorageProvider ruleStorageProvider;
    private final FileSystem fileSystem;

    FileRuleExecUtils(ProcessRuleStorageProvider ruleStorageProvider, FileSystem fileSystem) {
        this.ruleStorageProvider = ruleStorageProvider;
        this.fileSystem = fileSystem;
    }

    /**
     * Checks a bare file by its absolute path, its name and no arguments; having no rule storage
     * means allowed.
     */
    boolean checkCanExecRule(File file) {
        ProcessRuleStorage ruleStorage = ruleStorageProvider.getRuleStorage();
        if (ruleStorage == null) {
            return true;
        }
        return ruleStorage.checkAccess(
            file.getAbsolutePath(),
            file.getName(),
            EMPTY_ARGUMENTS);
    }

    /**
     * Resolution runs before the storage lookup, and the rule sees the resolved path, the caller's
     * raw first argument and the prepared array. Example on Windows: ["notepad"] with no directory
     * resolves to the canonical path of .\notepad.exe if executable there, else to the first
     * executable PATH match, else to "notepad.exe".
     */
    void checkExecRule(String[] cmdarray, EnvironmentPropertiesContainer toEnvPropsContainer, File dir) throws IOException {
        File directory = dir == null ? CURRENT_DIR : dir;
        String[] preparedCmdArray = workaroundForSpaceInWindowsFolderName(cmdarray);
        String resource = findExecutableForCommand(directory, preparedCmdArray[0], toEnvPropsContainer);

        ProcessRuleStorage ruleStorage = ruleStorageProvider.getRuleStorage();
        if (ruleStorage == null) {
            return;
        }

        if (!ruleStorage.checkAccess(resource, cmdarray[0], preparedCmdArray)) {
            throw makeExecException(resource, dir);
        }
    }

    void checkExecRule(List<String> commands, EnvironmentPropertiesContainer envp, File dir) throws IOException {
        // Copies the list into an array and applies the same check.
        checkExecRule(commands.toArray(new String[0]), envp, dir);
    }

    String[] workaroundForSpaceInWindowsFolderName(String[] args) {
        return workaroundForSpaceInWindowsFolderName(args, FILE_EXISTANCE_CHECKER);
    }

    /**
     * On Windows, joins leading arguments with spaces until they name an existing file,
     * and replaces them by that single path.
     */
    String[] workaroundForSpaceInWindowsFolderName(String[] args, FileExistanceChecker fileExistanceChecker) {
        // An empty array has no first element to test, so it is returned unchanged.
        if (args.length == 0) {
            return args;
        }

        if (FileSystem.WINDOWS != fileSystem) {
            return args;
        }

        // Example: ["C:\Program", "Files\app.exe", "-x"] first tests "C:\Program", then
        // "C:\Program Files\app.exe"; if that exists, i is 1 and shrink gets the joined path and 3
        // - 2 = 1, the count of arguments after the joined ones.
        int i = 0;
        StringBuilder pathBuilder = new StringBuilder(args[i]);
        int argsRangeMax = args.length - 1;

        do {
            String path = pathBuilder.toString();
            if (fileExistanceChecker.isFile(path)) {
                if (i == 0) { // no space in a file name
                    return args;
                }
                int weightOfAll = args.length;
                int weightOfOmitted = i + 1;
                return ArraysUtils.shrink(args, path, weightOfAll - weightOfOmitted);
            }
        } while (++i <= argsRangeMax && pathBuilder.append(" ").append(args[i]) != null);

        // No prefix named an existing file, so the arguments stay split.
        return args;
    }

    private static IOException makeExecException(String resource, File dir) {
        StringBuilder builder = new StringBuilder("Cannot run program \"").append(resource).append('"');
        if (null != dir) {
            builder.append(" (in directory \"").append(dir.getAbsolutePath()).append("\")"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return new IOException(builder.toString());
    }

    /**
     * The flag goes to the container's key lookup: Windows lookups pass false and Unix ones pass
     * true. A missing PATH yields no search directories.
     */
    static String[] getEnvpPathArray(boolean containsCaseSensitiveKeys, EnvironmentPropertiesContainer toEnvPropsContainer) {
        String path = toEnvPropsContainer.valueOf(PATH, containsCaseSensitiveKeys);
        if (path != null) {
            return path.split(File.pathSeparator);
        }
        return EMPTY_PATHS;
    }

    private String findExecutableForCommand(File directory, String command, EnvironmentPropertiesContainer toEnvPropsContainer) {
        File workingDirectory;
        if (directory == null) {
            workingDirectory = CURRENT_DIR;
        } else {
            workingDirectory = directory;
        }

        if (FileSystem.WINDOWS == fileSystem) {
            return findWindowsExecutableForCommand(workingDirectory, command, toEnvPropsContainer);
        } else {
            // unix/linux
            return findLinuxExecutableForCommand(workingDirectory, command, toEnvPropsContainer);
        }
    }

    private static String findWindowsExecutableForCommand(File workingDirectory, String command, EnvironmentPropertiesContainer toEnvPropsContainer) {
        // Appends .exe unless the name already ends in a dot plus letters or digits, so "cmd"
        // becomes "cmd.exe" while "run.bat" is kept.
        if (!command.matches(".*\\.\\p{Alnum}*$")) { //$NON-NLS-1$
            command += ".exe"; //$NON-NLS-1$
        }

        File file = resolveCommandFromWorkDir(workingDirectory, command);

        // A name containing a backslash is taken as a path and returned resolved, without any
        // executability test or PATH search.
        if (command.indexOf('\\') >= 0) {
            return getCanonicalOrAbsolutePath(file);
        }

        if (canExecute(file)) {
            return getCanonicalOrAbsolutePath(file);
        }

        // An entry whose canonical path cannot be built is skipped and the search continues.
        for (String path : getEnvpPathArray(false, toEnvPropsContainer)) { // ignore case in key
            File fullPath = new File(path, command);
            if (canExecute(fullPath)) {
                try {
                    return fullPath.getCanonicalPath();
                } catch (IOException e) {
                    // skip
                }
            }
        }

        return command; // no executable found
    }

    private static String findLinuxExecutableForCommand(File workingDirectory, String command, EnvironmentPropertiesContainer toEnvPropsContainer) {
        File file = resolveCommandFromWorkDir(workingDirectory, command);

        // A name containing the Unix separator is resolved against the working directory;
        // otherwise only PATH is searched, never the working directory.
        if (command.indexOf(FileSystem.UNIX.getSeparator()) >= 0) {
            return getCanonicalOrAbsolutePath(file);
        }

        for (String path : getEnvpPathArray(true, toEnvPropsContainer)) {
            File fullPath = new File(path, command);
            if (canExecute(fullPath)) {
                try {
                    return fullPath.getCanonicalPath();
                } catch (IOException e) {
                    // skip
                }
            }
        }

        // With no match, the bare command name is what the rules check.
        return command;
    }

    private static File resolveCommandFromWorkDir(File workingDirectory, String command) {
        File f = new File(command);
        // Relative names are taken relative to the working directory.
        return f.isAbsolute() ? f : new File(workingDirectory, command);
    }

    private static boolean canExecute(File f) {
        return !FILE_CAN_EXECUTE.isSupported() || FILE_CAN_EXECUTE.invoke(f);
    }

    /**
     * The canonical form resolves links and dot segments; on IOException the absolute path is used
     * instead.
     */
    private static String getCanonicalOrAbsolutePath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Lets callers supply their own existence test to workaroundForSpaceInWindowsFolderName.
     */
    interface FileExistanceChecker {

        boolean isFile(String candidate);

    }
}

/*
 * Implements the FileTrampoline hooks that decide whether a file, resource or process operation
 * may proceed, delegating to the path-traversal service, the file-protection service, the
 * exec-rule helper and the deserialization backend. Path-traversal, read and write checks report
 * allowed until the boot check first reports booted; after that the booted flag stays set. Exec
 * and resource checks run regardless of boot state. Process checks verify system access, then the
 * exec rules, then on Java 7+ the files named by ProcessBuilder redirects, and an IOException from
 * any of these becomes a denial. The File attribute and space wrappers run their checks before
 * invoking the real File method through MethodAccess.
 */
package valvirel.core.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import valvirel.core.access.CollectionsAccess;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.env.BootCheck;
import valvirel.core.env.FileSystem;
import valvirel.core.env.JREInfo;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.trampolines.FileTrampoline;
import valvirel.core.utils.MethodAccess;

public final class FileTrampolineImpl extends FileTrampoline {
    /**
     * Hook results: true lets the operation proceed, false refuses it.
     */
    private static final boolean ALLOWED = true;
    private static final boolean DENIED = !ALLOWED;
    /**
     * Read once at class load; ProcessBuilder redirects exist only from Java 7 on.
     */
    private static final boolean IS_JAVA7_PLUS = JREInfo.getHostInfo().isJava7Plus();

    /**
     * Redirect accessors are called through MethodAccess by JVM signature strings rather than by
     * direct calls.
     */
    private static final MethodAccess redirectInput = new MethodAccess("java/lang/ProcessBuilder.redirectInput()Ljava/lang/ProcessBuilder$Redirect;");
    private static final MethodAccess redirectOutput = new MethodAccess("java/lang/ProcessBuilder.redirectOutput()Ljava/lang/ProcessBuilder$Redirect;");
    private static final MethodAccess redirectError = new MethodAccess("java/lang/ProcessBuilder.redirectError()Ljava/lang/ProcessBuilder$Redirect;");
    private static final MethodAccess redirectFile = new MethodAccess("java/lang/ProcessBuilder$Redirect.file()Ljava/io/File;");
    private static final MethodAccess redirectType = new MethodAccess("java/lang/ProcessBuilder$Redirect.type()Ljava/lang/ProcessBuilder$Redirect$Type;");

    /**
     * Set to true by refreshIsBooted and never reset in this class.
     */
    private boolean booted = false;

    private final BootCheck bootCheck;
    private final PathTraversalProtectionService pathTraversalProtectionService;
    private final FileProtectionService fileProtectionService;
    private final FileRuleExecUtils fileRuleExecUtils;
    private final DeserialBackend deserialBackend;

    public FileTrampolineImpl(BootCheck bootCheck,
            PathTraversalProtectionService pathTraversalProtectionService, FileProtectionService fileProtectionService,
            ProcessRuleStorageProvider processRuleStorageProvider, DeserialBackend deserialBackend, FileSystem fileSystem) {
        this.bootCheck = bootCheck;
        this.pathTraversalProtectionService = pathTraversalProtectionService;
        this.fileProtectionService = fileProtectionService;
        this.fileRuleExecUtils = new FileRuleExecUtils(processRuleStorageProvider, fileSystem);
        this.deserialBackend = deserialBackend;
    }

    /**
     * Queries the boot check and keeps a positive answer, so later callers that test booted first
     * skip the query.
     */
    private boolean refreshIsBooted() {
        if (bootCheck.isBooted()) {
            booted = true;
        }
        return booted;
    }

    @Override
    protected String[] toCommandArray(String command) {
        // Splits on whitespace, so a path with spaces arrives in pieces that the Windows
        // workaround then tries to rejoin. Example: "C:\Program Files\a.exe -v" gives three tokens
        // before the rejoin.
        StringTokenizer tokens = new StringTokenizer(command);
        String[] toArray = new String[tokens.countTokens()];
        for (int i = 0; tokens.hasMoreTokens(); i++) {
            toArray[i] = tokens.nextToken();
        }

        return fileRuleExecUtils.workaroundForSpaceInWindowsFolderName(toArray);
    }

    @Override
    protected final boolean pathTraversalEvent(File f) {
        // Before boot, every path is allowed.
        if (booted || refreshIsBooted()) {
            return pathTraversalProtectionService.verifyAndApplyAction(f.getPath());
        }
        return true;
    }

    @Override
    protected final Object findResourceImpl(ClassLoader classLoader, String name) {
        // Runs regardless of boot state; a refused resource name is answered with
        // ReturnAction.RETURN_NULL.
        if (!pathTraversalProtectionService.verifyAndApplyResourceAction(name)) {
            return ReturnAction.RETURN_NULL;
        }
        return Action.NOP;
    }

    @Override
    protected final Object findResourcesImpl(ClassLoader classLoader, String name) {
        // A refused name is answered with an empty enumeration rather than null, matching the
        // Enumeration result of the resource-listing call.
        if (!pathTraversalProtectionService.verifyAndApplyResourceAction(name)) {
            Enumeration emptyEnumeration = CollectionsAccess.get().emptyEnumeration();
            return new ReturnAction(emptyEnumeration);
        }
        return Action.NOP;
    }

    @Override
    protected final boolean readEvent(File f) {
        if (booted || refreshIsBooted()) {
            return fileProtectionService.canReadFrom(f);
        }
        return ALLOWED;
    }

    @Override
    protected final boolean writeEvent(File f) {
        if (booted || refreshIsBooted()) {
            return fileProtectionService.canWriteTo(f);
        }
        return ALLOWED;
    }

    @Override
    protected final boolean execEvent(String[] cmdarray, String[] env, File file) {
        // Only IOException is turned into a denial; other exceptions from these checks propagate
        // to the caller.
        try {
            deserialBackend.checkSystemAccess("java.lang.Runtime.exec()");
            EnvironmentPropertiesContainer envProps;
            // A null env means the child inherits this process's environment, so PATH lookup uses
            // the system environment.
            if (env == null) {
                // get system envp
                envProps = EnvironmentPropertiesContainer.system();
            } else {
                envProps = EnvironmentPropertiesContainer.from(env);
            }
            fileRuleExecUtils.checkExecRule(cmdarray, envProps, file);
            return ALLOWED;
        } catch (IOException exception) {
            return DENIED;
        }
    }

    @Override
    protected final boolean execEvent(File f) {
        // Also runs regardless of boot state; only the exec rules are consulted here.
        return fileRuleExecUtils.checkCanExecRule(f);
    }

    @Override
    protected final boolean execEvent(ProcessBuilder pb) {
        try {
            deserialBackend.checkSystemAccess("java.lang.ProcessBuilder.start()");
            // A null directory is accepted, since checkExecRule falls back to the current
            // directory.
            File directory = pb.directory();
            // The builder's environment map, as the child will receive it, supplies PATH for
            // resolution.
            fileRuleExecUtils.checkExecRule(pb.command(), EnvironmentPropertiesContainer.from(pb.environment()), directory);
            if (IS_JAVA7_PLUS) {
                // Capacity three covers the input, output and error redirects.
                ArrayList<File> filesToTestForRead = new ArrayList<File>(3);
                ArrayList<File> filesToTestForWrite = new ArrayList<File>(3);
                addRedirectFilePathToReadOrWritePaths(filesToTestForRead, filesToTestForWrite, redirectInput.invoke(pb));
                addRedirectFilePathToReadOrWritePaths(filesToTestForRead, filesToTestForWrite, redirectOutput.invoke(pb));
                addRedirectFilePathToReadOrWritePaths(filesToTestForRead, filesToTestForWrite, redirectError.invoke(pb));
                // Read and write targets are checked together after all three redirects have been
                // sorted.
                fileProtectionService.checkFileReadAndWriteRule(filesToTestForRead, filesToTestForWrite);
            }
            return ALLOWED;
        } catch (IOException exception) {
            return DENIED;
        }
    }

    private final boolean isPathTraversalReadWriteAllowed(File f) {
        // Each attribute setter requires all three checks, so even setReadable needs write
        // permission; evaluation stops at the first refusal.
        return pathTraversalEvent(f) && readEvent(f) && writeEvent(f);
    }

    private static void addRedirectFilePathToReadOrWritePaths(ArrayList<File> readPaths, ArrayList<File> writePaths, Object redirectInfo) {
        // Redirect.file() is null for PIPE and INHERIT, so only file redirects are collected.
        File redirectFile = (File) FileTrampolineImpl.redirectFile.invoke(redirectInfo);
        if (redirectFile == null) {
            return;
        }

        Object redirectType = FileTrampolineImpl.redirectType.invoke(redirectInfo);
        if (redirectType != null) {
            // The type is matched by its enum name: READ files need read permission, WRITE and
            // APPEND files need write permission, and any other type is ignored.
            String typeAsString = redirectType.toString();
            if (typeAsString.equals("READ")) { // $NON-NLS-1$
                readPaths.add(redirectFile);
            } else if (typeAsString.equals("WRITE") || typeAsString.equals("APPEND")) { // $NON-NLS-1$ //$NON-NLS-2$
                writePaths.add(redirectFile);
            }
        }
    }

    private static final MethodAccess<Boolean> FILE_SET_WRITEABLE_ZZ_Z = new MethodAccess<Boolean>("java/io/File.setWritable(ZZ)Z");

    @Override
    protected boolean setWritableImpl(File f, boolean writable, boolean user) {
        // The real File.setWritable runs only when the checks pass; a refusal returns false, the
        // same as a change that failed.
        return isPathTraversalReadWriteAllowed(f) && FILE_SET_WRITEABLE_ZZ_Z.invoke(f, writable, user);
    }

    private static final MethodAccess<Boolean> FILE_SET_WRITEABLE_Z_Z = new MethodAccess<Boolean>("java/io/File.setWritable(Z)Z");

    @Override
    protected boolean setWritableImpl(File f, boolean writable) {
        return isPathTraversalReadWriteAllowed(f) && FILE_SET_WRITEABLE_Z_Z.invoke(f, writable);
    }

    private static final MethodAccess<Boolean> FILE_SET_READABLE_ZZ_Z = new MethodAccess<Boolean>("java/io/File.setReadable(ZZ)Z");

    @Override
    protected boolean setReadableImpl(File f, boolean readable, boolean user) {
        return isPathTraversalReadWriteAllowed(f) && FILE_SET_READABLE_ZZ_Z.invoke(f, readable, user);
    }

    private static final MethodAccess<Boolean> FILE_SET_READABLE_Z_Z = new MethodAccess<Boolean>("java/io/File.setReadable(Z)Z");

    @Override
    protected boolean setReadableImpl(File f, boolean readable) {
        return isPathTraversalReadWriteAllowed(f) && FILE_SET_READABLE_Z_Z.invoke(f, readable);
    }

    private static final MethodAccess<Boolean> FILE_SET_EXECUTABLE_ZZ_Z = new MethodAccess<Boolean>("java/io/File.setExecutable(ZZ)Z");

    @Override
    protected boolean setExecutableImpl(File f, boolean executable, boolean user) {
        return isPathTraversalReadWriteAllowed(f) && FILE_SET_EXECUTABLE_ZZ_Z.invoke(f, executable, user);
    }

    private static final MethodAccess<Boolean> FILE_SET_EXECUTABLE_Z_Z = new MethodAccess<Boolean>("java/io/File.setExecutable(Z)Z");

    @Override
    protected boolean setExecutableImpl(File f, boolean executable) {
        return isPathTraversalReadWriteAllowed(f) && FILE_SET_EXECUTABLE_Z_Z.invoke(f, executable);
    }

    private static final MethodAccess<Boolean> FILE_CAN_EXECUTE = new MethodAccess<Boolean>("java/io/File.canExecute()Z");

    @Override
    protected boolean canExecuteImpl(File file) {
        // we test path traversal and read rights
        if (!(pathTraversalEvent(file) && readEvent(file))) {
            return DENIED;
        }
        // directories are not checked against the exec rules
        if (!file.isDirectory()) {
            // Non-directories must also pass the exec rules, checked by absolute path and name
            // with no arguments.
            if (!execEvent(file)) {
                return DENIED;
            }
        }
        // Even after all checks pass, the real File.canExecute result is returned.
        return FILE_CAN_EXECUTE.invoke(file);
    }

    private static final MethodAccess<Long> FILE_GET_TOTAL_SPACE = new MethodAccess<Long>("java/io/File.getTotalSpace()J");

    @Override
    protected long getTotalSpaceImpl(File file) {
        // A refusal reports 0, which callers cannot tell apart from a real zero result of
        // File.getTotalSpace.
        if (pathTraversalEvent(file) && readEvent(file)) {
            return FILE_GET_TOTAL_SPACE.invoke(file).longValue();
        }
        return 0;
    }

    private static final MethodAccess<Long> FILE_GET_FREE_SPACE = new MethodAccess<Long>("java/io/File.getFreeSpace()J");

    @Override
    protected long getFreeSpaceImpl(File file) {
        if (pathTraversalEvent(file) && readEvent(file)) {
            return FILE_GET_FREE_SPACE.invoke(file).longValue();
        }
        return 0;
    }

    private static final MethodAccess<Long> FILE_GET_USABLE_SPACE = new MethodAccess<Long>("java/io/File.getUsableSpace()J");

    @Override
    protected long getUsableSpaceImpl(File file) {
        if (pathTraversalEvent(file) && readEvent(file)) {
            return FILE_GET_USABLE_SPACE.invoke(file).longValue();
        }
        return 0;
    }

}

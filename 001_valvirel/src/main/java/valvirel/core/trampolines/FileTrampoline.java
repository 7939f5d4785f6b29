package valvirel.core.trampolines;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLClassLoader;

import valvirel.core.hook.EnterHookFor;
import valvirel.core.hook.InvokeHookFor;

/**
 * File and process access of the application: the file stream constructors (called by the code that
 * FileConstructorConsumer injects before each of them, named after the class with the constructor's
 * arguments), process execution, the File permission and space methods, and class loader resources.
 */
public abstract class FileTrampoline extends BootstrapTrampoline {
    private static FileTrampoline impl;

    protected FileTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract String[] toCommandArray(String command);

    protected abstract boolean pathTraversalEvent(File f);

    protected abstract Object findResourceImpl(ClassLoader classLoader, String name);

    protected abstract Object findResourcesImpl(ClassLoader classLoader, String name);

    protected abstract boolean readEvent(File f);

    protected abstract boolean writeEvent(File f);

    protected abstract boolean execEvent(String[] cmdarray, String[] env, File file);

    protected abstract boolean execEvent(File f);

    protected abstract boolean execEvent(ProcessBuilder pb);

    protected abstract boolean setWritableImpl(File f, boolean writable, boolean user);

    protected abstract boolean setWritableImpl(File f, boolean writable);

    protected abstract boolean setReadableImpl(File f, boolean readable, boolean user);

    protected abstract boolean setReadableImpl(File f, boolean readable);

    protected abstract boolean setExecutableImpl(File f, boolean executable, boolean user);

    protected abstract boolean setExecutableImpl(File f, boolean executable);

    protected abstract boolean canExecuteImpl(File file);

    protected abstract long getTotalSpaceImpl(File file);

    protected abstract long getFreeSpaceImpl(File file);

    protected abstract long getUsableSpaceImpl(File file);

    /** The exception thrown when a path is refused as a path traversal. */
    public static FileNotFoundException makePathException(String file) {
        return new FileNotFoundException(file + " (Path traversal denied)");
    }

    private static FileNotFoundException makeAccessException(File file) {
        return new FileNotFoundException(file.getPath() + " (Permission denied)");
    }

    private static void verify(File file, boolean read, boolean write) throws FileNotFoundException {
        if (file == null) {
            return;
        }
        if (!impl.pathTraversalEvent(file)) {
            throw makePathException(file.getPath());
        }
        if (read && !impl.readEvent(file)) {
            throw makeAccessException(file);
        }
        if (write && !impl.writeEvent(file)) {
            throw makeAccessException(file);
        }
    }

    private static File toFile(String name) {
        return name == null ? null : new File(name);
    }

    public static void java_io_FileInputStream(String name) throws FileNotFoundException {
        verify(toFile(name), true, false);
    }

    public static void java_io_FileInputStream(File file) throws FileNotFoundException {
        verify(file, true, false);
    }

    public static void java_io_FileOutputStream(String name) throws FileNotFoundException {
        verify(toFile(name), false, true);
    }

    public static void java_io_FileOutputStream(String name, boolean append) throws FileNotFoundException {
        verify(toFile(name), false, true);
    }

    public static void java_io_FileOutputStream(File file) throws FileNotFoundException {
        verify(file, false, true);
    }

    public static void java_io_FileOutputStream(File file, boolean append) throws FileNotFoundException {
        verify(file, false, true);
    }

    public static void java_io_RandomAccessFile(String name, String mode) throws FileNotFoundException {
        java_io_RandomAccessFile(toFile(name), mode);
    }

    public static void java_io_RandomAccessFile(File file, String mode) throws FileNotFoundException {
        // Every mode reads; "rw", "rws" and "rwd" write too.
        verify(file, true, mode != null && mode.startsWith("rw"));
    }

    private static void verifyExec(String[] cmdarray, String[] envp, File dir) throws IOException {
        if (!impl.execEvent(cmdarray, envp, dir)) {
            throw new IOException("Cannot run program \"" + cmdarray[0] + "\": Permission denied");
        }
    }

    @InvokeHookFor(method = "java/lang/Runtime.exec(Ljava/lang/String;)Ljava/lang/Process;")
    public static Process exec(Runtime runtime, String command) throws IOException {
        return exec(runtime, command, null, null);
    }

    @InvokeHookFor(method = "java/lang/Runtime.exec(Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Process;")
    public static Process exec(Runtime runtime, String command, String[] envp) throws IOException {
        return exec(runtime, command, envp, null);
    }

    @InvokeHookFor(method = "java/lang/Runtime.exec(Ljava/lang/String;[Ljava/lang/String;Ljava/io/File;)Ljava/lang/Process;")
    public static Process exec(Runtime runtime, String command, String[] envp, File dir) throws IOException {
        if (command == null || command.isEmpty()) {
            // Fails as Runtime.exec fails it.
            return runtime.exec(command, envp, dir);
        }
        return exec(runtime, impl.toCommandArray(command), envp, dir);
    }

    @InvokeHookFor(method = "java/lang/Runtime.exec([Ljava/lang/String;)Ljava/lang/Process;")
    public static Process exec(Runtime runtime, String[] cmdarray) throws IOException {
        return exec(runtime, cmdarray, null, null);
    }

    @InvokeHookFor(method = "java/lang/Runtime.exec([Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Process;")
    public static Process exec(Runtime runtime, String[] cmdarray, String[] envp) throws IOException {
        return exec(runtime, cmdarray, envp, null);
    }

    @InvokeHookFor(method = "java/lang/Runtime.exec([Ljava/lang/String;[Ljava/lang/String;Ljava/io/File;)Ljava/lang/Process;")
    public static Process exec(Runtime runtime, String[] cmdarray, String[] envp, File dir) throws IOException {
        if (cmdarray != null && cmdarray.length > 0 && cmdarray[0] != null) {
            verifyExec(cmdarray, envp, dir);
        }
        return runtime.exec(cmdarray, envp, dir);
    }

    @InvokeHookFor(method = "java/lang/ProcessBuilder.start()Ljava/lang/Process;")
    public static Process start(ProcessBuilder pb) throws IOException {
        if (!impl.execEvent(pb)) {
            throw new IOException("Cannot run program \""
                    + (pb.command().isEmpty() ? "" : pb.command().get(0)) + "\": Permission denied");
        }
        return pb.start();
    }

    @InvokeHookFor(method = "java/io/File.setWritable(ZZ)Z")
    public static boolean setWritable(File f, boolean writable, boolean user) {
        return impl.setWritableImpl(f, writable, user);
    }

    @InvokeHookFor(method = "java/io/File.setWritable(Z)Z")
    public static boolean setWritable(File f, boolean writable) {
        return impl.setWritableImpl(f, writable);
    }

    @InvokeHookFor(method = "java/io/File.setReadable(ZZ)Z")
    public static boolean setReadable(File f, boolean readable, boolean user) {
        return impl.setReadableImpl(f, readable, user);
    }

    @InvokeHookFor(method = "java/io/File.setReadable(Z)Z")
    public static boolean setReadable(File f, boolean readable) {
        return impl.setReadableImpl(f, readable);
    }

    @InvokeHookFor(method = "java/io/File.setExecutable(ZZ)Z")
    public static boolean setExecutable(File f, boolean executable, boolean user) {
        return impl.setExecutableImpl(f, executable, user);
    }

    @InvokeHookFor(method = "java/io/File.setExecutable(Z)Z")
    public static boolean setExecutable(File f, boolean executable) {
        return impl.setExecutableImpl(f, executable);
    }

    @InvokeHookFor(method = "java/io/File.canExecute()Z")
    public static boolean canExecute(File f) {
        return impl.canExecuteImpl(f);
    }

    @InvokeHookFor(method = "java/io/File.getTotalSpace()J")
    public static long getTotalSpace(File f) {
        return impl.getTotalSpaceImpl(f);
    }

    @InvokeHookFor(method = "java/io/File.getFreeSpace()J")
    public static long getFreeSpace(File f) {
        return impl.getFreeSpaceImpl(f);
    }

    @InvokeHookFor(method = "java/io/File.getUsableSpace()J")
    public static long getUsableSpace(File f) {
        return impl.getUsableSpaceImpl(f);
    }

    @EnterHookFor(method = "java/net/URLClassLoader.findResource(Ljava/lang/String;)Ljava/net/URL;")
    public static Object findResource(Object tag, URLClassLoader classLoader, String name) {
        return impl.findResourceImpl(classLoader, name);
    }

    @EnterHookFor(method = "java/net/URLClassLoader.findResources(Ljava/lang/String;)Ljava/util/Enumeration;")
    public static Object findResources(Object tag, URLClassLoader classLoader, String name) {
        return impl.findResourcesImpl(classLoader, name);
    }
}

package valvirel.core.recompiler.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.utils.ClassName;

/**
 * Writes the class files the recompiler reads and the ones it produces below the directory of the option
 * {@code debug.LogCompilation}: {@code before/} the class file as loaded, {@code after/} the recompiled one
 * ({@code redefined/} when the class was already loaded). An empty option writes nothing.
 */
public final class ClassToDisk {

    private static final ClassToDisk DISABLED = new ClassToDisk(null);

    private final File directory;

    private ClassToDisk(File directory) {
        this.directory = directory;
    }

    public static ClassToDisk configure(String directory) {
        return (directory == null || directory.isEmpty()) ? DISABLED : new ClassToDisk(new File(directory));
    }

    public boolean isEnabled() {
        return this.directory != null;
    }

    public void saveBeforeToDisk(ClassName className, byte[] classfileBuffer, int off, int len) {
        if (isEnabled() && className != null) {
            write("before", className.getSlashName(), classfileBuffer, off, len);
        }
    }

    public void saveToDisk(String className, boolean alreadyLoaded, ClassFileInfo classFile) {
        if (isEnabled() && className != null) {
            write(alreadyLoaded ? "redefined" : "after", className.replace('.', '/'), classFile.getBytes(),
                    classFile.getStartIndex(), classFile.getLength());
        }
    }

    private void write(String kind, String slashName, byte[] bytes, int off, int len) {
        File file = new File(new File(this.directory, kind), slashName + ".class");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes, off, len);
        }
        catch (IOException e) {
            VMLog.warn(LogCategory.RECOMPILER, "Cannot write class file " + file + ": " + e);
        }
    }
}

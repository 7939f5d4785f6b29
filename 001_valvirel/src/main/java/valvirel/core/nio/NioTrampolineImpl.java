package valvirel.core.nio;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import valvirel.core.file.FileProtectionService;
import valvirel.core.file.PathTraversalProtectionService;
import valvirel.core.trampolines.NioTrampoline;
import valvirel.core.utils.ConstructorAccess;

public final class NioTrampolineImpl extends NioTrampoline {
    /**
     * Built from a constructor descriptor; newInstance is given the file string as the sole String
     * argument.
     */
    private static final ConstructorAccess NEW_NO_SUCH_FILE_EXCEPTION =
            new ConstructorAccess("java/nio/file/NoSuchFileException.<init>(Ljava/lang/String;)V");

    private final PathTraversalProtectionService pathTraversalProtectionService;
    private final FileProtectionService fileProtectionService;

    public NioTrampolineImpl(PathTraversalProtectionService pathTraversalProtectionService, FileProtectionService fileProtectionService) {
        this.pathTraversalProtectionService = pathTraversalProtectionService;
        this.fileProtectionService = fileProtectionService;
    }

    @Override
    protected boolean readEvent(String path) {
        return fileProtectionService.canReadFrom(new File(path));
    }

    @Override
    protected boolean writeEvent(String path) {
        return fileProtectionService.canWriteTo(new File(path));
    }

    @Override
    protected IOException makeNoSuchFileException(String file) {
        // The file string becomes the exception message.
        return (IOException) NEW_NO_SUCH_FILE_EXCEPTION.newInstance(file);
    }

    /**
     * Checks if there are READ or WRITE / APPEND events. If only READ, then returns [true, false].
     * <p>
     * APPEND counts as both read and write; any other option counts as write.
     */
    @Override
    protected boolean[] isReadWrite(Set<?> options) {
        // No options means opening for read only, giving [true, false].
        if (options == null || options.isEmpty()) {
            // basically no option means opening a file for READ
            return new boolean[]{true, false};
        }

        boolean readRights = false;
        boolean writeRights = false;

        for (Object o : options) {
            // Options are matched by their toString() name, so CREATE, TRUNCATE_EXISTING or any
            // unknown option count as write; a null element throws NullPointerException.
            final String s = o.toString();

            if (s.equals("READ")) {
                readRights = true;

            } else if (s.equals("APPEND")) {
                readRights = true;
                writeRights = true;

            } else {
                // WRITE or others such as CREATE
                writeRights = true;
            }
        }

        // For example {READ} gives [true, false], {WRITE} gives [false, true], {READ, CREATE}
        // gives [true, true].
        return new boolean[]{readRights, writeRights};
    }

    /**
     * Checks if there are READ or WRITE / APPEND events. If only READ, then returns [true, false].
     * <p>
     * APPEND counts as both read and write; any other option counts as write.
     */
    @Override
    protected boolean[] isReadWrite(Object[] options) {
        // Same rules as the Set overload; both must be changed together to keep array and set
        // callers consistent.
        if (options == null || options.length == 0) {
            // basically no option means opening a file for READ
            return new boolean[]{true, false};
        }

        boolean readRights = false;
        boolean writeRights = false;

        for (Object o : options) {
            final String s = o.toString();

            if (s.equals("READ")) {
                readRights = true;

            } else if (s.equals("APPEND")) {
                readRights = true;
                writeRights = true;

            } else {
                // WRITE or others such as CREATE
                writeRights = true;
            }
        }

        return new boolean[]{readRights, writeRights};
    }

    @Override
    protected final boolean pathTraversalEvent(String path) {
        return pathTraversalProtectionService.verifyAndApplyAction(path);
    }
}

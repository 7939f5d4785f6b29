package valvirel.core.file;

import java.io.File;
import java.io.IOException;
import java.util.List;

import valvirel.core.armr.filesystem.PathTraversalRuleStorage;

/**
 * Checks file accesses against the filesystem rules in force.
 */
public interface FileProtectionService {

    /**
     * @return the path traversal rules in force, or null if none are
     */
    PathTraversalRuleStorage getPathTraversalRuleStorage();

    boolean canReadFrom(String filePath);

    boolean canReadFrom(File file);

    boolean canWriteTo(String filePath);

    boolean canWriteTo(File file);

    /**
     * @throws IOException if a rule protects one of the reads or writes
     */
    void checkFileReadAndWriteRule(List<File> readPaths, List<File> writePaths) throws IOException;
}

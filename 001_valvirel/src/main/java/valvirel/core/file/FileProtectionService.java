package valvirel.core.file;

import java.io.File;
import java.io.IOException;
import java.util.List;

import valvirel.core.armr.filesystem.PathTraversalRuleStorage;

/**
 * Checks reads and writes of files against the filesystem rules in force.
 */
public interface FileProtectionService {

    /**
     * @return the path traversal rules in force, or null when there are no filesystem rules
     */
    PathTraversalRuleStorage getPathTraversalRuleStorage();

    boolean canReadFrom(String filePath);

    boolean canReadFrom(File file);

    boolean canWriteTo(String filePath);

    boolean canWriteTo(File file);

    /**
     * @throws IOException naming the first file that may not be read, or written
     */
    void checkFileReadAndWriteRule(List<File> readPaths, List<File> writePaths) throws IOException;
}

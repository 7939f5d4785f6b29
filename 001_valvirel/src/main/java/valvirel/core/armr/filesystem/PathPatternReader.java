package valvirel.core.armr.filesystem;

/**
 * Reads the path patterns a rule applies to (files for filesystem rules, executables for process rules).
 */
public interface PathPatternReader<T> {

    String[] getPathPatterns(T rule);
}

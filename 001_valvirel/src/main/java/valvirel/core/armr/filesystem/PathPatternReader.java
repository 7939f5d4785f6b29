package valvirel.core.armr.filesystem;

/**
 * Reads the path patterns a rule applies to.
 *
 * @param <T> the type of rule
 */
public interface PathPatternReader<T> {

    String[] getPathPatterns(T rule);
}

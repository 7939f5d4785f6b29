package valvirel.core.utils;

/**
 * Where a URI path pattern has its wildcard ('*').
 */
public enum UriWildcardLocation {
    /** no wildcard: the path matches exactly */
    NONE,
    /** a leading wildcard: the path matches as a suffix */
    PREFIX,
    /** a trailing wildcard: the path matches as a prefix */
    SUFFIX,
    /** a leading and a trailing wildcard: the path matches anywhere */
    BOTH,
    /** only a wildcard: every path matches */
    WILDCARD_ONLY
}

package valvirel.core.security.multipart;

/**
 * The kind of a part of a multipart request body, known once its headers are read.
 */
enum MultiPartType {
    UNKNOWN,
    PARAMETER,
    FILE
}

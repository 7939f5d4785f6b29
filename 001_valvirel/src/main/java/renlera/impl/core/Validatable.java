package renlera.impl.core;

/**
 * Checks what was parsed and, if it is valid, gives the builder of what it describes.
 */
public interface Validatable<B, E extends Exception> {

	B validate() throws E;
}

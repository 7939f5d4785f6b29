package renlera.api;

/**
 * A value of the ARMR language: a constant, a string, a number, a boolean, a list or a named value.
 */
public interface ArmrObject {

	String LINE_SEPARATOR = System.lineSeparator();

}

package renlera.java.parser;

import java.util.LinkedHashMap;

/**
 * The declarations of one rule, by name, in the order they are written: the rule's own declaration comes first.
 */
public class ArmrSymbolTable<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;
}

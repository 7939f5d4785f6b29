package renlera.api;

import renlera.api.core.ArmrObjectIterator;

import java.util.Arrays;

/**
 * An immutable list of ARMR values: the parameters of a declaration, a {@code [...]} list or a {@code {...}} dictionary.
 */
public final class ArmrList implements ArmrObject {

	public static final ArmrList EMPTY = new ArmrList();

	private final ArmrObject[] objects;

	public ArmrList(ArmrObject... objects) {
		this.objects = objects.clone();
	}

	public ArmrInteger size() {
		return new ArmrInteger(objects.length);
	}

	public ArmrObject get(int index) {
		return objects[index];
	}

	public ArmrBoolean contains(ArmrObject object) {
		return ArmrBoolean.valueOf(Arrays.asList(objects).contains(object));
	}

	public ArmrObjectIterator getObjectIterator() {
		return new ArmrObjectIterator(objects);
	}

	public ArmrBoolean isEmpty() {
		return ArmrBoolean.valueOf(objects.length == 0);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ArmrList && Arrays.equals(objects, ((ArmrList) obj).objects);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(objects);
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder("[");
		for (int i = 0; i < objects.length; i++) {
			builder.append(i == 0 ? "" : ", ");
			builder.append(objects[i] instanceof ArmrString ? "\"" + objects[i] + "\"" : objects[i]);
		}
		return builder.append(']').toString();
	}
}

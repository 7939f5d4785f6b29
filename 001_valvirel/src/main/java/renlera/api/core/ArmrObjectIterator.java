package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;

import java.util.NoSuchElementException;

public final class ArmrObjectIterator {

	private final ArmrObject[] objects;
	private int next;

	public ArmrObjectIterator(ArmrObject[] objects) {
		this.objects = objects;
	}

	public ArmrBoolean hasNext() {
		return ArmrBoolean.valueOf(next < objects.length);
	}

	public ArmrObject next() {
		if (next >= objects.length) throw new NoSuchElementException();
		return objects[next++];
	}
}

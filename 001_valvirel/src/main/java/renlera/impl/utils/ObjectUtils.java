package renlera.impl.utils;

import java.util.Arrays;

public final class ObjectUtils {

	private ObjectUtils() {
	}

	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static int hash(Object... values) {
		return Arrays.hashCode(values);
	}
}

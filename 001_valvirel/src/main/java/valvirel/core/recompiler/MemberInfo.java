/*
 * Describes a class member by name and JVM descriptor, built from raw strings, a reflected Method,
 * a field type, or parameter and return classes. It serves as a hash key over name and descriptor
 * together. Instances can also be linked through nextMember into a singly linked list: getMember
 * and hasMember search it from the current node, and toArray breaks it into separate entries.
 * set() mutates the instance, so one object can be refilled and reused.
 */
package valvirel.core.recompiler;

import java.lang.reflect.Method;

import org.objectweb.asm.Type;

public final class MemberInfo {

	/**
	 * Walks size links from firstMember and detaches each node as it is stored, so the result
	 * holds unlinked members in chain order. The chain must hold at least size members, and a size
	 * of 0 returns an empty array without touching firstMember.
	 */
	static MemberInfo[] toArray(MemberInfo firstMember, int size) {

		MemberInfo[] members = new MemberInfo[size];

		if (size > 0) {

			for (int i=0; i < size; i++) {

				MemberInfo nextMember = firstMember.getNextMember();
				members[i] = firstMember.setNextMember(null);
				firstMember = nextMember;
			}
		}
		return members;
	}

	private static String getMethodDescriptor(Method method) {

		return Type.getMethodDescriptor(method);
	}

	private String name;
	private String descriptor;

	private MemberInfo nextMember;

	public MemberInfo() {
		super();
	}

	public MemberInfo(String name, String descriptor) {
		set(name, descriptor);
	}

	MemberInfo set(String name, String descriptor) {

		this.name = name;
		this.descriptor = descriptor;
		return this;
	}

	public MemberInfo set(Method method) {
		return set(method.getName(), getMethodDescriptor(method));
	}

	MemberInfo set(String name, Class<?> fieldClass) {

		return set(name, Type.getDescriptor(fieldClass));
	}

	/**
	 * Builds a method descriptor from the classes: arguments {int, String} with a void return give
	 * "(ILjava/lang/String;)V".
	 */
	MemberInfo set(String name, Class<?>[] args, Class<?> returnType) {

		StringBuilder buff = new StringBuilder();

		buff.append('(');

		for (Class<?> arg: args) {
			buff.append(Type.getDescriptor(arg));
		}
		buff.append(')');
		buff.append(Type.getDescriptor(returnType));

		return set(name, buff.toString());
	}

	MemberInfo setConstructor(Class<?>[] args) {

		return set("<init>", args, void.class);
	}

	String getName() {
		return name;
	}

	String getDescriptor() {
		return descriptor;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {

		// A member whose name or descriptor is still null hashes to 0 and equals nothing, not even
		// itself, so it can never be found as a map key.
		return name == null || descriptor == null ? 0 : name.hashCode() + descriptor.hashCode();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object object) {

		if (name == null || descriptor == null || object instanceof MemberInfo == false) {
			return false;
		}
		MemberInfo other = (MemberInfo)object;

		return name.equals(other.name) && descriptor.equals(other.descriptor);
	}

	boolean equals(String name, String desc) {

		return this.name == null || this.descriptor == null ? false : this.name.equals(name) && this.descriptor.equals(desc);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		if (name == null && descriptor == null) {
			return "null:null";
		}
		StringBuilder buff = new StringBuilder(name.length() + descriptor.length() + 1);
		appendToImpl(buff, name, descriptor);
		return buff.toString();
	}

	private static void appendToImpl(StringBuilder buff, String name, String descriptor) {
		buff.append(name);
		// Method descriptors start with '(' and follow the name directly, as in "run()V", while
		// field descriptors get a colon, as in "count:I".
		if (descriptor.charAt(0) != '(') {
			buff.append(':');
		}
		buff.append(descriptor);
	}

	/**
	 * Create an independent instance without the member chain
	 * @return instance
	 */
	@Override
	public MemberInfo clone() {

		return new MemberInfo(name, descriptor);
	}

	MemberInfo getNextMember() {
		return nextMember;
	}

	MemberInfo setNextMember(MemberInfo next) {

		nextMember = next;
		return this;
	}

	MemberInfo getMember(MemberInfo test) {

		return getMember(test.name, test.descriptor);
	}

	boolean hasMember(MemberInfo test) {
		return getMember(test) != null;
	}

	private MemberInfo getMember(String name, String desc) {

		MemberInfo member = this;
		do {
			if (member.equals(name, desc)) {
				return member;
			}
			member = member.nextMember;
		}
		while (member != null);

		return null;
	}

	boolean hasMember(String name, String desc) {
		return getMember(name, desc) != null;
	}
}

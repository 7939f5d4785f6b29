package valvirel.core.proxies;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.RecompilerClassWriter;
import valvirel.core.utils.ClassName;
import valvirel.core.utils.ClassSlashName;

/**
 * Generates a final class that extends or implements the super type. It forwards each mapped
 * target method to the ObjectProxy subclass instance held in its "proxy" field.
 */
final class ObjectProxyGenerator <OP extends ObjectProxy> implements Opcodes {
	/**
	 * Must match the field declared in getProxyCode, because ObjectProxyFactory looks that field
	 * up by this name.
	 */
	static final String PROXY_FIELD_NAME = "proxy";
	
	private static int generatedCount;
	
	private final ClassLoader loader;
	private final Class<?> superType;
	private final ClassSlashName superTypeClassSlashName;
	private final List<Class<?>> superInterfaces;
	private final Class<OP> objectProxyChildClass;
	private final ClassName proxyName;
	/**
	 * Maps a target method's name+descriptor to the implementing method's name+descriptor in the
	 * ObjectProxy subclass, e.g. "run()V" to "doRun()V".
	 */
	private final HashMap<String, String> implMethods;
	
	ObjectProxyGenerator(final ClassLoader aLoader, final Class<?> aOrigType, final List<Class<?>> aProxyInterfaces, final Class<OP> aObjectProxyChildClass) {
		implMethods = new HashMap<>();
		loader = aLoader;
		superType = aOrigType;
		superTypeClassSlashName = ClassSlashName.of(aOrigType);
		superInterfaces = aProxyInterfaces;
		objectProxyChildClass = aObjectProxyChildClass;
		proxyName = generateName(objectProxyChildClass);
		
		Class<?> c = objectProxyChildClass;
		// Walks from the proxy subclass up to ObjectProxy, excluding ObjectProxy itself.
		while (c != ObjectProxy.class) {
			for (Method m : c.getDeclaredMethods()) {
				final ObjectProxyMethod opm = m.getAnnotation(ObjectProxyMethod.class);
				if (opm == null) {
					continue;
				}
				
				int mod = m.getModifiers();
				// Generated code calls the method with INVOKEVIRTUAL on the proxy instance, so it
				// must be public and non-static.
				if (! Modifier.isPublic(mod)) {
					BuiltInSelfTest.RECOMPILER.fail("Invalid ObjectProxyMethod '" + m + "'");
					throw new UnsupportedOperationException("Invalid ObjectProxyMethod");
				}
				if (Modifier.isStatic(mod)) {
					BuiltInSelfTest.RECOMPILER.fail("Invalid ObjectProxyMethod '" + m + "'");
					throw new UnsupportedOperationException("Invalid ObjectProxyMethod");
				}

				final String desc = Type.getMethodDescriptor(m);
				String[] names = opm.value();
				// With no names given, the method maps to a target with its own name and
				// descriptor.
				if (names == null || names.length == 0) {
					names = new String[] { m.getName() + desc };
				}
				
				for (int i = 0; i < names.length; ++i) {
					String t = names[i];
					// Text up to the first '.' is dropped: "Foo.run()V" becomes "run()V".
					final int a = t.indexOf('.');
					if (a >= 0) {
						t = t.substring(a + 1, t.length());
					}
					
					implMethods.put(t, m.getName() + desc);
				}
			}
			c = c.getSuperclass();
		}
	}
	
	/**
	 * Synchronized so the shared counter gives each proxy a distinct name: "a.B$Proxy1", then
	 * "a.B$Proxy2".
	 */
	private static synchronized <OP extends ObjectProxy> ClassName generateName(final Class<OP> baseClass) {
		return ClassName.fromDotName(baseClass.getName() + "$Proxy" + String.valueOf(++generatedCount));
	}
	
	ClassName getProxyName() { return proxyName; }
	
	byte[] getProxyCode() {
		final ClassWriter cw = new RecompilerClassWriter();
		
		final ArrayList<String> interfaces = new ArrayList<>();
		interfaces.add(ObjectProxyImpl.class.getName().replace('.', '/'));
		// .. add base type if it is an interface ..
		
		final String superName;
		// An interface super type goes into the interface list, with Object as the superclass.
		if (superType.isInterface()) {
			superName = "java/lang/Object";
			interfaces.add(superTypeClassSlashName.slashName);
		} else {
			superName = superTypeClassSlashName.slashName;
		}
		
		for (Class<?> i: superInterfaces) { interfaces.add(i.getName().replace('.', '/')); }
		cw.visit(V1_6, ACC_PUBLIC + ACC_FINAL + ACC_SUPER, getProxyName().getSlashName(), null, superName, interfaces.toArray(new String[0]));
		final String proxyChildTypeName = objectProxyChildClass.getName().replace('.', '/');
		cw.visitField(ACC_PRIVATE + ACC_TRANSIENT, ObjectProxyGenerator.PROXY_FIELD_NAME, "L" + proxyChildTypeName + ";", null, null).visitEnd();
		
		for (final String s : implMethods.keySet()) {
			final String mn = getName(s);
			final String md = getDesc(s);
			// A method whose types do not resolve through the loader is left out of the generated
			// class.
			if (!isMethodSupported(md)) {
				continue;
			}
			
			int mvSize = 0;
			final MethodVisitor mv = cw.visitMethod(ACC_PUBLIC + ACC_FINAL, mn, md, null, null);
			mv.visitCode();
			
			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(GETFIELD, getProxyName().getSlashName(), PROXY_FIELD_NAME, "L" + proxyChildTypeName + ";");
			
			// content to invoke method based on arguments which opcode is unique (*LOAD)
			// total size of arguments+this gives mvSize if adding last piece of code
			int i = 1;
			// Slot 0 is this, and arguments start at slot 1; a long or double takes two slots. For
			// (IJLjava/lang/String;)V the loads use slots 1, 2 and 4, giving mvSize 5.
			for (Type t : Type.getArgumentTypes(md)) {
				mv.visitVarInsn(t.getOpcode(ILOAD), i);
				
				if (t.getSort() == Type.LONG || t.getSort() == Type.DOUBLE) {
					++i;
				}
				++i;
			}
			mvSize = i;
			
			String mn2 = implMethods.get(s);
			String mn2_n = getName(mn2);
			String mn2_d = getDesc(mn2);
			// invoke the implementing method of the ObjectProxy subclass
			mv.visitMethodInsn(INVOKEVIRTUAL, proxyChildTypeName, mn2_n, mn2_d, false);
			
			final Type rt = Type.getReturnType(md);
			// The implementing method may declare a wider reference return type, so a cast is
			// added when the types differ. Primitives need none.
			if ((rt.getSort() == Type.OBJECT || rt.getSort() == Type.ARRAY) && ! rt.equals(Type.getReturnType(mn2_d))) {
				mv.visitTypeInsn(CHECKCAST, rt.getInternalName());
			}
			mv.visitInsn(rt.getOpcode(IRETURN));
			
			// The stack peaks at the proxy reference plus the arguments, which is mvSize slots, or
			// at the return value if that is larger. Locals are this plus the arguments.
			mv.visitMaxs(Math.max(mvSize, rt.getSize()), mvSize);
			mv.visitEnd();
		}
		
		// getProxy returns the stored proxy field.
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC + ACC_FINAL, "getProxy", "()L" + ObjectProxy.class.getName().replace('.', '/') + ";", null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD, getProxyName().getSlashName(), PROXY_FIELD_NAME, "L" + proxyChildTypeName + ";");
		mv.visitInsn(ARETURN);
		mv.visitMaxs(1, 1);
		mv.visitEnd();
		
		cw.visitEnd();
		
		return cw.toByteArray();
	}
	
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	private boolean isMethodSupported(final String md) {
		for (Type t : Type.getArgumentTypes(md)) {
			if (! isTypeSupported(t)) {
				return false;
			}
		}
		return isTypeSupported(Type.getReturnType(md));
	}
	
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	private boolean isTypeSupported(Type t) {
		// Arrays are judged by their element type; primitives and void always pass.
		while (t.getSort() == Type.ARRAY) {
			t = t.getElementType();
		}
		if (t.getSort() != Type.OBJECT) {
			return true;
		}
		
		try {
			final String n = t.getInternalName().replace('/', '.');
			// Supported only if the loader resolves the name to a class of that exact name.
			// initialize=false runs no static initializer.
			final Class<?> c = Class.forName(n, false, loader);
			return c != null && n.equals(c.getName());
		} catch (final ClassNotFoundException ignored) {  // do not spam class not founds
			return false;
		} catch (final Throwable e) {
			BuiltInSelfTest.RECOMPILER.failIfEnabled(e);
			return false;
		}
	}
	
	/**
	 * Splits "name(args)ret" at the first '(': "run(I)V" gives "run" and "(I)V".
	 */
	private static String getName(final String methodName_argsDesc) { return methodName_argsDesc.substring(0, methodName_argsDesc.indexOf('(')); }
	private static String getDesc(final String methodName_argsDesc) { return methodName_argsDesc.substring(methodName_argsDesc.indexOf('('), methodName_argsDesc.length()); }
}

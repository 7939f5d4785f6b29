/*
 * Lets javac see the classes inside Java 9+ system modules by calling the module API only through
 * MethodAccess handles, so module references, readers and descriptors travel as plain Object.
 * listLocationsForModules wraps each system module in a ModuleLocation. list and
 * getJavaFileForInput send such locations to listModule and getModuleClass, which open a
 * ModuleReader, scan or look up ".class" resources, and close the reader in a finally block. A
 * ModuleClass keeps only the module reference and opens a new reader each time its bytes are read.
 * Errors are reported to the RECOMPILER self-test and turned into null or empty results.
 */
package valvirel.core.armr.patch;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;

import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.utils.Java9Access;
import valvirel.core.utils.MethodAccess;

class Javac9FileManager extends JavacFileManager {
	/**
	 * Each handle names its target by an internal method descriptor string and is built once, when
	 * the class is initialized; the shared Java9Access handles cover Optional.
	 */
	static final MethodAccess ModuleReference_open = new MethodAccess(BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleReference.open()Ljava/lang/module/ModuleReader;");
	static final MethodAccess ModuleReader_list = new MethodAccess(BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleReader.list()Ljava/util/stream/Stream;");
	static final MethodAccess<Iterator> Stream_iterator = new MethodAccess<>(BuiltInSelfTest.RECOMPILER, "java/util/stream/BaseStream.iterator()Ljava/util/Iterator;");
	static final MethodAccess ModuleReader_close = new MethodAccess(BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleReader.close()V");
	static final MethodAccess ModuleReference_descriptor = new MethodAccess(BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleReference.descriptor()Ljava/lang/module/ModuleDescriptor;");
	static final MethodAccess ModuleDescriptor_name = new MethodAccess(BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleDescriptor.name()Ljava/lang/String;");
	static final MethodAccess ModuleReader_find = new MethodAccess(BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleReader.find(Ljava/lang/String;)Ljava/util/Optional;");
	static final MethodAccess ModuleReader_open = new MethodAccess(BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleReader.open(Ljava/lang/String;)Ljava/util/Optional;");


	protected Javac9FileManager(
			ClassLoader classLoader,
			String[] imports,
			String currentClass,
			byte[] currentBytecode,
			ClassInformationService classInformationService,
			JREInfo jreInfo) {
		super(classLoader, imports, currentClass, currentBytecode, classInformationService, jreInfo);
	}

	/**
	 * Lists the system modules as module locations; any other location yields no modules.
	 */
	@Override
	public Iterable<Set<Location>> listLocationsForModules(Location location) throws IOException {
		// The match is on the location's string form, so any location other than one printing
		// exactly SYSTEM_MODULES gets an empty iterable rather than null.
		if (location.toString().equals("SYSTEM_MODULES")) {
			// only system modules are listed
			Set systemModules = Java9Access.findAllSystemModules();
			HashSet<Location> modules = new HashSet<>(systemModules.size());
			for (Object systemModule : systemModules) {
				modules.add(new ModuleLocation(location, systemModule));
			}
			// javac receives a single set that holds every system module.
			ArrayList<Set<Location>> sets = new ArrayList<>(1);
			sets.add(modules);
			return sets;
		} else {
			return new ArrayList<>(0);
		}
	}

	@Override
	public String inferBinaryName(Location location, JavaFileObject javaFileObject) {
		// Module classes answer with their stored dot name; every other file object uses the
		// parent's rule.
		if (javaFileObject instanceof ModuleClass) {
			return ((ModuleClass) javaFileObject).getDotName();
		} else {
			return super.inferBinaryName(location, javaFileObject);
		}
	}

	@Override
	public String inferModuleName(Location location) throws IOException {
		// For a ModuleLocation this is the descriptor name from getName, for example java.base.
		return location.getName();
	}

	@Override
	public Iterable list(Location location, String packageName, Set kinds, boolean recurse) throws IOException {
		if (location instanceof ModuleLocation) {
			return listModule((ModuleLocation) location, packageName, kinds, recurse);
		} else {
			return super.list(location, packageName, kinds, recurse);
		}
	}

	@Override
	public JavaFileObject getJavaFileForInput(Location location, String binaryName, JavaFileObject.Kind kind) throws IOException {
		if (location instanceof ModuleLocation) {
			return getModuleClass((ModuleLocation) location, binaryName, kind);
		} else {
			return super.getJavaFileForInput(location, binaryName, kind);
		}
	}

	/**
	 * Used only to test whether a class exists: the reader is opened just for the find call and
	 * closed before returning. The ModuleClass keeps the reference, not the reader. The method
	 * returns null when the resource is absent or any step throws.
	 */
	public ModuleClass getModuleClass(ModuleLocation location, String binaryName, JavaFileObject.Kind kind) {
		Object reader = null;
		try {
			Object ref = location.getModuleReference();
			reader = ModuleReference_open.invoke(ref);
			// For example, java.lang.String becomes the resource name java/lang/String.class.
			Object ostream = ModuleReader_find.invoke(reader, binaryName.replace('.', '/') + ".class");
			if (Java9Access.Optional_isPresent.invokeBoolean(ostream)) {
				return new ModuleClass(location, ref, binaryName);
			} else {
				return null;
			}
		} catch (Throwable throwable) {
			BuiltInSelfTest.RECOMPILER.failIfEnabled(throwable);
			return null;
		} finally {
			// The reader is still null if open itself failed, so no close is attempted; a failing
			// close is silently dropped so that it cannot replace the result.
			if (reader != null) {
				try {
					ModuleReader_close.invoke(reader);
				} catch (Throwable throwable) {
					// ignore this exception
				}
			}
		}
	}

	@Override
	public boolean hasLocation(Location location) {
		// Every module location counts as present, without asking the module whether it has
		// content.
		if (location instanceof ModuleLocation) {
			return true;
		} else {
			return super.hasLocation(location);
		}
	}

	//<editor-fold desc="private">
	private Iterable listModule(ModuleLocation location, String packageName, Set kinds, boolean recurse) throws IOException {
		if (packageName.length() == 0 || recurse) {
			// only a non-empty package without recursion is expected here
			BuiltInSelfTest.RECOMPILER.failIfEnabled("not expected");
		}
		// For example, java.util gives the prefix java/util/.
		String prefix = packageName.replace('.', '/') + '/';
		ArrayList<ModuleClass> list = new ArrayList<>();
		Object ref = location.getModuleReference();
		Object reader = null;
		try {
			reader = ModuleReference_open.invoke(ref);
			Object stream = ModuleReader_list.invoke(reader);
			Iterator iterator = Stream_iterator.invoke(stream);
			while (iterator.hasNext()) {
				Object resource = iterator.next();
				String name = resource.toString();
				// Only direct members pass: with prefix java/util/, java/util/List.class is kept,
				// but java/util/concurrent/Future.class is dropped because a slash follows the
				// prefix.
				if (name.startsWith(prefix) && name.endsWith(".class") && name.indexOf('/', prefix.length()) < 0) {
					// The name is cut at the first ".class" and the slashes become dots, so
					// java/util/List.class becomes java.util.List.
					String binaryName = name.substring(0, name.indexOf(".class")).replace('/', '.');
					ModuleClass moduleClass = new ModuleClass(location, ref, binaryName);
					list.add(moduleClass);
				}
			}
		} catch (Throwable throwable) {
			BuiltInSelfTest.RECOMPILER.failIfEnabled(throwable);
			// fall through to close the reader
		} finally {
			if (reader != null) {
				try {
					ModuleReader_close.invoke(reader);
				} catch (Throwable throwable) {
					// ignore this exception
				}
			}
		}
		// If iteration threw partway through, the classes collected so far are still returned.
		return list;
	}

	// </editor-fold>

	/**
	 * Supports Java9+ modules JavaFileObject
	 */
	public static final class ModuleClass extends AbstractClassFile {
		//<editor-fold desc="public">
		/**
		 * Assumed to be a "class" file
		 *
		 * @param binaryName     Typically a dot name built from using packageName and className joined with a dot.
		 */
		ModuleClass(ModuleLocation moduleLocation, Object ref, String binaryName) {
			super(null, binaryName, JavaFileObject.Kind.CLASS);
			// Building one on an older host is reported and then refused with an exception.
			if (!JREInfo.getHostInfo().isJava9Plus()) {
				BuiltInSelfTest.RECOMPILER.failIfEnabled("For Java9+");
				throw new UnsupportedOperationException("For Java9+");
			}
			moduleLocation_ = moduleLocation;
			ref_ = ref;
		}

		//see FileObject

		/**
		 * @return binaryName in the form used internally
		 */
		public String getDotName() {
			// className is the inherited field that holds the binaryName passed to the
			// constructor.
			return className;
		}

		/**
		 * Named getSlashName() because this value contains forward slash delimiters.
		 *
		 * @return binaryName in the form of a path
		 */
		public String getSlashName() {
			return getDotName().replace('.', '/');
		}

		@Override
		public String getName() {
			// For module java.base and class java.lang.String this yields
			// /modules/java.base/java/lang/String.class.
			return "/modules/" //
					+ moduleLocation_.getName() //
					+ "/" + getSlashName() + ".class";
		}

		@Override
		public InputStream openInputStream() throws IOException {
			Object reader = null;
			try {
				// A new reader is opened on every call, using the stored reference. The Optional
				// returned by open is unwrapped into the stream, or null when the resource is
				// missing.
				reader = ModuleReference_open.invoke(ref_);
				Object ostream = ModuleReader_open.invoke(reader, className.replace('.', '/') + ".class");
				if (Java9Access.Optional_isPresent.invokeBoolean(ostream)) {
					return (InputStream) Java9Access.Optional_get.invoke(ostream);
				} else {
					return null;
				}
			} catch (Throwable throwable) {
				BuiltInSelfTest.RECOMPILER.failIfEnabled(throwable);
				return null;
			} finally {
				if (reader != null) {
					try {
						ModuleReader_close.invoke(reader);
					} catch (Throwable throwable) {
						// Unlike in the lookup paths, a close failure here is reported to the
						// self-test.
						BuiltInSelfTest.RECOMPILER.failIfEnabled(throwable);
					}
				}
			}
		}

		@Override
		public String toString() {
			// The module reference's own string form identifies which module the class came from.
			return "ModuleClass[" + className + "@" + ref_ + "]";
		}

		//</editor-fold>

		//<editor-fold desc="private">
		private final ModuleLocation moduleLocation_;
		/**
		 * Holds the module reference that openInputStream reopens for each read.
		 */
		private final Object ref_;

		//</editor-fold>

	}

	/**
	 * Pairs the enclosing module location with one module reference; javac sees it as a read-only,
	 * module-oriented location.
	 */
	public static class ModuleLocation implements Location {
		//<editor-fold desc="public">

		ModuleLocation(Location location, Object moduleReference) {
			location_ = location;
			moduleReference_ = moduleReference;
		}

		public Object getModuleReference() {
			return moduleReference_;
		}

		//see Location
		@Override
		public String getName() {
			// The name is not cached; each call reads the descriptor from the reference again.
			Object descriptor = ModuleReference_descriptor.invoke(moduleReference_);
			return ModuleDescriptor_name.invokeString(descriptor);
		}

		@Override
		public boolean isOutputLocation() {
			return false;
		}

		@Override
		public boolean isModuleOrientedLocation() {
			return true;
		}

		@Override
		public String toString() {
			// For example, SYSTEM_MODULES[java.base].
			return location_.toString() + "[" + getName() + "]";
		}

		//</editor-fold>

		//<editor-fold desc="private">
		private final Location location_;
		/**
		 * Holds a ModuleReference, typed as Object because it is reached only through the handles.
		 */
		private final Object moduleReference_;

		//</editor-fold>

	}
}

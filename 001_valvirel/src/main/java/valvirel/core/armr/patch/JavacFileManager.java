/*
 * Supplies a compiler with class files to compile against and collects the class files it emits,
 * through the standard JavaFileManager interface. For each package the compiler lists, it merges
 * three sources into one name-keyed map: the current class's bytecode, bootstrap class-path
 * entries (before Java 9 only) and imported guest classes. The first source to add a name keeps
 * it. Class files found in archives are saved per package in a process-wide cache, so later
 * listings of the same archive and package skip enumeration. Compiler output goes into in-memory
 * buffers, collected by class name and read back through getGeneratedClasses.
 */
package valvirel.core.armr.patch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.tools.FileObject;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardLocation;

import valvirel.core.CoreJar;
import valvirel.core.access.CollectionsAccess;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.JREInfo;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.utils.InputStreamUtils;
import valvirel.core.utils.Java8Access;

/**
 * Responsible for:
 * 1) providing all relevant Valvirel System and JRE classes to compiler,
 * 2) retrieving compiled class files from compiler and returning them to Valvirel VM.
 */
public
class JavacFileManager implements JavaFileManager
{
	protected static final char URL_TOKEN_SEPARATOR = '/';

	/**
	 * Package name of CodeImpl; a listing of exactly this package is answered with CodeImpl's own
	 * class file from the core jar.
	 */
	private static final String VALVIREL_CORE_ARMR_PATCH_PACKAGE = CodeImpl.class.getPackage().getName();

	/**
	 * Created lazily on the first getClassLoader call and shared by all instances.
	 */
	private static DummyClassLoader dummyClassLoader;

	private static final File VALVIREL_JAR_FILE;
	private static final ZipFile VALVIREL_JAR;

	/**
	 * Process-wide map from archive file to its per-package listings, shared by every manager
	 * instance; it is reached through the synchronized FileCache.getCache.
	 */
	private static final Map<File, FileCache> FILE_CACHE;

	static {
		ZipFile valvirelJar = null;
		File valvirelJarFile = null;
		// If the core jar cannot be located or opened, both jar fields stay null and the failure
		// goes to the self test instead of failing class initialization.
		try {
			valvirelJarFile = CoreJar.getJarFile();
			valvirelJar = new ZipFile(valvirelJarFile);
		}
		catch (final Exception e) {
			BuiltInSelfTest.ARMR.fail(e);
		}

		VALVIREL_JAR = valvirelJar;
		VALVIREL_JAR_FILE = valvirelJarFile;

		FILE_CACHE = new HashMap<File, FileCache>();
	}

	/**
	 * Per-archive cache of the class files found in each package, filled by addClassesFromZipFile
	 * after one enumeration of the archive.
	 */
	static final
	class FileCache
	{
		private HashMap<String, PackageCache> cache;

		/**
		 * Replaces any listing already saved for the package; the map is created on the first
		 * save.
		 */
		public synchronized void savePackage(final String packageName, final ArrayList<AbstractClassFile> fileList) {
			if (this.cache == null)
				this.cache = new HashMap<String, PackageCache>();
			this.cache.put(packageName, new PackageCache(fileList));
		}

		/**
		 * Returns true only when the package was saved before, in which case its entries have been
		 * merged into the map; false tells the caller to scan the archive.
		 */
		public synchronized boolean writeToMap(final String packageToScan, final HashMap<String, AbstractClassFile> classFileMap) {
			if (this.cache != null) {
				final PackageCache cache = this.cache.get(packageToScan);
				if (cache != null)
					return cache.writeToMap(classFileMap);
			}

			return false;
		}

		/**
		 * Lookup and creation happen under one lock on the FileCache class, so two callers asking
		 * for the same archive get the same cache object.
		 */
		public synchronized static
		FileCache getCache(File rootDirectoryOrZipFile) {
			FileCache filecache = FILE_CACHE.get(rootDirectoryOrZipFile);
			if (filecache == null) {
				filecache = new FileCache();
				FILE_CACHE.put(rootDirectoryOrZipFile, filecache);
			}
			return filecache;

		}
	}

	static final
	class PackageCache
	{
		private final ArrayList<AbstractClassFile> cache;

		PackageCache(final ArrayList<AbstractClassFile> cache) {
			this.cache = cache;
		}

		/**
		 * Adds only names not yet in the map, so entries put there earlier by other sources take
		 * precedence; an empty saved list still returns true, so a package with no classes is not
		 * rescanned.
		 */
		public boolean writeToMap(final HashMap<String, AbstractClassFile> classFileMap) {
			if (this.cache != null)
				for (int i = 0; i < this.cache.size(); ++i) {
					final AbstractClassFile classFile = this.cache.get(i);
					if (!classFileMap.containsKey(classFile.getName()))
						classFileMap.put(classFile.getName(), classFile);
				}

			return true;
		}
	}

	/**
	 * Class loader from which raw class bytes of guest and imported classes are read as resources.
	 */
	private final ClassLoader recompiledClassClassLoader;
	/**
	 * Import declarations of the code block, trimmed in the constructor; entries may start with
	 * "static ".
	 */
	private final String[] imports;
	/**
	 * Binary name of the class being recompiled, e.g. "a.b.C".
	 */
	private final String currentClass;
	/**
	 * Package of currentClass, or null when the class is in the default package.
	 */
	private final String currentPackage;
	private final byte[] currentBytecode;
	private final ClassInformationService classInformationService;
	private final JREInfo jreInfo;
	/**
	 * Null until the compiler asks for its first output file.
	 */
	private HashMap<String, GeneratedClassBuffer> generatedClasses;

	/**
	 * Archives opened by this instance, keyed by file, so each archive is opened at most once per
	 * instance.
	 */
	private HashMap<File, ZipFile> openZipFiles;
	/**
	 * Loaded classes fetched once from the class information service and reused across list calls.
	 */
	private Class[] loadedGuestClasses;

	protected
	JavacFileManager(
			final ClassLoader recompiledClassClassLoader,
			final String[] imports,
			final String currentClass,
			final byte[] currentBytecode,
			final ClassInformationService classInformation,
			final JREInfo jreInfo)
	{
		this.recompiledClassClassLoader = recompiledClassClassLoader;
		// Trims the caller's array in place, so stray spaces cannot break the prefix tests in
		// addGuestImportClasses.
		for (int i = 0; i < imports.length; ++i)
			imports[i] = imports[i].trim();
		this.imports = imports;
		// The name is cut at its first dot and slashes become dots, so "a/b/C.class" becomes
		// "a.b.C"; the argument must contain a dot, since indexOf would return -1 and substring
		// would throw.
		this.currentClass = currentClass.substring(0,
												   currentClass.indexOf('.'))
										.replace('/', '.');
		// For "a.b.C" the package is "a.b"; for "C" there is no dot, the package is null and step
		// 1 of list never applies.
		this.currentPackage = !this.currentClass.contains(".")
				? null
				: this.currentClass.substring(0, this.currentClass.lastIndexOf('.'));
		this.currentBytecode = currentBytecode;
		this.classInformationService = classInformation;
		this.jreInfo = jreInfo;
	}

	static
	JavacFileManager getInstance(
			final ClassLoader classLoader,
			final String[] imports,
			final String currentClass,
			final byte[] currentCodeBytecode,
			final ClassInformationService classInformation,
			final JREInfo jreInfo)
	{
		// Picks the Javac9FileManager subclass when the JRE reports Java 9 or later, and this
		// class otherwise, passing the same arguments to either.
		return jreInfo.isJava9Plus()
				? new Javac9FileManager(classLoader,
										imports,
										currentClass,
										currentCodeBytecode,
										classInformation,
										jreInfo)
				: new JavacFileManager(classLoader,
									   imports,
									   currentClass,
									   currentCodeBytecode,
									   classInformation,
									   jreInfo);
	}

	private
	Class[] getAllLoadedClasses() {
		// Taken once per instance, so classes loaded after the first call are not included.
		if (this.loadedGuestClasses == null)
			this.loadedGuestClasses = this.classInformationService.getAllLoadedClasses();

		return this.loadedGuestClasses;
	}

	static
	byte[] getClassFile(final ClassLoader classLoader, final String className) throws IOException {
		// Turns "a.b.C" into the resource "a/b/C.class" and returns null when the loader has no
		// such resource, which callers treat as not available.
		final String resourceName = className.replace('.',
													  '/')
				.concat(".class");
		final InputStream is = ClassLoaderSupport.getResourceAsStream(classLoader,
																	  resourceName);
		if (is == null)
			return null;

		return InputStreamUtils.getBytes(is);
	}

	public
	HashMap<String, GeneratedClassBuffer> getGeneratedClasses() {
		return this.generatedClasses;
	}

	@Override
	public
	boolean isSameFile(final FileObject fileObject, final FileObject fileObject1) {
		// For AbstractClassFile objects, equals compares binary names only.
		return fileObject.equals(fileObject1);
	}

	@Override
	public
	ClassLoader getClassLoader(final Location location)
	{
		// always hand out a class loader that loads nothing
		if (dummyClassLoader == null)
			dummyClassLoader = new DummyClassLoader();
		return dummyClassLoader;
	}

	@Override
	public
	String inferBinaryName(final Location location, final JavaFileObject file)
	{
		// Only the file objects created here carry a binary name; any other object gets null.
		if (file instanceof AbstractClassFile)
			return ((AbstractClassFile) file).getName();
		else
			return null;
	}

	@Override
	public
	boolean handleOption(final String s, final Iterator<String> it) {
		// No compiler option is consumed, and isSupportedOption returns -1 so every option is
		// reported as unsupported.
		return false;
	}

	@Override
	public
	boolean hasLocation(final Location location) {
		// Reports no location as known, whatever the argument.
		return false;
	}

	@Override
	public
	JavaFileObject getJavaFileForInput(final Location location, final String className, final JavaFileObject.Kind kind) throws IOException
	{
		//Returns a file object for input representing the specified class of the specified kind in the given location.
		final byte[] classFile = getClassFile(this.recompiledClassClassLoader,
											  className);
		// Location and kind are ignored; the class is looked up only through
		// recompiledClassClassLoader, and a missing resource yields null.
		if (classFile != null)
			return new BytecodeClass(className,
									 classFile);

		return null;
	}

	@Override
	public
	JavaFileObject getJavaFileForOutput(final Location location,
										final String className,
										final JavaFileObject.Kind kind,
										final FileObject fileObject) throws IOException
	{
		// Returns a file object for output representing the specified class of the specified kind in the given location.
		if (this.generatedClasses == null)
			this.generatedClasses = new HashMap<String, GeneratedClassBuffer>();

		// A second request for the same class name replaces the earlier buffer in the map, so only
		// the latest output for a name is kept.
		final GeneratedClassBuffer buffer = new GeneratedClassBuffer(className);
		this.generatedClasses.put(className,
								  buffer);

		return buffer;
	}

	@Override
	public
	FileObject getFileForInput(final Location location,
							   final String packageName,
							   final String relativeName) throws IOException {
		// Non-class resources are not provided: input and output requests for them both return
		// null.
		return null;
	}

	@Override
	public
	FileObject getFileForOutput(final Location location,
								final String packageName,
								final String relativeName,
								final FileObject fileObject) throws IOException {
		return null;
	}

	@Override
	public
	void flush() throws IOException {
	}

	@Override
	public
	void close() throws IOException {
	}

	@Override
	public
	int isSupportedOption(final String s) {
		return -1;
	}

	@Override
	public
	Iterable list(final Location location,
				  final String packageName,
				  final Set kinds,
				  final boolean recurse) throws IOException
	{
		// Only direct listings of named packages are expected; an empty name or a recursive
		// request is reported to the self test when enabled but still processed.
		if ((packageName.length() == 0) || recurse)
			BuiltInSelfTest.RECOMPILER.failIfEnabled("not expected");

		// Only class files are ever listed; source and other kinds get an empty result.
		if (!kinds.contains(JavaFileObject.Kind.CLASS))
			return Collections.emptyList();

		// Packages under "renlera" are served only from the core jar, skipping the current class,
		// bootstrap and import sources.
		if (packageName.equals("renlera") || packageName.startsWith("renlera."))
			return listArmrClasses(packageName);

		// CodeImpl's package lists just CodeImpl's class file from the core jar, not the rest of
		// that package.
		if (packageName.equals(VALVIREL_CORE_ARMR_PATCH_PACKAGE))
			return listValvirelClass(CodeImpl.class);

		// Shared by steps 1 to 3; later steps skip names already present, so a class found in an
		// earlier step wins.
		final HashMap<String, AbstractClassFile> classFileMap = new HashMap<String, AbstractClassFile>();

		// 1. check in code block
		if ((this.currentPackage != null) && this.currentPackage.equals(packageName)) {
			// code block can refer to any currently referenced class inside same package
			classFileMap.put(this.currentClass,
							 new BytecodeClass(this.currentClass,
											   this.currentBytecode));
		}

		// 2. jre classes
		addBootstrapClasses(classFileMap,
							packageName);

		// 3. guest classes
		addGuestImportClasses(classFileMap,
							  packageName);

		// Returns the map's value view; its order follows the HashMap and is not defined.
		return classFileMap.values();
	}

	private
	void addGuestImportClasses(final HashMap<String, AbstractClassFile> classFileMap, final String packageName)
	{
		// import handling: add the imported guest classes that belong to this package
		if ((this.imports == null) || (this.imports.length == 0))
			return;

		final int length = packageName.length();

		for (String fullClass : this.imports) {
			// A static import such as "static a.b.C.m" is reduced to its declaring class "a.b.C"
			// by dropping the keyword and the last segment; "static a.b.C.*" likewise becomes
			// "a.b.C".
			if (fullClass.startsWith("static ")) {
				final int lastDotIndex = fullClass.lastIndexOf('.');
				fullClass = fullClass.substring("static ".length(),
											   lastDotIndex)
						.trim();
			}

			// For package "java.util", "java.util.List" passes: the char at index 9 is '.' and it
			// is the last dot. "java.util.concurrent.Lock" fails because its last dot is further
			// right, and "java.utilx.A" fails the char test.
			if (fullClass.startsWith(packageName) && (fullClass.length() > length) && (fullClass.charAt(length) == '.') && (fullClass.lastIndexOf('.') == length)) {
				// A wildcard import of exactly this package adds every loaded guest class in it,
				// while a single-type import adds only that class.
				if (fullClass.endsWith(".*"))
					addGuestPackage(classFileMap,
									packageName);
				else
					addGuestClass(classFileMap,
								  fullClass);
			}
		}
	}

	private
	void addGuestPackage(final HashMap<String, AbstractClassFile> classFileMap,
						 final String packageName)
	{
		// find all guest classes loaded so far in this package and add them in binary form
		for (final Class clazz : getAllLoadedClasses()) {
			final String loadedClassName = clazz.getName();

			// Keeps only direct members: the last dot must sit right after the package prefix, so
			// "a.b.C" and "a.b.C$D" pass for "a.b" while "a.b.c.D" and "a.bc.D" do not.
			if (!loadedClassName.startsWith(packageName) || (loadedClassName.lastIndexOf('.') != packageName.length()))
				continue;

			final String fullClass = clazz.getName();

			// Names already present, such as the current class or bootstrap classes, are kept; a
			// LoadedClass reads its bytes only when the compiler opens it.
			if (!classFileMap.containsKey(fullClass))
				classFileMap.put(fullClass,
								 new LoadedClass(this.recompiledClassClassLoader,
												 fullClass,
												 clazz,
												 this.classInformationService));
		}
	}

	private
	void addGuestClass(final HashMap<String, AbstractClassFile> classFileMap, final String fullClass)
	{
		// retrieve bytecode from classloader straight away
		try {
			// Checked first so an existing entry keeps precedence and its bytes are not read
			// again.
			if (!classFileMap.containsKey(fullClass)) {
				final JavaFileObject classFile = getJavaFileForInput(StandardLocation.CLASS_PATH, fullClass, JavaFileObject.Kind.CLASS);
				if (classFile != null)
					classFileMap.put(fullClass,
									 (AbstractClassFile) classFile);
			}
		}
		catch (final Throwable e) {
		}
	}

	private
	Iterable<ZipFileClass> listValvirelClass(final Class clazz)
	{
		final String className = clazz.getName();
		final String resourceName = className.replace('.',
													  '/')
				.concat(".class");
		final ArrayList<ZipFileClass> classFileMap = new ArrayList<ZipFileClass>(1);
		// Looks up only the class file of the given class; the list is empty when the jar has no
		// such entry.
		final ZipEntry entry = VALVIREL_JAR.getEntry(resourceName);
		if (entry != null)
			classFileMap.add(new ZipFileClass(this.recompiledClassClassLoader,
											  className,
											  VALVIREL_JAR,
											  entry));

		return classFileMap;
	}

	private
	void addBootstrapClasses(final HashMap<String, AbstractClassFile> classFileMap,
							 final String packageName)
	{
		// From Java 9 on, the boot class path is not scanned here.
		if (this.jreInfo.isJava9Plus())
			return;

		// Each bootstrap URL may be an archive or a directory; addClassesFromURL decides which and
		// skips anything else.
		final List<URL> bootstrapURLs = Java8Access.getBootstrapURLs();

		for (final URL url : bootstrapURLs)
			addClassesFromURL(classFileMap,
							  packageName,
							  url);
	}

	private
	Iterable<AbstractClassFile> listArmrClasses(final String packageName)
	{
		final HashMap<String, AbstractClassFile> classFileMap = new HashMap<String, AbstractClassFile>();
		// Reads the core jar through the shared FileCache, so only the first listing of a package
		// scans the jar and later ones reuse the saved list.
		addClassesFromZipFile(classFileMap,
							  packageName,
							  VALVIREL_JAR_FILE);
		return classFileMap.values();
	}

	private
	void addClassesFromRootDirectory(final HashMap<String, AbstractClassFile> classFileMap,
									 final String packageName,
									 final File rootDirectory)
	{
		// For package "a.b" with '/' as separator this yields "a/b/", and only root/a/b/ itself is
		// listed, without descending.
		final String relativeDirectory =
				packageName.replace('.',
									File.separatorChar) +
						File.separator;
		final File[] directoryContent = new File(rootDirectory.getPath() +
														 File.separator +
														 relativeDirectory)
				.listFiles();

		// A missing or empty directory adds nothing, since listFiles returns null when the path is
		// not a directory.
		if ((directoryContent == null) || (directoryContent.length == 0))
			return;

		for (int k = 0; k < directoryContent.length; k++) {
			final File currentFile = directoryContent[k];
			final String fileName = currentFile.getName();
			if (fileName.endsWith(".class")) {
				// File "C.class" in package "a.b" gives "a.b.C"; in the default package the name
				// is just "C".
				final String className = (packageName.length() == 0 ? "" : packageName + '.') +
						fileName.substring(0,
										   fileName.length() - ".class".length());

				if (!classFileMap.containsKey(className))
					classFileMap.put(className,
									 new DirectoryClass(this.recompiledClassClassLoader,
														className,
														currentFile));
			}
		}
	}

	private
	void addClassesFromZipFile(final HashMap<String, AbstractClassFile> classFileMap,
							   final String packageName,
							   final File zipFile)
	{
		// A cache hit means this archive's package was scanned before, by this or any other
		// instance; the saved entries are merged and the archive is not opened.
		final FileCache cacheForRootDirectory = FileCache.getCache(zipFile);
		if (cacheForRootDirectory.writeToMap(packageName,
											 classFileMap))
			return;

		try {
			ZipFile archive;
			// Opens the archive once per instance and keeps it in openZipFiles; the ZipFileClass
			// entries created below read from this archive later.
			if (this.openZipFiles == null) {
				archive = new ZipFile(zipFile);
				this.openZipFiles = new HashMap<File, ZipFile>();
				this.openZipFiles.put(zipFile,
									  archive);
			}
			else {
				archive = this.openZipFiles.get(zipFile);
				if (archive == null) {
					archive = new ZipFile(zipFile);
					this.openZipFiles.put(zipFile,
										  archive);
				}
			}

			// Entry names use '/', so "a.b" becomes the prefix "a/b/".
			final String pkgName = packageName.replace('.',
													   '/') + '/';
			final Enumeration e = archive.entries();
			final ArrayList<AbstractClassFile> fileList = new ArrayList<AbstractClassFile>();

			while (e.hasMoreElements()) {
				final ZipEntry zipEntry = (ZipEntry) e.nextElement();
				final String entryName = zipEntry.getName();

				// Keeps entries directly in the package: "a/b/C.class" passes, while
				// "a/b/c/D.class" has another '/' after the prefix and is skipped.
				if (entryName.startsWith(pkgName) && entryName.endsWith(".class") && (entryName.indexOf('/',
																										 pkgName.length()) < 0)) {
					// "a/b/C.class" becomes "a.b.C"; replacing '/' keeps the length, so cutting
					// the suffix by entryName's length lines up.
					final String className = entryName.replace('/',
															   '.')
							.substring(0, entryName.length() -
									".class".length());
					final ZipFileClass zipFileClass = new ZipFileClass(this.recompiledClassClassLoader,
																	   className,
																	   archive,
																	   zipEntry);

					fileList.add(zipFileClass);
				}
			}

			// The full list is saved before merging, so the cache holds every class of the package
			// even when some names are already in the caller's map.
			cacheForRootDirectory.savePackage(packageName,
											  fileList);
			cacheForRootDirectory.writeToMap(packageName,
											 classFileMap);
		}
		catch (final Exception e) {
			// An archive that cannot be opened or read adds nothing and leaves no cache entry, so
			// the next list call tries it again.
			BuiltInSelfTest.RECOMPILER.failIfEnabled(e);
		}
	}

	private
	void addClassesFromURL(final HashMap<String, AbstractClassFile> classFileMap,
						   final String packageName,
						   final URL url)
	{
		final File file = getFileFromURL(url);

		if (file == null)
			return;

		final String path = file.getPath();
		// Decided by extension first; paths that are neither such archives nor directories are
		// skipped.
		if (path.endsWith(".zip") || path.endsWith(".jar"))
			addClassesFromZipFile(classFileMap,
								  packageName,
								  file);
		else
			if (file.isDirectory())        //Otherwise URL refers to some other resource - ignore...
				addClassesFromRootDirectory(classFileMap,
											packageName,
											file);
	}

	private
	File getFileFromURL(final URL url)
	{
		final String urlString;

		try {
			// Percent escapes are decoded first, so "%20" in a path becomes a space in the file
			// name.
			urlString = URLDecoder.decode(url.toString(), "UTF-8");
		}
		catch (final UnsupportedEncodingException e) {
			return null;
		}

		int startIndex = 0;
		int endIndex = urlString.length();

		// For "jar:file:/x/rt.jar!/a/B.class" the range starts after "jar:" and ends before "!/",
		// and the "file:" prefix is skipped below, leaving "/x/rt.jar"; without "!/" the end stays
		// at the string length.
		if (urlString.startsWith("jar:")) {
			startIndex = "jar:".length();
			endIndex = urlString.indexOf("!/");
			if (endIndex <= 0)
				endIndex = urlString.length();
		}

		// For a plain "file:/x/classes/" URL only the scheme is removed, giving "/x/classes/".
		if (urlString.startsWith("file:", startIndex))
			startIndex += "file:".length();

		final String filePath = urlString.substring(startIndex, endIndex);

		final File file = new File(filePath).getAbsoluteFile();
		// Null when the path names neither an existing file nor a directory, so callers skip the
		// URL.
		if (!file.isFile() && !file.isDirectory())
			return null;
		return file;
	}

	/**
	 * Base of all file objects handed to the compiler; the binary name is the identity used by
	 * getName, equals, inferBinaryName and the listing maps.
	 */
	public static abstract
	class AbstractClassFile extends SimpleJavaFileObject {

		final ClassLoader recompiledClassClassLoader;
		final String className;

		AbstractClassFile(final ClassLoader recompiledClassClassLoader, final String className, final Kind kind) {
			// The URI is relative, built from the binary name with dots replaced by '/' and the
			// kind's extension appended, e.g. "a.b.C" becomes "a/b/C.class".
			super(URI.create(className.replace('.', URL_TOKEN_SEPARATOR)
									 .concat(kind.extension)),
				  kind);
			this.recompiledClassClassLoader = recompiledClassClassLoader;
			this.className = className;
		}

		@Override
		public
		String getName() {
			return this.className;
		}

		@Override
		public
		boolean equals(final Object obj) {
			// Equality depends only on the binary name, not on where the bytes come from.
			if (obj instanceof AbstractClassFile)
				return getName().equals(((AbstractClassFile) obj).getName());

			return false;
		}

	}

	public final static
	class ZipFileClass extends AbstractClassFile
	{
		private ZipFile zipFile;
		private ZipEntry entry;

		ZipFileClass(final ClassLoader recompiledClassClassLoader,
					 final String className,
					 final ZipFile zipFile,
					 final ZipEntry entry)
		{
			super(recompiledClassClassLoader, className, Kind.CLASS);
			this.zipFile = zipFile;
			this.entry = entry;
		}

		@Override
		public
		InputStream openInputStream() throws IOException {
			// Each call opens a new stream on the shared archive, which must still be open when
			// the compiler reads.
			return this.zipFile.getInputStream(this.entry);
		}

		@Override
		public
		String toString() {
			return "ZipFileClass[" + this.className + "@" + this.zipFile.getName() + "]";
		}
	}

	public final static
	class DirectoryClass extends AbstractClassFile
	{
		private File file;

		DirectoryClass(final ClassLoader recompiledClassClassLoader,
					   final String className,
					   final File file)
		{
			super(recompiledClassClassLoader, className, Kind.CLASS);
			this.file = file;
		}

		@Override
		public
		InputStream openInputStream() throws IOException {
			// Each call opens a new stream on the file, read at that moment.
			return new FileInputStream(this.file);
		}

		@Override
		public
		String toString() {
			return "DirectoryClass[" + this.className + "@" + this.file + "]";
		}
	}

	public final static
	class BytecodeClass extends AbstractClassFile
	{
		private final byte[] classBytes;

		BytecodeClass(final String className, final byte[] classBytes)
		{
			// The bytes are held in memory, so no class loader is kept.
			super(null, className, Kind.CLASS);
			this.classBytes = classBytes;
		}

		@Override
		public
		InputStream openInputStream() throws IOException {
			// Every call returns a fresh stream over the same array, so the compiler may read it
			// more than once.
			return new ByteArrayInputStream(this.classBytes);
		}

		@Override
		public
		String toString() {
			return "BytecodeClass[" + this.className + "]";
		}
	}

	public final static
	class LoadedClass extends AbstractClassFile
	{
		private Class<?> clazz;
		private final ClassInformationService classInformationService;

		LoadedClass(final ClassLoader recompiledClassClassLoader,
					final String className,
					final Class<?> clazz,
					final ClassInformationService classInformationService)
		{
			super(recompiledClassClassLoader, className, Kind.CLASS);
			this.clazz = clazz;
			this.classInformationService = classInformationService;
		}

		@Override
		public
		InputStream openInputStream() throws IOException {
			//Valvirel JAR class?
			byte[] bytecode = getClassFile(this.recompiledClassClassLoader,
										   this.clazz.getName());

			if (bytecode == null) {
				//If class is GUEST class, then GUEST class loader may
				//not have access to raw bytecode, so consult the
				//class information service instead...
				final ClassFileInfo classFileInfo = this.classInformationService.getBytecodeForClass(this.clazz);
				// Used when the information service knows the class; getBytesTrimmed supplies the
				// bytes.
				if (classFileInfo != null)
					bytecode = classFileInfo.getBytesTrimmed();
				else
					//Still no bytecode? Hand out an empty class file instead of null.
					bytecode = new byte[0];
			}

			return new ByteArrayInputStream(bytecode);
		}

		@Override
		public
		String toString() {
			return "LoadedClass[" + this.className + "@" + this.clazz.getClassLoader() + "]";
		}
	}

	public final static
	class GeneratedClassBuffer extends AbstractClassFile
	{
		/**
		 * Stays null until openOutputStream is called, so getBytes needs the compiler to have
		 * written the class first.
		 */
		private ByteArrayOutputStream buffer;

		GeneratedClassBuffer(final String className) {
			super(null, className, Kind.CLASS);
		}

		public
		byte[] getBytes() {
			return this.buffer.toByteArray();
		}

		@Override
		public
		OutputStream openOutputStream() throws IOException {
			// Repeated calls return the same stream, so all writes for this class go into one
			// buffer.
			if (this.buffer == null)
				this.buffer = new ByteArrayOutputStream();

			return this.buffer;
		}

		@Override
		public
		String toString() {
			return "GeneratedClassBuffer[" + this.className + "]";
		}
	}

	/**
	 * Handed out by getClassLoader; every lookup fails or returns nothing, so nothing can be
	 * loaded through it.
	 */
	private static final
	class DummyClassLoader extends ClassLoader implements ValvirelClassLoader
	{

		@Override
		public
		Class loadClass(final String name) throws ClassNotFoundException {
			throw new ClassNotFoundException();
		}

		@Override
		public
		URL getResource(final String name) {
			return null;
		}

		@Override
		public
		Enumeration<URL> getResources(final String name) throws IOException
		{
			// An empty enumeration rather than null, as callers of getResources expect.
			return CollectionsAccess.get()
					.emptyEnumeration();
		}

		@Override
		public
		InputStream getResourceAsStream(final String name) {
			return null;
		}
	}

	/**
	 * Wraps source text held in memory as a SOURCE-kind file object.
	 */
	public final static
	class SourceCodeBuffer extends AbstractClassFile
	{
		private String sourceCode;

		SourceCodeBuffer(final String className, final String sourceCode) {
			super(null, className, Kind.SOURCE);
			this.sourceCode = sourceCode;
		}

		@Override
		public
		CharSequence getCharContent(final boolean ignoreEncodingErrors) throws IOException {
			// The encoding flag is ignored because the text is already a string.
			return this.sourceCode;
		}

		@Override
		public
		String toString() {
			return "SourceCodeBuffer[" + this.className + "]";
		}
	}
}

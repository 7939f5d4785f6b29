package valvirel.core.trampolines;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Set;

import valvirel.core.hook.EnterHookFor;

/**
 * Entry hooks for java.nio file operations. Every hook either returns null or throws: a read or
 * write event that returns false raises the subclass's no-such-file exception, and a failed
 * traversal event raises FileTrampoline's path exception.
 */
public abstract class NioTrampoline extends BootstrapTrampoline {

  /**
   * Used only to join a temp directory to its prefix when building the name that is checked.
   */
  private static final String SEPARATOR = System.getProperty("file.separator");
  private static NioTrampoline impl;

  /**
   * Only the first subclass instance becomes impl, and later instances are ignored. The hooks
   * dereference impl without a check, so a subclass must be constructed before any hooked call
   * arrives.
   */
  protected NioTrampoline() {
    if (impl == null) {
      impl = this;
    }
  }

  protected abstract boolean pathTraversalEvent(String path);

  protected abstract boolean readEvent(String path);

  protected abstract boolean writeEvent(String path);

  protected abstract IOException makeNoSuchFileException(String file);

  protected abstract boolean[] isReadWrite(Set<?> options);

  protected abstract boolean[] isReadWrite(Object[] options);

  /**
   * Options arrive as a Set here, as in FileChannel.open and newByteChannel. The subclass decides
   * which of them mean read and which mean write.
   */
  private static void verifyPath(Object arg0, Set<?> arg2) throws IOException {
    verifyPath(arg0, impl.isReadWrite(arg2));
  }

  /**
   * Options arrive as a varargs array here, as in newInputStream.
   */
  private static void verifyPath(Object arg0, Object[] arg2) throws IOException {
    verifyPath(arg0, impl.isReadWrite(arg2));
  }

  // readwrite[0] flags read access, readwrite[1] flags write access
  private static void verifyPath(Object arg0, boolean[] readwrite) throws IOException {
    if (arg0 == null) {
      return;
    }

    String file = arg0.toString();
    if (readwrite[0]) {
      if (!impl.readEvent(file)) {
        throw impl.makeNoSuchFileException(file);
      }
    }
    if (readwrite[1]) {
      if (!impl.writeEvent(file)) {
        throw impl.makeNoSuchFileException(file);
      }
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "sun/nio/fs/AbstractFileSystemProvider.delete(Ljava/nio/file/Path;)V")
  public static Object abstractFileSystemProvider_delete(Object caller, Object arg1, Object arg2) throws IOException {
    if (arg2 == null)
      return null;

    String file = arg2.toString();
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "sun/nio/fs/AbstractFileSystemProvider.deleteIfExists(Ljava/nio/file/Path;)Z")
  public static Object abstractFileSystemProvider_deleteIfExists(Object caller, Object arg1, Object arg2) throws IOException {
    if (arg2 == null)
      return null;

    String file = arg2.toString();
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/channels/AsynchronousFileChannel.open(Ljava/nio/file/Path;Ljava/util/Set;Ljava/util/concurrent/ExecutorService;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/AsynchronousFileChannel;")
  public static Object asynchronousFileChannel_open(Object caller, Class implClass, Object arg1, Set<?> arg2, Object arg3, Object[] arg4) throws IOException {
    verifyPath(arg1, arg2);
    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/channels/FileChannel.open(Ljava/nio/file/Path;Ljava/util/Set;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/FileChannel;")
  public static Object fileChannel_open(Object caller, Class implClass, Object arg1, Set<?> arg2, Object[] arg3) throws IOException {
    verifyPath(arg1, arg2);
    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "sun/nio/ch/FileChannelImpl.open(Ljava/io/FileDescriptor;Ljava/lang/String;ZZLjava/lang/Object;)Ljava/nio/channels/FileChannel;")
  public static Object fileChannelImpl_open(Object caller, Class implClass, FileDescriptor arg1, String arg2, boolean read, boolean write, Object arg5) throws IOException {
    if (arg2 == null) {
      return null;
    }

    String file = arg2.toString();
    if (read) {
      if (!impl.readEvent(file)) {
        throw impl.makeNoSuchFileException(file);
      }
    }
    if (write) {
      if (!impl.writeEvent(file)) {
        throw impl.makeNoSuchFileException(file);
      }
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "sun/nio/ch/FileChannelImpl.open(Ljava/io/FileDescriptor;Ljava/lang/String;ZZZLjava/lang/Object;)Ljava/nio/channels/FileChannel;")
  public static Object fileChannelImpl_open2(Object caller, Class implClass, FileDescriptor arg1, String arg2, boolean read, boolean write, boolean append, Object arg6) throws IOException {
    if (arg2 == null) {
      return null;
    }
                                                                            
    String file = arg2.toString();
    if (read || append) {
      if (!impl.readEvent(file)) {
        throw impl.makeNoSuchFileException(file);
      }
    }
    if (write || append) {
      if (!impl.writeEvent(file)) {
        throw impl.makeNoSuchFileException(file);
      }
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  /**
   * Registered for ANY_7 only, while the other hooks use ANY_7_PLUS.
   */
  @EnterHookFor(jre = "ANY_7", method = "java/nio/file/Files.readAllLines(Ljava/nio/file/Path;Ljava/nio/charset/Charset;)Ljava/util/List;")
  public static Object files_readAllLines(Object caller, Class implClass, Object arg1, Charset arg2) throws IOException {
    if (arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.readEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  } 

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.newInputStream(Ljava/nio/file/Path;[Ljava/nio/file/OpenOption;)Ljava/io/InputStream;")
  public static Object files_newInputStream(Object caller, Class implClass, Object arg1, Object[] arg2) throws IOException {
    verifyPath(arg1, arg2);
    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.newOutputStream(Ljava/nio/file/Path;[Ljava/nio/file/OpenOption;)Ljava/io/OutputStream;")
  public static Object files_newOutputStream(Object caller, Class implClass, Object arg1, Object[] args) throws IOException {
    if (arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.newByteChannel(Ljava/nio/file/Path;Ljava/util/Set;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/SeekableByteChannel;")
  public static Object files_newByteChannel(Object caller, Class implClass, Object arg1, Set<?> arg2, Object arg3) throws IOException {
    verifyPath(arg1, arg2);
    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.createFile(Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;")
  public static Object files_createFile(Object caller, Class implClass, Object arg1, Object arg2) throws IOException {
    if (arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.createDirectory(Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;")
  public static Object files_createDirectory(Object caller, Class implClass, Object arg1, Object arg2) throws IOException {
    if (arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.createDirectories(Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;")
  public static Object files_createDirectories(Object caller, Class implClass, Object arg1, Object arg2) throws IOException {
    if (arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.createTempFile(Ljava/nio/file/Path;Ljava/lang/String;Ljava/lang/String;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;")
  public static Object files_createTempFilePSS(Object caller, Class implClass, Object arg1, String arg2, String arg3, Object arg4) throws IOException {
    if (arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (arg2 != null) {
      file = file + SEPARATOR + arg2;
    }
    if (arg3 != null) {
      file += arg3;
    }
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }
    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.createTempFile(Ljava/lang/String;Ljava/lang/String;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;")
  public static Object files_createTempFileSS(Object caller, Class implClass, String arg1, String arg2, Object arg3) throws IOException {
    String file = null;

    if (arg1 != null) {
      file = arg1;
    }
    if (arg2 != null) {
      if (file == null) {
        file = arg2;
      } else {
        file += SEPARATOR + arg2;
      }
    }

    if (file != null && !impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.createTempDirectory(Ljava/nio/file/Path;Ljava/lang/String;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;")
  public static Object files_createTempDirectoryPS(Object caller, Class implClass, Object arg1, String arg2, Object arg3) throws IOException {
    if (arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (arg2 != null) {
      file = file + SEPARATOR + arg2;
    }
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.createTempDirectory(Ljava/lang/String;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;")
  public static Object files_createTempDirectoryS(Object caller, Class implClass, String arg1, Object arg2) throws IOException {
    String file = arg1;

    if (file != null && !impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.createSymbolicLink(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;")
  public static Object files_createSymbolicLink(Object caller, Class implClass, Object arg1, Object arg2, Object args) throws IOException {
    if (arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.createLink(Ljava/nio/file/Path;Ljava/nio/file/Path;)Ljava/nio/file/Path;")
  public static Object files_createLink(Object caller, Class implClass, Object arg1, Object arg2) throws IOException {
    if (arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.delete(Ljava/nio/file/Path;)V")
  public static Object files_delete(Object caller, Class implClass, Object arg1) throws IOException {
    if (arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.deleteIfExists(Ljava/nio/file/Path;)Z")
  public static Object files_deleteIfExists(Object caller, Class implClass, Object arg1) throws IOException {
    if (arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.copy(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/CopyOption;)Ljava/nio/file/Path;")
  public static Object files_copy(Object caller, Class implClass, Object arg1, Object arg2, Object[] args) throws IOException {
    if (arg1 != null) {
      String file = arg1.toString();
      if (!impl.readEvent(file)) {
        throw impl.makeNoSuchFileException(file);
      }
      if (!impl.pathTraversalEvent(file)) {
        throw FileTrampoline.makePathException(file);
      }
    }

    if (arg2 != null) {
      String file = arg2.toString();
      if (!impl.writeEvent(file)) {
        throw impl.makeNoSuchFileException(file);
      }
      if (!impl.pathTraversalEvent(file)) {
        throw FileTrampoline.makePathException(file);
      }
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.move(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/CopyOption;)Ljava/nio/file/Path;")
  public static Object files_move(Object caller, Class implClass, Object arg1, Object arg2, Object[] args) throws IOException {
    if (arg1 != null) {
      String file = arg1.toString();
      if (!impl.readEvent(file)) {
        throw impl.makeNoSuchFileException(file);
      }
      if (!impl.pathTraversalEvent(file)) {
        throw FileTrampoline.makePathException(file);
      }
    }

    if (arg2 != null) {
      String file = arg2.toString();
      if (!impl.writeEvent(file)) {
        throw impl.makeNoSuchFileException(file);
      }
      if (!impl.pathTraversalEvent(file)) {
        throw FileTrampoline.makePathException(file);
      }
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.setAttribute(Ljava/nio/file/Path;Ljava/lang/String;Ljava/lang/Object;[Ljava/nio/file/LinkOption;)Ljava/nio/file/Path;")
  public static Object files_setAttribute(Object caller, Class implClass, Object arg1, String arg2, Object arg3, Object options) throws IOException {
    if (arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.setPosixFilePermissions(Ljava/nio/file/Path;Ljava/util/Set;)Ljava/nio/file/Path;")
  public static Object files_setPosixFilePermissions(Object caller, Class implClass, Object arg1, Set<?> arg2) throws IOException {
    if (arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.setOwner(Ljava/nio/file/Path;Ljava/nio/file/attribute/UserPrincipal;)Ljava/nio/file/Path;")
  public static Object files_setOwner(Object caller, Class implClass, Object arg1, Object arg2) throws IOException {
    if (arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.setLastModifiedTime(Ljava/nio/file/Path;Ljava/nio/file/attribute/FileTime;)Ljava/nio/file/Path;")
  public static Object files_setLastModifiedTime(Object caller, Class implClass, Object arg1, Object arg2) throws IOException {
    if (arg2 == null || arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.newBufferedReader(Ljava/nio/file/Path;Ljava/nio/charset/Charset;)Ljava/io/BufferedReader;")
  public static Object files_newBufferedReader(Object caller, Class implClass, Object arg1, Charset arg2) throws IOException {
    if (arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.readEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.newBufferedWriter(Ljava/nio/file/Path;Ljava/nio/charset/Charset;[Ljava/nio/file/OpenOption;)Ljava/io/BufferedWriter;")
  public static Object files_newBufferedWriter(Object caller, Class implClass, Object arg1, Charset arg2, Object options) throws IOException {
    if (arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.copy(Ljava/io/InputStream;Ljava/nio/file/Path;[Ljava/nio/file/CopyOption;)J")
  public static Object files_copyIS(Object caller, Class implClass, Object arg1, Object arg2, Object options) throws IOException {
    if (arg1 == null || arg2 == null) {
      return null;
    }

    String file = arg2.toString();
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.copy(Ljava/nio/file/Path;Ljava/io/OutputStream;)J")
  public static Object files_copyOS(Object caller, Class implClass, Object arg1, Object arg2) throws IOException {
    if (arg2 == null || arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.readEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.readAllBytes(Ljava/nio/file/Path;)[B")
  public static Object files_readAllBytes(Object caller, Class implClass, Object arg1) throws IOException {
    if (arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.readEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_11_PLUS", method = "java/nio/file/Files.readString(Ljava/nio/file/Path;Ljava/nio/charset/Charset;)Ljava/lang/String;")
  public static Object files_readString(Object caller, Class implClass, Object arg1, Charset arg2) throws IOException {
    if (arg1 == null || arg2 == null || arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.readEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.write(Ljava/nio/file/Path;[B[Ljava/nio/file/OpenOption;)Ljava/nio/file/Path;")
  public static Object files_write(Object caller, Class implClass, Object arg1, byte[] arg2, Object options) throws IOException {
    if (arg2 == null || arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_7_PLUS", method = "java/nio/file/Files.write(Ljava/nio/file/Path;Ljava/lang/Iterable;Ljava/nio/charset/Charset;[Ljava/nio/file/OpenOption;)Ljava/nio/file/Path;")
  public static Object files_write(Object caller, Class implClass, Object arg1, Object arg2, Charset arg3, Object options) throws IOException {
    if (arg2 == null || arg1 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }

  @EnterHookFor(jre = "ANY_11_PLUS", method = "java/nio/file/Files.writeString(Ljava/nio/file/Path;Ljava/lang/CharSequence;Ljava/nio/charset/Charset;[Ljava/nio/file/OpenOption;)Ljava/nio/file/Path;")
  public static Object files_writeString(Object caller, Class implClass, Object arg1, CharSequence arg2, Charset arg3, Object options) throws IOException {
    if (arg1 == null || arg2 == null || arg3 == null) {
      return null;
    }

    String file = arg1.toString();
    if (!impl.writeEvent(file)) {
      throw impl.makeNoSuchFileException(file);
    }
    if (!impl.pathTraversalEvent(file)) {
      throw FileTrampoline.makePathException(file);
    }

    return null;
  }
}

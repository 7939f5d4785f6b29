/*
 * Static hook methods pass instrumented calls to one shared subclass instance: ObjectInputStream
 * reads and class resolution, collection hashCode entries, Thread, Runtime and System operations,
 * and class-loader and Authenticator entry points. Read hooks come in pairs. An entry form takes
 * the receiver, and an exit form takes a pending throwable, the produced value and the receiver.
 * Invoke hooks report to the instance and then make the original call themselves. Enter hooks
 * report a name and return null. Hooks that reach the shared instance throw NullPointerException
 * until a subclass has been constructed.
 */
package valvirel.core.trampolines;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import valvirel.core.hook.EnterHookFor;
import valvirel.core.hook.InvokeHookFor;

/**
 * Hook entry points for deserialization and sensitive runtime calls.
 * Each hook forwards to the first instance that was created.
 */
public abstract class DeserialTrampoline
    extends BootstrapTrampoline {
  /**
   * Internal JVM form of this class's name, the form the hook annotations' descriptors use, so a
   * dotted name a.b.C becomes a/b/C.
   */
  public static final String
      SLASH_NAME = DeserialTrampoline.class.getName().replace('.', '/');

  /**
   * Caches the reflective lookup of Thread.stop(Throwable) after the first success. Concurrent
   * first calls may each do the lookup and store equivalent Method objects.
   */
  private static Method stopThrowableMethod;

  /**
   * Receiver for every forwarding call below; it is assigned once and then never replaced.
   */
  private static DeserialTrampoline impl;

  /**
   * Only the first constructed subclass becomes the shared instance. Later instances are built
   * normally but receive no hook calls.
   */
  protected DeserialTrampoline() {
    if (impl == null) {
      impl = this;
    }
  }

  /**
   * Called when resolveClass is entered, always with "java.lang.ClassLoader.<init>";
   * resumeDetection gets the same name when it exits, so the two calls bracket class resolution.
   */
  protected abstract void pauseDetection(String name);

  protected abstract void resumeDetection(String name);

  /**
   * Entry-side handler for ObjectInputStream.readObject; its result is returned unchanged by the
   * static readObject(Object).
   */
  protected abstract Object readObjectImpl(
      ObjectInputStream stream);

  protected abstract Object readUnsharedImpl(
      ObjectInputStream stream);

  /**
   * Receives the stream given to java_io_ObjectInputStream and supplies the InputStream that
   * method returns.
   */
  protected abstract InputStream java_io_ObjectInputStreamImpl(
      InputStream in);

  /**
   * Exit-side handler: throwable is what the read threw (or null) and ret is what it returned. The
   * handler decides the final outcome, either by throwing or by returning a value.
   */
  protected abstract Object readObjectImpl(
      Throwable throwable,
      Object ret,
      ObjectInputStream stream)
      throws Throwable;

  protected abstract Object readUnsharedImpl(
      Throwable throwable,
      Object ret,
      ObjectInputStream stream)
      throws Throwable;

  protected abstract String readLongUTFImpl(
      Throwable throwable,
      String ret,
      ObjectInputStream stream)
      throws Throwable;

  protected abstract String readLineImpl(
      Throwable throwable,
      String ret,
      ObjectInputStream stream)
      throws Throwable;

  /**
   * The unshared flag is forwarded as received from the static readString hook.
   */
  protected abstract String readStringImpl(
      Throwable throwable,
      String ret,
      ObjectInputStream stream,
      boolean unshared)
      throws Throwable;

  protected abstract String readTypeStringImpl(
      Throwable throwable,
      String ret,
      ObjectInputStream stream)
      throws Throwable;

  protected abstract String readUTFImpl(
      Throwable throwable,
      String ret,
      ObjectInputStream stream)
      throws Throwable;

  /**
   * Receives the dotted name of whichever collection hashCode method was entered: Hashtable,
   * AbstractMap, AbstractSet, EnumMap or IdentityHashMap.
   */
  protected abstract void hashCodeInvoked(String name);

  /**
   * Receives a dotted operation name before the real call runs, so an exception thrown here stops
   * the operation in every invoke hook. Several hooks share one name, for example all three join
   * overloads, and both Runtime.exit and System.exit.
   */
  protected abstract void checkAccess(String name);

  /**
   * The single-argument sleep hook passes 0 for nanos, so both sleep overloads reach one handler.
   */
  protected abstract void sleepImpl(long millis, int nanos);

  /**
   * A receiver that is null or not an ObjectInputStream yields null without touching the shared
   * instance.
   */
  public static Object readObject(Object thiz) {
    if (thiz instanceof ObjectInputStream) {
      return impl.readObjectImpl((ObjectInputStream) thiz);
    }
    return null;
  }

  public static Object readUnshared(Object thiz) {
    if (thiz instanceof ObjectInputStream) {
      return impl.readUnsharedImpl((ObjectInputStream) thiz);
    }
    return null;
  }

  /**
   * Entry half of class resolution. The ObjectStreamClass parameter is unused here, and the result
   * is null for any receiver.
   */
  public static Object resolveClass(Object thiz, ObjectStreamClass ret) {
    if (thiz instanceof ObjectInputStream) {
      impl.pauseDetection("java.lang.ClassLoader.<init>");
    }
    return null;
  }

  /**
   * Unlike the read hooks, this one does not check its argument and always forwards, including a
   * null stream.
   */
  public static InputStream java_io_ObjectInputStream(InputStream in) {
    return impl.java_io_ObjectInputStreamImpl(in);
  }

  /**
   * For an ObjectInputStream receiver the subclass decides the outcome. Otherwise the read's own
   * result is restored: a non-null throwable is rethrown, else ret is returned. For example, a
   * null receiver with a pending IOException rethrows that IOException.
   */
  public static Object readObject(Throwable throwable, Object ret, Object thiz)
      throws Throwable {
    if (thiz instanceof ObjectInputStream) {
      return impl.readObjectImpl(throwable, ret, (ObjectInputStream) thiz);
    }
    if (throwable != null) {
      throw throwable;
    }
    return ret;
  }

  /**
   * Same receiver check and pass-through rule as the exit form of readObject, applied to
   * readUnshared.
   */
  public static Object readUnshared(Throwable throwable, Object ret, Object thiz)
      throws Throwable {
    if (thiz instanceof ObjectInputStream) {
      return impl.readUnsharedImpl(throwable, ret, (ObjectInputStream) thiz);
    }
    if (throwable != null) {
      throw throwable;
    }
    return ret;
  }

  /**
   * Same pattern as the other exit hooks: subclass outcome for an ObjectInputStream, otherwise
   * rethrow or pass ret through.
   */
  public static String readLongUTF(Throwable throwable, String ret, Object thiz)
      throws Throwable {
    if (thiz instanceof ObjectInputStream) {
      return impl.readLongUTFImpl(throwable, ret, (ObjectInputStream) thiz);
    }
    if (throwable != null) {
      throw throwable;
    }
    return ret;
  }

  public static String readLine(Throwable throwable, String ret, Object thiz)
      throws Throwable {
    if (thiz instanceof ObjectInputStream) {
      return impl.readLineImpl(throwable, ret, (ObjectInputStream) thiz);
    }
    if (throwable != null) {
      throw throwable;
    }
    return ret;
  }

  /**
   * Carries the extra unshared flag through to readStringImpl; the fallback path ignores it.
   */
  public static String readString(Throwable throwable, String ret, Object thiz, boolean unshared)
      throws Throwable {
    if (thiz instanceof ObjectInputStream) {
      return impl.readStringImpl(throwable, ret, (ObjectInputStream) thiz, unshared);
    }
    if (throwable != null) {
      throw throwable;
    }
    return ret;
  }

  public static String readTypeString(Throwable throwable, String ret, Object thiz)
      throws Throwable {
    if (thiz instanceof ObjectInputStream) {
      return impl.readTypeStringImpl(throwable, ret, (ObjectInputStream) thiz);
    }
    if (throwable != null) {
      throw throwable;
    }
    return ret;
  }

  public static String readUTF(Throwable throwable, String ret, Object thiz)
      throws Throwable {
    if (thiz instanceof ObjectInputStream) {
      return impl.readUTFImpl(throwable, ret, (ObjectInputStream) thiz);
    }
    if (throwable != null) {
      throw throwable;
    }
    return ret;
  }

  /**
   * Detection resumes before the throwable is examined, so it is re-enabled even when resolution
   * failed. The subclass cannot change the resolved class, since ret or the throwable always comes
   * back as received.
   */
  public static Class<?> resolveClass(Throwable throwable, Class<?> ret, Object thiz,
                                      ObjectStreamClass ret2)
      throws Throwable {
    if (thiz instanceof ObjectInputStream) {
      impl.resumeDetection("java.lang.ClassLoader.<init>");
    }
    if (throwable != null) {
      throw throwable;
    }
    return ret;
  }

  /**
   * Reports entry into the collection hashCode method. The map parameter is not passed to
   * hashCodeInvoked.
   */
  @EnterHookFor(method = "java/util/Hashtable.hashCode()I")
  public static Object hashCode(final Object thiz, final Hashtable map) {
    impl.hashCodeInvoked("java.util.Hashtable.hashCode()");
    return null;
  }

  @EnterHookFor(method = "java/util/AbstractMap.hashCode()I")
  public static Object hashCode(final Object thiz, final AbstractMap map) {
    impl.hashCodeInvoked("java.util.AbstractMap.hashCode()");
    return null;
  }

  @EnterHookFor(method = "java/util/AbstractSet.hashCode()I")
  public static Object hashCode(final Object thiz, final AbstractSet map) {
    impl.hashCodeInvoked("java.util.AbstractSet.hashCode()");
    return null;
  }

  @EnterHookFor(method = "java/util/EnumMap.hashCode()I")
  public static Object hashCode(final Object thiz, final EnumMap map) {
    impl.hashCodeInvoked("java.util.EnumMap.hashCode()");
    return null;
  }

  @EnterHookFor(method = "java/util/IdentityHashMap.hashCode()I")
  public static Object hashCode(final Object thiz, final IdentityHashMap map) {
    impl.hashCodeInvoked("java.util.IdentityHashMap.hashCode()");
    return null;
  }

  /**
   * Reports first and then sleeps itself, so exceptions from Thread.sleep, such as interruption or
   * a negative duration, reach the caller after the report.
   */
  @InvokeHookFor(method = "java/lang/Thread.sleep(JI)V")
  public static void sleep(long millis, int nanos)
      throws Exception {
    impl.sleepImpl(millis, nanos);
    Thread.sleep(millis, nanos);
  }

  @InvokeHookFor(method = "java/lang/Thread.sleep(J)V")
  public static void sleep(long millis)
      throws Exception {
    impl.sleepImpl(millis, 0);
    Thread.sleep(millis);
  }

  /**
   * All three join overloads report under the same name, whatever timeout arguments they carry.
   */
  @InvokeHookFor(method = "java/lang/Thread.join()V")
  public static void join(Thread thiz)
      throws Exception {
    impl.checkAccess("java.lang.Thread.join()");
    thiz.join();
  }

  @InvokeHookFor(method = "java/lang/Thread.join(J)V")
  public static void join(Thread thiz, long timeout)
      throws Exception {
    impl.checkAccess("java.lang.Thread.join()");
    thiz.join(timeout);
  }

  @InvokeHookFor(method = "java/lang/Thread.join(JI)V")
  public static void join(Thread thiz, long timeout, int nanos)
      throws Exception {
    impl.checkAccess("java.lang.Thread.join()");
    thiz.join(timeout, nanos);
  }

  @InvokeHookFor(method = "java/lang/Thread.resume()V")
  public static void resume(Thread thiz)
      throws Exception {
    // Reports before delegating to Thread.resume.
    impl.checkAccess("java.lang.Thread.resume()");
    thiz.resume();
  }

  @InvokeHookFor(method = "java/lang/Thread.stop()V")
  public static void stop(Thread thiz) {
    // Both stop overloads report "java.lang.Thread.stop()", with or without a Throwable argument.
    impl.checkAccess("java.lang.Thread.stop()");
    thiz.stop();
  }

  @InvokeHookFor(method = "java/lang/Thread.stop(Ljava/lang/Throwable;)V")
  public static void stop(Thread thiz, Throwable throwable) {
    // On a runtime whose Thread has no stop(Throwable), getDeclaredMethod throws and the catch
    // absorbs it. The cache then stays null, so each call repeats the lookup and the thread is not
    // stopped.
    impl.checkAccess("java.lang.Thread.stop()");
    // Invoked reflectively; any failure is silently ignored.
    try {
      if (stopThrowableMethod == null) stopThrowableMethod = Thread.class
          .getDeclaredMethod("stop", Throwable.class);
      stopThrowableMethod.invoke(thiz, throwable);
    } catch (Throwable ignored) {
    }
  }

  @InvokeHookFor(method = "java/lang/Thread.suspend()V")
  public static void suspend(Thread thiz) {
    impl.checkAccess("java.lang.Thread.suspend()");
    thiz.suspend();
  }

  @InvokeHookFor(method = "java/lang/Runtime.exit(I)V")
  public static void exit(Runtime thiz, int status) {
    // Reports under the same name as the System.exit hook, so a handler cannot tell the two apart.
    impl.checkAccess("java.lang.Runtime.exit()");
    thiz.exit(status);
  }

  @InvokeHookFor(method = "java/lang/Runtime.removeShutdownHook(Ljava/lang/Thread;)Z")
  public static boolean removeShutdownHook(Runtime thiz, Thread thread) {
    // The boolean from Runtime.removeShutdownHook is returned unchanged.
    impl.checkAccess("java.lang.Runtime.removeShutdownHook()");
    return thiz.removeShutdownHook(thread);
  }

  @InvokeHookFor(method = "java/lang/Runtime.halt(I)V")
  public static void halt(Runtime thiz, int status) {
    // The report happens before halt; after halt returns control, nothing else runs here.
    impl.checkAccess("java.lang.Runtime.halt()");
    thiz.halt(status);
  }

  @InvokeHookFor(method = "java/lang/System.exit(I)V")
  public static void exit(int status) {
    // Uses the Runtime.exit name, unlike the other System hooks, which use System-prefixed names.
    impl.checkAccess("java.lang.Runtime.exit()");
    System.exit(status);
  }

  @InvokeHookFor(method = "java/lang/System.getenv(Ljava/lang/String;)Ljava/lang/String;")
  public static String getenv(String name) {
    // Both getenv overloads report "java.lang.System.getenv()". The lookup result is returned
    // unchanged.
    impl.checkAccess("java.lang.System.getenv()");
    return System.getenv(name);
  }

  @InvokeHookFor(method = "java/lang/System.getenv()Ljava/util/Map;")
  public static Map getenv() {
    impl.checkAccess("java.lang.System.getenv()");
    return System.getenv();
  }

  @InvokeHookFor(method = "java/lang/System.clearProperty(Ljava/lang/String;)Ljava/lang/String;")
  public static String clearProperty(String name) {
    // Reports and then returns the previous property value from System.clearProperty.
    impl.checkAccess("java.lang.System.clearProperty()");
    return System.clearProperty(name);
  }

  @InvokeHookFor(method = "java/lang/System.setErr(Ljava/io/PrintStream;)V")
  public static void setErr(PrintStream s) {
    // setErr, setOut and setIn each report their own name before replacing the standard stream.
    impl.checkAccess("java.lang.System.setErr()");
    System.setErr(s);
  }

  @InvokeHookFor(method = "java/lang/System.setOut(Ljava/io/PrintStream;)V")
  public static void setOut(PrintStream s) {
    impl.checkAccess("java.lang.System.setOut()");
    System.setOut(s);
  }

  @InvokeHookFor(method = "java/lang/System.setIn(Ljava/io/InputStream;)V")
  public static void setIn(InputStream s) {
    impl.checkAccess("java.lang.System.setIn()");
    System.setIn(s);
  }

  @InvokeHookFor(method = "java/lang/System.setProperties(Ljava/util/Properties;)V")
  public static void setProperties(Properties p) {
    // Reports before replacing the whole system property set.
    impl.checkAccess("java.lang.System.setProperties()");
    System.setProperties(p);
  }

  @InvokeHookFor(method = "java/lang/System.setProperty(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
  public static String setProperty(String k, String v) {
    // Returns the previous value from System.setProperty after reporting.
    impl.checkAccess("java.lang.System.setProperty()");
    return System.setProperty(k, v);
  }

  @InvokeHookFor(method = "java/lang/System.setSecurityManager(Ljava/lang/SecurityManager;)V")
  public static void setSecurityManager(SecurityManager sm) {
    // Reports before installing the new security manager.
    impl.checkAccess("java.lang.System.setSecurityManager()");
    System.setSecurityManager(sm);
  }

  @EnterHookFor(method = "java/lang/SecurityManager.<init>()V")
  public static Object init(Object ret, SecurityManager thiz) {
    // Enter hook on construction: ret comes first and the new SecurityManager follows; null is
    // returned after reporting.
    impl.checkAccess("java.lang.SecurityManager.<init>()");
    return null;
  }

  @EnterHookFor(method = "java/lang/ProcessBuilder.<init>([Ljava/lang/String;)V")
  public static Object init(Object ret, ProcessBuilder thiz, String... strings) {
    // Both ProcessBuilder constructors, array and List, report the same name.
    impl.checkAccess("java.lang.ProcessBuilder.<init>()");
    return null;
  }

  @EnterHookFor(method = "java/lang/ProcessBuilder.<init>(Ljava/util/List;)V")
  public static Object init(Object ret, ProcessBuilder thiz, List list) {
    impl.checkAccess("java.lang.ProcessBuilder.<init>()");
    return null;
  }

  @EnterHookFor(method = "sun/misc/URLClassPath.addURL(Ljava/net/URL;)V")
  public static Object addURL(Object ret, Object thiz, URL url) {
    // The receiver is typed Object rather than as the internal class, and the URL is not passed
    // on.
    impl.checkAccess("sun.misc.URLClassPath.addURL()");
    return null;
  }

  @EnterHookFor(method = "sun/misc/URLClassPath.closeLoaders()Ljava/util/List;")
  public static Object closeLoaders(Object ret, Object thiz) {
    // Reports entry to closeLoaders; the receiver is not forwarded.
    impl.checkAccess("sun.misc.URLClassPath.closeLoaders()");
    return null;
  }

  @EnterHookFor(method = "sun/misc/ClassLoaderUtil.releaseLoader(Ljava/net/URLClassLoader;Ljava/util/List;)Ljava/util/List;")
  public static Object releaseLoader(Object ret, Class clz, URLClassLoader loader, List list) {
    // For static targets, a Class parameter takes the receiver's place after ret, as in the other
    // static enter hooks.
    impl.checkAccess("sun.misc.ClassLoaderUtil.releaseLoader()");
    return null;
  }

  @EnterHookFor(method = "java/net/URL.setURLStreamHandlerFactory(Ljava/net/URLStreamHandlerFactory;)V")
  public static Object setURLStreamHandlerFactory(Object ret, Class clz, URLStreamHandlerFactory factory) {
    // Static target, so clz stands where the receiver would be.
    impl.checkAccess("java.net.URL.setURLStreamHandlerFactory()");
    return null;
  }

  @EnterHookFor(method = "java/net/URLClassLoader.addURL(Ljava/net/URL;)V")
  public static Object addURL(Object ret, URLClassLoader loader, URL url) {
    // Public URLClassLoader counterpart of the internal addURL hook, reported under its own name.
    impl.checkAccess("java.net.URLClassLoader.addURL()");
    return null;
  }

  @EnterHookFor(method = "java/net/URLClassLoader.close()V")
  public static Object close(Object ret, URLClassLoader loader) {
    // Reports entry to URLClassLoader.close under its own name.
    impl.checkAccess("java.net.URLClassLoader.close()");
    return null;
  }

  @EnterHookFor(method = "java/net/Authenticator.setDefault(Ljava/net/Authenticator;)V")
  public static Object setDefault(Object ret, Class clz, Authenticator authenticator) {
    // Static target; the new Authenticator is not passed to checkAccess.
    impl.checkAccess("java.net.Authenticator.setDefault()");
    return null;
  }

  @EnterHookFor(method = "java/net/Authenticator.requestPasswordAuthentication(Ljava/net/InetAddress;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/net/PasswordAuthentication;")
  public static Object requestPasswordAuthentication(Object ret, Class clz, InetAddress addr, int port,
                                                     String protocol, String prompt, String scheme) {
    // Three requestPasswordAuthentication overloads share one name; only their parameter lists
    // differ.
    impl.checkAccess("java.net.Authenticator.requestPasswordAuthentication()");
    return null;
  }

  @EnterHookFor(method = "java/net/Authenticator.requestPasswordAuthentication(Ljava/lang/String;Ljava/net/InetAddress;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/net/PasswordAuthentication;")
  public static Object requestPasswordAuthentication(Object ret, Class clz, String host, InetAddress addr, int port,
                                                     String protocol, String prompt, String scheme) {
    // Adds a host string before the address; it is reported the same way.
    impl.checkAccess("java.net.Authenticator.requestPasswordAuthentication()");
    return null;
  }

  @EnterHookFor(method = "java/net/Authenticator.requestPasswordAuthentication(Ljava/lang/String;Ljava/net/InetAddress;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/net/URL;Ljava/net/Authenticator$RequestorType;)Ljava/net/PasswordAuthentication;")
  public static Object requestPasswordAuthentication(Object ret, Class clz, String host, InetAddress addr, int port,
                                                     String protocol, String prompt, String scheme, URL url,
                                                     Authenticator.RequestorType requestorType) {
    // Longest overload, adding URL and requestor type; it is still reported under the shared name.
    impl.checkAccess("java.net.Authenticator.requestPasswordAuthentication()");
    return null;
  }
}

/*
 * Holds the single Spring application context for the process and runs the registered Runnables
 * each time it is set; PROVIDER exposes the getter and the listener registration through the
 * ApplicationContextProvider interface.
 */
package valvirel.core.apip.spring.boot.discovery;

import java.util.concurrent.CopyOnWriteArrayList;

public final class SpringBootApplicationContextAccess {
  /**
   * Volatile so that a context set on the startup thread is visible to readers on other threads.
   */
  private static volatile Object applicationContext;
  private static final CopyOnWriteArrayList<Runnable> APPLICATION_CONTEXT_LISTENERS =
      new CopyOnWriteArrayList<Runnable> ();

  public static ApplicationContextProvider PROVIDER = new ApplicationContextProvider ()
  {
    @Override
    public Object getApplicationContext() {
      return SpringBootApplicationContextAccess.getApplicationContext ();
    }

    @Override
    public void addListener(Runnable runnable) {
      SpringBootApplicationContextAccess.addApplicationContextListener (runnable);
    }
  }; // PROVIDER


  private SpringBootApplicationContextAccess() {
    throw new UnsupportedOperationException ();
  }

  public static void setApplicationContext(Object applicationContext) {
    SpringBootApplicationContextAccess.applicationContext = applicationContext;

    // Listeners run synchronously on the setter's thread on every set; one added after a set does
    // not run for that earlier set.
    for (Runnable runnable : APPLICATION_CONTEXT_LISTENERS) {
      runnable.run ();
    }
  }

  public static void addApplicationContextListener(Runnable runnable) {
    APPLICATION_CONTEXT_LISTENERS.add (runnable);
  }

  public static Object getApplicationContext() {
    return applicationContext;
  }
}

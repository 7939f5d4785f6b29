package valvirel.core.apip.spring.boot.discovery;

/**
 * Gives the application context of the running Spring Boot application, once it has started.
 */
public interface ApplicationContextProvider {

  /**
   * @return the application context, or null while no application has started
   */
  Object getApplicationContext();

  /**
   * @param runnable run whenever an application context is set
   */
  void addListener(Runnable runnable);

}

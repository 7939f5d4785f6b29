/*
 * Hooks Spring Boot's application-ready callback and stores only the context in
 * SpringBootApplicationContextAccess, which then runs its listeners; config and arguments are
 * ignored.
 */
package valvirel.core.apip.spring.boot.discovery;

import valvirel.core.trampolines.SpringBootApplicationStartTrampoline;

public class SpringBootApplicationStartTrampolineImpl extends SpringBootApplicationStartTrampoline {
  @Override
  protected void onApplicationReadyImpl(Object config, Object applicationContext, Object arguments) {
    SpringBootApplicationContextAccess.setApplicationContext (applicationContext);
  }
}

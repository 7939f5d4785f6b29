/*
 * Holds an on/off state for each module constant, and every constant starts enabled. configure
 * stores the workaround flag and, if the given list is non-empty, switches off each named module
 * and then logs every module's state. TAINT also reports itself disabled whenever the workaround
 * flag is set.
 */
package valvirel.core.agent.secure;

import valvirel.core.Messages;
import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.config.OptionsTableBuffer;
import valvirel.core.logging.ConsoleLogger;

public enum SecureModules {

  TAINT {
    @Override
    public boolean isEnabled() {
      return enabled && !enableRenserverWorkaround;
    }
  },
  DESERIAL,
  DNS,
  FILE,
  INVOKE_HOOKS,
  LATEST_USER_DEFINED_LOADER_HOOKS,
  LOAD_CLASS_HOOKS,
  NETWORK,
  NIO,
  METHOD_HOOKS,
  PATCHING_HOOKS,
  PATH_TRAVERSAL,
  REFLECT,
  SERVLET,
  SPRING_BOOT_APIPROTECT,
  SQL,
  TAINT_PROPAGATION,
  UNCATCHABLETHROWABLE_HOOKS;

  protected static boolean enableRenserverWorkaround;
  protected boolean enabled = true;

  public static void configure(FixedOptionValue<String[]> disabled, boolean enableRenserverWorkaround) {
    SecureModules.enableRenserverWorkaround = enableRenserverWorkaround;
    String[] names = disabled.getValue();
    // An empty list leaves every constant enabled and logs nothing.
    if (names.length > 0) {
      disable(names, disabled.getFullPropertyName());
      showSettings();
    }
  }

  private static void disable(String[] modules, String propertyName) {
    for (String moduleName : modules) {
      if ("ALL".equals(moduleName)) {
        for (SecureModules s : SecureModules.values()) {
          s.enabled = false;
        }
        // Returning on ALL skips the names after it, so they are never checked or warned about.
        return;
      }
      try {
        SecureModules.valueOf(moduleName).enabled = false;
      } catch (IllegalArgumentException e) {
        // Names must match a constant name exactly, including case; a name that matches none is
        // warned about and skipped.
        ConsoleLogger.getInstance().warning(Messages.invalidModule(moduleName, propertyName));
      }
    }
  }

  private static final void showSettings() {
    OptionsTableBuffer tb =
        new OptionsTableBuffer(UserOptionsAgentConfig.DISABLE_MODULES.getShortKey() + " Flags");
    SecureModules modules[] = SecureModules.values();
    for (SecureModules _m : modules) {
      tb.addOptionTableInfo(_m.toString().toLowerCase(), String.valueOf(_m.enabled),
          "trampolines,hooks");
    }
    tb.logInfo();
  }

  public boolean isEnabled() {
    return enabled;
  }

}

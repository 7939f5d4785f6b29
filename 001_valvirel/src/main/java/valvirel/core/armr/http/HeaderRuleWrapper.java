/*
 * Binds one header check, made of a header name and an expected value, from an HTTP rule to the
 * path it was configured under, and logs an execution event for it when the rule asks for logging.
 * Equality and the hash code use only the rule, so wrappers for different headers of the same rule
 * compare equal.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.utils.ObjectsUtils;

public class HeaderRuleWrapper {

  private final ArmrHttp rule;
  private final boolean shouldLog;
  private final String headerName;
  private final String headerValue;
  private final String path;
  private final ArmrRuleLimiter ruleLimiter;
  private final ArmrRuleEventService ruleEventService;

  public HeaderRuleWrapper(ArmrHttp rule, String headerName, String headerValue,
                           String path, ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
    this.rule = rule;
    // Read once at construction, so logEvent does not need to consult the rule again.
    this.shouldLog = ArmrRuleReader.shouldLog(rule);
    this.headerName = headerName;
    this.headerValue = headerValue;
    this.path = path;
    this.ruleLimiter = ruleLimiter;
    this.ruleEventService = ruleEventService;
  }

  public ArmrHttp getRule() {
    return rule;
  }

  public String getHeaderName() {
    return headerName;
  }

  public String getHeaderValue() {
    return headerValue;
  }

  /**
   * Lowercased on each call so that lookups keyed by header name ignore case.
   */
  public String getHeaderNameInLowerCase() {
    return headerName.toLowerCase();
  }

  public String getPath() {
    return path;
  }

  public void logEvent() {
    if (!shouldLog) {
      return;
    }
    ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(rule, headerName);
    // The header name goes into the event message and also into a separate system extension.
    event.addSystemExtension("httpHeaderName", headerName);
    ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(rule));
  }

  @Override
  public int hashCode() {
    return rule.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof HeaderRuleWrapper)) {
      return false;
    }
    HeaderRuleWrapper that = (HeaderRuleWrapper) obj;
    return ObjectsUtils.equals(
      rule,
      that.rule
    );
  }
}

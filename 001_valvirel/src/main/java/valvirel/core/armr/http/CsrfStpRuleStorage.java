/*
 * Holds the one HTTP rule that configures CSRF protection and turns its configuration into state
 * that is queried per request. addRule first lets the superclass accept the rule, then
 * parseCsrfConfiguration fills the included and excluded path tables, the protected method set,
 * the token type, the token name and the header-validation flag. A configuration error reports a
 * link error and drops the held rule. The query methods read this state; logEvent and isAllowed
 * also depend on whether a rule is held. Each option keeps its field default until a configuration
 * entry sets it.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EnumSet;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrSingleRuleStorage;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.servlet.CSRFHttpMethod;
import valvirel.core.utils.MimeTypes;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

public class CsrfStpRuleStorage extends ArmrSingleRuleStorage<ArmrHttp> {

  public static final String DEFAULT_CSRF_TOKEN_NAME = "_X-CSRF-TOKEN";
  /**
   * SHARED makes isSingleTokenEnabled return true; UNIQUE is the default.
   */
  private enum TokenType {
    SHARED, UNIQUE
  }

  /**
   * Filled from the rule's URIs. A request URI with no match here counts as excluded from
   * protection.
   */
  private final UriPathWithWildcardLookupTable<Object> includedUriPaths = new UriPathWithWildcardLookupTable<>();
  private final UriPathWithWildcardLookupTable<Object> excludedUriPaths = new UriPathWithWildcardLookupTable<>();
  /**
   * Starts empty; only methods listed under "method" that report themselves as supported are
   * added.
   */
  private final EnumSet<CSRFHttpMethod> methods = EnumSet.noneOf(CSRFHttpMethod.class);
  private final ArmrRuleLimiter ruleLimiter;
  private TokenType tokenType = TokenType.UNIQUE;
  private String tokenName = DEFAULT_CSRF_TOKEN_NAME;
  private boolean validateXRequestedWithHeader = true;
  /**
   * Inclusive bounds on the token name length: the default "_X-CSRF-TOKEN" has 13 characters and
   * passes.
   */
  private static final int MIN_LENGTH = 5;
  private static final int MAX_LENGTH = 20;

  protected CsrfStpRuleStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
    super(ruleEventService, "Rule duplicate, only one http rule configuring CSRF STP is allowed");
    this.ruleLimiter = ruleLimiter;
  }

  @Override
  public boolean addRule(ArmrHttp rule) {
    // Parsing reads armrRule, so it runs only after the superclass has accepted the rule.
    if (super.addRule(rule)) {
      try {
        parseCsrfConfiguration();
        return true;
      } catch (InvalidCsrfConfigurationException e) {
        ruleEventService.processRuleLinkError(rule, e.getMessage());
        // Clearing the held rule undoes the accept, and the method then returns false.
        armrRule = null;
      }
    }
    return false;
  }

  private void validateTokenName() throws InvalidCsrfConfigurationException {
    if (tokenName.length()< MIN_LENGTH || tokenName.length()> MAX_LENGTH) {
      throw new InvalidCsrfConfigurationException(Messages.RulesValidation
          .invalidCsrfTokenNameLength(tokenName, MIN_LENGTH, MAX_LENGTH));
    }
    // URLEncoder leaves letters, digits and the characters '.', '-', '*' and '_' unchanged, so
    // "_X-CSRF-TOKEN" passes, while a name containing a space encodes it as '+' and is rejected.
    try {
      // the token name must not contain characters that need URL encoding
      if (!URLEncoder.encode(tokenName, "UTF-8").equals(tokenName)) {
        throw new InvalidCsrfConfigurationException(Messages.RulesValidation.invalidCharactersInCsrfTokenName(tokenName));
      }
    } catch (UnsupportedEncodingException e) {
      // should be impossible to reach with UTF-8
    }
  }

  /**
   * Checks the wildcard syntax, strips the wildcards, checks the remaining path, and then stores
   * it under that path and wildcard location. The include and exclude tables both store
   * IS_EXCLUDED as the value; a false result from add is reported as a duplicate.
   */
  private void addToLookupTable(String uri, UriPathWithWildcardLookupTable<Object> table) throws InvalidCsrfConfigurationException {
    if (!URIUtils.validateUriPathWildcards(uri)) {
      throw new InvalidCsrfConfigurationException(Messages.RulesValidation.illegalUseOfWildcards(uri));
    }
    UriWildcardLocation wildcardLocation = URIUtils.findWildcardLocation(uri);
    String uriPathWithoutWildcards = URIUtils.extractUriPathWithoutWildcards(uri, wildcardLocation);
    if (!URIUtils.isValidURIPath(uriPathWithoutWildcards)) {
      throw new InvalidCsrfConfigurationException(Messages.RulesValidation.invalidUriPath(uri));
    }
    if (!table.add(uriPathWithoutWildcards, wildcardLocation, UriPathWithWildcardLookupTable.IS_EXCLUDED)) {
      throw new InvalidCsrfConfigurationException(Messages.RulesValidation.duplicateParameter(uri));
    }
  }

  private void parseCsrfConfiguration() throws InvalidCsrfConfigurationException {
    // When the rule lists no URIs, getUris returns the single wildcard entry instead of an empty
    // array.
    String[] uris = HttpArmrRuleReader.getUris(armrRule);
    for (String uri : uris) {
      addToLookupTable(uri, includedUriPaths);
    }
    ArmrList configMap = armrRule.getCsrfConfiguration().getConfigMap();
    ArmrObjectIterator objectIterator = configMap.getObjectIterator();
    // Each entry's name selects one option. The exclude and method lists accumulate over repeated
    // entries, while the scalar options take the last value given. Unknown names are passed only
    // to the self-test hook and do not abort parsing.
    while (ArmrPrimitives.toJavaBoolean(objectIterator.hasNext())) {
      ArmrNamedValue namedValue = (ArmrNamedValue) objectIterator.next();
      if ("exclude".equals(namedValue.getName().toString())) {
        ArmrList excludeList = (ArmrList) namedValue.getArmrObject();
        ArmrObjectIterator excludeListIterator = excludeList.getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(excludeListIterator.hasNext())) {
          String uri = excludeListIterator.next().toString();
          addToLookupTable(uri, excludedUriPaths);
        }
      } else if ("method".equals(namedValue.getName().toString())) {
        ArmrList methodList = (ArmrList) namedValue.getArmrObject();
        ArmrObjectIterator methodListIterator = methodList.getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(methodListIterator.hasNext())) {
          ArmrObject next = methodListIterator.next();
          // Unsupported methods are reported to the self-test hook and left out of the set.
          CSRFHttpMethod method = CSRFHttpMethod.resolve(next.toString());
          if (method.isSupported()) {
            methods.add(method);
          } else {
            BuiltInSelfTest.ARMR.failIfEnabled(Messages.RulesValidation.unsupportedCsrfMethod(next));
          }
        }
      } else if ("token-type".equals(namedValue.getName().toString())) {
        String tokenTypeString = namedValue.getArmrObject().toString();
        if ("shared".equals(tokenTypeString)) {
          tokenType = TokenType.SHARED;
        } else if ("unique".equals(tokenTypeString)) {
          tokenType = TokenType.UNIQUE;
        } else {
          // An unrecognised token type leaves the previous value in place.
          BuiltInSelfTest.ARMR.failIfEnabled(Messages.RulesValidation.unsupportedCsrfOptionTokenType(tokenTypeString));
        }
      } else if ("token-name".equals(namedValue.getName().toString())) {
        tokenName = (namedValue.getArmrObject().toString());
        // Validating right after the assignment lets an invalid name abort the whole parse through
        // the exception.
        validateTokenName();
      } else if ("ajax".equals(namedValue.getName().toString())) {
        // Any value other than "no-validate" keeps header validation on.
        if ("no-validate".equals(namedValue.getArmrObject().toString())) {
          validateXRequestedWithHeader = false;
        } else {
          validateXRequestedWithHeader = true;
        }
      } else {
        BuiltInSelfTest.ARMR.failIfEnabled(Messages.RulesValidation.unsupportedCsrfOption(namedValue));
      }
    }
  }

  /**
   * Checks run in order: with no rule held nothing is excluded; a URI ending in any MIME_TYPES
   * suffix is excluded; a URI outside the included paths is excluded; otherwise the URI is
   * excluded only when the exclude table matches it. The URI is lowercased before the suffix
   * comparison.
   */
  public boolean isURIExcluded(String uri) {
    if (isEmpty()) {
      return false;
    }
    for (String mimeType : MimeTypes.MIME_TYPES) {
      if (uri.toLowerCase().endsWith(mimeType)) {
        return true;
      }
    }
    if (includedUriPaths.match(uri) == null) {
      return true;
    }
    return excludedUriPaths.match(uri) == UriPathWithWildcardLookupTable.IS_EXCLUDED;
  }

  public boolean isMethodProtectionEnabled(String method) {
    // A method name that resolves to a value not in the configured set yields false.
    return methods.contains(CSRFHttpMethod.resolve(method));
  }

  public boolean areMethodsConfigured() {
    return !methods.isEmpty();
  }


  public boolean isValidateXRequestedWithHeaderEnabled() {
    return validateXRequestedWithHeader;
  }

  public boolean isSingleTokenEnabled() {
    return TokenType.SHARED.equals(tokenType);
  }

  public String getCSRFTokenName() {
    return tokenName;
  }

  public void logEvent(String message) {
    // Returns without an event when no rule is held or the rule is not set to log; the limiter's
    // verdict is passed on with the event.
    if (isEmpty() || !ArmrRuleReader.shouldLog(armrRule)) {
      return;
    }
    ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(armrRule, message);
    ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(armrRule));
  }

  public boolean isAllowed() {
    // A request is allowed unless a rule is held whose action type is PROTECT.
    return isEmpty() || armrRule.getAction().getActionType() != ArmrActionType.PROTECT;
  }
  
  /**
   * Checked exception raised only during parsing to stop it and carry the message into the link
   * error.
   */
  private static class InvalidCsrfConfigurationException extends Exception {
    public InvalidCsrfConfigurationException(String message) {
      super(message);
    }
  }
}

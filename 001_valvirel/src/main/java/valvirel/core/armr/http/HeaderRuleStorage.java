package valvirel.core.armr.http;

import renlera.api.ArmrNamedValue;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.Messages;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

/**
 * Header rules indexed three ways: by exact URI, by wildcard path, and for any URI.
 * uriToHeaderNames records lower-cased header names per key, so duplicates are found regardless of
 * header case.
 */
public class HeaderRuleStorage {

  private final ArmrRuleLimiter ruleLimiter;
  private final ArmrRuleEventService ruleEventService;
  // map to verify that only one rule is configured for given URI and header
  private final HashMap<String, ArrayList<String>> uriToHeaderNames = new HashMap<>();
  private final ArrayList<HeaderRuleWrapper> allUrisRules = new ArrayList<>();
  private final HashMap<String, ArrayList<HeaderRuleWrapper>> headerRules = new HashMap<>();
  // storage to keep rules for URI containing wildcards i.e. /app/*
  private final UriPathWithWildcardLookupTable<ArrayList<HeaderRuleWrapper>> headerRulesWithWildcard = new UriPathWithWildcardLookupTable<>();

  private static final String ANY_URI = URIUtils.ARMR_WILDCARD;
  private static final String EMPTY_URI = ""; // treated like any URI


  HeaderRuleStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
    this.ruleLimiter = ruleLimiter;
    this.ruleEventService = ruleEventService;
  }

  /**
   * Each header entry of the action is registered for each of the rule's URIs. A duplicate skips
   * only that header for that URI; the rest of the rule is still added, so this always returns
   * true.
   */
  boolean addRule(ArmrHttp rule) {
    ArmrActionWithAttribute action = (ArmrActionWithAttribute) rule.getAction();
    for (String uri : HttpArmrRuleReader.getUris(rule)) {
      ArmrObjectIterator objectIterator = action.getConfigMap().getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(objectIterator.hasNext())) {
        ArmrNamedValue next = (ArmrNamedValue) objectIterator.next();
        String headerName = next.getName().toString();
        String nameInLowerCase = headerName.toLowerCase();
        String valueCheck = next.getArmrObject().toString();
        UriWildcardLocation wildcardLocation = URIUtils.findWildcardLocation(uri);
        // "*" and the empty URI share the ANY_URI key, so a header set under both is a duplicate.
        if (UriWildcardLocation.WILDCARD_ONLY.equals(wildcardLocation) || uri.equals(EMPTY_URI)) {
          // rules not bound to any URI, uri value: * or empty
          if (uriToHeaderNames.containsKey(ANY_URI)) {
            ArrayList<String> uriHeaderNames = uriToHeaderNames.get(ANY_URI);
            if (uriHeaderNames.contains(nameInLowerCase)) {
              logDuplicateRule(rule, headerName);
              continue;
            }
          }
          addEntryForUriAndHeader(ANY_URI, nameInLowerCase);
          // any URI found, set as single rule
          allUrisRules.add(new HeaderRuleWrapper(rule, headerName, valueCheck, ANY_URI, ruleLimiter, ruleEventService));
        
        } else {
          String uriPath = URIUtils.extractUriPathWithoutWildcards(uri, wildcardLocation);
          if (UriWildcardLocation.NONE.equals(wildcardLocation)) {
            // rule for exact URI was configured e.g. /app1/rest
            if (uriToHeaderNames.containsKey(uri)) {
              ArrayList<String> uriHeaderNames = uriToHeaderNames.get(uri);
              if (uriHeaderNames.contains(nameInLowerCase)) {
                logDuplicateRule(rule, headerName);
                continue;
              }
            }
            addEntryForUriAndHeader(uri, nameInLowerCase);

            ArrayList<HeaderRuleWrapper> headerRulesForUri = headerRules.get(uri);
            if (headerRulesForUri == null) {
              // this is first rule for this URI:
              headerRulesForUri = new ArrayList<>();
              headerRules.put(uri, headerRulesForUri);
            }
            headerRulesForUri.add(new HeaderRuleWrapper(rule, headerName, valueCheck, uri, ruleLimiter, ruleEventService));
          } else {
            // wildcard rules are keyed by the path without wildcards
            if (uriToHeaderNames.containsKey(uriPath)) {
              ArrayList<String> uriHeaderNames = uriToHeaderNames.get(uriPath);
              if (uriHeaderNames.contains(nameInLowerCase)) {
                logDuplicateRule(rule, headerName);
                continue;
              }
            }
            addEntryForUriAndHeader(uriPath, nameInLowerCase);

            // The list is passed back to add after every addition, so a newly created list also
            // reaches the table.
            ArrayList<HeaderRuleWrapper> headerRulesForUri = headerRulesWithWildcard.get(uriPath, wildcardLocation);
            if (headerRulesForUri == null) {
              // this is first rule for this URI:
              headerRulesForUri = new ArrayList<>();
            }
            headerRulesForUri.add(new HeaderRuleWrapper(rule, headerName, valueCheck, uri,
                ruleLimiter, ruleEventService));
            headerRulesWithWildcard.add(uriPath, wildcardLocation, headerRulesForUri);
          }
        }
      }
    }
    return true;
  }

  /**
   * Gets rules for URI. There is a hierarchy configured:
   * "/myPath" has higher priority then "/myPath/*" has higher priority then "*",
   * configured under HTTP Rule configuration.
   *
   * @param uri request uri
   * @return header rules composed for given URI
   */
  public List<HeaderRuleWrapper> getRulesForUri(String uri) {
    // rules for given URI with no wildcards
    Map<String, HeaderRuleWrapper> mapResult = new HashMap<>();
    List<HeaderRuleWrapper> rulesForExactURI = headerRules.get(uri);
    if (rulesForExactURI != null) {
      for (HeaderRuleWrapper headerRuleWrapper : rulesForExactURI) {
        mapResult.put(headerRuleWrapper.getHeaderNameInLowerCase(), headerRuleWrapper);
      }
    }

    List<HeaderRuleWrapper> rulesForWildcard = headerRulesWithWildcard.match(uri);
    if (rulesForWildcard != null) {
      for (HeaderRuleWrapper headerRuleWrapper : rulesForWildcard) {
        String headerName = headerRuleWrapper.getHeaderNameInLowerCase();
        // if a rule is configured for the header name already, it is kept when its path has no wildcard
        // or its wildcard comes later than in this rule's path; otherwise it is overwritten
        if (!mapResult.containsKey(headerName)
            || mapResult.get(headerName).getPath().contains(ANY_URI)
            && mapResult.get(headerName).getPath().indexOf(ANY_URI) <= headerRuleWrapper.getPath().indexOf(ANY_URI)) {
          mapResult.put(headerName, headerRuleWrapper);
        }
      }
    }
    // Rules for any URI only fill headers still unset after the exact and wildcard passes.
    for (HeaderRuleWrapper headerRuleWrapper : allUrisRules) {
      // if rule is configured for the header name already, skip this ANY_URI field
      if (!mapResult.containsKey(headerRuleWrapper.getHeaderNameInLowerCase())) {
        mapResult.put(headerRuleWrapper.getHeaderNameInLowerCase(), headerRuleWrapper);
      }
    }
    // HashMap values, so the order of the returned rules is unspecified.
    return new ArrayList<>(mapResult.values());
  }

  /**
   * Every stored rule also adds a name to uriToHeaderNames, so this map alone tells whether
   * anything is stored.
   */
  public boolean isEmpty() {
    return uriToHeaderNames.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof HeaderRuleStorage)) {
      return false;
    }
    HeaderRuleStorage that = (HeaderRuleStorage) o;
    return ObjectsUtils.equals(headerRules, that.headerRules) &&
        headerRulesWithWildcard.equals(that.headerRulesWithWildcard) &&
        allUrisRules.equals(that.allUrisRules) &&
        uriToHeaderNames.equals(that.uriToHeaderNames);
  }

  @Override
  public int hashCode() {
    return ObjectsUtils.hash(uriToHeaderNames, headerRules, headerRulesWithWildcard, allUrisRules);
  }

  void clear() {
    headerRules.clear();
    headerRulesWithWildcard.clear();
    allUrisRules.clear();
    uriToHeaderNames.clear();
  }

  /**
   * Creates the name list on first use of the key, then appends to it.
   */
  private void addEntryForUriAndHeader(String uri, String nameInLowerCase) {
    ArrayList<String> uriHeaderNames = uriToHeaderNames.get(uri);
    if (uriHeaderNames == null) {
      uriHeaderNames = new ArrayList<>();
      uriToHeaderNames.put(uri, uriHeaderNames);
    }
    uriHeaderNames.add(nameInLowerCase);
  }

  private void logDuplicateRule(ArmrHttp rule, String headerName) {
    ruleEventService.processRuleLinkError(rule, Messages.RulesValidation.duplicateHeaderRule(headerName));
  }
}

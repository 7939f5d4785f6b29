/*
 * Maps request URIs to at most one injection rule each, using three tiers: exact paths, wildcard
 * paths and one rule for every URI. addRule places each of a rule's URIs in the tier its wildcard
 * location selects and reports duplicates as link errors. getRule searches the tiers in the order
 * exact, wildcard, any-URI. deactivate empties all three tiers.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;

import java.util.HashMap;

import valvirel.core.Messages;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

final class HttpInjectionStorage {

  private final HashMap<String, ArmrHttp> headerInjectionTargets = new HashMap<>();
  private final UriPathWithWildcardLookupTable<ArmrHttp> headerInjectionTargetsWithWildcard = new UriPathWithWildcardLookupTable<>();
  private ArmrHttp allUrisRule;
  private final ArmrRuleEventService ruleEventService;

  public HttpInjectionStorage(ArmrRuleEventService ruleEventService) {
    this.ruleEventService = ruleEventService;
  }

  public boolean addRule(ArmrHttp armrRule) {
    for (String uri : HttpArmrRuleReader.getUris(armrRule)) {
      UriWildcardLocation wildcardLocation = URIUtils.findWildcardLocation(uri);
      // A URI made only of the wildcard goes into the single any-URI slot, and a second such rule
      // counts as a duplicate.
      if (UriWildcardLocation.WILDCARD_ONLY.equals(wildcardLocation)) {
        if (allUrisRule != null) {
          // duplicate
          logDuplicateRule(armrRule, uri);
          // Processing stops at the first duplicate and returns false.
          return false;
        }
        allUrisRule = armrRule;
        continue;
      }
      String uriWithoutWildcards = URIUtils.extractUriPathWithoutWildcards(uri, wildcardLocation);
      if (UriWildcardLocation.NONE.equals(wildcardLocation)) {
        if (headerInjectionTargets.containsKey(uriWithoutWildcards)) {
          // duplicate
          logDuplicateRule(armrRule, uriWithoutWildcards);
          return false;
        }
        headerInjectionTargets.put(uriWithoutWildcards, armrRule);
      } else {
        // The duplicate test uses match on the stripped path, so it fires whenever an existing
        // wildcard entry already covers that path, not only for an identical key.
        if (headerInjectionTargetsWithWildcard.match(uriWithoutWildcards) != null) {
          // duplicate
          logDuplicateRule(armrRule, uriWithoutWildcards);
          return false;
        }
        headerInjectionTargetsWithWildcard.add(uriWithoutWildcards, wildcardLocation, armrRule);
      }

    }
    return true;
  }

  private void logDuplicateRule(ArmrHttp armrRule, String uriWithoutWildcards) {
    ruleEventService.processRuleLinkError(armrRule, Messages.RulesValidation.duplicateInjectionRule(armrRule.getRuleName(), uriWithoutWildcards));
  }

  ArmrHttp getRule(String uri) {
    // The exact path wins over a wildcard match, which wins over the any-URI rule. The result is
    // null when no tier applies and no any-URI rule is set.
    ArmrHttp rule = headerInjectionTargets.get(uri);
    if (rule != null) {
      return rule;
    } else {
      rule = headerInjectionTargetsWithWildcard.match(uri);
      if (rule != null) {
        return rule;
      } else {
        return allUrisRule;
      }
    }
  }

  boolean isEmpty() {
    // True only when all three tiers hold nothing.
    return headerInjectionTargets.isEmpty() && headerInjectionTargetsWithWildcard.isEmpty() && allUrisRule == null;
  }

  void deactivate() {
    headerInjectionTargets.clear();
    headerInjectionTargetsWithWildcard.clear();
    allUrisRule = null;
  }

  @Override
  public int hashCode() {
    // Sums the hashes of the same three parts that equals compares, which keeps the two methods
    // consistent.
    return ObjectsUtils.hash(headerInjectionTargets)
        + headerInjectionTargetsWithWildcard.hashCode()
        + ObjectsUtils.hash(allUrisRule);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof HttpInjectionStorage)) {
      return false;
    }
    HttpInjectionStorage other = (HttpInjectionStorage) obj;

    return ObjectsUtils.equals(headerInjectionTargets, other.headerInjectionTargets)
        && headerInjectionTargetsWithWildcard.equals(other.headerInjectionTargetsWithWildcard)
        && ObjectsUtils.equals(allUrisRule, other.allUrisRule);
  }
}

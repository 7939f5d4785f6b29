/*
 * Static helpers that read string arrays from an HTTP rule: its URIs, its input-validation targets
 * and its CSRF hosts list.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.http.ArmrHttp;
import renlera.impl.interpreter.ArmrInterpreterUtils;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.utils.URIUtils;

public final class HttpArmrRuleReader {

  private static final String[] ALL_URIS_ARRAY = {URIUtils.ARMR_WILDCARD};


  public static String[] getUris(ArmrHttp httpRule) {
    String[] uriArray = ArmrRuleReader.toStringArray(httpRule.getUriValues());
    // An empty URI list is replaced by the shared single-wildcard array, so the rule applies to
    // every URI. Because that array is shared between all calls, callers must not modify it.
    if (uriArray.length == 0) {
      uriArray = ALL_URIS_ARRAY;
    }
    return uriArray;
  }

  public static String[] getTargetNames(ArmrHttp httpRule) {
    return ArmrRuleReader.toStringArray(httpRule.getInputValidation().getTargets());
  }

  static String[] getCSRFHosts(ArmrHttp httpRule) {
    ArmrList configMap = httpRule.getCsrfConfiguration().getConfigMap();
    ArmrList hosts = (ArmrList) ArmrInterpreterUtils.findArmrNamedValue(ArmrHttpConstants.HOSTS_KEY, configMap);
    return ArmrRuleReader.toStringArray(hosts);
  }
}

/*
 * Gathers taint metadata from an array of TaintData into a map from CEF extension key to an
 * ordered, de-duplicated set of values, then returns a container that writes those pairs onto a
 * rule event. Only entries whose source is in requiredSources contribute. Each one adds its source
 * name under "taintSource" and every extension of its TaintDescription. The map is built once here
 * and captured by the container, so each addExtensions call encodes and joins the same values.
 */
package valvirel.core.armr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.cef.CefLogUtils;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.StringUtils;

public final class ArmrTaintedRuleEventExtensions {

    private ArmrTaintedRuleEventExtensions() {
    }

    public static ArmrRuleEventExtensionContainer buildEventExtensions(TaintData[] taintData,
                                                                       Set<TaintSource> requiredSources) {
        // A null or empty array returns the shared EMPTY container and allocates no map.
        if (taintData == null || taintData.length == 0) {
            return ArmrRuleEventExtensionContainer.EMPTY;
        }

        final HashMap<String, LinkedHashSet<String>> cefExtensions = new HashMap<>();
        for (TaintData td : taintData) {
            if (td != null) {
                final TaintSource source = td.source;
                // requiredSources is used only once a non-null entry is reached, so it may be null
                // only when no entry is non-null.
                if (requiredSources.contains(source)) {
                    addExtensionToMap(cefExtensions, "taintSource", source.name());

                    TaintDescription taintDescription = td.taintDescription;
                    for (String extensionKey : taintDescription.getExtensions().keySet()) {
                        addExtensionToMap(cefExtensions, extensionKey, taintDescription.getExtensions().get(extensionKey));
                    }
                }
            }
        }

        return new ArmrRuleEventExtensionContainer() {
            @Override
            public void addExtensions(ArmrRuleEvent event) {
                for (Map.Entry<String, LinkedHashSet<String>> entry : cefExtensions.entrySet()) {
                    // Values are copied into a list so each can be CEF-encoded in place before
                    // joining. Two sources giving "a" under one key produce "a" once, while "a"
                    // then "b" produce "a,b" in insertion order.
                    ArrayList<String> dataList = new ArrayList<>(entry.getValue());
                    for (int i = 0; i < dataList.size(); i++) {
                        dataList.set(i, CefLogUtils.encodeSpecialCharacters(dataList.get(i)));
                    }

                    String parameterValue = StringUtils.join(dataList, ",");
                    event.addTaintExtension(entry.getKey(), parameterValue);
                }
            }
        };
    }

    private static void addExtensionToMap(HashMap<String, LinkedHashSet<String>> cefExtensions, String cefExtensionKey, String cefExtensionValue) {
        // Null values are dropped, so a key whose values are all null never enters the map.
        if (cefExtensionValue == null) return;

        LinkedHashSet<String> values = cefExtensions.get(cefExtensionKey);
        if (values == null) {
            values = new LinkedHashSet<String>(1);
            cefExtensions.put(cefExtensionKey, values);
        }

        // Do not override previous values, append them as a comma separated list.
        values.add(cefExtensionValue);
    }
}

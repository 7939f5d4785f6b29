package valvirel.core.armr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.engine.DefaultSystemEventService;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.privileges.StandaloneContextController;
import valvirel.core.tainting.NoopTaintingService;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;

/**
 * What RaspInitialization hands the rule backends, with the rule events kept in a list and a tainting service that
 * knows the strings {@link Taints#taint tainted} here.
 */
public final class RuleBackendFixture {

    public final List<ArmrRuleEvent> events = new ArrayList<>();
    public final ArmrRuleEventService ruleEventService = new ArmrRuleEventService() {
        @Override
        public void processEvent(ArmrRuleEvent ruleEvent, boolean critical) {
            events.add(ruleEvent);
        }
    };
    public final ArmrRuleServices services =
            new ArmrRuleServices(ruleEventService, new ArmrRuleLimiterFactory(100, 60_000L, ruleEventService));
    public final StandaloneContextController privilegedContext = new StandaloneContextController();
    public final SystemEventService systemEvents = new DefaultSystemEventService((event, localOnly) -> {
    }, "test", "1", "ARMR");
    public final Taints taints = new Taints();

    public static final class Taints extends NoopTaintingService {
        private final Map<String, TaintData[]> tainted = new IdentityHashMap<>();

        /** @return a copy of the string, every character of it tainted as coming from the source */
        public String taint(String s, TaintSource source) {
            return newTaintedString(s, new TaintData(source, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION));
        }

        @Override
        public String newTaintedString(String s, TaintData[] taintData) {
            String copy = new String(s);
            tainted.put(copy, taintData);
            return copy;
        }

        @Override
        public String newTaintedString(String s, TaintData taintData) {
            TaintData[] data = new TaintData[s.length()];
            Arrays.fill(data, taintData);
            return newTaintedString(s, data);
        }

        @Override
        public boolean isTainted(String s) {
            return tainted.containsKey(s);
        }

        @Override
        public TaintData[] getTaintData(String s) {
            return tainted.get(s);
        }

        @Override
        public boolean isTaintingEnabled() {
            return true;
        }
    }
}

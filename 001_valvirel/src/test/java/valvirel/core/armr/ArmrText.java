package valvirel.core.armr;

import renlera.api.core.ArmrRule;
import renlera.java.parser.ArmrSource;
import renlera.java.parser.ArmrSourceArmrAppReader;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads rules from ARMR text, as the policy loader reads a policy file.
 */
public final class ArmrText {

    private ArmrText() {
    }

    /**
     * @param rules the rules of one app, without the app's header
     * @return the rules of the given type
     */
    public static <T extends ArmrRule> List<T> rules(Class<T> type, String rules) throws Exception {
        String text = "app(\"test\"):\n  requires(version: ARMR/2.12)\n" + rules + "\nendapp\n";
        ArmrSource source = new ArmrSource() {
            @Override
            public String getAbsoluteFilePath() {
                return "/test.armr";
            }

            @Override
            public BufferedReader openReader() {
                return new BufferedReader(new StringReader(text));
            }
        };
        List<T> found = new ArrayList<>();
        for (ArmrRule rule : ArmrRuleReader.readAllRules(new ArmrSourceArmrAppReader(List.of(source)).readApps())) {
            if (type.isInstance(rule)) {
                found.add(type.cast(rule));
            }
        }
        return found;
    }
}

package valvirel.core.events.armr;

/**
 * Extensions of an operation, added to the rule event raised for it.
 */
public interface ArmrRuleEventExtensionContainer {

    ArmrRuleEventExtensionContainer EMPTY = new ArmrRuleEventExtensionContainer() {
        @Override
        public void addExtensions(ArmrRuleEvent event) {
        }
    };

    void addExtensions(ArmrRuleEvent event);
}

/*
 * Creates string wrappers for the lexers, choosing once between FastStringDataWrapper and plain
 * StringDataWrapper; every newStringDataWrapper call returns a new object.
 */
package valvirel.core.lexer;

public abstract class StringDataWrapperFactory {

    public abstract StringDataWrapper newStringDataWrapper();

    /**
     * The flag is fixed for the factory's lifetime, so every wrapper it makes is of the same kind.
     */
    public static StringDataWrapperFactory makeFactory(boolean isFastWrapper) {
        final StringDataWrapperFactory factory;

        if (isFastWrapper) {
            factory = new StringDataWrapperFactory() {
                @Override
                public StringDataWrapper newStringDataWrapper() {
                    return new FastStringDataWrapper();
                }
            };
        } else {
            factory = new StringDataWrapperFactory() {
                @Override
                public StringDataWrapper newStringDataWrapper() {
                    return new StringDataWrapper();
                }
            };
        }
        return factory;
    }
}

/*
 * Defines the operations that mark incoming values as tainted for one taint source. make returns
 * the shared no-op instance when the service is NoopTaintingService.INSTANCE, compared by
 * identity. Otherwise it returns a TainterImpl bound to the given service, source and data
 * factory.
 */
package valvirel.core.tainting;

public abstract class Tainter {

    public static Tainter make(TaintingService taintingService,
                               TaintSource taintSource,
                               TaintDataFactory taintDataFactory) {

        if (NoopTaintingService.INSTANCE == taintingService) {
            return NOOP;
        }

        return new TainterImpl(taintingService, taintSource, taintDataFactory);
    }

    // noop implementation
    private static final Tainter NOOP = new Tainter() {
        @Override
        public Object taint(Object argument) {
            return argument;
        }

        @Override
        public String taint(String argument) {
            return argument;
        }

        @Override
        public String taintForce(String argument) {
            return argument;
        }

        @Override
        public boolean isStringTainted(String argument) {
            return false;
        }

        @Override
        public StringBuffer taint(StringBuffer argument) {
            return argument;
        }

        @Override
        public String[] taint(String[] argument) {
            return argument;
        }
    };

    public abstract Object taint(Object argument);

    public abstract String taint(String argument);

    public abstract String taintForce(String argument);

    public abstract boolean isStringTainted(String argument);

    public abstract StringBuffer taint(StringBuffer argument);

    public abstract String[] taint(String[] args );
}

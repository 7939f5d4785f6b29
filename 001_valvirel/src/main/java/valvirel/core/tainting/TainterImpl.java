/*
 * Marks values from one taint source as tainted through the TaintingService. Strings are replaced
 * by tainted copies the service builds, string arrays are updated in place, and a StringBuffer
 * gets per-char taint data attached. Each call first checks that the source is enabled and, except
 * in taintForce, that the value is not already tainted. Null values come back unchanged.
 */
package valvirel.core.tainting;

import java.util.Arrays;

import valvirel.core.utils.ArraysUtils;

public class TainterImpl extends Tainter  {

    private final TaintingService taintingService;

    private final TaintSource taintSource;

    private final TaintDataFactory taintDataFactory;

    public TainterImpl(TaintingService taintingService,
                       TaintSource taintSource,
                       TaintDataFactory taintDataFactory) {

        this.taintingService = taintingService;
        this.taintSource = taintSource;
        this.taintDataFactory = taintDataFactory;
    }

    private TaintData createTaintData() {
        // Each call builds a fresh TaintData from the factory for this source.
        return taintDataFactory.create(taintSource);
    }

    @Override
    public Object taint(Object argument) {
        if (argument != null && taintingService.isTaintSourceEnabled(taintSource)) {
            Class<?> argumentClass = argument.getClass();
            // Only exact String and String[] classes are tainted; any other object, or a disabled
            // source, is returned as given.
            if (argumentClass == String.class) {
                return taintingService.newTaintedString((String) argument, createTaintData());
            }

            if (argumentClass == String[].class) {
                return taintStringArray((String[]) argument);
            }
        }

        return argument;
    }

    private String[] taintStringArray(String[] argument) {
        // Replaces non-null, untainted elements in the caller's own array; all replaced elements
        // share one TaintData, which is created only when at least one element needs it. The
        // caller has already checked the source.
        if (ArraysUtils.containsElements(argument)) {
            TaintData taintData = null;
            for (int i = 0; i < argument.length; i++) {
                String string = argument[i];
                if (string != null && taintingService.isNotTainted(string)) {
                    if (taintData == null) {
                        taintData = createTaintData();       // lazy instantiation of the taint data
                    }
                    argument[i] = taintingService.newTaintedString(string, taintData);
                }
            }
        }

        return argument;
    }

    @Override
    public String taint(String argument) {
        // An already tainted string keeps its existing taint; taintForce skips that check and
        // always builds a new tainted string.
        if (argument != null && taintingService.isTaintSourceEnabled(taintSource) && taintingService.isNotTainted(argument)) {
            return taintingService.newTaintedString(argument, createTaintData());
        }

        return argument;
    }

    @Override
    public String taintForce(String argument) {
        if (argument != null && taintingService.isTaintSourceEnabled(taintSource)) {
            return taintingService.newTaintedString(argument, createTaintData());
        }

        return argument;
    }

    @Override
    public boolean isStringTainted(String argument) {
        return taintingService.isTainted(argument);
    }

    @Override
    public StringBuffer taint(StringBuffer argument) {
        // Empty buffers are skipped. Arrays.fill puts the same TaintData instance in each of the
        // length() slots, one per char.
        if (argument != null && argument.length() > 0 && taintingService.isTaintSourceEnabled(taintSource) && taintingService.isNotTainted(argument)) {
            TaintData[] datas = new TaintData[argument.length()];
            Arrays.fill(datas, createTaintData());
            taintingService.setTaintData(argument, datas);
        }

        return argument;
    }

    @Override
    public String[] taint(String[] argument) {
        // Same loop as taintStringArray, but with its own source check, since callers reach it
        // directly.
        if (ArraysUtils.containsElements(argument) && taintingService.isTaintSourceEnabled(taintSource)) {
            TaintData taintData = null;
            for (int i = 0; i < argument.length; i++) {
                String string = argument[i];
                if (string != null && taintingService.isNotTainted(string)) {
                    if (taintData == null) {
                        taintData = createTaintData();       // lazy instantiation of the taint data
                    }
                    argument[i] = taintingService.newTaintedString(argument[i], taintData);
                }
            }
        }

        return argument;
    }
}

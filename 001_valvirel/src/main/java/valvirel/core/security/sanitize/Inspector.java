/*
 * Walks an object taken from the current servlet request. When sanitization is enabled, every
 * String, byte[] and char[] it reaches goes to the sanitization backend, and one shared
 * SanitizerException is thrown if the backend reports an attack. Strings come back through the
 * Tainter, and those results are written into map entries and into String fields. Byte and char
 * arrays are checked but never replaced. Maps are walked entry by entry and other objects field by
 * field through reflection, up to a fixed nesting depth, while an identity map of visited objects
 * stops cycles. A LoggingDetails object is updated along the way so that a report names the key or
 * field where the value was found.
 */
package valvirel.core.security.sanitize;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.ObjectAccess;

public class Inspector {

    // the sanitizer exception that will always get thrown when malicious attacks are detected
    private static final SanitizerException SANITIZER_EXCEPTION = new SanitizerException();

    private final SanitizationBackend sanitizationBackend;
    private final Tainter tainter;
    private static final Object DUMMY_VALUE = new Object();

    /**
     * Resolves the JDK's private nested class by name so that isUnmodifiableMap can recognise maps
     * produced by Collections.unmodifiableMap.
     */
    private static final Class<?> UNMODIFIABLE_MAP_CLASS = new ObjectAccess<>("java/util/Collections$UnmodifiableMap").getType();

    private static final int MAX_DEPTH = 3;
    /**
     * Counts how many inspectFields calls are currently nested. inspect resets it to zero when
     * each top-level call ends, even by exception.
     */
    private int currentDepth = 0;

    /**
     * Keyed by identity rather than equals, so two equal but distinct strings are both inspected.
     * This class never clears it, so an object already seen by this Inspector, even in an earlier
     * inspect call, is returned as is.
     */
    final Map<Object, Object> inspectedObjects = new IdentityHashMap<>();

    public Inspector(SanitizationBackend sanitizationBackend, TaintingService taintService, TaintDataFactory taintDataFactory) {
        this.sanitizationBackend = sanitizationBackend;
        this.tainter = Tainter.make(taintService, TaintSource.HTTP_SERVLET, taintDataFactory);
    }

    /**
     * Uses a default LoggingDetails, so any report carries the UNNAMED_STRING label and String as
     * its class.
     */
    public Object inspect(final Object candidate) throws Exception {
        return inspect(candidate, new LoggingDetails());
    }

    public Object inspect(final Object candidate, final LoggingDetails loggingDetails) throws SanitizerException {
        try {
            if (candidate == null) {
                return null;
            }

            // Get the thread event associated with this thread
            final ThreadEvent threadEvent = ServletServiceEvent.getCurrentEvent();

            // If there is no URI, then sanitizer wouldn't be running since we wouldn't know what context to report it in.
            if (ServletServiceEvent.getCurrentHttpRequestURI(threadEvent) == null) {
                return candidate;
            }

            return inspectObject(threadEvent, candidate, loggingDetails);
        } finally {
            currentDepth = 0;
        }
    }

    /**
     * Returns the object to use in place of candidate: whatever tainter.taint gives for a String,
     * Collections.unmodifiableMap of an unmodifiable map, and otherwise candidate itself. Marking
     * the object visited before descending means a self-referencing object hits the early return
     * on its second visit.
     */
    Object inspectObject(final ThreadEvent threadEvent, final Object candidate, final LoggingDetails loggingDetails) throws  SanitizerException {
        // Do not inspect the same object more than once
        if (inspectedObjects.containsKey(candidate)) {
            return candidate;
        }
        addInspectedObject(candidate);

        final Class<?> cls = candidate.getClass();
        if (shouldIgnoreClass(cls)) {
            return candidate;
        }

        // Arrays are decoded to text with the platform default charset and trimmed before the
        // check. Only the String case returns a different object.
        if (cls == String.class || cls == byte[].class || cls == char[].class) {
            if (sanitizationBackend.isSanitizationEnabled()) {
                final String payload = determineString(candidate).trim();
                final String uri = ServletServiceEvent.getCurrentHttpRequestURI(threadEvent);
                if (SanitizerResult.ATTACK.equals(sanitizationBackend.logAndSanitize(payload, loggingDetails, uri))) {
                    // ATTACK aborts the whole walk. The exception leaves through inspectFields,
                    // which rethrows it, and continues up to the caller of inspect.
                    throw SANITIZER_EXCEPTION;
                }
            }

            if (cls == String.class) {
                return tainter.taint((String)candidate);
            }
        } else if (Map.class.isAssignableFrom(cls)) {
            // For an unmodifiable map, the caller gets back the result of
            // Collections.unmodifiableMap. inspectFields stores that into the field when it is a
            // different object from the original.
            final boolean isUnmodifiableMap = isUnmodifiableMap(candidate);
            inspectMap((Map<Object, Object>)candidate, loggingDetails);
            if (isUnmodifiableMap) {
                return Collections.unmodifiableMap((Map<Object, Object>)candidate);
            }
        } else {
            inspectFields(candidate, loggingDetails);
        }
        return candidate;
    }

    /**
     * Each non-null, non-ignored value is inspected. When a different object comes back, such as a
     * tainted String, it is written into the entry; maps that refuse setValue are reported and
     * left unchanged. Descending into a map does not count toward MAX_DEPTH; only inspectFields
     * does.
     */
    private void inspectMap(final Map<Object, Object> map, final LoggingDetails loggingDetails) throws SanitizerException {
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            final Object value = entry.getValue();
            if (value == null || shouldIgnoreClass(value.getClass())) {
                continue;
            }
            final Object key = entry.getKey();
            if (sanitizationBackend.isSanitizationEnabled()) {
                // Sets the label to MAP_KEY["key"] and the class to the map's class. Deeper levels
                // overwrite it in turn, so a report names the last key or field updated before the
                // attack was found.
                loggingDetails.update(map, LoggingDetails.formatAsMapKey(key == null ? "null" : key.toString()));
            }
            final Object processedValue = inspectObject(ServletServiceEvent.getCurrentEvent(), value, loggingDetails);
            if (processedValue == value) {
                continue;
            }
            try {
                entry.setValue(processedValue);
            } catch (Throwable e) {
                // unmodifiable or other non-java.util.Map
                BuiltInSelfTest.SERVLET.failIfEnabled(e);
            }
        }
    }

    private void inspectFields(final Object candidate, final LoggingDetails loggingDetails) throws SanitizerException {
        try {
            // With MAX_DEPTH at 3, fields are read for the top object and for two further levels
            // of nested objects. A fourth nested call returns at once, and the finally block still
            // decrements the counter.
            ++currentDepth;
            if (currentDepth > MAX_DEPTH) {
                return;
            }
            Class<?> objectClass = candidate.getClass();
            // Walks up the superclass chain, stopping before Object, so that inherited private
            // fields are inspected too.
            while (objectClass != null && objectClass != Object.class) {
                final Field[] fields = objectClass.getDeclaredFields();
                for (final Field field : fields) {
                    // Static fields are skipped, as are fields whose declared type is ignored. A
                    // field declared as Object still has its runtime value checked in
                    // inspectObject.
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    } else if (shouldIgnoreClass(field.getType())) {
                        continue;
                    }
                    try {
                        // setAccessible can be refused, for example by module encapsulation on JDK
                        // classes. Such fields are reported and skipped.
                        field.setAccessible(true);
                    } catch (Throwable e) {
                        BuiltInSelfTest.SERVLET.failIfEnabled(e);
                        continue;
                    }
                    final Object fieldValue = field.get(candidate);
                    if (fieldValue == null) {
                        continue;
                    }
                    if (sanitizationBackend.isSanitizationEnabled()) {
                        loggingDetails.update(candidate, LoggingDetails.formatAsObjectField(field.getName()));
                    }
                    final Object processedValue = inspectObject(ServletServiceEvent.getCurrentEvent(), fieldValue, loggingDetails);
                    // inspectObject only returns a different object for these two kinds of value,
                    // so only they are written back.
                    if (processedValue != fieldValue && (fieldValue.getClass() == String.class || isUnmodifiableMap(fieldValue))) {
                        try {
                            field.set(candidate, processedValue);
                        } catch (Throwable e) {
                            // unmodifiable map or something else
                            BuiltInSelfTest.SERVLET.failIfEnabled(e);
                        }
                    }
                }
                objectClass = objectClass.getSuperclass();
            }
        } catch (SanitizerException e) {
            throw e;
        } catch (Throwable e) {
            // other failures while reading fields are reported but not rethrown; only SanitizerException propagates
            BuiltInSelfTest.SERVLET.failIfEnabled(e);
        } finally {
            --currentDepth;
        }
    }

    private void addInspectedObject(final Object candidate) {
        inspectedObjects.put(candidate, DUMMY_VALUE);
    }

    /**
     * Only reached with the three classes tested in inspectObject, so the final branch is not
     * taken from there.
     */
    private static String determineString(final Object candidate) {
        final Class<?> clazz = candidate.getClass();
        if (clazz == String.class) {
            return (String) candidate;
        } else if (clazz == byte[].class) {
            return new String((byte[]) candidate);
        } else if (clazz == char[].class) {
            return new String((char[]) candidate);
        } else {
            // this should never happen
            return "";
        }
    }

    /**
     * String and Map are tested first and never ignored. Primitives, class loaders, Class objects
     * and classes under the listed JDK internal package prefixes are ignored, which keeps the walk
     * out of them.
     */
    private static boolean shouldIgnoreClass(final Class<?> clazz) {
        if (String.class.isAssignableFrom(clazz) || Map.class.isAssignableFrom(clazz)) {
            return false;
        }

        // ignore primitives, class loaders, or classes
        if (clazz.isPrimitive() || ClassLoader.class.isAssignableFrom(clazz) || Class.class.isAssignableFrom(clazz)) {
            return true;
        }

        // ignore JDK internal classes
        final String className = clazz.getName();
        if (className.startsWith("sun.misc") || className.startsWith("jdk.internal") || className.startsWith("jdk.management")
                || className.startsWith("java.lang.module") || className.startsWith("com.sun.management.internal")) {
            return true;
        }

        return false;
    }

    /**
     * Uses isInstance, so the result is false for ordinary map types such as HashMap.
     */
    private boolean isUnmodifiableMap(final Object candidate) {
        return UNMODIFIABLE_MAP_CLASS.isInstance(candidate);
    }

}

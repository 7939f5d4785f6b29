package valvirel.core.security.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The document type declaration of an XML document: its external subset, if any, and the entities its internal
 * subset declares.
 */
public final class DTD implements Externable {

    /** A character reference, or a reference to a general (&amp;name;) or parameter (%name;) entity. */
    private static final Pattern REFERENCE = Pattern.compile("&#[0-9a-fA-F]+;|&#x[0-9a-fA-F]+;|([&%])([^\\s&%;<>\"']+);");

    private final Source source;
    private final Map<String, Entity> generalEntities = new LinkedHashMap<>();
    private final Map<String, Entity> parameterEntities = new LinkedHashMap<>();

    DTD(Source source) {
        this.source = source;
    }

    /**
     * Adds an entity; as in XML, the first declaration of a name is binding.
     */
    void declare(Entity entity) {
        Map<String, Entity> entities = entity.isParameter() ? parameterEntities : generalEntities;
        if (!entities.containsKey(entity.getName())) {
            entities.put(entity.getName(), entity);
        }
    }

    @Override
    public Source getSource() {
        return source;
    }

    public Collection<Entity> getEntities() {
        List<Entity> entities = new ArrayList<>(parameterEntities.values());
        entities.addAll(generalEntities.values());
        return entities;
    }

    /**
     * @return the declared entity that a reference names, null if none or the reference is a character reference
     */
    private Entity referenced(Matcher reference) {
        if (reference.group(1) == null) {
            return null;
        }
        return ("%".equals(reference.group(1)) ? parameterEntities : generalEntities).get(reference.group(2));
    }

    /**
     * @return true if the entity's replacement text refers back to the entity, directly or through other entities
     */
    public boolean isCircularEntity(Entity entity) {
        return reaches(entity, entity, new HashSet<Entity>());
    }

    private boolean reaches(Entity from, Entity target, Set<Entity> visited) {
        Matcher reference = REFERENCE.matcher(from.getValue());
        while (reference.find()) {
            Entity next = referenced(reference);
            if (next == target) {
                return true;
            }
            if (next != null && visited.add(next) && reaches(next, target, visited)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return how many times the replacement texts of the DTD's entities refer to the entity
     */
    public long getReferenceCount(Entity entity) {
        long count = 0;
        for (Entity declared : getEntities()) {
            Matcher reference = REFERENCE.matcher(declared.getValue());
            while (reference.find()) {
                if (referenced(reference) == entity) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * @return the length of the entity's replacement text with every reference in it expanded, up to
     * {@link Long#MAX_VALUE}; a reference back into a circular chain, and the content of an external entity, count nothing
     */
    public long getExpansionLength(Entity entity) {
        return expansionLength(entity, new HashSet<Entity>(), new HashMap<Entity, Long>());
    }

    private long expansionLength(Entity entity, Set<Entity> expanding, Map<Entity, Long> expanded) {
        Long known = expanded.get(entity);
        if (known != null) {
            return known;
        }
        if (!expanding.add(entity)) {
            return 0;
        }
        String value = entity.getValue();
        long length = 0;
        int end = 0;
        Matcher reference = REFERENCE.matcher(value);
        while (reference.find()) {
            length = plus(length, reference.start() - end);
            end = reference.end();
            if (reference.group(1) == null) {
                length++; // a character reference stands for one character
                continue;
            }
            Entity next = referenced(reference);
            long expansion = next == null ? reference.end() - reference.start() : expansionLength(next, expanding, expanded);
            length = plus(length, expansion);
        }
        expanding.remove(entity);
        length = plus(length, value.length() - end);
        expanded.put(entity, length);
        return length;
    }

    private static long plus(long a, long b) {
        return b > Long.MAX_VALUE - a ? Long.MAX_VALUE : a + b;
    }
}

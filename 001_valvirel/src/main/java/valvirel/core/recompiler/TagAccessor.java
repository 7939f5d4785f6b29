/*
 * Locates and lazily creates the Tag object held in the tag field named by
 * MethodHookConsumer.TAG_FIELD. tagClass registers class names under a lock; getTag then resolves
 * an object's runtime class through SLOW_CLASS_CACHE and, on a miss, under a lock walks up the
 * superclass chain to the nearest registered class. There it resolves the field offset once and
 * copies it into a new accessor for the requested class. Reads go straight through UnsafeUtils at
 * that offset, and a missing Tag is installed by compare-and-swap so concurrent first readers all
 * get the same instance.
 */
package valvirel.core.recompiler;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import jdk.internal.vm.annotation.Contended;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.UnsafeUtils;

public final class TagAccessor {
    /**
     * Keyed by dot-separated class name; filled only by tagClass.
     */
    private final static ConcurrentHashMap<String, TagAccessor> TAGGED_CLASSES = new ConcurrentHashMap<>(128);
    /**
     * Keyed by runtime Class, including subclasses of registered classes.
     */
    private final static ConcurrentHashMap<Class, TagAccessor> SLOW_CLASS_CACHE = new ConcurrentHashMap<>(128);
    private static volatile TagAccessor[] FAST_CLASS_CACHE = new TagAccessor[128];
    private static int nextFastClassCacheIndex;

    private Class clazz;
    private TagAccessor nextSubclass;

    /**
     * Field offset of the tag field; 0 means not yet resolved.
     */
    private long pointer;
    private final String internDotName;

    @SuppressWarnings("UnusedDeclaration")
    @Contended
    private TagAccessor lastGet;

    private TagAccessor(String dotName) {
        this(dotName, null, 0);
    }

    private TagAccessor(String dotName, Class clazz, long pointer) {
        // The name is interned because initClassAndPointer compares it to Class.getName() by
        // reference.
        this.internDotName = dotName.replace('/', '.').intern();
        this.clazz = clazz;
        this.pointer = pointer;
        this.lastGet = this;
    }

    public Class getType() {
        if (clazz == null)
            throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow("invalid state");

        return clazz;
    }

    /**
     * Requires clazz to be set and assignable to it; otherwise invalidClass throws.
     */
    private TagAccessor cloneFor(Class clazz) {
        if (!this.clazz.isAssignableFrom(clazz)) {
            invalidClass(clazz);
        }

        // The copy keeps the ancestor's offset, since the tag field is declared in the ancestor.
        return new TagAccessor(clazz.getName(), clazz, this.pointer);
    }

    private void initClassAndPointer(Class clazz) {
        if (internDotName != clazz.getName())
            throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow("invalid state");

        if (this.clazz == null)
            this.clazz = clazz;

        initPointer();
    }

    private long initPointer() {
        long pointer = this.pointer;

        if (pointer == 0) {
            try {
                Field tagField = clazz.getDeclaredField(MethodHookConsumer.TAG_FIELD.getName());

                pointer = UnsafeUtils.objectFieldOffset(tagField);
            } catch (Throwable t) {
                // Any lookup failure, such as a class lacking the tag field, is reported and
                // rethrown.
                throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow(t);
            }

            this.pointer = pointer;
        }

        return pointer;
    }

    private final Tag unsafeGet(Object object) {
        long pointer = this.pointer;

        if (pointer == 0)
            pointer = initPointer();

        Object objectTag = UnsafeUtils.getObject(object, pointer);

        // A null field means no Tag yet for this object.
        return objectTag != null ? (Tag) objectTag : unsafeAlloc(object, pointer);
    }

    private final Tag unsafeAlloc(Object object, long pointer) {
        final Tag tag = new Tag();

        // If another thread installed a Tag first, the swap fails and that Tag is read back and
        // returned.
        if (!UnsafeUtils.compareAndSwapObject(object, pointer, null, tag))
            return (Tag) UnsafeUtils.getObject(object, pointer);

        return tag;
    }

    @Override
    public String toString() {
        return "TagAccessor@" + internDotName + "{" +
                "next=" + nextSubclass +
                "}";
    }

    static synchronized int tagClass(String className) {
        className = className.replace('/', '.');

        TagAccessor accessor;

        // Registering a name twice is an error.
        if ((accessor = TAGGED_CLASSES.get(className)) == null) {
            final String internClassName = className.intern();

            TAGGED_CLASSES.put(internClassName, accessor = new TagAccessor(internClassName));

            int index = nextFastClassCacheIndex++;
            TagAccessor[] cache = FAST_CLASS_CACHE;

            // Grows by 64 slots once full: with 128 slots, the 129th class gets index 128 and a
            // 192-slot copy.
            if (index >= cache.length) {
                cache = Arrays.copyOf(cache, cache.length + 64);
            }

            cache[index] = new TagAccessor(internClassName);

            // The volatile write happens after the slot is filled, so a reader of the new array
            // sees the entry.
            FAST_CLASS_CACHE = cache;

            return index;
        } else
            throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow("invalid state");
    }

    private synchronized static TagAccessor loadAccessorFor(Class clazz) {
        try {
            // walk up the hierarchy to the nearest tagged class, then clone its accessor for the requested class
            for (Class current = clazz; current != null && current != Object.class; current = current.getSuperclass()) {
                TagAccessor accessor = TAGGED_CLASSES.get(current.getName());

                if (accessor != null) {
                    accessor.initClassAndPointer(current);

                    return accessor.cloneFor(clazz);
                }
            }
        } catch (Throwable t) {
            throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow(t);
        }

        return null;
    }

    @Deprecated
    public static Tag getTag(Object object) {
        // Null objects get a null tag instead of an error.
        return object != null ? getUnknownTag(object) : null;
    }

    private static Tag getUnknownTag(Object object) {
        if (object != null) {
            Class clazz = object.getClass();
            TagAccessor accessor = SLOW_CLASS_CACHE.get(clazz);

            // The lock-free path, used once the class has been resolved.
            return accessor != null ? accessor.unsafeGet(object) : getUnknownTagSlow(object, clazz);
        } else
            return invalidObject(object);
    }

    private static synchronized Tag getUnknownTagSlow(Object object, Class clazz) {
        // Checked again under the lock so only one thread walks the hierarchy for a class.
        TagAccessor accessor = SLOW_CLASS_CACHE.get(clazz);

        if (accessor == null) {
            accessor = loadAccessorFor(clazz);

            if (accessor == null) {
                // invalidClass always throws, so a null accessor never reaches the cache.
                invalidClass(clazz);
            }

            SLOW_CLASS_CACHE.putIfAbsent(clazz, accessor);
        }

        return accessor.unsafeGet(object);
    }

    private static UnsupportedOperationException invalidClass(Class clazz) {
        throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow("invalid class '" + clazz + "'");
    }

    private static Tag invalidObject(Object object) {
        throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow("invalid object '" +
                (object != null ? object.getClass() : null) + "'");
    }
}

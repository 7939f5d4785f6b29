/*
 * Groups the patches that apply to one class, indexing each patch both under the member (method or
 * field) it targets and in one flat set. Callers build an instance with the class-name
 * constructor, add patches with putPatch, then call lockForModification, which wraps the member
 * lists, the map and the set read-only, so a later putPatch throws UnsupportedOperationException.
 * filter builds a new locked instance that keeps only the patches a matcher accepts, under the
 * same members. Two cached flags record whether any added patch carried checksums or occurrences,
 * so callers can ask without walking the patches.
 */
package valvirel.core.armr.patch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.recompiler.MemberInfo;
import valvirel.core.utils.ClassSlashName;
import valvirel.core.utils.ObjectsUtils;

/**
 * Registry that contains the patches associated to a specific class and member (field or method).
 */
class ClassPatchAccessor
{
    /**
     * Shared instance for classes without patches; its putPatch throws and its filter returns this
     * same instance.
     */
    static final ClassPatchAccessor NO_PATCHES_FOR_CLASS = new EmptyClassPatchAccessor();

    protected final ClassSlashName className;
    private Map<MemberInfo, List<Patch>> memberPatches;
    private Set<Patch> allPatches;

    private boolean      hasChecksum        = false;
    private boolean      hasOccurrences     = false;

    /**
     * Used only by the empty subclass; the immutable empty collections mean nothing can be added
     * through the inherited state either.
     */
    protected ClassPatchAccessor()
    {
        this.className = ClassSlashName.of("");
        this.memberPatches = Collections.emptyMap();
        this.allPatches = Collections.emptySet();
    }

    /**
     * Builds a ClassPatchInfo, use the method {@link #putPatch(MemberInfo, Patch)} to add patches
     */
    ClassPatchAccessor(final ClassSlashName className)
    {
        this.className = className;
        this.memberPatches = new HashMap<>();
        this.allPatches = new HashSet<>();
    }

    /**
     * Adds a patch to the given member.
     * @param memberInfo a given method or a field
     * @param patch a Patch
     */
    void putPatch(MemberInfo memberInfo, Patch patch)
    {
        // add the patch to its member
        List<Patch> patches = this.memberPatches.get(memberInfo);
        // The first patch for a member creates its list; later patches for that member are
        // appended in call order, and a patch added twice shows up twice in the list but is held
        // once by the set if the two are equal.
        if (patches == null)
        {
            patches = new ArrayList<>();
            this.memberPatches.put(memberInfo, patches);
        }
        patches.add(patch);
        this.allPatches.add(patch);

        // cached signaling of internal state
        if (!patch.getChecksums().isEmpty())
        {
            // Both flags only ever turn from false to true; nothing clears them, and filter
            // recomputes them for its result through putPatch.
            this.hasChecksum = true;
        }
        if (patch.getOccurrences().length != 0)
        {
            this.hasOccurrences = true;
        }
    }

    int totalPatches()
    {
        return this.allPatches.size();
    }

    public Set<Patch> getAllPatches()
    {
        // Before locking the set is a HashSet and gets wrapped on each call so callers cannot
        // change it; after locking it is already read-only and is returned as is.
        return this.allPatches instanceof HashSet ?
            Collections.unmodifiableSet(this.allPatches) : this.allPatches;
    }

    public boolean isEmpty()
    {
        return this.allPatches.isEmpty();
    }

    /**
     * @param memberInfo a member (method or field)
     * @return all the Patches linked to a member
     */
    List<Patch> getPatchesForMember(MemberInfo memberInfo)
    {
        List<Patch> sameMember = this.memberPatches.get(memberInfo);
        // A member with no patches yields an immutable empty list, never null.
        return sameMember != null ? sameMember : Collections.emptyList();
    }

    boolean hasChecksum()
    {
        return this.hasChecksum;
    }

    boolean hasOccurrences()
    {
        return this.hasOccurrences;
    }

    void lockForModification()
    {
        // Replacing the value of an existing key is not a structural change to a HashMap, so this
        // loop does not trigger ConcurrentModificationException; on an already locked instance
        // with members, the put throws, so lock only once.
        for (MemberInfo memberInfo : this.memberPatches.keySet())
        {
            List<Patch> memberPatches =
                Collections.unmodifiableList(this.memberPatches.get(memberInfo));
            this.memberPatches.put(memberInfo, memberPatches);
        }
        this.memberPatches = Collections.unmodifiableMap(this.memberPatches);
        this.allPatches = Collections.unmodifiableSet(this.allPatches);
    }

    /**
     * Applies a filter
     * @param filter a generic filter that require a patching operation on this class
     * @return a snapshot based on existing patches
     */
    ClassPatchAccessor filter(PatchMatcher<?> filter)
    {
        // An empty source gives a fresh locked empty accessor that keeps this class name, not the
        // shared constant.
        if (isEmpty())
        {
            ClassPatchAccessor empty = new ClassPatchAccessor(this.className);
            empty.lockForModification();
            return empty;
        }

        ClassPatchAccessor filteredPatches = new ClassPatchAccessor(this.className);
        for (MemberInfo memberInfo : this.memberPatches.keySet())
        {
            // keep the patches of this member that match the filter
            List<Patch> patchesToFilter = this.memberPatches.get(memberInfo);
            for (Patch patch : patchesToFilter)
            {
                // Example: member m holds [a, b] and the filter accepts only b, so the result maps
                // m to [b]; a member with no accepted patch gets no entry, and getPatchesForMember
                // then returns an empty list.
                if (filter.matches(patch))
                {
                    filteredPatches.putPatch(memberInfo, patch);
                }
            }
        }

        filteredPatches.lockForModification();

        return filteredPatches;
    }

    @Override
    public String toString()
    {
        return "ClassPatchInfo[" +
            this.className + ":" +
            this.memberPatches +
            "]";
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof ClassPatchAccessor)) return false;

        ClassPatchAccessor that = (ClassPatchAccessor) o;

        // Equality ignores which member each patch is attached to and the cached flags; only the
        // class name and the set of patches count.
        return ObjectsUtils.equals(this.className, that.className) &&
                this.allPatches.equals(that.allPatches);
    }

    @Override
    public int hashCode()
    {
        return ObjectsUtils.hash(this.className, this.allPatches);
    }

    private static final class EmptyClassPatchAccessor extends ClassPatchAccessor
    {
        private static final Set<Patch> EMPTY_PATCH_SET = Collections.emptySet();

        EmptyClassPatchAccessor() {}

        @Override
        void putPatch(MemberInfo memberInfo, Patch patch)
        {
            throw new UnsupportedOperationException("Cannot add patches to EmptyClassPatchAccessor");
        }

        @Override
        int totalPatches()
        {
            return 0;
        }

        @Override
        public Set<Patch> getAllPatches()
        {
            return EMPTY_PATCH_SET;
        }

        @Override
        public boolean isEmpty()
        {
            return true;
        }

        @Override
        List<Patch> getPatchesForMember(MemberInfo memberInfo)
        {
            return Collections.emptyList();
        }

        @Override
        boolean hasChecksum()
        {
            return false;
        }

        @Override
        boolean hasOccurrences()
        {
            return false;
        }

        @Override
        void lockForModification() {}

        @Override
        ClassPatchAccessor filter(PatchMatcher<?> filter)
        {
            return NO_PATCHES_FOR_CLASS;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (!(o instanceof ClassPatchAccessor)) return false;
            ClassPatchAccessor that = (ClassPatchAccessor) o;
            // An empty accessor equals any accessor that is empty and whose class name equals its
            // own.
            return that.isEmpty() && this.className.equals(that.className);
        }
    }
}

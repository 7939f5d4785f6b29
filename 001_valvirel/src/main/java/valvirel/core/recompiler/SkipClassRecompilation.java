/*
 * Decides from a list of name prefixes whether a class is left out of recompilation, with the
 * shared NONE instance standing in for an empty list.
 */
package valvirel.core.recompiler;

import valvirel.core.utils.StringUtils;

public class SkipClassRecompilation {
    /**
     * Answers false for every name without scanning.
     */
    final static SkipClassRecompilation NONE = new SkipClassRecompilation(new String[]{}) {
        @Override
        public boolean shouldSkipClassRecompilation(String className) {
            return false;
        }
    };

    private final String[] classesOrPackagesToSkip;

    /**
     * An empty array yields NONE instead of a new instance.
     */
    public static SkipClassRecompilation make(String[] classesOrPackagesToSkip) {
        return classesOrPackagesToSkip.length == 0 ?
                NONE : new SkipClassRecompilation(classesOrPackagesToSkip);
    }

    private SkipClassRecompilation(String[] classesOrPackagesToSkip) {
        // The prefixes pass through StringUtils.toLowerCase before being kept.
        StringUtils.toLowerCase(classesOrPackagesToSkip);
        this.classesOrPackagesToSkip = classesOrPackagesToSkip;
    }

    public boolean shouldSkipClassRecompilation(String className) {
        if (className == null) {
            return false;
        }

        for (String classOrPackageToSkip : classesOrPackagesToSkip) {
            // A plain prefix test: "com/foo" matches "com/foo/Bar" and also "com/foobar"; the
            // first hit returns true.
            if (className.startsWith(classOrPackageToSkip)) {
                return true;
            }
        }

        return false;
    }
}

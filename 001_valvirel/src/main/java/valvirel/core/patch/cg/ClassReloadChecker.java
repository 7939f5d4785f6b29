/*
 * Decides which loaded classes must be redefined when patches are installed or replaced. For a
 * first install, a class qualifies only if the new patches target it. For a replacement, a class
 * qualifies if either the old or the new patches target it. For example, a class patched before
 * but not after is redefined back to its original bytes.
 */
package valvirel.core.patch.cg;

abstract class ClassReloadChecker {
    abstract boolean shouldRetransform(String className);

    static ClassReloadChecker forNewTransformer(final ClassBytesTransformer newBytesTransformer) {
        return new ClassReloadChecker() {
            @Override
            boolean shouldRetransform(String className) {
                return newBytesTransformer.canTransform(className);
            }
        };
    }

    /**
     * Both transformers are captured, so the old one stays reachable only as long as this checker
     * is.
     */
    static ClassReloadChecker forChangedTransformer(final ClassBytesTransformer newBytesTransformer,
                                                    final ClassBytesTransformer oldBytesTransformer) {
        return new ClassReloadChecker() {
            @Override
            boolean shouldRetransform(String className) {
                return oldBytesTransformer.canTransform(className) ||
                        newBytesTransformer.canTransform(className);
            }
        };
    }
}

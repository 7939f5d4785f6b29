/*
 * Declares two checks that each take a path and return a boolean, plus a NO_PROTECTION instance
 * whose checks both return true for every path without inspecting it.
 */
package valvirel.core.file;

public interface PathTraversalProtectionService {

    boolean verifyAndApplyAction(String path);

    boolean verifyAndApplyResourceAction(String path);

    PathTraversalProtectionService NO_PROTECTION = new PathTraversalProtectionService() {

        @Override
        public boolean verifyAndApplyResourceAction(String path) {
            return true;
        }

        @Override
        public boolean verifyAndApplyAction(String path) {
            return true;
        }
    };
}

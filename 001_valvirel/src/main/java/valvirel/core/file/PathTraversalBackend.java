/*
 * Judges file and resource names for path traversal using taint data. A name passes outright when
 * it is null or empty, when tainting is disabled, when it carries no taint data, or when no
 * path-traversal rule is configured. Otherwise the absolute-path rule is applied first and the
 * relative-path rule second, each lexing the name against its own taint sources; the first rule
 * that reports an attack logs the event and decides the result. File names are lexed with the
 * platform separator and resource names always with "/". Any exception during checking is logged
 * at debug level and the name is allowed.
 */
package valvirel.core.file;

import java.io.File;

import valvirel.core.armr.filesystem.PathTraversalRuleStorage;
import valvirel.core.armr.filesystem.PathTraversalRuleWrapper;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.utils.StringUtils;

public class PathTraversalBackend implements PathTraversalProtectionService {
    private static final LogCategory LOG_CATEGORY = LogCategory.IO;

    /**
     * Return value meaning the name is allowed.
     */
    private static final boolean NO_ATTACK = true;

    private static final PathTraversalLexer OS_PATH_TRAVERSAL_LEXER = new PathTraversalLexer(File.separator);
    /**
     * Class-loader resource names use "/" whatever the platform.
     */
    private static final PathTraversalLexer RESOURE_PATH_TRAVERSAL_LEXER = new PathTraversalLexer("/");

    private final TaintInformationService taintInformationService;
    private final FileProtectionService fileProtectionService;

    public PathTraversalBackend(TaintInformationService taintInformationService, FileProtectionService fileProtectionService) {
        this.taintInformationService = taintInformationService;
        this.fileProtectionService = fileProtectionService;
    }

    private boolean isAnyRuleEnabled(PathTraversalRuleStorage pathTraversalRuleStorage) {
        // A null storage and an empty one both count as having no rules.
        return pathTraversalRuleStorage != null && !pathTraversalRuleStorage.isEmpty();
    }

    @Override
    public boolean verifyAndApplyAction(String filename) {
        if (StringUtils.isNullOrEmpty(filename)) {
            return NO_ATTACK;
        }
        return verifyAndApplyAction(filename, OS_PATH_TRAVERSAL_LEXER);
    }

    @Override
    public boolean verifyAndApplyResourceAction(String resource) {
        if (StringUtils.isNullOrEmpty(resource)) {
            return NO_ATTACK;
        }
        return verifyAndApplyAction(resource, RESOURE_PATH_TRAVERSAL_LEXER);
    }

    private boolean verifyAndApplyAction(String name, PathTraversalLexer lexer) {
        if (!taintInformationService.isTaintingEnabled()) {
            return NO_ATTACK;
        }
        TaintData[] filenameTaints = taintInformationService.getTaintData(name);
        if (filenameTaints == null) {
            return NO_ATTACK;
        }
        return verify(name, filenameTaints, lexer);
    }

    /* package */ boolean verify(String path, TaintData[] filenameTaints, PathTraversalLexer lexer) {
        // The rule storage is fetched on every call, so a changed storage is seen by the next
        // check.
        PathTraversalRuleStorage pathTraversalRuleStorage = fileProtectionService.getPathTraversalRuleStorage();
        if (!isAnyRuleEnabled(pathTraversalRuleStorage)) {
            return NO_ATTACK;
        }

        return verify0(path, filenameTaints, pathTraversalRuleStorage, lexer);
    }

    private boolean verify0(String path, TaintData[] filenameTaints, PathTraversalRuleStorage pathTraversalRuleStorage, PathTraversalLexer pathTraversalLexer) {
        try {
            PathTraversalRuleWrapper absoluteRule = pathTraversalRuleStorage.getAbsoluteRule();
            // The absolute rule is tried first; when it flags the path, the relative rule is never
            // consulted.
            if (absoluteRule != null && PathTraversalLexer.isAttack(pathTraversalLexer.lexForAbsolutePath(path, filenameTaints, absoluteRule.getTaintSources()))) {
                absoluteRule.logEvent(path, filenameTaints);
                // The rule's own setting decides whether a detected attack is still allowed.
                return absoluteRule.isAllowedOrDetect();
            }

            PathTraversalRuleWrapper relativeRule = pathTraversalRuleStorage.getRelativeRule();
            if (relativeRule != null && PathTraversalLexer.isAttack(pathTraversalLexer.lexForRelativePath(path, filenameTaints, relativeRule.getTaintSources()))) {
                relativeRule.logEvent(path, filenameTaints);
                return relativeRule.isAllowedOrDetect();
            }
        } catch (Exception e) {
            VMLog.debug(LOG_CATEGORY, e);
            VMLog.debug(LOG_CATEGORY, "[PathTraversalBackend] Unexpected exception. Returning 'NO ATTACK' as fail-safe."); //$NON-NLS-1$
        }

        // Reached when neither rule reports an attack or when checking failed.
        return NO_ATTACK;
    }

}

/*
 * Windows variant that changes only what happens when no rule pattern matches a path. With no
 * patterns added every path is allowed; otherwise a path containing an 8.3 short filename is
 * refused and reported as a very-high-severity engine event. Other unmatched paths are allowed,
 * and matched paths still go to their rule handlers.
 */
package valvirel.core.armr.filesystem;

import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

import valvirel.core.apip.armr.handler.ApipOperationHandlerMaker;
import valvirel.core.armr.ArmrSecurityFeature;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.env.FileSystem;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.engine.EngineEvent;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.utils.WindowsFileSystem;

/**
 * 1. If no rules are defined - allow all
 * 2. If rules are defined but none matches the path, deny access via a Windows 8.3 short filename and generate an event
 *
 * @param <PAYLOAD> type of the checked payload
 */
class WindowsFilesystemRulesWithAPIProtect<PAYLOAD, T extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule> extends FilesystemRulesWithAPIProtect<PAYLOAD, T> {
    private final SystemEventService systemEventService;

    WindowsFilesystemRulesWithAPIProtect(PathPatternReader<T> pathReader,
                                         ApipOperationHandlerMaker<PAYLOAD, T> builder,
                                         PayloadPathExtractor<PAYLOAD> payloadPathExtractor,
                                         TaintOperationHandler.TaintStringExtractor<PAYLOAD> taintStringExtractor,
                                         SystemEventService systemEventService) {
        // The lookup tree is always in Windows mode here, whatever file system the factory was
        // given.
        super(
                pathReader,
                builder,
                payloadPathExtractor,
                taintStringExtractor,
                new FileLookupTree<>(FileSystem.WINDOWS));
        this.systemEventService = systemEventService;
    }

    @Override
    protected boolean checkAccessWhenHandlerNotFound(PAYLOAD payload) {
        // An empty tree means no rule patterns were added, so short names are blocked only once
        // some rule exists.
        if (fileLookupTree.isEmpty()) {
            return true;
        }

        String filePath = payloadPathExtractor.getFilePath(payload);
        // Only unmatched paths reach this point; a path matched by a rule is decided by that
        // rule's handler.
        if (WindowsFileSystem.containsWindowsShortFilename(filePath)) {
            createWindowsShortFileNameEvent(filePath);
            return false;
        }

        return true;
    }



    private void createWindowsShortFileNameEvent(String path) {
        String desc = "on Windows access to files using the automatically generated 8.3 filename is NOT allowed, attempt was made using " + path;
        EngineEvent e = new EngineEvent(CefEventType.EXECUTE_RULE, CefSeverity.VERY_HIGH);
        // The event is labelled with the FILESYSTEM_READ feature and the PROTECT action, matching
        // the false returned by the caller.
        e.addExtension("securityFeature", ArmrSecurityFeature.FILESYSTEM_READ.getCefSecurityFeatureLabel());
        e.addExtension("path", path);
        e.addExtension("act", ArmrActionType.PROTECT.getName().toString());
        e.addExtension("msg", desc);
        systemEventService.processEngineEvent(e);
    }
}

/*
 * Carries out a matched rule's action on the current request's response. An attribute action that
 * targets the HTTP response with NEW_RESPONSE sends an error status, and any other kind of action
 * closes the response output. Errors are logged or sent to the self-test instead of being thrown.
 */
package valvirel.core.servlet;

import renlera.api.ArmrNamedValue;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrObjectIterator;
import renlera.java.ArmrPrimitives;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import valvirel.core.accessors.ServletResponseAccessor;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

final class ServletSecurityController {
    private final ServletResponseAccessor servletResponseAccess;
    
    ServletSecurityController(ServletResponseAccessor servletResponse) {
        this.servletResponseAccess = servletResponse;
    }

    /**
     * Does nothing without a current response or rule. An attribute action with any other target
     * or attribute also does nothing.
     */
    void applyAction(ThreadEvent event, ArmrActionableRule rule) {
        final Object response = ServletServiceEvent.getCurrentServletResponse(event);
        
        if (response == null)
            return;
        if (rule != null) {
            try {
                if (rule.getAction() instanceof ArmrActionWithAttribute) {
                    final ArmrActionWithAttribute action =
                            (ArmrActionWithAttribute)rule.getAction();
                    if (action.getTarget() == ArmrActionTarget.HTTP_RESPONSE) {
                        final ArmrActionAttribute attr = action.getAttribute();
                        if (attr == ArmrActionAttribute.NEW_RESPONSE) {
                            sendHttpError(
                                    response,
                                    action,
                                    "Access denied to the resource");
                        }
                    }
                } else {
                    disconnect(response);
                }
            } catch (IOException e) {
                VMLog.info(LogCategory.HTTP, e);
            } catch (IllegalStateException e) {
                VMLog.warn(LogCategory.HTTP, e);
            } catch (Throwable t) {
                BuiltInSelfTest.SERVLET.failIfEnabled(t);
            }
        }
    }

    /**
     * Tries the output stream first. Under the Servlet API, getOutputStream throws
     * IllegalStateException once the writer has been taken, so the writer is closed instead. An
     * IOException from the stream is ignored.
     */
    private void disconnect(Object response) throws IOException {
        try {
            OutputStream os = servletResponseAccess.getOutputStream(response);
            os.close();
        } catch (IOException e) { 
        } catch (IllegalStateException e) {
            Writer w = (Writer) servletResponseAccess.getWriter(response);
            w.close();
        }
    }
    
    private void sendHttpError(Object response, ArmrActionWithAttribute action,
            String errorMsg) throws IOException {
        // Uses only the first entry whose name equals the code key. A value that is not an int
        // throws into the Throwable catch in applyAction. If there is no code key, no error is
        // sent.
        ArmrObjectIterator iter = action.getConfigMap().getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(iter.hasNext())) {
            final ArmrNamedValue pair = (ArmrNamedValue) iter.next();
            if (ArmrGeneralConstants.CODE_KEY.toString().equals(pair.getName().toString())) {
                final int code = Integer.parseInt(pair.getArmrObject().toString());
                servletResponseAccess.sendError(response, code, errorMsg);
                break;
            }
        }
    }
}

/*
 * Retries controller registration on a background daemon. Each run calls registerWithController
 * and shuts the daemon down after the first success. A failure is only logged at debug level, so
 * the next scheduled run tries again. The outer catch of Throwable keeps any unexpected error from
 * escaping the scheduled run.
 */
package oceanic.portal;

import oceanic.logger.Logger;

class ControllerInitializerJob implements Runnable {

    private final Logger logger;
    private final ControllerInitializer controllerInitializer;
    private final ControllerDaemon daemon;

    ControllerInitializerJob(Logger logger, ControllerInitializer controllerInitializer, PollInterval pollInterval) {
        this.logger = logger;
        this.controllerInitializer = controllerInitializer;
        // The poll interval sets both the first delay and the gap between attempts.
        daemon = new ConstantPollIntervalDaemon(pollInterval);
    }

    void runAsDaemon() {
        daemon.start(this);
    }

    @Override
    public void run() {
        try {
            ControllerException controllerUnavailableException = null;
            try {
                controllerInitializer.registerWithController();
            } catch (ControllerException controllerException) {
                controllerUnavailableException = controllerException;
                logger.debugStackTrace(controllerException);
            }
            if (controllerUnavailableException == null) {
                // registration succeeded, stop retrying
                daemon.shutdown();
            }
        } catch (Throwable t) {
            logger.debugStackTrace(t);
        }
    }
}

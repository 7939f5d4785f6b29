/*
 * Records the process working directory when the object is created, plus the main arguments joined
 * with single spaces. Together they identify the running application in the registration request.
 */
package oceanic.portal;

import oceanic.utils.StringUtils;

public class ApplicationFingerprint {

    /* ----- INSTANCE MEMBERS ----- */
    private String applicationPath = System.getProperty("user.dir");
    private String applicationArgs;

    ApplicationFingerprint(String[] mainArgs) {
        // A null array is replaced by an empty one, so join never receives null.
        applicationArgs = StringUtils.join(mainArgs == null ? new String[0] : mainArgs, " ");
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    public String getApplicationArgs() {
        return applicationArgs;
    }

    @Override
    public String toString() {
        return "applicationPath : " + applicationPath +
                ", applicationArgs : " + applicationArgs;
    }
}

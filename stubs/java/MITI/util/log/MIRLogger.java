// Stand-in for the host program's logger: every message goes to standard error with its level.
package MITI.util.log;

public class MIRLogger {
    private static final MIRLogger LOGGER = new MIRLogger();

    public static MIRLogger getLogger() {
        return LOGGER;
    }

    public void log(String level, String message, Throwable throwable) {
        System.err.println(level + ": " + message + (throwable == null ? "" : " (" + throwable + ")"));
    }
}

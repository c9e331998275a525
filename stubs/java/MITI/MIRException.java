// Stand-in for the host program's checked exception of the bridges.
package MITI;

public class MIRException extends Exception {
    public MIRException(String message) {
        super(message);
    }

    public MIRException(String message, Throwable cause) {
        super(message, cause);
    }

    public MIRException(Throwable cause) {
        super(cause);
    }
}

// Stand-in for the host platform.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    /** The message is the code's message, formatted with the arguments where given. */
    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
    }

    private static String format(ErrorCode code, Object... args) {
        String msg = code == null ? null : code.getMessage();
        return msg != null && args != null && args.length > 0 ? String.format(msg, args) : msg;
    }

    public ErrorCode getErrorCode() { return errorCode; }
}

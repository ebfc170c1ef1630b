// Stand-in for the host platform.
package kd.bos.exception;

public class BosErrorCode {
    /** Its message is the text given to the exception. */
    public static final ErrorCode paramError = new ErrorCode("paramError", "%s");
}

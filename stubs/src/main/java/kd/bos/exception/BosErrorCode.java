// Stand-in for the host platform (kd.bos): error codes of the host itself.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode metaNotFound = new ErrorCode("bos.metaNotFound", "{0}");
    public static final ErrorCode bOS = new ErrorCode("bos.error", "{0}");

    private BosErrorCode() {
    }
}

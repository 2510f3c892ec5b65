package kd.fi.ap.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * Builds the error codes of the payables app.
 */
public class ErrorCodeUtils {

    public static ErrorCode create(String code, String message) {
        return new ErrorCode(code, message);
    }
}

// Stand-in for the shared AR/AP library (kd.fi.arapcommon): error reported by the invoice cloud (a refused or
// failed query).
package kd.fi.arapcommon.business.piaozone.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class PZAuthException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public PZAuthException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}

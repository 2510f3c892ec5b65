package kd.fi.ap.business.tolerance;

/**
 * 容差检查（CORE）: the tolerance check of a value difference against the core bill's row (e.g. the purchase order row),
 * created by ToleranceCheckFactory for the mark "CORE" with the VoTest to check.
 */
public class ToleranceCheckCORE implements IToleranceCheckService {

    private final VoTest voTest;

    public ToleranceCheckCORE(VoTest voTest) {
        this.voTest = voTest;
    }
}

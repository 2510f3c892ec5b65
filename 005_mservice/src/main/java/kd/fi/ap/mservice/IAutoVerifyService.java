package kd.fi.ap.mservice;

/**
 * 自动核销服务
 */
public interface IAutoVerifyService {

    /**
     * 反核销: undoes the verify records of the bills.
     *
     * @param billIds           ids of the bills
     * @param includeWrittenOff whether write-off verify records (and records already written off)
     *                          are undone too
     */
    void unAutoVerify(Object[] billIds, boolean includeWrittenOff);
}

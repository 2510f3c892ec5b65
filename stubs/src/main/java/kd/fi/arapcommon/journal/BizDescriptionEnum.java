// Stand-in for the shared AR/AP library (kd.fi.arapcommon): what a journal row records (a payable, a payment,
// a paid bill).
package kd.fi.arapcommon.journal;

public enum BizDescriptionEnum {
    fin,
    pay,
    paid,
    busi
}

// Stand-in for the shared AR/AP library (kd.fi.arapcommon): a customised execution-control service run by ExecCtrlHelper.
package kd.fi.arapcommon.excecontrol;

public interface IExecCtrlService<V> {

    <T> T execute(Object... param);
}

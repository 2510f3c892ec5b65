// Stand-in for the host platform's finance extension (kd.bos.ext.fi): the thread pools of finance tasks.
package kd.bos.ext.fi.thread;

public enum TaskType {
    FI_AP_INIT_ASSTDETAIL, FI_SCHEMESETTLE_POOL_TASK
}

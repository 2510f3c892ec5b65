// Stand-in for the host platform (kd.bos): base of upgrade steps that move permission items.
package kd.bos.permission.servicehelper;

public abstract class PermUpgradeService {
}

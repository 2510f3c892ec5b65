// Stand-in for the host platform (kd.bos): before a push groups its source rows into target bills.
package kd.bos.entity.botp.plugin.args;

public class BeforeBuildGroupModeEventArgs {
}

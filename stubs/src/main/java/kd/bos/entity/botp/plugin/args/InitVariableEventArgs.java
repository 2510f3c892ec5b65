// Stand-in for the host platform (kd.bos): start of a push; gives the push arguments.
package kd.bos.entity.botp.plugin.args;

public class InitVariableEventArgs {

    private final Object convertArgs;

    public InitVariableEventArgs(Object convertArgs) {
        this.convertArgs = convertArgs;
    }

    /** The push arguments (a PushArgs for a push). */
    public Object getConvertArgs() {
        return convertArgs;
    }
}

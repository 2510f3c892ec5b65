// Stand-in for the host platform (kd.bos): names of runtime metadata kinds (used to build lock group ids).
package kd.bos.entity;

public final class RuntimeMetaType {

    public static final String NetCtrlOperate = "NetCtrlOperate";

    private RuntimeMetaType() {
    }
}

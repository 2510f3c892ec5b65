// Stand-in for the host platform (kd.bos): how a conversion was started: pushed from the source or drawn
// from the target.
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push, Draw
}

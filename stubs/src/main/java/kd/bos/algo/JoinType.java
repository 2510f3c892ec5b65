// Stand-in for the host platform (kd.bos): the kinds of data set join.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}

// Stand-in for the host platform (kd.bos): compare kinds of a sharding hint.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq, in, between
}

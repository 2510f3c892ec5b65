// Stand-in for the host platform (kd.bos): a row test written in code, for DataSet.filter.
package kd.bos.algo;

public interface FilterFunction {

    boolean test(Row row);
}

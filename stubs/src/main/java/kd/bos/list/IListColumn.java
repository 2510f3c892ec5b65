// Stand-in for the host platform (kd.bos): a column of a bill list.
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();
}

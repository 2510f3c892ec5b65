// Stand-in for the host platform (kd.bos): a column of a bill list, by field key.
package kd.bos.list;

public class ListColumn implements IListColumn {

    private String listFieldKey;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }
}

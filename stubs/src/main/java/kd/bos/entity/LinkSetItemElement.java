// Stand-in for the host platform (kd.bos): one link table of an entity's link set.
package kd.bos.entity;

public class LinkSetItemElement {

    private final String tableName;

    public LinkSetItemElement(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}

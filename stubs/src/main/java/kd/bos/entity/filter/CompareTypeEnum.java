// Stand-in for the host platform (kd.bos): compare types of filter rows that have a name in the code.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    ISNULL("isnull"), ISNOTNULL("isnotnull");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

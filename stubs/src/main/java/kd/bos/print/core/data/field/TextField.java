// Stand-in for the host platform (kd.bos): a text value of a print data row.
package kd.bos.print.core.data.field;

public class TextField extends Field {

    private final String value;

    public TextField(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

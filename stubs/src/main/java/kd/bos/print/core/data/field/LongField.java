// Stand-in for the host platform (kd.bos): a whole-number value of a print data row.
package kd.bos.print.core.data.field;

public class LongField extends Field {

    private final Long value;

    public LongField(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}

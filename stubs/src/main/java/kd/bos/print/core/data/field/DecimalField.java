// Stand-in for the host platform (kd.bos): a decimal value of a print data row with its currency sign and scale.
package kd.bos.print.core.data.field;

import java.math.BigDecimal;

public class DecimalField extends Field {

    private final BigDecimal value;
    private String code;
    private String symbol;
    private int scale = -1;

    public DecimalField(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}

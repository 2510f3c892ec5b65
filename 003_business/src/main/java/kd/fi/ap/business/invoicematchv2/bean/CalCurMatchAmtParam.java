/*
 * Holds the inputs for working out the current match amount of one entry: quantity, price, actual
 * price, discount mode, rate and amount, tax rate, and amount and price precision. One constructor
 * reads a dataset Row together with the list of columns it holds, giving absent columns zero or
 * the text "NULL". The other reads one row of a form data model, whose field names end in a
 * suffix, and takes both precisions from the row's currency. The no-argument constructor leaves
 * every value to the setters.
 */
package kd.fi.ap.business.invoicematchv2.bean;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class CalCurMatchAmtParam {

    // 单价精度
    private int pricePrecision = 4;
    /**
     * The price precision stays 4 unless the data model constructor or the setter changes it.
     */
    public int getPricePrecision() {
        return pricePrecision;
    }

    public void setPricePrecision(int pricePrecision) {
        this.pricePrecision = pricePrecision;
    }


    /***
     * 对象字段
     */

    /**
     * 本次匹配数量
     */
    private BigDecimal curMatchQty;

    /***
     * 单价
     */
    private BigDecimal price;

    /***
     * 实际单价
     */
    private BigDecimal actPrice;

    private String discountMode;

    private BigDecimal discountRate;

    private BigDecimal discountAmt;

    // 金额精度，默认为2
    private int precision = 2;

    // 税率
    private BigDecimal taxRate;

    /**
     * Both precisions keep their defaults of 2 and 4, and every BigDecimal field starts null.
     */
    public CalCurMatchAmtParam() {

    }

    /**
     * This constructor never sets the tax rate, so getTaxRate returns null for objects built from
     * a Row.
     */
    public CalCurMatchAmtParam(Row row, List<String> fieldNames) {
        // The contains check on a List scans the names, and the names must be lowercase to match.
        if(fieldNames.contains("price")) {
            this.price = row.getBigDecimal("price");
        }else {
            this.price = BigDecimal.ZERO;
        }
        if(fieldNames.contains("actprice")) {
            this.actPrice = row.getBigDecimal("actprice");
        }else {
            this.actPrice = BigDecimal.ZERO;
        }
        if(fieldNames.contains("curmatchqty")) {
            this.curMatchQty = row.getBigDecimal("curmatchqty");
        }else {
            this.curMatchQty = BigDecimal.ZERO;
        }
        if(fieldNames.contains("discountmode")) {
            this.discountMode = row.getString("discountmode");
        }else {
            // An absent discount mode becomes the four-letter string "NULL", not a null reference.
            this.discountMode = "NULL";
        }
        if(fieldNames.contains("discountrate")) {
            this.discountRate = row.getBigDecimal("discountrate");
        }else {
            this.discountRate = BigDecimal.ZERO;
        }
        if(fieldNames.contains("discountamt")) {
            this.discountAmt = row.getBigDecimal("discountamt");
        }else {
            this.discountAmt = BigDecimal.ZERO;
        }
        // A Row carries no currency, so the amount precision is fixed at 2 and the price precision
        // keeps its default of 4.
        this.precision = 2;

    }

    /**
     * Each field name is the base name, an underscore and the suffix; for example, the suffix "i"
     * reads price_i and currency_i.
     */
    public CalCurMatchAmtParam(IDataModel model, int rowIndex, String suffix) {
        this.price = (BigDecimal) model.getValue("price_" + suffix, rowIndex);
        this.actPrice = (BigDecimal) model.getValue("actprice_" + suffix, rowIndex);
        // A percentage is turned into an exact fraction; for example, 13 becomes 0.13. A null
        // tax rate throws NullPointerException.
        this.taxRate = ((BigDecimal) model.getValue("taxrate_" + suffix, rowIndex)).divide(BigDecimal.valueOf(100));
        this.discountMode = (String) model.getValue("discountmode_" + suffix, rowIndex);
        this.discountRate = (BigDecimal) model.getValue("discountrate_" + suffix, rowIndex);
        this.discountAmt = (BigDecimal) model.getValue("discountamt_" + suffix, rowIndex);

        // When the row has no currency, the precisions fall back to 2 for amounts and 4 for
        // prices.
        final DynamicObject currency = (DynamicObject)model.getValue("currency_" + suffix, rowIndex);
        if (currency != null) {
            this.precision = currency.getInt("amtprecision");
            this.pricePrecision = currency.getInt("priceprecision");
        } else {
            this.precision = 2;
            this.pricePrecision = 4;
        }
        // The quantity always starts at zero here and has to be set afterwards with
        // setCurMatchQty.
        this.curMatchQty = BigDecimal.ZERO;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public BigDecimal getCurMatchQty() {
        return curMatchQty;
    }

    public void setCurMatchQty(BigDecimal curMatchQty) {
        this.curMatchQty = curMatchQty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getActPrice() {
        return actPrice;
    }

    public void setActPrice(BigDecimal actPrice) {
        this.actPrice = actPrice;
    }

    public String getDiscountMode() {
        return discountMode;
    }

    public void setDiscountMode(String discountMode) {
        this.discountMode = discountMode;
    }

    public BigDecimal getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(BigDecimal discountRate) {
        this.discountRate = discountRate;
    }

    public BigDecimal getDiscountAmt() {
        return discountAmt;
    }

    public void setDiscountAmt(BigDecimal discountAmt) {
        this.discountAmt = discountAmt;
    }

}

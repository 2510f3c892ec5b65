// Stand-in for the shared AR/AP library (kd.fi.arapcommon): field names of the finance payable (ap_finapbill).
package kd.fi.arapcommon.model;

public class FinApBillModel extends BillModel {

    public String HEAD_AMOUNT = "amount";
    public String HEAD_TAX = "tax";
    public String HEAD_PRICETAXTOTAL = "pricetaxtotal";
    public String HEAD_LOCALAMT = "amountbase";
    public String HEAD_TAXLOCALAMT = "taxlocamt";
    public String HEAD_PRICETAXTOTALLOC = "pricetaxtotalbase";
    public String HEAD_ADJUSTAMOUNT = "adjustamount";
    public String HEAD_ADJUSTLOCALAMT = "adjustlocalamt";
    public String HEAD_ISFX = "isfx";
    public String HEAD_ISFXLOCAL = "isfxlocal";
    public String HEAD_ISFXPRICETAXTOTAL = "isfxpricetaxtotal";
    public String HEAD_UNINVOICEDAMT = "uninvoicedamt";
    public String HEAD_UNSETTLEAMOUNT = "unsettleamount";
    public String HEAD_UNSETTLELOCALAMT = "unsettleamountbase";
    public String HEAD_UNVERIFYAMOUNT = "unverifyamount";
    public String E_ADJUSTAMOUNT = "e_adjustamount";
    public String E_ADJUSTLOCALAMT = "e_adjustlocalamt";
    public String E_BASEUNIT = "e_baseunit";
    public String E_BASEUNITQTY = "e_baseunitqty";
    public String E_INVOICEDAMT = "e_invoicedamt";
    public String E_SETTLEDLOCALAMT = "settledamtbase";
    public String E_UNINVOICEDAMT = "e_uninvoicedamt";
    public String E_UNITCOEFFICIENT = "e_unitconvertrate";
    public String E_UNLOCKAMT = "unlockamt";
    public String E_UNSETTLEAMT = "unsettleamt";
    public String E_UNSETTLELOCALAMT = "unsettleamtbase";
    public String E_UNVERIFYAMT = "e_unverifyamount";
    public String E_UNVERIFYQTY = "unverifyquantity";

    public FinApBillModel() {
        ENTITY = "ap_finapbill";
        ENTRY = "detailentry";
    }
}

// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the field names of one kind of AR/AP bill, so shared code can read and write any of them.
package kd.fi.arapcommon.model;

public class BillModel {

    public String ENTITY = "";
    public String ENTRY = "entry";
    public String HEAD_CURRENCY = "currency";
    public String HEAD_ISINCLUDETAX = "isincludetax";
    public String HEAD_EXCHANGERATE = "exchangerate";
    public String HEAD_QUOTATION = "quotation";
    public String HEAD_BASECURRENCY = "basecurrency";
    public String E_QUANTITY = "quantity";
    public String E_PRICE = "price";
    public String E_PRICETAX = "pricetax";
    public String E_ACTPRICE = "actprice";
    public String E_ACTPRICETAX = "actpricetax";
    public String E_TAXRATE = "taxrate";
    public String E_DISCOUNTMODE = "discountmode";
    public String E_DISCOUNTRATE = "discountrate";
    public String E_DISCOUNTAMOUNT = "discountamount";
    public String E_AMOUNT = "e_amount";
    public String E_TAX = "e_tax";
    public String E_PRICETAXTOTAL = "e_pricetaxtotal";
    public String E_LOCALAMT = "e_amountbase";
    public String E_TAXLOCALAMT = "e_taxlocalamt";
    public String E_PRICETAXTOTALLOC = "e_pricetaxtotalbase";
    public String E_ISPRESENT = "ispresent";
}

// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the field-name model of a bill kind.
package kd.fi.arapcommon.model;

public class BillModelFactory {

    public static BillModel getModel(String entity) {
        if ("ap_finapbill".equals(entity)) {
            return new FinApBillModel();
        }
        BillModel model = new BillModel();
        model.ENTITY = entity;
        if ("ap_busbill".equals(entity)) {
            model.E_QUANTITY = "e_quantity";
            model.E_PRICE = "e_unitprice";
            model.E_PRICETAX = "e_taxunitprice";
            model.E_ACTPRICE = "e_actunitprice";
            model.E_ACTPRICETAX = "e_acttaxunitprice";
            model.E_TAXRATE = "e_taxrate";
            model.E_DISCOUNTMODE = "e_discountmode";
            model.E_DISCOUNTRATE = "e_discountrate";
            model.E_DISCOUNTAMOUNT = "e_discountamount";
            model.E_ISPRESENT = "e_ispresent";
        } else if ("ap_invoice".equals(entity)) {
            model.E_DISCOUNTAMOUNT = "discountamt";
        }
        return model;
    }
}

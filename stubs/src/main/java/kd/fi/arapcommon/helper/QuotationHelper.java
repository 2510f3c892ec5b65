// Stand-in for the shared AR/AP library (kd.fi.arapcommon): on import, takes the bill's exchange rate and quotation from its rate table.
package kd.fi.arapcommon.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class QuotationHelper {

    /** Sets exchangerate and quotation ("1" indirect, "0" direct) from the rate of currency to base currency on the rate date. */
    public void getExchangeRate4Import(IDataModel model) {
        DynamicObject table = (DynamicObject) model.getValue("exratetable");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject base = (DynamicObject) model.getValue("basecurrency");
        if (table == null || currency == null || base == null) {
            return;
        }
        Date date = (Date) model.getValue("exratedate");
        if (date == null) {
            date = (Date) model.getValue("bizdate");
        }
        Map<String, Object> rate = BaseDataHelper.getExchangeRateMap(table.getLong("id"), currency.getLong("id"), base.getLong("id"),
                date == null ? new Date() : date);
        if (rate == null) {
            return;
        }
        model.setValue("quotation", Boolean.TRUE.equals(rate.get("quoteType")) ? "1" : "0");
        model.setValue("exchangerate", rate.get("exchangeRate"));
    }
}

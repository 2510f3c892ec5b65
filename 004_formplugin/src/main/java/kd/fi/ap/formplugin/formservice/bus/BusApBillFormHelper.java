/*
 * Fills the currency, exchange-rate and date defaults of a new payable from the AP initialisation
 * data. The one static method reads one page-cache flag and otherwise only reads and writes the
 * model.
 */
package kd.fi.ap.formplugin.formservice.bus;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.fi.arapcommon.helper.InitHelper;

/**
 * 暂估应付单界面帮助类
 */
public class BusApBillFormHelper {

    private BusApBillFormHelper() {
    }

    /**
     * 按应付初始化信息设置新单的默认值：本位币总是取初始化本位币；结算币别、汇率、汇率表为空时取默认值；
     * 非 Web API 时业务日期只向后移到当前期间日期（没有当前日期取启用日期），到期日为空时随之设置。
     */
    public static void createByInit(IDataModel model, IPageCache pageCache, InitHelper init) {
        DynamicObject cur = init.getStandardCurrency();
        if (ObjectUtils.isEmpty(model.getValue("currency"))) {
            model.setValue("currency", cur.getPkValue());
        }
        // Unlike the fields around it, the base currency is overwritten even when it already holds
        // a value.
        model.setValue("basecurrency", cur.getPkValue());
        Object exchangeRate = model.getValue("exchangerate");
        // A stored rate of zero counts as missing and becomes 1, the same as an empty one.
        if (ObjectUtils.isEmpty(exchangeRate) || BigDecimal.ZERO.compareTo((BigDecimal) exchangeRate) == 0) {
            model.setValue("exchangerate", BigDecimal.ONE);
        }
        if (ObjectUtils.isEmpty(model.getValue("exratetable")) && init.getExrateTable() != null) {
            model.setValue("exratetable", init.getExrateTable().getPkValue());
        }
        // Web API calls keep the dates they supply; only the currency fields above are defaulted
        // for them.
        if ("true".equals(pageCache.get("isWebApi"))) {
            return;
        }
        Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate()) ? init.getStartDate() : init.getCurrentDate();
        Date bizDate = (Date) model.getValue("bizdate");
        // Dates only move forward. A business date of the 5th with a current date of the 1st of a
        // later month is moved, and an empty due date gets the same date. A business date after
        // the current date stays, and its due date is not touched.
        if (currentDate != null && (bizDate == null || currentDate.after(bizDate))) {
            model.setValue("bizdate", currentDate);
            if (ObjectUtils.isEmpty(model.getValue("duedate"))) {
                model.setValue("duedate", currentDate);
            }
        }
    }
}

// Stand-in for the host platform's finance extension (kd.bos.ext.fi): the initial setup of AR/AP orgs
// (entity ap_init / ar_init: org, standardcurrency, exratetable, startdate, currentdate, isfinishinit) as
// pushes and init forms use it.
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class InitServiceHelper {

    static final String SELECT = "id,org,standardcurrency,exratetable,startdate,currentdate,isfinishinit";

    static String initEntity(boolean isAr) {
        return isAr ? "ar_init" : "ap_init";
    }

    /** The initial setup of each org, by org id; orgs without one are left out. */
    public static Map<Long, DynamicObject> loadInitInfos(Collection<Long> orgIds, boolean isAr) {
        Map<Long, DynamicObject> inits = new HashMap<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return inits;
        }
        for (DynamicObject init : BusinessDataServiceHelper.load(initEntity(isAr), SELECT,
                new QFilter[]{new QFilter("org", "in", new ArrayList<>(orgIds))})) {
            DynamicObject org = init.getDynamicObject("org");
            if (org != null) {
                inits.put(Long.valueOf(String.valueOf(org.getPkValue())), init);
            }
        }
        return inits;
    }

    /** Refuses an org that has no complete initial setup. */
    public static void checkOrgInit(DynamicObject org, Map<Long, DynamicObject> orgInitMap, boolean isAr) {
        DynamicObject init = orgInitMap == null ? null : orgInitMap.get(Long.valueOf(String.valueOf(org.getPkValue())));
        String name = org.getString("name");
        if (init == null) {
            throw new KDBizException(String.format("%s has no initial setup; set it up first.", name));
        }
        if (init.getDate("startdate") == null || init.getDynamicObject("standardcurrency") == null) {
            throw new KDBizException(String.format("The initial setup of %s lacks its start date or base currency.", name));
        }
    }

    /**
     * A bill may not be dated before its org's start date: a business date that is empty or earlier is set to
     * the start date (the rule's own mapping of the date is kept when it is not earlier).
     */
    public static void setBizDate(DynamicObject bill, DynamicObject init, ConvertRuleElement rule) {
        if (init == null) {
            return;
        }
        Date startDate = init.getDate("startdate");
        Date bizDate = bill.getDate("bizdate");
        if (startDate != null && (bizDate == null || bizDate.before(startDate))) {
            bill.set("bizdate", startDate);
        }
    }

    /**
     * Sets the base currency and rate table of the org on the bill; unless the rule maps the exchange rate,
     * a bill in the base currency gets the rate 1.
     */
    public static void setInitValue(DynamicObject bill, DynamicObject init, boolean isSettingForExchange) {
        if (init == null) {
            return;
        }
        DynamicObject baseCurrency = init.getDynamicObject("standardcurrency");
        if (has(bill, "basecurrency")) {
            bill.set("basecurrency", baseCurrency);
        }
        if (has(bill, "exratetable")) {
            bill.set("exratetable", init.getDynamicObject("exratetable"));
        }
        DynamicObject currency = has(bill, "currency") ? bill.getDynamicObject("currency") : null;
        if (!isSettingForExchange && has(bill, "exchangerate") && currency != null && baseCurrency != null
                && String.valueOf(currency.getPkValue()).equals(String.valueOf(baseCurrency.getPkValue()))) {
            bill.set("exchangerate", BigDecimal.ONE);
        }
    }

    /** How many bills an init close or reopen handles at a time (system property fi.init.batchcount, else 1000). */
    public static int getInitBatchHandleCount() {
        return Integer.getInteger("fi.init.batchcount", 1000);
    }

    /**
     * Shows the reconciliation of an org's initial setup: the number and total of its initial bills (isperiod)
     * by bill type. The setup is the one given, else the one the view shows.
     */
    public static void reconciliation(boolean isAr, IFormView view, Object initId) {
        Object pk = initId != null ? initId : view.getModel().getDataEntity().getPkValue();
        DynamicObject init = BusinessDataServiceHelper.loadSingle(pk, initEntity(isAr));
        if (init == null || init.getDynamicObject("org") == null) {
            view.showErrorNotification("No initial setup to reconcile.");
            return;
        }
        Object orgId = init.getDynamicObject("org").getPkValue();
        String[] bills = isAr ? new String[]{"ar_finarbill", "ar_busbill"} : new String[]{"ap_finapbill", "ap_busbill"};
        StringBuilder text = new StringBuilder();
        for (String bill : bills) {
            DynamicObjectCollection rows = QueryServiceHelper.query(bill, "id,pricetaxtotal",
                    new QFilter[]{new QFilter("org", "=", orgId), new QFilter("isperiod", "=", Boolean.TRUE)});
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                total = total.add(row.getBigDecimal("pricetaxtotal"));
            }
            if (text.length() > 0) {
                text.append("; ");
            }
            text.append(bill).append(": ").append(rows.size()).append(" bills, total ").append(total.toPlainString());
        }
        view.showSuccessNotification(text.toString());
    }

    static boolean has(DynamicObject object, String field) {
        return object.getDataEntityType().getProperties().get(field) != null;
    }
}

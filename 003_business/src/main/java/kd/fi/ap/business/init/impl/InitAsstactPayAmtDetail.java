/*
 * Queries the opening bills of the given entity for one organisation and adds their price-tax
 * totals into a map keyed by contact type, contact and currency. It then turns each key into an
 * entry whose amount pair carries the sum as either the finance or the business amount. The
 * LinkedHashMap keeps first-seen order, so entries come out in the order their keys first appear
 * in the query result.
 */
package kd.fi.ap.business.init.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.init.info.InitAmtPair;
import kd.fi.arapcommon.init.IInitAsstactDetail;
import kd.fi.arapcommon.init.info.InitEntryInfo;
import kd.fi.arapcommon.init.info.MergeKey;

/**
 * 期初应付金额明细: sums the price-tax totals of the opening bills (isperiod) of one payable entity
 * (ap_finapbill gives the invoice amount, ap_busbill the business amount) of an organisation, per
 * contact type, contact and currency.
 */
public class InitAsstactPayAmtDetail implements IInitAsstactDetail {

    private final String entityName;

    private final long orgPk;

    public InitAsstactPayAmtDetail(String entityName, long orgPk) {
        this.entityName = entityName;
        this.orgPk = orgPk;
    }

    @Override
    public List<InitEntryInfo> getAsstDetail() {
        QFilter filter = new QFilter("org", "=", orgPk);
        filter.and(new QFilter("isperiod", "=", Boolean.TRUE));
        DynamicObjectCollection bills = QueryServiceHelper.query(entityName,
                "id, asstacttype, asstact, currency, pricetaxtotal", new QFilter[]{filter});
        Map<MergeKey, BigDecimal> amtMap = new LinkedHashMap<>(8);
        for (DynamicObject bill : bills) {
            MergeKey key = new MergeKey(bill.getString("asstacttype"), bill.getLong("asstact"), bill.getLong("currency"));
            BigDecimal amt = bill.getBigDecimal("pricetaxtotal");
            BigDecimal sum = amtMap.get(key);
            // The first bill of a key stores its own amount and later bills add to it, so 100 then
            // 50 under one key gives 150.
            amtMap.put(key, sum == null ? amt : sum.add(amt));
        }
        // Any entity name other than ap_finapbill puts the sum into the business amount, leaving
        // the pair's finance amount unset.
        boolean isFin = "ap_finapbill".equals(entityName);
        List<InitEntryInfo> result = new ArrayList<>(amtMap.size());
        for (Map.Entry<MergeKey, BigDecimal> entry : amtMap.entrySet()) {
            InitAmtPair pair = new InitAmtPair();
            if (isFin) {
                pair.setFinAmt(entry.getValue());
            } else {
                pair.setBizAmt(entry.getValue());
            }
            result.add(new InitEntryInfo(entry.getKey(), pair));
        }
        return result;
    }
}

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
 * 期初付款金额明细: sums the actually paid amounts of the paid bills (ap_paidbill) of an
 * organisation per payee type, payee and currency. Paid bills are all opening bills, so no
 * isperiod condition applies (the initial balance screen lists them the same way).
 */
public class InitAsstactPaidAmtDetail implements IInitAsstactDetail {

    private final long orgPk;

    public InitAsstactPaidAmtDetail(long orgPk) {
        this.orgPk = orgPk;
    }

    @Override
    public List<InitEntryInfo> getAsstDetail() {
        QFilter filter = new QFilter("org", "=", orgPk);
        DynamicObjectCollection bills = QueryServiceHelper.query("ap_paidbill",
                "id, payeetype, payee, currency, actpayamt", new QFilter[]{filter});
        Map<MergeKey, BigDecimal> amtMap = new LinkedHashMap<>(8);
        for (DynamicObject bill : bills) {
            MergeKey key = new MergeKey(bill.getString("payeetype"), bill.getLong("payee"), bill.getLong("currency"));
            BigDecimal amt = bill.getBigDecimal("actpayamt");
            BigDecimal sum = amtMap.get(key);
            amtMap.put(key, sum == null ? amt : sum.add(amt));
        }
        List<InitEntryInfo> result = new ArrayList<>(amtMap.size());
        for (Map.Entry<MergeKey, BigDecimal> entry : amtMap.entrySet()) {
            InitAmtPair pair = new InitAmtPair();
            pair.setPaidAmt(entry.getValue());
            result.add(new InitEntryInfo(entry.getKey(), pair));
        }
        return result;
    }
}

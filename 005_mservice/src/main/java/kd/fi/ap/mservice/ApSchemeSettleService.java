package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.ISchemeSettleService;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 按结算方案结算: runs a settle scheme (ap_settlescheme). For every organisation of the scheme
 * (orgentry) the rules (ruleentry) run in their order; each rule loads the open bills of its
 * relation (main side and assistant side, narrowed by the rule's filters), sorts them by the
 * rule's date fields (timeorder "1" or "desc" newest first, otherwise oldest first) and settles
 * them, partner by partner and currency by currency, through the settle service of the relation.
 * Relations whose bills are not payables or payments of this app are skipped.
 */
public class ApSchemeSettleService implements ISchemeSettleService {

    private static final Log logger = LogFactory.getLog(ApSchemeSettleService.class);

    public static final String FINAPBILL = "ap_finapbill";
    public static final String PAYBILL = "cas_paybill";
    public static final String PAIDBILL = "ap_paidbill";

    @Override
    public void schemeSettle(DynamicObject scheme) {
        DynamicObjectCollection orgEntry = scheme.getDynamicObjectCollection("orgentry");
        DynamicObjectCollection ruleEntry = scheme.getDynamicObjectCollection("ruleentry");
        for (DynamicObject orgRow : orgEntry) {
            long orgId = orgRow.getLong("org.id");
            if (orgId == 0L) {
                continue;
            }
            for (DynamicObject rule : ruleEntry) {
                settleByRule(orgId, rule);
            }
        }
    }

    private void settleByRule(long orgId, DynamicObject rule) {
        String relation = rule.getString("settlerelation");
        DynamicObject[] mains;
        DynamicObject[] assts;
        if (SettleRelationEnum.APPAYSETTLE.getValue().equals(relation)) {
            mains = loadFinApBills(orgId, rule, "mainfilter_tag", null);
            assts = loadPayBills(orgId, rule, null);
        } else if (SettleRelationEnum.APSELF.getValue().equals(relation)) {
            mains = loadFinApBills(orgId, rule, "mainfilter_tag", ">");
            assts = loadFinApBills(orgId, rule, "asstfilter_tag", "<");
        } else if (SettleRelationEnum.PAYSELF.getValue().equals(relation)) {
            mains = loadPayBills(orgId, rule, ">");
            assts = loadPayBills(orgId, rule, "<");
        } else {
            logger.info("ApSchemeSettleService: relation " + relation + " is not settled by the AP scheme.");
            return;
        }
        if (mains.length == 0 || assts.length == 0) {
            return;
        }
        String timeOrder = rule.getString("timeorder");
        boolean desc = "1".equals(timeOrder) || "desc".equalsIgnoreCase(timeOrder);
        sortByDate(mains, rule.getString("maindatesrc"), desc);
        sortByDate(assts, rule.getString("asstdatesrc"), desc);
        // each partner's bills are settled with the same partner's in the same currency
        // (as ApPayAutoSettleService.getPayFilter pairs them)
        Map<String, List<DynamicObject>> asstGroups = byPartner(assts);
        for (Map.Entry<String, List<DynamicObject>> group : byPartner(mains).entrySet()) {
            List<DynamicObject> partnerAssts = asstGroups.get(group.getKey());
            if (partnerAssts == null) {
                continue;
            }
            SettleSchemeVO schemeVO = new SettleSchemeVO();
            schemeVO.setSettle(true);
            schemeVO.setSettleDate(new Date());
            SettleServiceFactory.getService(relation).settle(group.getValue().toArray(new DynamicObject[0]),
                    partnerAssts.toArray(new DynamicObject[0]), schemeVO, SettleTypeEnum.AUTO.getValue());
        }
    }

    /** The bills by partner (a payable's asstact, a payment's payee) and currency, in their order. */
    private static Map<String, List<DynamicObject>> byPartner(DynamicObject[] bills) {
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            long partner = FINAPBILL.equals(bill.getDataEntityType().getName()) ? bill.getLong("asstact.id") : bill.getLong("payee");
            groups.computeIfAbsent(partner + "|" + bill.getLong("currency.id"), k -> new ArrayList<>()).add(bill);
        }
        return groups;
    }

    /**
     * Finance payable bills of the organisation with an unsettled amount (the helper loads audited
     * ones only); sign ">" or "<"
     * keeps only positive or negative ones.
     */
    private DynamicObject[] loadFinApBills(long orgId, DynamicObject rule, String filterKey, String sign) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("unsettleamount", sign == null ? "!=" : sign, BigDecimal.ZERO));
        QFilter ruleFilter = getRuleFilter(FINAPBILL, rule.getString(filterKey));
        if (ruleFilter != null) {
            filter.and(ruleFilter);
        }
        return FinApBillHandleHelper.load(new QFilter[]{filter});
    }

    /**
     * Payment bills (settlement organisation on the rows) and paid bills of the organisation with
     * an unsettled amount.
     */
    private DynamicObject[] loadPayBills(long orgId, DynamicObject rule, String sign) {
        String op = sign == null ? "!=" : sign;
        QFilter payFilter = new QFilter("entry.settleorg", "=", orgId);
        payFilter.and(new QFilter("entry.e_unsettledamt", op, BigDecimal.ZERO));
        QFilter paidFilter = new QFilter("org", "=", orgId);
        paidFilter.and(new QFilter("entry.e_unsettledamt", op, BigDecimal.ZERO));
        String asstBill = rule.getString("asstbill");
        // sign ">" loads the main side of a payment-against-payment rule, all else the assistant side
        QFilter ruleFilter = getRuleFilter(PAYBILL, rule.getString(">".equals(sign) ? "mainfilter_tag" : "asstfilter_tag"));
        if (ruleFilter != null && (asstBill == null || asstBill.isEmpty() || asstBill.contains(PAYBILL))) {
            payFilter.and(ruleFilter);
        }
        DynamicObject[] payBills = asstBill == null || asstBill.isEmpty() || asstBill.contains(PAYBILL)
                ? PayBillHandleHelper.loadPay(new QFilter[]{payFilter}) : new DynamicObject[0];
        DynamicObject[] paidBills = asstBill == null || asstBill.isEmpty() || asstBill.contains(PAIDBILL)
                ? PayBillHandleHelper.loadPaid(new QFilter[]{paidFilter}) : new DynamicObject[0];
        return (DynamicObject[]) ArrayUtils.addAll(payBills, paidBills);
    }

    /**
     * The rule's filter (a serialized condition, as the condition editor stores it) as a QFilter on the entity, or null when
     * the rule has none.
     */
    private QFilter getRuleFilter(String entityName, String filterJson) {
        if (filterJson == null || filterJson.trim().isEmpty()) {
            return null;
        }
        CRCondition crCondition = SerializationUtils.fromJsonString(filterJson, CRCondition.class);
        FilterCondition condition = crCondition == null ? null : crCondition.getFilterCondition();
        if (condition == null || condition.getFilterRow().isEmpty()) {
            return null;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        FilterBuilder filterBuilder = new FilterBuilder(entityType, condition, true);
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }

    private void sortByDate(DynamicObject[] bills, String dateField, boolean desc) {
        String field = dateField == null || dateField.isEmpty() ? "bizdate" : dateField;
        Comparator<DynamicObject> comparator = Comparator.comparing(bill -> {
            Date date = bill.getDate(field);
            return date == null ? new Date(0L) : date;
        });
        Arrays.sort(bills, desc ? comparator.reversed() : comparator);
    }
}

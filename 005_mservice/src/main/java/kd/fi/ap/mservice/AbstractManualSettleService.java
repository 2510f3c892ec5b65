package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * <pre>
 * desc:手工结算的公共部分: the bills of the rows chosen on the settle console are loaded again, cut down to
 * the chosen rows, each taking its chosen amount up to its open amount (settling in total: each bill's
 * chosen amount spread over its rows in order), and settled by the relation's settle service as a manual
 * settlement. Main rows carry id, entryid, curSettleAmt and exchangerate; assistant rows asst_billtype,
 * asst_id, asst_entryid, asst_cursettleamt and asst_exchangerate. Subclasses name the service and load
 * the bills of each side.
 * </pre>
 */
public abstract class AbstractManualSettleService implements IManualSettleService {

    /** The settle service of the relation. */
    protected abstract AbstractSettleTemplate getSettleService();

    /** The main bills with the ids that can be settled. */
    protected abstract DynamicObject[] reloadMainArr(Set<Long> billIds, ManualSettleParam manualParam);

    /** The assistant bills of the entity (asst_billtype of the rows) with the ids that can be settled. */
    protected abstract DynamicObject[] reloadAsstArr(String entity, Set<Long> billIds, ManualSettleParam manualParam);

    @Override
    public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam)
            throws KDBizException {
        Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
        for (DynamicObject main : mainRows) {
            mainBillIdSet.add(main.getLong("id"));
        }
        DynamicObject[] mainArr = reloadMainArr(mainBillIdSet, manualParam);
        process(mainArr, Arrays.asList(mainRows), "", manualParam.getSettleEntryParam(), manualParam.isTotal());

        Map<String, List<DynamicObject>> asstRowsByEntity = new LinkedHashMap<>(2);
        for (DynamicObject asst : asstRows) {
            asstRowsByEntity.computeIfAbsent(asst.getString("asst_billtype"), k -> new ArrayList<>()).add(asst);
        }
        List<DynamicObject> asstList = new ArrayList<>(asstRows.length);
        for (Map.Entry<String, List<DynamicObject>> entry : asstRowsByEntity.entrySet()) {
            Set<Long> asstBillIdSet = new HashSet<>(entry.getValue().size());
            for (DynamicObject asst : entry.getValue()) {
                asstBillIdSet.add(asst.getLong("asst_id"));
            }
            DynamicObject[] asstArr = reloadAsstArr(entry.getKey(), asstBillIdSet, manualParam);
            process(asstArr, entry.getValue(), "asst_", 0, manualParam.isTotal());
            asstList.addAll(Arrays.asList(asstArr));
        }
        // 对方单据按日期排序
        asstList.sort(Comparator.comparing(bill -> bill.getDate("bizdate"), Comparator.nullsLast(Comparator.naturalOrder())));

        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
        scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
        scheme.setSettleDate(manualParam.getSettleDate());
        getSettleService().settle(mainArr, asstList.toArray(new DynamicObject[0]), scheme, SettleTypeEnum.MANUAL.getValue());
    }

    /**
     * Cuts the loaded bills down to what the rows ask for. The rows' fields carry the prefix ("" main side,
     * "asst_" assistant side); the main side names its amount curSettleAmt.
     */
    private void process(DynamicObject[] bills, List<DynamicObject> rows, String prefix, int settleEntryParam, boolean total) {
        String amtField = prefix.isEmpty() ? "curSettleAmt" : "asst_cursettleamt";
        for (DynamicObject bill : bills) {
            String entity = bill.getDataEntityType().getName();
            String amtKey = getEntryAmtKey(entity, settleEntryParam);
            long id = bill.getLong("id");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getEntryKey(entity, settleEntryParam));
            if (total) {
                // 总额结算: the bill's chosen amount is spread over its rows in order
                BigDecimal rest = null;
                for (DynamicObject row : rows) {
                    if (id == row.getLong(prefix + "id")) {
                        bill.set("exchangerate", row.getBigDecimal(prefix + "exchangerate"));
                        rest = row.getBigDecimal(amtField);
                    }
                }
                for (DynamicObject entry : entrys) {
                    BigDecimal open = entry.getBigDecimal(amtKey);
                    if (rest == null || rest.abs().compareTo(open.abs()) < 0) {
                        entry.set(amtKey, rest == null ? BigDecimal.ZERO : rest);
                        rest = BigDecimal.ZERO;
                    } else {
                        rest = rest.subtract(open);
                    }
                }
                continue;
            }
            // 部分结算: only the chosen rows, each up to its open amount
            for (int i = entrys.size() - 1; i >= 0; i--) {
                DynamicObject entry = entrys.get(i);
                DynamicObject chosen = null;
                for (DynamicObject row : rows) {
                    if (id == row.getLong(prefix + "id") && entry.getLong("id") == row.getLong(prefix + "entryid")) {
                        chosen = row;
                    }
                }
                if (chosen == null) {
                    entrys.remove(i);
                    continue;
                }
                bill.set("exchangerate", chosen.getBigDecimal(prefix + "exchangerate"));
                BigDecimal open = entry.getBigDecimal(amtKey);
                BigDecimal curSettleAmt = chosen.getBigDecimal(amtField);
                entry.set(amtKey, open.abs().compareTo(curSettleAmt.abs()) >= 0 ? curSettleAmt : open);
            }
        }
    }

    /** The rows a bill of the entity settles on: a payable's detail or plan rows, a receivable's detail rows, else entry. */
    protected String getEntryKey(String entity, int settleEntryParam) {
        if (FinApBillHandleHelper.ENTITY.equals(entity)) {
            return getApEntryKey(settleEntryParam);
        }
        return "ar_finarbill".equals(entity) ? "detailentry" : "entry";
    }

    /** The open amount of those rows. */
    protected String getEntryAmtKey(String entity, int settleEntryParam) {
        if (FinApBillHandleHelper.ENTITY.equals(entity)) {
            return getApEntryAmtKey(settleEntryParam);
        }
        return "ar_finarbill".equals(entity) ? "unsettleamt" : "e_unsettledamt";
    }

    /** Audited payables with the ids (also submitted ones when the organization's ap_016 says so). */
    protected DynamicObject[] reloadFinApArr(Set<Long> billIds, ManualSettleParam manualParam) {
        boolean submitSettle = SystemParameterHelper.getAPBooleanParam((Long) manualParam.getOrgPk(), "ap_016");
        return FinApBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", billIds)}, submitSettle);
    }
}

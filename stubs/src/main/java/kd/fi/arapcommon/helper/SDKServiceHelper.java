// Stand-in for the shared AR/AP library (kd.fi.arapcommon): what the SDK hooks of the AP app do: settle bills given by id, push assigned bills to payables, write off and transfer payables.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.SettleEngine;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class SDKServiceHelper {

    /** Pushes and saves finance payables from the entry rows (ids) of the bill. */
    @SuppressWarnings("rawtypes")
    public static void assignBillEntryPushFinAp(String billType, String billId, List entryIds) {
        pushEntries(billType, billId, entryIds, "ap_finapbill");
    }

    /** Pushes and saves estimated payables from the entry rows (ids) of the bill. */
    @SuppressWarnings("rawtypes")
    public static void assignBillEntryPushBusAp(String billType, String billId, List entryIds) {
        pushEntries(billType, billId, entryIds, "ap_busbill");
    }

    @SuppressWarnings("rawtypes")
    private static void pushEntries(String billType, String billId, List entryIds, String target) {
        List<ListSelectedRow> rows = new ArrayList<>();
        int rowKey = 0;
        Long bill = Long.valueOf(billId);
        if (entryIds == null || entryIds.isEmpty()) {
            rows.add(new ListSelectedRow(bill));
        } else {
            for (Object entry : entryIds) {
                Object entryId = entry instanceof DynamicObject ? ((DynamicObject) entry).getPkValue() : entry;
                rows.add(new ListSelectedRow(bill, Long.valueOf(String.valueOf(entryId)), rowKey++));
            }
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(billType);
        args.setTargetEntityNumber(target);
        args.setSelectedRows(rows);
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(args);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }

    public static void apPayNoAssignSettle(List<Long> mainIds, List<Long> asstIds) {
        settle(SettleRelationEnum.APPAYSETTLE.getValue(), "ap_finapbill", "cas_paybill", mainIds, asstIds, false);
    }

    public static void apPayAssignSettle(List<Long> mainIds, List<Long> asstIds) {
        settle(SettleRelationEnum.APPAYSETTLE.getValue(), "ap_finapbill", "cas_paybill", mainIds, asstIds, true);
    }

    public static void apArNoAssignSettle(List<Long> mainIds, List<Long> asstIds) {
        settle(SettleRelationEnum.APARSETTLE.getValue(), "ap_finapbill", "ar_finarbill", mainIds, asstIds, false);
    }

    public static void apArAssignSettle(List<Long> mainIds, List<Long> asstIds) {
        settle(SettleRelationEnum.APARSETTLE.getValue(), "ap_finapbill", "ar_finarbill", mainIds, asstIds, true);
    }

    public static void apSelfNoAssignSettle(List<Long> mainIds, List<Long> asstIds) {
        settle(SettleRelationEnum.APSELF.getValue(), "ap_finapbill", "ap_finapbill", mainIds, asstIds, false);
    }

    public static void apSelfAssignSettle(List<Long> mainIds, List<Long> asstIds) {
        settle(SettleRelationEnum.APSELF.getValue(), "ap_finapbill", "ap_finapbill", mainIds, asstIds, true);
    }

    public static void payRecNoAssignSettle(List<Long> mainIds, List<Long> asstIds) {
        settle(SettleRelationEnum.PAYRECSETTLE.getValue(), "cas_paybill", "cas_recbill", mainIds, asstIds, false);
    }

    public static void payRecAssignSettle(List<Long> mainIds, List<Long> asstIds) {
        settle(SettleRelationEnum.PAYRECSETTLE.getValue(), "cas_paybill", "cas_recbill", mainIds, asstIds, true);
    }

    public static void paySelfNoAssignSettle(List<Long> mainIds, List<Long> asstIds) {
        settle(SettleRelationEnum.PAYSELF.getValue(), "cas_paybill", "cas_paybill", mainIds, asstIds, false);
    }

    public static void paySelfAssignSettle(List<Long> mainIds, List<Long> asstIds) {
        settle(SettleRelationEnum.PAYSELF.getValue(), "cas_paybill", "cas_paybill", mainIds, asstIds, true);
    }

    /**
     * Settles the main bills against the assistant bills with the AP app's settle service of the
     * relation (found through kd.fi.ap.mservice.SettleServiceFactory). Assigned settlement pairs
     * only the given bills; otherwise, without assistant bills given, each group of main bills of one
     * organisation, party and currency settles against the audited bills of that organisation, party and currency.
     */
    private static void settle(String relation, String mainEntity, String asstEntity, List<Long> mainIds, List<Long> asstIds, boolean assign) {
        if (mainIds == null || mainIds.isEmpty()) {
            return;
        }
        DynamicObject[] mains = BusinessDataServiceHelper.load(mainEntity, "id,org,asstact,currency",
                new QFilter[]{new QFilter("id", "in", mainIds)});
        if (asstIds != null && !asstIds.isEmpty()) {
            settle(relation, mains, BusinessDataServiceHelper.load(asstEntity, "id,org,asstact,currency", new QFilter[]{new QFilter("id", "in", asstIds)}));
            return;
        } else if (assign) {
            return;
        }
        Map<List<Long>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject main : mains) {
            groups.computeIfAbsent(Arrays.asList(SettleEngine.idOf(main.get("org")), SettleEngine.idOf(main.get("currency")),
                    SettleEngine.idOf(main.get(party(mainEntity)))), k -> new ArrayList<>()).add(main);
        }
        for (Map.Entry<List<Long>, List<DynamicObject>> group : groups.entrySet()) {
            QFilter filter = new QFilter("billstatus", "=", "C");
            filter.and(new QFilter("org", "=", group.getKey().get(0)));
            filter.and(new QFilter("currency", "=", group.getKey().get(1)));
            filter.and(new QFilter(party(asstEntity), "=", group.getKey().get(2)));
            if (mainEntity.equals(asstEntity)) {
                filter.and(new QFilter("id", "not in", mainIds));
            }
            settle(relation, group.getValue().toArray(new DynamicObject[0]),
                    BusinessDataServiceHelper.load(asstEntity, "id,org,asstact,currency", new QFilter[]{filter}));
        }
    }

    private static void settle(String relation, DynamicObject[] mains, DynamicObject[] assts) {
        if (assts.length == 0) {
            return;
        }
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettleDate(new Date());
        AbstractSettleTemplate service;
        try {
            service = (AbstractSettleTemplate) Class.forName("kd.fi.ap.mservice.SettleServiceFactory")
                    .getMethod("getService", String.class).invoke(null, relation);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No settle service for " + relation, e);
        }
        service.settle(mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
    }

    /** The party (contact) field of a bill: a payment names it in payee, the other bills in asstact. */
    private static String party(String entity) {
        return "cas_paybill".equals(entity) ? "payee" : "asstact";
    }

    /** Pushes and saves finance payables from the whole bill. */
    public static void assignBillPushFinAp(String billType, String billId) {
        pushEntries(billType, billId, null, "ap_finapbill");
    }

    /** Pushes and saves estimated payables from the whole bill. */
    public static void assignBillPushBusAp(String billType, String billId) {
        pushEntries(billType, billId, null, "ap_busbill");
    }

    /** Runs the write-off operation of the finance payables. */
    public static void finApBillWriteOff(List<Long> billIds) {
        run("writeoff", "ap_finapbill", billIds, OperateOption.create());
    }

    /** Runs the batch write-off of the estimated payables, dated today. */
    public static void busApBillWoff(List<Long> billIds) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("entity", "ap_busbill");
        option.setVariableValue("ids", com.alibaba.fastjson.JSON.toJSONString(billIds));
        run("batchwoff", "ap_busbill", billIds, option);
    }

    /** Runs the batch write-off of some entry rows of one estimated payable. */
    public static void busApEntryWoff(Long billId, List<Long> entryIds) {
        List<Long> ids = new ArrayList<>();
        ids.add(billId);
        OperateOption option = OperateOption.create();
        option.setVariableValue("entity", "ap_busbill");
        option.setVariableValue("ids", com.alibaba.fastjson.JSON.toJSONString(ids));
        option.setVariableValue("entryids", com.alibaba.fastjson.JSON.toJSONString(entryIds));
        run("batchwoff", "ap_busbill", ids, option);
    }

    /** Runs the transfer operation of the finance payables. */
    public static void finApTransfer(List<Long> billIds) {
        run("transfer", "ap_finapbill", billIds, OperateOption.create());
    }

    private static void run(String opKey, String entity, List<Long> ids, OperateOption option) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        OperationHelper.assertResult(OperationServiceHelper.executeOperate(opKey, entity, ids.toArray(), option));
    }
}

/*
 * Blocks invoice matching when the amount or quantity invoiced against a selected business bill
 * entry exceeds what is still unmatched on it. For each match record it reloads the record and
 * requires status "C" with finance AP unconfirmed. Then, for each match object of the relation
 * from the second entry on, it queries the audited selected entries and asks
 * SelectMatchBillHandlerProxy for their unmatched balances. It compares those balances with this
 * record's summed invoice values per entry, chosen by the object's business type. Missing or
 * over-limit entries produce fatal errors on the data entity.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator.sub;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchBizType;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;
import kd.fi.ap.business.invoicematchv2.service.handler.SelectMatchBillContext;
import kd.fi.ap.business.invoicematchv2.service.proxy.SelectMatchBillHandlerProxy;

/**
 * 检查匹配对象（收/购）的超额问题
 **/
public class CheckMatchObjectLimitValidator  extends InvoiceMatchBaseValidator  {

    @Override
    public void execute(AbstractValidator validator) {
        ExtendedDataEntity[] dataEntities = validator.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject matchRecord = dataEntity.getDataEntity();
            // The relation is read from the entity passed in, before the record variable is
            // replaced by the reloaded copy below.
            DynamicObject matchRelation = matchRecord.getDynamicObject("matchrelation");
            long matchRecordId = matchRecord.getLong("id");
            // Loaded again from the store by id, so the status, the confirm flag and the match
            // object entries below come from the saved record, not from the in-memory entity.
            matchRecord = BusinessDataServiceHelper.loadSingle(matchRecordId, InvoiceMatchConst.ENTITY());
            // 发票匹配的状态
            String billStatus = matchRecord.getString("billstatus");
            boolean isConfirmAp = matchRecord.getBoolean("isconfirmfinap");

            // The error does not stop the loop, so the limit checks below still run and can add
            // more messages for the same entity.
            if (!"C".equals(billStatus) || isConfirmAp) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("操作失败，发票匹配的状态需为“已审核”且未确认应付。", "checkMatchObjectLimitValidator_0", "fi-ap-opplugin", new Object[]{}));
            }

            DynamicObjectCollection matchObjectRelationEntry = matchRelation.getDynamicObjectCollection("entry");

            // Starts at index 1, so relation entry 0 is never checked here; entry i maps through
            // getSuffix(i) to the "matchobjectentry_<suffix>" collection and its suffixed fields.
            for (int i = 1; i < matchObjectRelationEntry.size(); i++) {
                // 需要处理超额的情况
                String suffix = InvoiceMatchHelper.getSuffix(i);
                DynamicObjectCollection matchObjectEntry = matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);
                String matchObjectKey = matchObjectRelationEntry.get(i).getDynamicObject("e_matchobject").getString("number");
                String matchObjectName = matchObjectRelationEntry.get(i).getDynamicObject("e_matchobject").getString("name");
                String bizType = InvoiceMatchHelper.getMatchObjectBizType(matchRelation, matchObjectKey);
                String entryName = InvoiceMatchHelper.getMatchObjectEntryName(matchObjectKey);

                // 收集所选业务单据及其分录的id
                Set<Long> matchObjectIds = new HashSet<>(2);
                Set<Long> matchObjectEntryIds = new HashSet<>(matchObjectEntry.size());
                for(DynamicObject matchObjectRow : matchObjectEntry){
                    matchObjectIds.add(matchObjectRow.getLong("billid_" + suffix));
                    matchObjectEntryIds.add(matchObjectRow.getLong("billentryid_" + suffix));
                }
                // Returns only rows of audited bills ("billstatus" = "C") whose header id and
                // entry id are both among the selected ones; an entry that fails this is absent
                // from the handler result, which leads to the "please match again" error further
                // down.
                DataSet basicDataSet = QueryServiceHelper.queryDataSet("querybill-match", matchObjectKey, "id," + entryName + ".id",
                        new QFilter[]{new QFilter("id", "in", matchObjectIds),
                                new QFilter(entryName + ".id", "in", matchObjectEntryIds),new QFilter("billstatus", "=", "C")}, "id");

                SelectMatchBillContext context = new SelectMatchBillContext();
                context.setEntityName(matchObjectKey);
                context.setMatchEntryKey("matchobjectentry_" + suffix);
                context.setMatchRelationNumber(matchRelation.getString("number"));
                context.setMatchBillEntryName(entryName);
                context.setMatchRecordId(matchRecordId);
                context.setNeedZeroData(true);

                // The handler output is read below by "billentryid", "unmatchbaseqty" and
                // "unmatchtotalamt", so it must expose those fields per entry.
                DataSet outDataSet = SelectMatchBillHandlerProxy.fireFieldHandle(context, basicDataSet);
                // 存储的是entryId对应outDataSet的Row，方便后面取值
                Map<Long, Row> entryId2UnMatchMap = new HashMap<>(matchObjectEntryIds.size());
                // Iterates a copy so that outDataSet can still be closed at the end of this
                // object's checks; if an entry id occurs twice, the later row replaces the earlier
                // one.
                for (Row row : outDataSet.copy()){
                    long entryid = row.getLong("billentryid");
                    entryId2UnMatchMap.put(entryid, row);
                }

                DynamicObjectCollection matchObjects = QueryServiceHelper.query(matchObjectKey, "id,billno", new QFilter[]{new QFilter("id", "in", matchObjectIds)});
                // 存储的是业务单Id与单据编号
                Map<Long, String> matchObjectBillNoMap = matchObjects.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("billno")));

                // key是业务单据分录id，存储的是分录Id为维度的单据编号和开票数量和开票金额
                Map<Long, Map<String, Object>> entryId2EntryInfo = new HashMap<>(2);
                // Several match rows can point to the same business entry, so their values are
                // summed per entry id; for example, rows of 30 and 50 on entry 1001 give a total
                // of 80 to compare against that entry's unmatched balance.
                for(DynamicObject matchObjectRow : matchObjectEntry){
                    long matchObjectId = matchObjectRow.getLong( "billid_" + suffix);
                    long matchObjectEntryId = matchObjectRow.getLong("billentryid_" + suffix);
                    Map<String, Object> entryInfoMap = entryId2EntryInfo.getOrDefault(matchObjectEntryId, new HashMap<>(1));
                    BigDecimal curInvoiceTotalAmt = matchObjectRow.getBigDecimal("curinvoicetotalamt_" + suffix);
                    BigDecimal curInvoiceBaseQty = matchObjectRow.getBigDecimal("curinvoicebaseqty_" + suffix);
                    entryInfoMap.put("billno", matchObjectBillNoMap.get(matchObjectId));
                    entryInfoMap.put("curinvoicetotalamt_", curInvoiceTotalAmt.add((BigDecimal) entryInfoMap.getOrDefault("curinvoicetotalamt_", BigDecimal.ZERO)));
                    entryInfoMap.put("curinvoicebaseqty_", curInvoiceBaseQty.add((BigDecimal) entryInfoMap.getOrDefault("curinvoicebaseqty_", BigDecimal.ZERO)));
                    entryId2EntryInfo.put(matchObjectEntryId, entryInfoMap);
                }

                // 已提示过超额的单据编号
                Set<String> errBillNo = new HashSet<>(1);
                for(Map.Entry<Long,Map<String, Object>> map : entryId2EntryInfo.entrySet()){
                    long entryId = map.getKey();
                    Row row =  entryId2UnMatchMap.get(entryId);
                    Map<String, Object> entryInfo = map.getValue();
                    String billNo = (String) entryInfo.get("billno");
                    StringBuilder curInvoiceFieldStr = new StringBuilder();
                    StringBuilder unMatchFieldStr = new StringBuilder();

                    // No handler row means the entry was filtered out by the query (bill not
                    // audited or entry id no longer matching); this message is not deduplicated
                    // through errBillNo, so it repeats per missing entry.
                    if (row == null){
                        addFatalErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("%1$s（编号：%2$s）：单据状态不是“已审核”或所选匹配分录行发生改变，请重新匹配。", "CheckMatchObjectLimitValidator_8", "fi-ap-opplugin", new Object[]{}),
                                        matchObjectName, billNo));
                    }else {
                        // Quantity-type objects are checked on base quantity; every other business
                        // type is checked on price-tax total.
                        if (MatchBizType.QTY.VALUE().equals(bizType)){
                            BigDecimal unMatchBaseQty = row.getBigDecimal("unmatchbaseqty");
                            // 需要额外关注负数的情况
                            BigDecimal curInvoiceBaseQty = (BigDecimal)entryInfo.get("curinvoicebaseqty_");
                            // Over limit when the signs differ (product below zero) or the
                            // absolute invoiced value exceeds the absolute unmatched value;
                            // unmatched 100 with 120 invoiced fails, unmatched -50 with 30 fails
                            // on sign, unmatched 100 with 0 passes, and unmatched 0 with 10 fails
                            // on size.
                            if (unMatchBaseQty.multiply(curInvoiceBaseQty).compareTo(BigDecimal.ZERO) < 0 ||
                                    curInvoiceBaseQty.abs().compareTo(unMatchBaseQty.abs()) > 0){
                                String curInvoiceBaseQtyField = ResManager.loadKDString("本次开票基本数量", "checkMatchObjectLimitValidator_2", "fi-ap-opplugin", new Object[]{});
                                String unMatchBaseQtyField = ResManager.loadKDString("未匹配基本数量", "checkMatchObjectLimitValidator_6", "fi-ap-opplugin", new Object[]{});
                                // The separator is added only when a field name is already
                                // present, so the text reads as a list of names.
                                if (curInvoiceFieldStr.length() > 0){
                                    curInvoiceFieldStr.append("、");
                                    unMatchFieldStr.append("、");
                                }
                                curInvoiceFieldStr.append(curInvoiceBaseQtyField);
                                unMatchFieldStr.append(unMatchBaseQtyField);
                            }
                        } else {
                            BigDecimal unMatchTotalAmt = row.getBigDecimal("unmatchtotalamt");
                            BigDecimal curInvoiceTotalAmt = (BigDecimal)entryInfo.get("curinvoicetotalamt_");
                            // Same sign-and-size rule as for quantity, applied to the price-tax
                            // total; for example, unmatched 200 with 150 invoiced passes.
                            if (unMatchTotalAmt.multiply(curInvoiceTotalAmt).compareTo(BigDecimal.ZERO) < 0 ||
                                    curInvoiceTotalAmt.abs().compareTo(unMatchTotalAmt.abs()) > 0){
                                String curInvoiceTotalAmtField = ResManager.loadKDString("本次开票价税合计", "checkMatchObjectLimitValidator_3", "fi-ap-opplugin", new Object[]{});
                                String unMatchTotalAmtField = ResManager.loadKDString("未匹配价税合计", "checkMatchObjectLimitValidator_7", "fi-ap-opplugin", new Object[]{});
                                if (curInvoiceFieldStr.length() > 0){
                                    curInvoiceFieldStr.append("、");
                                    unMatchFieldStr.append("、");
                                }
                                curInvoiceFieldStr.append(curInvoiceTotalAmtField);
                                unMatchFieldStr.append(unMatchTotalAmtField);
                            }

                        }
                    }
                    // HashSet.add returns false for a bill number already reported, which
                    // suppresses the repeat message.
                    if (curInvoiceFieldStr.length() > 0 && errBillNo.add(billNo)){
                        addFatalErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("“%1$s”单据编号“%2$s”：“%3$s”超过其“%4$s”，请重新选单后重新匹配。", "checkMatchObjectLimitValidator_4", "fi-ap-opplugin", new Object[]{}),
                                    matchObjectName, billNo, curInvoiceFieldStr.toString(), unMatchFieldStr.toString(), unMatchFieldStr.toString()));
                    }
                }
                // Releases the handler result once all entries of this object have been checked.
                outDataSet.close();
            }
        }
    }
}

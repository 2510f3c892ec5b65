package kd.fi.ap.formplugin.invoicematchv2.view;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;
import kd.fi.ap.business.invoicematchv2.service.auto.match.AutoMatchParam;
import kd.fi.ap.business.invoicematchv2.service.auto.match.AutoMatchService;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchFieldMappingServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchSchemeServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.mapping.MatchFieldMapping;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillData;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillResult;

/**
 * Bill plug-in for invoice matching; it also listens for row clicks and hyperlink clicks on the
 * form.
 */
public class InvoiceMatchEdit extends AbstractBillPlugIn implements RowClickEventListener, HyperLinkClickListener {

    /**
     * 总量分配按方案，【总量】分配按钮
     */
    private void totalAllocByScheme() {
        IDataModel model = this.getModel();
        // Suffix "a" selects the total-allocation set of entry and field keys; every key built
        // below ends in "_a".
        String suffix = "a";
        //所有选中的发票列表
        DynamicObjectCollection invEntries = model.getEntryEntity("invoice_e");
        // A set, so an invoice chosen on several rows is queried only once.
        Set<Long> invoiceIds = new HashSet(8);
        //选择的蓝字发票id列表及对应的关联的红字发票id列表
        Map<Long, List<Long>> blueBillIdToRedBillIds = new HashMap(8);
        // True means the row carries a blue invoice id, so it is treated as a red invoice; false
        // means a blue invoice or an unlinked one.
        Map<Long, Boolean> invoiceIdIsBlueRed = new HashMap(8);
        for (DynamicObject invRow : invEntries) {
            long invoiceId = invRow.getLong("id_i");
            long blueBillId = invRow.getLong("blueinventryid_i");
            if (blueBillId != 0) {
                List<Long> redBillIds = blueBillIdToRedBillIds.get(blueBillId);
                if (redBillIds == null) {
                    redBillIds = new ArrayList<>(1);
                    redBillIds.add(invoiceId);
                    blueBillIdToRedBillIds.put(blueBillId, redBillIds);
                } else {
                    redBillIds.add(invoiceId);
                }
                invoiceIdIsBlueRed.put(invoiceId, true);
            } else {
                invoiceIdIsBlueRed.put(invoiceId, false);
            }
            invoiceIds.add(invoiceId);
        }

        List<String> invoiceFields = new ArrayList<>(8);
        invoiceFields.add("id");
        //发票分录id
        invoiceFields.add("entry.id as billentryid");

        //按方案增加取值字段
        DynamicObject matchScheme = MatchSchemeServiceHelper.loadMatchSchemeById(getMatchScheme().getLong("id"));
        DynamicObjectCollection matchObjectEntries = matchScheme.getDynamicObjectCollection("matchobject_e");
        // Only the first match object's conditions add fields; get(0) throws if the scheme has no
        // match object entry.
        DynamicObjectCollection matchConditionEntries = matchObjectEntries.get(0).getDynamicObjectCollection("matchconditon_s");

        for (DynamicObject matchConditionEntry : matchConditionEntries) {
            String invoiceKey = matchConditionEntry.getString("s_invoicekey");
            invoiceFields.add(invoiceKey);
        }

        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType("ap_invoice");
        // The ap_invoice mapping's source columns are queried too, so each row carries every
        // mapped field.
        invoiceFields.addAll(matchFieldMapping.getSrcAllColumnKeys());

        //选中的发票信息
        DynamicObjectCollection invoiceEntryDatas = QueryServiceHelper.query("ap_invoice"
                , String.join(",", new HashSet<>(invoiceFields)), new QFilter[] {
                new QFilter("id", "in", invoiceIds)
        });

        //总量分配的发票列表
        List<DynamicObject> blueOrRedNoBlueInvoiceEntryDatas = new ArrayList<>(1);
        //总量分配时选择了蓝字和红字的发票列表
        List<DynamicObject> redSelectBlueInvoiceEntryDatas = new ArrayList<>(1);
        //选中的红字发票集合的id及发票分录
        Map<Long, List<DynamicObject>> redIdToInvoiceEntryDatas = new HashMap(8);
        //将发票分为：蓝、红、及没关联的，方便取值
        for (DynamicObject invoiceEntryData : invoiceEntryDatas) {
            // The query returns one row per invoice entry, so one bill id can appear on several
            // rows.
            long billId = invoiceEntryData.getLong("id");
            // The null check avoids unboxing null for an id missing from the map. Red rows go only
            // into the red lists and are never passed to totalMatch.
            if (invoiceIdIsBlueRed.get(billId) != null && invoiceIdIsBlueRed.get(billId)) {
                //选中的是红字发票
                redSelectBlueInvoiceEntryDatas.add(invoiceEntryData);
                List<DynamicObject> entryDatas = redIdToInvoiceEntryDatas.get(billId);
                if (entryDatas == null) {
                    entryDatas = new ArrayList<>(1);
                    entryDatas.add(invoiceEntryData);
                    redIdToInvoiceEntryDatas.put(billId, entryDatas);
                } else {
                    entryDatas.add(invoiceEntryData);
                }
            } else {
                //这是蓝字或未选中的红字
                blueOrRedNoBlueInvoiceEntryDatas.add(invoiceEntryData);
            }
        }

        // Decides whether red is offset against blue by base quantity or by amounts.
        boolean isQtyBizTypeForInvoice = this.isQtyBizTypeForInvoice(this.getMatchRelation());
        //按蓝字抵冲红字发票的红字金额数量
        if (redSelectBlueInvoiceEntryDatas.size() != 0) {
            for (DynamicObject blueOrRedNoBlueInvoiceEntryData : blueOrRedNoBlueInvoiceEntryDatas) {
                long billId = blueOrRedNoBlueInvoiceEntryData.getLong("id");
                List<Long> redBillIds = blueBillIdToRedBillIds.get(billId);

                // A blue invoice with no linked red invoice among the selected rows keeps its own
                // values.
                if (redBillIds == null || redBillIds.size() == 0) {
                    continue;
                }
                if (isQtyBizTypeForInvoice) {
                    //蓝字抵冲红字使用数量业务类型
                    for (Long redBillId : redBillIds) {
                        List<DynamicObject> redEntryDatas = redIdToInvoiceEntryDatas.get(redBillId);
                        if (redEntryDatas != null && redEntryDatas.size() > 0) {
                            for (DynamicObject redEntryData : redEntryDatas) {
                                // Re-read for each red row because every pass lowers the blue
                                // remainder.
                                BigDecimal blueBaseQty = blueOrRedNoBlueInvoiceEntryData.getBigDecimal("entry.e_baseunitqty");
                                // Blue is used up, so the remaining red rows of this bill are left
                                // unchanged.
                                if (blueBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                                    break;
                                }
                                BigDecimal redBaseQty = redEntryData.getBigDecimal("entry.e_baseunitqty");
                                // A red row already fully offset by an earlier blue row is
                                // skipped.
                                if (redBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                                    continue;
                                }

                                // Takes the whole red value if blue covers it, else blue's size
                                // with red's sign. With blue 10 and red -4: blue 6, red 0. With
                                // blue 3 and red -5: blue 0, red -2.
                                BigDecimal curAddRedQty = blueBaseQty.abs().compareTo(redBaseQty.abs()) >= 0 ? redBaseQty : blueBaseQty.multiply(new BigDecimal(redBaseQty.signum()));
                                //将红字分摊一部分给蓝字凭证
                                blueOrRedNoBlueInvoiceEntryData.set("entry.e_baseunitqty", blueBaseQty.add(curAddRedQty));
                                //蓝字分摊一部分给红字凭证后的剩余
                                redEntryData.set("entry.e_baseunitqty", redBaseQty.subtract(curAddRedQty));
                                // Stop taking red rows once blue reaches zero.
                                if (blueOrRedNoBlueInvoiceEntryData.getBigDecimal("entry.e_baseunitqty").compareTo(BigDecimal.ZERO) == 0) {
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    //蓝字抵冲红字使用金额业务类型
                    for (Long redBillId : redBillIds) {
                        List<DynamicObject> redEntryDatas = redIdToInvoiceEntryDatas.get(redBillId);
                        if (redEntryDatas != null && redEntryDatas.size() > 0) {
                            for (DynamicObject redEntryData : redEntryDatas) {
                                BigDecimal blueAmout = blueOrRedNoBlueInvoiceEntryData.getBigDecimal("entry.e_amount");
                                BigDecimal bluePriceTaxTotal = blueOrRedNoBlueInvoiceEntryData.getBigDecimal("entry.e_pricetaxtotal");
                                // Exhaustion is judged on the price-tax total only, not on the net
                                // amount.
                                if (bluePriceTaxTotal.compareTo(BigDecimal.ZERO) == 0) {
                                    break;
                                }
                                BigDecimal redPriceTaxTotal = redEntryData.getBigDecimal("entry.e_pricetaxtotal");
                                if (redPriceTaxTotal.compareTo(BigDecimal.ZERO) == 0) {
                                    continue;
                                }
                                // Net amount is offset on its own with the same rule, independent
                                // of the price-tax total.
                                BigDecimal redAmout = redEntryData.getBigDecimal("entry.e_amount");
                                //ap凭证含税金额-可能是正可能是负
                                BigDecimal curAddRedPriceTaxTotal = bluePriceTaxTotal.abs()
                                        .compareTo(redPriceTaxTotal.abs()) >= 0 ? redPriceTaxTotal :
                                        bluePriceTaxTotal.multiply(new BigDecimal(redPriceTaxTotal.signum()));
                                //ap凭证不含税金额-可能是正可能是负
                                BigDecimal curAddRedAmount = blueAmout.abs().compareTo(redAmout.abs()) >= 0 ? redAmout :
                                        blueAmout.multiply(new BigDecimal(redAmout.signum()));

                                //将红字分摊一部分给蓝字凭证
                                blueOrRedNoBlueInvoiceEntryData.set("entry.e_pricetaxtotal", bluePriceTaxTotal.add(curAddRedPriceTaxTotal));
                                blueOrRedNoBlueInvoiceEntryData.set("entry.e_amount", blueAmout.add(curAddRedAmount));
                                // Blue tax is derived rather than offset. With total 113 - 56.5 =
                                // 56.5 and amount 100 - 50 = 50, tax becomes 6.5.
                                blueOrRedNoBlueInvoiceEntryData.set("entry.e_tax", blueOrRedNoBlueInvoiceEntryData.getBigDecimal("entry.e_pricetaxtotal")
                                        .subtract(blueOrRedNoBlueInvoiceEntryData.getBigDecimal("entry.e_amount")));
                                //蓝字分摊一部分给红字凭证后的剩余
                                redEntryData.set("entry.e_pricetaxtotal", redPriceTaxTotal.subtract(curAddRedPriceTaxTotal));
                                redEntryData.set("entry.e_amount", redAmout.subtract(curAddRedAmount));

                                // Stop this blue row once its price-tax total reaches zero.
                                if (blueOrRedNoBlueInvoiceEntryData.getBigDecimal("entry.e_pricetaxtotal").compareTo(BigDecimal.ZERO) == 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        //先清空匹配对象分录
        int matchObjectEntryCount = model.getEntryRowCount("matchobjectentry_" + suffix);
        // Every existing row is deleted, so the result below fully replaces the entry. If no
        // results come back, the entry stays empty.
        List<Integer> needDeleteMatchObjectIndexs = new ArrayList<>(8);

        for (int i = 0; i < matchObjectEntryCount; i++) {
            needDeleteMatchObjectIndexs.add(i);
        }
        model.deleteEntryRows("matchobjectentry_" + suffix, needDeleteMatchObjectIndexs.stream().mapToInt(Integer::valueOf).toArray());

        //开始总量分配自动匹配
        AutoMatchParam autoMatchParam = new AutoMatchParam();
        autoMatchParam.setMatchMode(MatchMode.TOTAL.getValue());
        autoMatchParam.setQtyBizTypeForInvoice(isQtyBizTypeForInvoice);
        autoMatchParam.setMatchSchemeId(getMatchScheme().getLong("id"));

        // The current bill's id is handed to the service as the match record to remove.
        long pkId = model.getDataEntity().getLong("id");
        autoMatchParam.setNeedRemoveMatchRecordId(pkId);

        //设置被选中的发票分录id及金额正负 -1-负 0-正负都不限 1-正
        int amtSign = 0;
        BigDecimal invTotalAmt = BigDecimal.ZERO;
        for (DynamicObject invRow : invEntries) {
            invTotalAmt = invTotalAmt.add(invRow.getBigDecimal("pricetaxtotal_i"));
        }
        if (invTotalAmt.signum() > 0) {
            //判断发票金额是否存在正负不同
            boolean existInvDiffSignum = InvoiceMatchHelper.isExistInvDiffSignum(invEntries);
            if (existInvDiffSignum) {
                amtSign = 1;
            }
        } else {
            amtSign = -1;
        }
        Map<Long, Integer> invoiceEntryIdToAmtSign = new HashMap<>(1);
        // Only key 0 is set, so one sign applies to the whole selection rather than to each entry
        // id.
        invoiceEntryIdToAmtSign.put(0L, amtSign);
        autoMatchParam.setInvoiceEntryIdToAmtSign(invoiceEntryIdToAmtSign);

        AutoMatchService service = new AutoMatchService(autoMatchParam);
        DynamicObjectCollection needMatchInoivceEntryDatas = new DynamicObjectCollection();
        // Only blue and unlinked rows, already lowered by the red offset, are matched.
        needMatchInoivceEntryDatas.addAll(blueOrRedNoBlueInvoiceEntryDatas);

        //总量分配匹配结果
        List<MatchBillResult> matchBillResults = service.totalMatch(needMatchInoivceEntryDatas);

        //需要更新到匹配凭证分录的值
        if (matchBillResults != null && matchBillResults.size() > 0) {
            //更新到界面上
            BigDecimal amtTotal = BigDecimal.ZERO;
            BigDecimal taxTotal = BigDecimal.ZERO;
            BigDecimal priceTotal = BigDecimal.ZERO;

            TableValueSetter vs = new TableValueSetter();
            int i = 0;
            for (MatchBillResult matchBillResult : matchBillResults) {
                List<MatchBillData> matchBillDatas = matchBillResult.getData();
                // Within each result the rows are added in entry id order. i keeps counting across
                // results, so row indexes stay consecutive.
                matchBillDatas = matchBillDatas.stream().sorted(Comparator.comparingLong(MatchBillData::getEntryId)).collect(Collectors.toList());
                for (MatchBillData matchBillData : matchBillDatas) {
                    //依次添加行：未匹配及当前匹配的数量、基本单位数量、金额、税额、价税合计（含本位币）
                    vs.set("unmatchqty_" + suffix, matchBillData.getUnMatchQty(), i);
                    vs.set("unmatchbaseqty_" + suffix, matchBillData.getUnMatchBaseQty(), i);
                    vs.set("unmatchamt_" + suffix, matchBillData.getUnMatchAmt(), i);
                    vs.set("unmatchlocalamt_" + suffix, matchBillData.getUnMatchLocalAmt(), i);
                    vs.set("unmatchtax_" + suffix, matchBillData.getUnMatchTax(), i);
                    vs.set("unmatchlocaltax_" + suffix, matchBillData.getUnMatchLocalTax(), i);
                    vs.set("unmatchtotalamt_" + suffix, matchBillData.getUnMatchTotalAmt(), i);
                    vs.set("unmatchlocaltotalamt_" + suffix, matchBillData.getUnMatchLocalTotalAmt(), i);
                    vs.set("curmatchqty_" + suffix, matchBillData.getCurMatchQty(), i);
                    vs.set("curmatchbaseqty_" + suffix, matchBillData.getCurMatchBaseQty(), i);
                    vs.set("curmatchamt_" + suffix, matchBillData.getCurMatchAmt(), i);
                    vs.set("curmatchlocalamt_" + suffix, matchBillData.getCurMatchLocalAmt(), i);
                    vs.set("curmatchtax_" + suffix, matchBillData.getCurMatchTax(), i);
                    vs.set("curmatchlocaltax_" + suffix, matchBillData.getCurMatchLocalTax(), i);
                    vs.set("curmatchtotalamt_" + suffix, matchBillData.getCurMatchTotalAmt(), i);
                    vs.set("curmatchlocaltotalamt_" + suffix, matchBillData.getCurMatchLocalTotalAmt(), i);
                    Map<String, Object> matchObjectFieldMap = matchBillData.getMatchObjectFieldMap();
                    for (Map.Entry<String, Object> matchObjectFiledsMap : matchObjectFieldMap.entrySet()) {
                        Object value = matchObjectFiledsMap.getValue();
                        String key = matchObjectFiledsMap.getKey() + "_" +  suffix;
                        //如果是基础资料字段，显示的值应该是id而不是name
                        if (value instanceof DynamicObject){
                            vs.set(key, ((DynamicObject) value).getLong("id"), i);
                        } else {
                            vs.set(key, value, i);
                        }
                    }
                    // These totals add up only the current-match values over all new rows.
                    amtTotal = amtTotal.add(matchBillData.getCurMatchAmt());
                    taxTotal = taxTotal.add(matchBillData.getCurMatchTax());
                    priceTotal = priceTotal.add(matchBillData.getCurMatchTotalAmt());
                    i++;
                }
            }
            //填充到界面上
            model.beginInit();
            ((AbstractFormDataModel)model).batchCreateNewEntryRow(
                    "matchobjectentry_" + suffix, vs
            );
            model.endInit();
            getView().updateView("matchobjectentry_" + suffix);
            //匹配凭证金额合计
            setMatchObjectEntryAmtInfoByEntryName("matchobjectentry_" + suffix,
                    amtTotal, taxTotal, priceTotal, true);

            // Runs only after the new rows and totals are in place, since it reflects the entry
            // just filled.
            setMatchObjectAndInvoiceAmtLabel();
            ctrlMatchObjectEntryCurFieldEnable(suffix);
        }
    }
}

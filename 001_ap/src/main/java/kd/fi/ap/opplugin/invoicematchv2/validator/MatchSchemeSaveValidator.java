/*
 * Validates invoice match schemes on save and adds a message for every rule a record breaks, so
 * one record can collect several errors. Each match object row is checked first: its condition
 * subrows must exist and must fit the scheme's match mode and the business control basis taken
 * from the linked match relation. The formula rows are then checked once per record. A row with an
 * invoice field needs a match object, and the amount basis forbids base quantity and price fields.
 * Detail mode with a non-amount basis needs base quantity, and no invoice field may repeat.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchAlgoFiledMapping;
import kd.fi.ap.business.invoicematchv2.bean.MatchBizType;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 保存发票匹配方案时校验匹配条件与匹配公式设置
 */
public class MatchSchemeSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The ap_invoice field set is read once, before the loop, and is shared by all records for
        // the head-field check in total mode.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 发票表头字段
        Set<String> invHeadFields = MetadataServiceHelper.getDataEntityType("ap_invoice").getFields().keySet();

        for (ExtendedDataEntity extendDataEntity : dataEntities) {
            DynamicObject dataEntity = extendDataEntity.getDataEntity();
            // -- 非空、匹配字段非空
        	// 匹配对象 
            DynamicObjectCollection matchObjectEntries = dataEntity.getDynamicObjectCollection("matchobject_e");
        	//业务单据
            for (DynamicObject matchObjectEntry : matchObjectEntries) {
                // The object's name is used only to fill the %s placeholder of the empty-condition
                // message.
                String matchObjectName = matchObjectEntry.getDynamicObject("e_matchobject").getString("name");

                DynamicObjectCollection matchConditionEntries = matchObjectEntry.getDynamicObjectCollection("matchconditon_s");
                // A match object without conditions gets one message and skips the mode checks,
                // since those checks need condition keys to test.
                if (matchConditionEntries == null || matchConditionEntries.size() == 0) {
                    // “收票单与“%s”的匹配条件不能为空，请修改。”
                    addMessage(extendDataEntity, ResManager.loadKDString("收票单与“%s”的匹配条件不能为空，请修改。", "MatchSchemeSaveValidator_0", "fi-ap-opplugin", matchObjectName));
                    continue;
                }
                // The match mode belongs to the scheme, not the row, so every match object of one
                // record is checked against the same mode.
                String matchMode = dataEntity.getString("matchmode");
                if (MatchMode.TOTAL.getValue().equals(matchMode)) {
                	// 发票匹配方式为“按总额匹配”时，匹配条件的“收票单字段”只能选择表头字段。
                    for (DynamicObject matchConditionEntry : matchConditionEntries) {
                        String invoiceField = matchConditionEntry.getString("s_invoicekey");
                        // Only the first dot-separated segment is checked against the head fields:
                        // a key "a.b" is tested as "a", and a key without a dot is tested whole.
                        String[] invoiceFielsSplit = invoiceField.split("\\.");
                        if (!invHeadFields.contains(invoiceFielsSplit[0])) {
                            // The message is added inside the loop, so each condition that breaks
                            // the rule adds its own copy.
                            addMessage(extendDataEntity, ResManager.loadKDString("发票匹配方式为“按总额匹配”时，匹配条件的“收票单字段”只能选择表头字段，请修改。", "MatchSchemeSaveValidator_6", "fi-ap-opplugin"));
                        }
                    }
                } else {
                    // 发票匹配方式为“按明细匹配”并且匹配关系中收票单的“业务控制基准”为金额时，匹配条件的“收票单字段”必须选择明细行物料或者费用项目；
                    // 发票匹配方式为“按明细匹配”并且匹配关系中收票单的“业务控制基准”为数量时，匹配条件的“收票单字段”必须选择明细行物料；
                    DynamicObject matchRelation = dataEntity.getDynamicObject("matchrelation");
                    // The code expects the match relation to be set and to have at least one entry
                    // row, because get(0) reads the basis from that first row.
                    DynamicObjectCollection matchRelationEntries = matchRelation.getDynamicObjectCollection("entry");
                    // 取匹配关系第一行的业务控制基准
                    String invoiceBizType = matchRelationEntries.get(0).getString("e_biztype");
                    // Condition keys are kept as full dotted keys, so the checks below compare
                    // whole strings such as "entry.material".
                    List<String> invoiceFields = new ArrayList<>(4);
                    for (DynamicObject matchConditionEntry : matchConditionEntries) {
                        String invoiceField = matchConditionEntry.getString("s_invoicekey");
                        invoiceFields.add(invoiceField);
                    }
                    // The amount basis accepts either material or expense item. Any other basis
                    // value falls to the else branch and needs material.
                    if (MatchBizType.AMT.VALUE().equals(invoiceBizType)) {
                        // 匹配条件的“收票单字段”是否包含“明细行物料”或者“费用项目”
                        if (!(invoiceFields.contains("entry.expenseitem") || invoiceFields.contains("entry.material"))) {
                            addMessage(extendDataEntity, ResManager.loadKDString("发票匹配方式为“按明细匹配”并且匹配关系中收票单的“业务控制基准”为金额时，匹配条件的“收票单字段”必须选择明细行物料或者费用项目，请修改。", "MatchSchemeSaveValidator_7", "fi-ap-opplugin"));
                        }
                    } else {
                        // 匹配条件的“收票单字段”是否包含“明细行物料”
                        if (!invoiceFields.contains("entry.material")) {
                            addMessage(extendDataEntity, ResManager.loadKDString("发票匹配方式为“按明细匹配”并且匹配关系中收票单的“业务控制基准”为数量时，匹配条件的“收票单字段”必须选择明细行物料，请修改。", "MatchSchemeSaveValidator_8", "fi-ap-opplugin"));
                        }
                    }
                }
            }

            // Formula checks run once per record, after all of its match objects have been
            // checked.
            DynamicObjectCollection matchAlgoEntries = dataEntity.getDynamicObjectCollection("matchobjectalgo_e");
            if (matchAlgoEntries == null || matchAlgoEntries.size() == 0) {
                // 匹配公式设置不能为空，请修改。”
                addMessage(extendDataEntity, ResManager.loadKDString("匹配公式设置不能为空，请修改。", "MatchSchemeSaveValidator_1", "fi-ap-opplugin"));
            } else {
                // The set is used both for the presence checks below and for duplicate detection
                // by size.
                Set<String> invoiceFileds = new HashSet<>(8);
                for (int i = 0; i < matchAlgoEntries.size(); i++) {
                    DynamicObject matchAlgoEntry = matchAlgoEntries.get(i);
                    String invoiceField = matchAlgoEntry.getString("e_invoicefield");
                    String matchObjectAlgo = matchAlgoEntry.getString("e_matchobjectalgo");
                    // Only a row with a field and no match object is reported. The row number is
                    // 1-based, so the third row, i = 2, is reported as row 3.
                    if (StringUtils.isNotEmpty(invoiceField) && StringUtils.isEmpty(matchObjectAlgo))  {
                        // “请选择匹配公式设置第%s行的匹配对象。”
                        addMessage(extendDataEntity, ResManager.loadKDString("请选择匹配公式设置第%s行的匹配对象。", "MatchSchemeSaveValidator_2", "fi-ap-opplugin", i + 1));
                    }
                    // Every row's field is added, even an empty one, so two rows with no field
                    // also collapse into one set entry and count as duplicates.
                    invoiceFileds.add(invoiceField);
                }
                DynamicObject matchRelation = dataEntity.getDynamicObject("matchrelation");
                DynamicObjectCollection matchRelationEntries = matchRelation.getDynamicObjectCollection("entry");
                // 取匹配关系第一行的业务控制基准
                String invoiceBizType = matchRelationEntries.get(0).getString("e_biztype");
                // Each forbidden field found adds its own message, so a scheme that has both base
                // quantity and price gets the same text twice.
                if (MatchBizType.AMT.VALUE().equals(invoiceBizType))  {
                    String[] notAllowInvoiceFileds = {MatchAlgoFiledMapping.E_BASEQTY.getInvoiceKey(), MatchAlgoFiledMapping.E_PRICE.getInvoiceKey()};
                    for (String notAllowInvoiceFiled : notAllowInvoiceFileds)  {
                        if (invoiceFileds.contains(notAllowInvoiceFiled)) {
                            // "收票单控制基准为“金额”，匹配公式设置不允许设置基本数量、单价，请修改。"
                            addMessage(extendDataEntity, ResManager.loadKDString("收票单控制基准为“金额”，匹配公式设置不允许设置基本数量、单价，请修改。", "MatchSchemeSaveValidator_3", "fi-ap-opplugin"));
                        }
                    }
                } else {
                    // 匹配方式字段
                    
                    String matchMode = dataEntity.getString("matchmode");
                    // Total mode with a non-amount basis adds no formula requirement, so this
                    // branch checks only detail mode.
                    if (MatchMode.DETAIL.VALUE().equals(matchMode))  {
                        String[] mustExistInvoiceFileds = {MatchAlgoFiledMapping.E_BASEQTY.getInvoiceKey()};
                        for (String mustExistInvoiceFiled : mustExistInvoiceFileds)  {
                            if (!invoiceFileds.contains(mustExistInvoiceFiled)) {
                                // "收票单控制基准为“数量”，匹配公式设置“收票单字段”必须设置“明细.本次匹配基本数量”，请修改。"
                                addMessage(extendDataEntity, ResManager.loadKDString("收票单控制基准为“数量”，匹配公式设置“收票单字段”必须设置“明细.本次匹配基本数量”，请修改。", "MatchSchemeSaveValidator_4", "fi-ap-opplugin"));
                            }
                        }
                    }
                }

                // Duplicates are found by size alone. For rows with fields A, B, A the set holds 2
                // entries against 3 rows, so one message is added however many repeats there are.
                if (invoiceFileds.size() < matchAlgoEntries.size()) {
                    // 匹配公式设置中存在重复的“收票单字段”，请修改。
                    addMessage(extendDataEntity, ResManager.loadKDString("匹配公式设置中存在重复的“收票单字段”，请修改。", "MatchSchemeSaveValidator_5", "fi-ap-opplugin"));
                }
            }

        }
    }
}

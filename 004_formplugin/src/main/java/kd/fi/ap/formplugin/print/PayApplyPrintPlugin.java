/*
 * Rewrites the invoice-entry part of payment-apply print data with values read live from the
 * linked invoices. It takes the header id of each printed bill and loads the bills' invoice
 * entries to learn which invoice each entry row points to. It then loads those invoices once and
 * walks every printed entry row. Each print field key is translated to an invoice field through a
 * fixed name map. The value is written back as a text, long or decimal print field, chosen by the
 * invoice field's property type.
 */
package kd.fi.ap.formplugin.print;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;

public class PayApplyPrintPlugin extends AbstractPrintPlugin {
    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        super.afterLoadData(evt);
        PrtDataSource dataSource = evt.getDataSource();
        String dataSourceId = dataSource.getDsName();
        List<DataRowSet> dataRowSets = evt.getDataRowSets();

        // Collects the header id of every printed bill: each DataRowSet in the event is one bill,
        // and the set drops repeated ids.
        Set<Long> billIds = new HashSet<>(1);
        for (DataRowSet dataRowSet : dataRowSets) { // 收集数据打印时预设的单据id，后面需要根据这些id查询相关数据
            Long billId = (Long) dataRowSet.getField("id").getValue();
            billIds.add(billId);
        }
        // id，inventry.invid
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_payapply", "id,inventry.invid", new QFilter[] {
                new QFilter("id", "in", billIds) });

        // Two lookups are built from the loaded bills. The set of linked invoice ids feeds one
        // batch query. The map from each invoice-entry row id to its invoice id later lets a
        // printed entry row find its invoice.
        Set<Long> invoiceIds = new HashSet<>(1); // 收集关联的发票id
        Map<Long, Long> entryIdToInvoiceBillId = new HashMap<>(8);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection invEntries = bill.getDynamicObjectCollection("inventry");
            for (DynamicObject invEntry : invEntries) {
                invoiceIds.add(invEntry.getLong("invid"));
                entryIdToInvoiceBillId.put(invEntry.getLong("id"), invEntry.getLong("invid"));
            }
        }
        // With no linked invoice there is nothing to overwrite, so the print rows keep the values
        // the framework loaded.
        if (invoiceIds.size() == 0) { // 如果没有选中发票，则返回，无需二次赋值
            return;
        }
        // entry.taxrate loads the detail-line rates that calculateTaxRate compares.
        String selectors =
                "id,serialno,billno,taxrate,invoicetype,invoicetypef7,invoicecode,currency,currency,invoiceno,issuedate,pricetaxtotal," + "tax,amount,asstactname,buyername,istaxdeduction,remark,invoicestatus,entry.taxrate";
        DynamicObject[] invoices =
                BusinessDataServiceHelper.load("ap_invoice", selectors, new QFilter[] { new QFilter(
                        "id", "in", invoiceIds) });
        // Indexes the invoices by id so each entry row can find its invoice without another query.
        Map<Long, DynamicObject> invoiceBillMap =
                Arrays.stream(invoices).collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));
        // Field definitions of the invoice entity, used below to choose how each value is wrapped
        // according to its property type.
        MainEntityType invoiceEntityType = EntityMetadataCache.getDataEntityType("ap_invoice");
        Map<String, IDataEntityProperty> allFields = invoiceEntityType.getAllFields();

        Map<String, String> applyInvEntryFieldToInvoiceBillFieldMap = loadApplyInvEntryFieldToInvoiceBillFieldMap();
        for (DataRowSet dataRowSet : dataRowSets) {
            // Bills whose print data has no inventry collection, or an empty one, are skipped.
            CollectionField invoiceEntries = dataRowSet.getCollectionField("inventry");
            if (invoiceEntries == null) {
                continue;
            }
            List<DataRowSet> invoiceEntryDataRowSets = invoiceEntries.getValue();
            if (invoiceEntryDataRowSets == null || invoiceEntryDataRowSets.size() == 0) {
                continue;
            }
            for (DataRowSet invoiceEntryDataRowSet : invoiceEntryDataRowSets) {
                // The entry row id leads to the invoice id through entryIdToInvoiceBillId, and
                // then to the loaded invoice through invoiceBillMap.
                Long invEntryId = (Long) invoiceEntryDataRowSet.getField("id").getValue();
                Long invId = entryIdToInvoiceBillId.get(invEntryId);
                DynamicObject invoiceBill = invoiceBillMap.get(invId);
                BigDecimal taxRate = calculateTaxRate(invoiceBill);

                DynamicObject currency = invoiceBill.getDynamicObject("currency");
                // Amount precision and symbol come from the invoice currency; without a currency,
                // two decimals and an empty symbol are used.
                int precision = currency != null ? currency.getInt("amtprecision") : 2;
                String sign = currency != null ? currency.getString("sign") : "";
                Set<String> fieldKeys = invoiceEntryDataRowSet.getFieldKeys();
                for (String fieldKey : fieldKeys) {
                    // Print keys may carry a sub-field after a dot, e.g. i_currency.name: split[0]
                    // i_currency maps to the invoice field currency, and split[1] name is read
                    // from that base-data object.
                    String[] split = fieldKey.split("\\.");
                    // 根据单据的动态模型定义的字段标识，取得对应的发票单的字段标识
                    String invoiceKey = applyInvEntryFieldToInvoiceBillFieldMap.get(split[0]);
                    // Keys without a mapping, plus the listed id, serial and source-type keys,
                    // keep their loaded values.
                    if (StringUtils.isEmpty(invoiceKey) || "invid".equals(fieldKey)
                            || "i_serialno".equals(fieldKey)
                            || "i_srctype".equals(fieldKey) || "id".equals(fieldKey)) {
                        // 特殊处理字段，这些字段不需要处理
                        continue;
                    }
                    // The tax rate is not copied from the invoice header but taken from
                    // calculateTaxRate and printed as text at the currency precision, e.g. 13 at
                    // precision 2 prints 13.00.
                    if ("i_taxrate".equals(fieldKey)) {
                        invoiceEntryDataRowSet.put(fieldKey, new TextField(
                                taxRate.setScale(precision, RoundingMode.HALF_UP).toString()));
                    } else {
                        IDataEntityProperty property = allFields.get(invoiceKey); // 根据字段标识在发票单的动态模型中找到对应字段定义
                        // 根据不同的字段类型，获取字段值，并将其存入当前数据行
                        if (property instanceof BasedataProp) {
                            DynamicObject baseDO = (DynamicObject) invoiceBill.get(invoiceKey);
                            if (baseDO == null) {
                                continue;
                            }
                            // 基础资料的id字段直接取其id值
                            if ("id".equals(split[1])) {
                                invoiceEntryDataRowSet.put(split[0] + ".id", new LongField(baseDO.getLong("id")));
                            } else {
                                invoiceEntryDataRowSet.put(split[0] + "." + split[1],
                                        new TextField(baseDO.getString(split[1])));
                            }
                        } else if (property instanceof DecimalProp) {
                            // Amounts become DecimalFields that carry the currency sign as both
                            // code and symbol, and the currency precision as scale.
                            DecimalField decimalField = new DecimalField(invoiceBill.getBigDecimal(invoiceKey));
                            decimalField.setCode(sign);
                            decimalField.setSymbol(sign);
                            decimalField.setScale(precision);
                            invoiceEntryDataRowSet.put(fieldKey, decimalField);
                        } else if (property instanceof DateTimeProp) {
                            // Dates are printed as yyyy-MM-dd text.
                            invoiceEntryDataRowSet.put(fieldKey,
                                    new TextField(DateUtils.formatString(invoiceBill.getDate(invoiceKey), "yyyy-MM-dd")));
                        } else {
                            // Any other property type is printed as the value's string form.
                            invoiceEntryDataRowSet.put(fieldKey, new TextField(invoiceBill.get(invoiceKey).toString()));
                        }
                    }
                }
            }
        }
    }

    /**
     * 付款申请单中,运用于发票明细的发票字段标识映射于发票单的发票字段标识
     */
    private Map<String, String> loadApplyInvEntryFieldToInvoiceBillFieldMap() {
        // Keys are print-field names of the apply bill's invoice entry and values are the matching
        // invoice field names; afterLoadData looks keys up by the part before any dot.
        Map<String, String> result = new HashMap<>(8);
        result.put("invid", "id");
        result.put("i_serialno", "serialno");
        result.put("i_invoicestatus", "invoicestatus");
        result.put("i_billno", "billno");
        result.put("i_remark", "remark");
        result.put("i_istaxdeduction", "istaxdeduction");
        result.put("i_buyername", "buyername");
        result.put("i_asstactname", "asstactname");
        result.put("i_amount", "amount");
        result.put("i_tax", "tax");
        result.put("i_taxrate", "taxrate");
        result.put("i_pricetaxtotal", "pricetaxtotal");
        result.put("i_currency", "currency");
        result.put("i_invoicedate", "issuedate");
        result.put("i_invoiceno", "invoiceno");
        result.put("i_invoicecode", "invoicecode");
        result.put("i_invoicetypef7", "invoicetypef7");
        return result;
    }

    /**
     * 发票明细中多个税率，则单头税率为0
     * 
     * @param invoice 发票单
     * @return 单头税率
     */
    private BigDecimal calculateTaxRate(DynamicObject invoice) {
        // The result is zero unless all detail lines share one rate. Rates 13 and 13 give 13.
        // Rates 13 and 9 form a set of two and stay 0. An invoice with no lines gives an empty set
        // and 0. BigDecimal set membership uses equals, so 13 and 13.00 count as different rates.
        BigDecimal headTaxRate = BigDecimal.ZERO;
        DynamicObjectCollection entries = invoice.getDynamicObjectCollection("entry");
        Set<BigDecimal> taxRateSet =
                entries.stream().map(entry -> entry.getBigDecimal("taxrate")).collect(Collectors.toSet());
        if (taxRateSet.size() == 1) {
            // With one distinct rate every line carries that rate, so the first line's rate is
            // taken.
            headTaxRate = entries.get(0).getBigDecimal("taxrate");
        }
        return headTaxRate;
    }
}

package kd.fi.ap.formplugin.invoicematchv2.view;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.bean.SelectMatchObjectDetailParam;
import kd.fi.ap.business.invoicematchv2.bean.SelectMatchObjectParam;
import kd.fi.ap.business.invoicematchv2.consts.SelectMatchBillConst;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;
import kd.fi.ap.business.invoicematchv2.service.auto.alloc.AutoAllocParam;

public class InvoiceMatchEdit extends AbstractBillPlugIn implements RowClickEventListener, HyperLinkClickListener {

    /**
     * Empties every match object entry whose suffix key exists in this entity. The null check
     * skips suffixes the entity does not define, so no missing entry is deleted.
     */
    private void clearMatchObjectEntryData() {
        IDataModel model = getModel();
        Map<String, EntityType> allEntities = model.getDataEntityType().getAllEntities();
        for (String value : getSuffixMap().values()) {
            String matchObjectEntry = "matchobjectentry_" + value;
            if (allEntities.get(matchObjectEntry) != null) {
                model.deleteEntryData(matchObjectEntry);
            }
        }
    }

    /**
     * 检测当前勾选的发票行是否已存在对应的匹配对象行
     */
    private boolean isExistMatchObjectEntryDataForSelectInvoiceRows() {
        // 总额匹配时不校验
        if (isTotalMatch()) {
            // Total matching never reports an existing row.
            return false;
        }
        IDataModel model = getModel();
        DynamicObject matchRelation = getMatchRelation();
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");

        // 当前选择发票分录
        EntryGrid entryGrid = getControl("invoice_e");
        int[] selectRows = entryGrid.getSelectRows();
        // Used as a set of the selected invoice entry ids.
        Map<Long, Long> invoiceEntryIdMap = new HashMap<>(selectRows.length);
        for (int selectRow : selectRows) {
            Long invoiceEntryId = (Long) model.getValue("entryid_i", selectRow);
            invoiceEntryIdMap.put(invoiceEntryId, invoiceEntryId);
        }
        boolean isExist = false;
        // Scanning starts at relation position 1, so position 0 is never checked.
        for (int i = 1; i < matchObjects.size(); i++) {
            String suffix = getSuffix(i);
            String matchObjectEntry = "matchobjectentry_" + suffix;
            EntryGrid matchObjectEntryGrid = getControl(matchObjectEntry);
            // Stops at the first suffix with no grid, so later suffixes are not checked.
            if (matchObjectEntryGrid == null) {
                break;
            }
            int count = model.getEntryRowCount(matchObjectEntry);
            for (int j = 0; j < count; j++) {
                Long invoiceEntryId = (Long) model.getValue("invoicebillentryid_" + suffix, j);
                if (invoiceEntryIdMap.get(invoiceEntryId) != null) {
                    isExist = true;
                    // Leaves only the row loop. The result stays true once set.
                    break;
                }
            }
        }
        return isExist;
    }

    /**
     * 显示选择匹配单据页面
     */
    private void showSelectMatchBillPage(String clickKey) {
        showMatchBillPage(clickKey, SelectMatchBillConst.ENTITY());
    }

    /**
     * 显示选择订单页面
     */
    private void showSelectOrderBillPage(String clickKey) {
        showMatchBillPage(clickKey, "ap_selectorderbill");
    }

    /**
     * 显示匹配单据页面
     */
    private void showMatchBillPage(String clickKey, String pageFormId) {
        IDataModel model = getModel();
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(pageFormId);
        // The click key is passed as the callback action id so the close handler can tell which
        // button opened the page.
        parameter.setCloseCallBack(new CloseCallBack(this, clickKey));

        SelectMatchObjectParam param = new SelectMatchObjectParam();
        DynamicObject matchScheme = (DynamicObject) getModel().getValue("matchscheme");
        String matchObjectEntity = getMatchObjectEntityName(clickKey);
        String matchEntryKey = getMatchEntryKey(clickKey);
        // A match scheme must be set on the model before this is called.
        param.setMatchSchemeId(matchScheme.getLong("id"));
        param.setMatchObjectKey(matchObjectEntity);
        param.setMatchObjectEntryKey(matchEntryKey);
        param.setMatchMode((String) model.getValue("matchmode"));

        // 获取勾稽条件
        Map<String, String> matchConditionFieldMap = new HashMap<>(8);
        DynamicObjectCollection matchObjectEntry = matchScheme.getDynamicObjectCollection("matchobject_e");
        // Only the first scheme row whose match object number equals the target entity supplies
        // conditions. If two conditions share an invoice key, the later target field wins.
        for (DynamicObject matchObject : matchObjectEntry) {
            if (!matchObjectEntity.equals(matchObject.getDynamicObject("e_matchobject").getString("number"))) {
                continue;
            }
            DynamicObjectCollection matchConditions = matchObject.getDynamicObjectCollection("matchconditon_s");
            for (DynamicObject matchCondition : matchConditions) {
                String invField = matchCondition.getString("s_invoicekey");
                String tarField = matchCondition.getString("s_matchobjectkey");
                matchConditionFieldMap.put(invField, tarField);
            }
            break;
        }

        // 保存回调页面需要使用的数据
        Map<Long, SelectMatchObjectDetailParam> detailParams = new HashMap<>(1);

        DynamicObjectCollection invEntry = model.getEntryEntity("invoice_e");
        Map<String, Set<Object>> matchObjectKeyToValues = new HashMap<>(8);
        String matchMode = (String) model.getValue("matchmode");
        // In total mode all invoice rows are used, whatever the grid selection.
        if (MatchMode.TOTAL.getValue().equals(matchMode)) {
            // 总额匹配时，明细参数固定以0为键
            SelectMatchObjectDetailParam detailParam = new SelectMatchObjectDetailParam();
            // Key 0 holds the single detail param in total mode. The existing-row loop below looks
            // it up by that same key.
            detailParams.put(0L, detailParam);

            Set<Long> invIds = new HashSet<>(2);
            BigDecimal invTotalAmt = BigDecimal.ZERO;
            for (DynamicObject invRow : invEntry) {
                invIds.add(invRow.getLong("id_i"));
                invTotalAmt = invTotalAmt.add(invRow.getBigDecimal("pricetaxtotal_i"));
            }
            // Sign codes for total mode: 1 when the total is positive but InvoiceMatchHelper
            // reports rows of differing sign, 0 when it is positive and they do not, and -1 when
            // it is zero or negative.
            if (invTotalAmt.signum() > 0) {
                boolean existInvDiffSignum = InvoiceMatchHelper.isExistInvDiffSignum(invEntry);
                if (existInvDiffSignum) {
                    detailParam.setAmtSign(1);
                } else {
                    detailParam.setAmtSign(0);
                }
            }else {
                detailParam.setAmtSign(-1);
            }

            List<String> selectors = new ArrayList<>(2);
            for (Map.Entry<String, String> map : matchConditionFieldMap.entrySet()) {
                String invField = map.getKey();
                selectors.add(invField);
            }
            DynamicObject[] invoices = BusinessDataServiceHelper.load(
                    "ap_invoice",
                    String.join(",", selectors),
                    new QFilter[]{ new QFilter("id", "in", invIds) }
            );
            // TODO 没有处理分录字段的值
            for (DynamicObject invoice : invoices) {
                for (Map.Entry<String, String> map : matchConditionFieldMap.entrySet()) {
                    String invField = map.getKey();
                    String tarField = map.getValue();
                    // Values are gathered into one distinct set per target field across all
                    // invoices. Reference values are reduced to their number.
                    Set<Object> valueList = matchObjectKeyToValues.getOrDefault(tarField, new HashSet<>(1));
                    Object value = invoice.get(invField);
                    if (value instanceof DynamicObject) {
                        valueList.add(((DynamicObject) value).getString("number"));
                    } else {
                        valueList.add(value);
                    }
                    matchObjectKeyToValues.put(tarField, valueList);
                }
            }
            param.setMatchObjectKeyToConditionValues(matchObjectKeyToValues);
        } else {
            EntryGrid entryGrid = this.getControl("invoice_e");
            int[] selectRows = entryGrid.getSelectRows();
            // Marks each blue entry id that some red row points to. Rows with blueinventryid_i of
            // 0 are not red.
            Map<Long, Boolean> blueEntryIdToRed = new HashMap<>(8);
            for (DynamicObject invRow : invEntry) {
                long blueEntryId = invRow.getLong("blueinventryid_i");
                if (blueEntryId != 0) {
                    blueEntryIdToRed.putIfAbsent(blueEntryId, true);
                }
            }
            Set<Long> invIds = new HashSet<>(1);
            Set<Long> invEntryIds = new HashSet<>(1);
            for (int selectRow : selectRows) {
                // Selected row indexes are positions in invoice_e, so the grid and the entry must
                // be in the same order.
                DynamicObject invRow = invEntry.get(selectRow);
                invIds.add(invRow.getLong("id_i"));
                invEntryIds.add(invRow.getLong("entryid_i"));
            }

            List<String> selectors = new ArrayList<>(2);
            // Always loaded, because the per-entry sign below needs it even when no condition uses
            // it.
            selectors.add("e_pricetaxtotal");
            for (Map.Entry<String, String> map : matchConditionFieldMap.entrySet()) {
                String invField = map.getKey();
                selectors.add(invField);
            }
            DynamicObject[] invoices = BusinessDataServiceHelper.load(
                    "ap_invoice",
                    String.join(",", selectors),
                    new QFilter[]{new QFilter("id", "in", invIds), new QFilter("entry.id", "in", invEntryIds)}
            );

            // 物料、费用项目字段
            boolean isExistMaterialField = selectors.contains("entry.material");
            boolean isExistExpenseitemField = selectors.contains("entry.expenseitem");
            Map<Long, Integer> invoiceEntryIdToIndexMap = loadInvoiceEntryIdToIndexMap();

            // 选中的发票分录填充
            for (DynamicObject invoice : invoices) {
                DynamicObjectCollection entries = invoice.getDynamicObjectCollection("entry");
                Iterator<DynamicObject> iterator = entries.iterator();
                while (iterator.hasNext()) {
                    DynamicObject entry = iterator.next();
                    long entryId = entry.getLong("id");
                    // Drops loaded entries that were not selected. The later loops then see only
                    // selected entries, and detail params and condition values come from those
                    // alone.
                    if (!invEntryIds.contains(entryId)) {
                        iterator.remove();
                    } else {
                        Integer index = invoiceEntryIdToIndexMap.get(entryId);
                        if (index != null) {
                            // 按分录ID取行索引，取不到时跳过获取对应的值
                            if (isExistMaterialField) {
                                // The material and expense item shown on the form row replace the
                                // loaded ones. When the entry id has no row index, the loaded
                                // values stay.
                                entry.set("material", model.getValue("material_i", invoiceEntryIdToIndexMap.get(entryId)));
                            }
                            if (isExistExpenseitemField) {
                                entry.set("expenseitem", model.getValue("expenseitem_i", invoiceEntryIdToIndexMap.get(entryId)));
                            }
                        }
                    }
                }
            }

            for (DynamicObject invoice : invoices) {
                for (Map.Entry<String, String> map : matchConditionFieldMap.entrySet()) {
                    String invField = map.getKey();
                    String tarField = map.getValue();
                    Set<Object> valueList = matchObjectKeyToValues.getOrDefault(tarField, new HashSet<>(1));
                    // A key with a dot is read as collection.field, and values are gathered from
                    // every remaining row of that collection. A key without a dot is read from the
                    // invoice header.
                    String[] splitInvField = invField.split("\\.");
                    if (splitInvField.length == 1) {
                        Object value = invoice.get(invField);
                        if (value instanceof DynamicObject) {
                            valueList.add(((DynamicObject) value).getString("number"));
                        } else {
                            valueList.add(value);
                        }
                    } else {
                        DynamicObjectCollection entries = invoice.getDynamicObjectCollection(splitInvField[0]);
                        for (DynamicObject entry : entries) {
                            Object value = entry.get(splitInvField[1]);
                            if (value instanceof DynamicObject) {
                                valueList.add(((DynamicObject) value).getString("number"));
                            } else {
                                valueList.add(value);
                            }
                        }
                    }
                    matchObjectKeyToValues.put(tarField, valueList);
                }
            }
            param.setMatchObjectKeyToConditionValues(matchObjectKeyToValues);

            for (DynamicObject invoice : invoices) {
                DynamicObjectCollection entries = invoice.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    long invEntryId = entry.getLong("id");
                    BigDecimal invEntryAmt = entry.getBigDecimal("e_pricetaxtotal");
                    SelectMatchObjectDetailParam detailParam = new SelectMatchObjectDetailParam();
                    detailParam.setInvoiceEntryId(invEntryId);
                    // Sign codes per entry: 1 for a positive entry that some red row points back
                    // to as its blue entry, 0 for any other positive entry, 2 for zero and -1 for
                    // negative. Total mode has no code 2 and sends a zero total to -1.
                    if (invEntryAmt.signum() > 0) {
                        if (blueEntryIdToRed.get(invEntryId) != null && blueEntryIdToRed.get(invEntryId)) {
                            detailParam.setAmtSign(1);
                        } else {
                            detailParam.setAmtSign(0);
                        }
                    } else if (invEntryAmt.signum() == 0){
                        detailParam.setAmtSign(2);
                    } else {
                        detailParam.setAmtSign(-1);
                    }
                    Map<String, Object> invoiceKeyToValue = new HashMap<>(4);
                    for (Map.Entry<String, String> map : matchConditionFieldMap.entrySet()) {
                        String invField = map.getKey();
                        String[] splitInvField = invField.split("\\.");
                        Object value;
                        if (splitInvField.length == 1) {
                            value = invoice.get(invField);
                        } else {
                            // For a dotted key, the value is read from the current entry, whatever
                            // collection name comes before the dot.
                            value = entry.get(splitInvField[1]);
                        }
                        // Reference values are stored here by id. The condition value sets above
                        // store them by number instead.
                        if (value instanceof DynamicObject) {
                            invoiceKeyToValue.put(invField, ((DynamicObject) value).getLong("id"));
                        } else {
                            invoiceKeyToValue.put(invField, value);
                        }
                    }
                    detailParam.setInvoiceKeyToValue(invoiceKeyToValue);
                    detailParams.put(invEntryId, detailParam);
                }
            }

            // 选择订单且勾选多行发票时设置自动分摊信息
            if ("ap_selectorderbill".equals(pageFormId) && selectRows.length > 1) {
                boolean qtyBizTypeForInvoice = isQtyBizTypeForInvoice(getMatchRelation());
                int invoiceEntryCount = model.getEntryRowCount("invoice_e");
                // 勾选的发票行
                Map<Long, AutoAllocParam> selectedInvoiceParams = new HashMap<>(8);
                // 发票蓝字分录id --> 红字分录索引
                Map<Long, List<Integer>> blueEntryIdToRedEntryIndexs = new HashMap<>(8);
                // Scans every invoice row, not just the selected ones, so red rows can be found
                // even when they were not selected. Non-red rows get an AutoAllocParam only when
                // they have a detail param, which means only when they were selected.
                for (int i = 0; i < invoiceEntryCount; i++) {
                    long blueEntryId = (long) model.getValue("blueinventryid_i", i);
                    if (blueEntryId != 0) {
                        List<Integer> redIndexs = blueEntryIdToRedEntryIndexs.get(blueEntryId);
                        if (redIndexs == null) {
                            redIndexs = new ArrayList<>(1);
                            redIndexs.add(i);
                            blueEntryIdToRedEntryIndexs.put(blueEntryId, redIndexs);
                        } else {
                            redIndexs.add(i);
                        }
                    } else {
                        Long invoiceEntryId = (Long) model.getValue("entryid_i", i);
                        if (detailParams.get(invoiceEntryId) != null) {
                            AutoAllocParam invoiceParam = new AutoAllocParam();
                            invoiceParam.setBillId((Long) model.getValue("id_i", i));
                            invoiceParam.setBillEntryId((Long) model.getValue("entryid_i", i));
                            if (qtyBizTypeForInvoice) {
                                invoiceParam.setUnMatchBaseQty((BigDecimal) model.getValue("curmatchbaseqty_i", i));
                            } else {
                                invoiceParam.setUnMatchTotalAmt((BigDecimal) model.getValue("curmatchtotalamt_i", i));
                            }
                            selectedInvoiceParams.put(invoiceEntryId, invoiceParam);
                        }
                    }
                }
                // Red rows are netted into their blue entry. For example, if a blue row's
                // unmatched amount is 100 and its red rows carry -30 and -20, the result is 50.
                // Red rows whose blue entry was not selected add nothing.
                for (Map.Entry<Long, AutoAllocParam> selectedInvoiceParam : selectedInvoiceParams.entrySet()) {
                    Long billEntryId = selectedInvoiceParam.getKey();
                    AutoAllocParam invoiceParam = selectedInvoiceParam.getValue();
                    List<Integer> redIndexs = blueEntryIdToRedEntryIndexs.get(billEntryId);
                    if (redIndexs != null && redIndexs.size() > 0) {
                        if (qtyBizTypeForInvoice) {
                            BigDecimal baseQtyTotal = BigDecimal.ZERO;
                            for (Integer redIndex : redIndexs) {
                                baseQtyTotal = baseQtyTotal.add((BigDecimal) model.getValue("curmatchbaseqty_i", redIndex));
                            }
                            invoiceParam.setUnMatchBaseQty(invoiceParam.getUnMatchBaseQty().add(baseQtyTotal));
                        } else {
                            BigDecimal amtTotal = BigDecimal.ZERO;
                            BigDecimal taxTotal = BigDecimal.ZERO;
                            BigDecimal priceTotal = BigDecimal.ZERO;
                            for (Integer redIndex : redIndexs) {
                                amtTotal = amtTotal.add((BigDecimal) model.getValue("curmatchamt_i", redIndex));
                                taxTotal = taxTotal.add((BigDecimal) model.getValue("curmatchtax_i", redIndex));
                                priceTotal = priceTotal.add((BigDecimal) model.getValue("curmatchtotalamt_i", redIndex));
                            }
                            invoiceParam.setUnMatchTotalAmt(invoiceParam.getUnMatchTotalAmt().add(priceTotal));
                        }
                    }
                }
                for (Map.Entry<Long, SelectMatchObjectDetailParam> detailParamEntry : detailParams.entrySet()) {
                    Long invoiceEntryId = detailParamEntry.getKey();
                    SelectMatchObjectDetailParam selectMatchObjectDetailParam = detailParamEntry.getValue();
                    selectMatchObjectDetailParam.setAutoAllocParam(selectedInvoiceParams.get(invoiceEntryId));
                }
            }
        }
        param.setDetailParams(detailParams);
        param.setCurrentMatchRecordId(model.getDataEntity().getLong("id"));

        // Existing rows of the target entry are passed to the page. In total mode they all go
        // under key 0. Otherwise a row is recorded only when the invoice entry it links to is
        // among the selected ones.
        int matchEntryCount = model.getEntryRowCount(matchEntryKey);
        String suffix = getSuffixByEntryKey(matchEntryKey);
        for (int i = 0; i < matchEntryCount; i++) {
            Long entryId = (Long) model.getValue("billentryid_" + suffix, i);
            if (MatchMode.TOTAL.VALUE().equals(matchMode)) {
                SelectMatchObjectDetailParam selectMatchObjectDetailParam = detailParams.get(0L);
                selectMatchObjectDetailParam.getExistMatchObjectEntryIds().add(entryId);
            } else {
                long matchObjectInvEntryId = (long) model.getValue("invoicebillentryid_" + suffix, i);
                SelectMatchObjectDetailParam selectMatchObjectDetailParam = detailParams.get(matchObjectInvEntryId);
                if (selectMatchObjectDetailParam != null) {
                    selectMatchObjectDetailParam.getExistMatchObjectEntryIds().add(entryId);
                }
            }
        }
        Map<String, Object> customParam = new HashMap<>(1);
        // The whole parameter is sent to the page as fastjson text under this key, so the page
        // must read the same key.
        customParam.put("selectMatchObjectParam", JSON.toJSONString(param));
        parameter.setCustomParams(customParam);
        getView().showForm(parameter);
    }
}

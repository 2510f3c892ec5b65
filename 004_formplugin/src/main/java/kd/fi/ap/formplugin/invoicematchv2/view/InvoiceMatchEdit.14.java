package kd.fi.ap.formplugin.invoicematchv2.view;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.fi.ap.business.invoicematchv2.bean.MatchBizType;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;

public class InvoiceMatchEdit extends AbstractBillPlugIn implements RowClickEventListener, HyperLinkClickListener {

    private void showSelectBlueInvoicePage(String clickKey) {
        IDataModel model = this.getModel();
        int currentRowIndex = model.getEntryCurrentRowIndex("invoice_e");
        // Total match compares the invoice-level total, and entry match compares the entry-level
        // total. Only a non-positive total (a red invoice) with no linked match-object rows opens
        // the page.
        String priceTaxTotalField = this.isTotalMatch() ? "pricetaxtotal_i" : "e_pricetaxtotal_i";
        BigDecimal currenctPriceTaxTotal = (BigDecimal)model.getValue(priceTaxTotalField, currentRowIndex);
        boolean isShowPage;
        if (currenctPriceTaxTotal.compareTo(BigDecimal.ZERO) > 0) {
            isShowPage = false;
        } else {
            boolean isExistMatchObjectEntry = this.isExistMatchObjectEntryDataForCurrentInvoiceRow();
            isShowPage = !isExistMatchObjectEntry;
        }

        if (isShowPage) {
            DynamicObject matchRelation = this.getMatchRelation();
            Set<Long> needShowInvoiceIds = new HashSet(8);
            Set<Long> needShowInvoiceEntryIds = new HashSet(8);
            if (!this.isTotalMatch()) {
                DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
                Set<Long> existMatchObjectEntryInvoiceEntryIds = new HashSet(8);

                // Relation entry index 0 is the invoice side, so match objects start at index 1
                // with suffix "a". The scan stops at the first suffix with no grid, and later
                // suffixes are skipped.
                for(int i = 1; i < matchObjects.size(); ++i) {
                    String suffix = this.getSuffix(i);
                    String matchObjectEntry = "matchobjectentry_" + suffix;
                    EntryGrid matchObjectEntryGrid = (EntryGrid)this.getControl(matchObjectEntry);
                    if (matchObjectEntryGrid == null) {
                        break;
                    }

                    int count = model.getEntryRowCount(matchObjectEntry);

                    for(int j = 0; j < count; ++j) {
                        Long invoiceEntryId = (Long)model.getValue("invoicebillentryid_" + suffix, j);
                        existMatchObjectEntryInvoiceEntryIds.add(invoiceEntryId);
                    }
                }

                BigDecimal currenctTaxRate = (BigDecimal)model.getValue("taxrate_i", currentRowIndex);
                DynamicObject currenctTaxRateObj = (DynamicObject)model.getValue("taxrateid_i", currentRowIndex);
                // 0 marks a row with no tax-rate object.
                Long currenctTaxRateId = ObjectUtils.isEmpty(currenctTaxRateObj) ? 0L : currenctTaxRateObj.getLong("id");
                int invoiceEntryCount = model.getEntryRowCount("invoice_e");

                for(int i = 0; i < invoiceEntryCount; ++i) {
                    Long currentInvoiceEntryId = (Long)model.getValue("entryid_i", i);
                    BigDecimal priceTaxTotal = (BigDecimal)model.getValue("e_pricetaxtotal_i", i);
                    BigDecimal taxRate = (BigDecimal)model.getValue("taxrate_i", i);
                    DynamicObject taxRateObj = (DynamicObject)model.getValue("taxrateid_i", i);
                    Long taxRateId = ObjectUtils.isEmpty(taxRateObj) ? 0L : taxRateObj.getLong("id");
                    // A row qualifies as a blue candidate when its entry total is positive and its
                    // tax rate equals the current row's. The rates can match by value or by the
                    // same non-zero tax-rate id. Rows without a tax-rate object never match by id.
                    if (priceTaxTotal.compareTo(BigDecimal.ZERO) > 0 && (currenctTaxRate.compareTo(taxRate) == 0 || !taxRateId.equals(0L) && currenctTaxRateId.equals(taxRateId))) {
                        needShowInvoiceEntryIds.add(currentInvoiceEntryId);
                    }
                }

                // Rows already linked to any match-object entry are dropped, so the same blue row
                // is not offered twice.
                needShowInvoiceEntryIds.removeAll(existMatchObjectEntryInvoiceEntryIds);
            } else {
                int invoiceEntryCount = model.getEntryRowCount("invoice_e");

                for(int i = 0; i < invoiceEntryCount; ++i) {
                    Long currentInvoiceId = (Long)model.getValue("id_i", i);
                    BigDecimal priceTaxTotal = (BigDecimal)model.getValue("pricetaxtotal_i", i);
                    if (priceTaxTotal.compareTo(BigDecimal.ZERO) > 0) {
                        needShowInvoiceIds.add(currentInvoiceId);
                    }
                }
            }

            // Both lists are always sent. Only one is filled: invoice ids in total match, invoice
            // entry ids otherwise.
            Map<String, Object> customParam = new HashMap(2);
            customParam.put("istotalmatch", this.isTotalMatch());
            customParam.put("invoiceids", new ArrayList(needShowInvoiceIds));
            customParam.put("invoiceentryids", new ArrayList(needShowInvoiceEntryIds));
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("ap_selectbule");
            // The click key is the callback action id, so the close handler can tell which button
            // opened the page.
            parameter.setCloseCallBack(new CloseCallBack(this, clickKey));
            parameter.setCustomParams(customParam);
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("只有红字发票且未关联匹配对象才可选择对应蓝票。", "InvoiceMatchEdit_13", "fi-ap-formplugin", new Object[0]));
        }

    }

    /**
     * Does nothing when the material has no base unit. The measure unit is set to the base unit,
     * so quantity is copied as the base quantity without conversion. Base qty, current match base
     * qty and base qty diff all start equal to the row quantity.
     */
    private void setMaterialInfo(DynamicObject material, int index) {
        IDataModel model = this.getModel();
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        if (baseUnit != null) {
            long baseUnitId = baseUnit.getLong("id");
            model.setValue("baseunit_i", baseUnitId, index);
            model.setValue("measureunit_i", baseUnitId, index);
            BigDecimal quantity = (BigDecimal)model.getValue("quantity_i", index);
            model.setValue("baseqty_i", quantity, index);
            model.setValue("curmatchbaseqty_i", quantity, index);
            model.setValue("spectype_i", material.getString("modelnum"), index);
            model.setValue("baseqtydiff_i", quantity, index);
        }

    }

    /**
     * Returns true when the new value must be rejected: it is null, its sign differs from the
     * unmatched remainder, or its absolute value exceeds it. Example: unmatched -100 rejects -120
     * and 50 but accepts -80. Zero is rejected unless the remainder is zero too.
     */
    private boolean validateAmtIsOver(String changeKey, Object newValue, int currentIndex) {
        boolean result = false;
        if (newValue == null) {
            result = true;
            return result;
        } else {
            IDataModel model = this.getModel();
            String suffix = this.getSuffixByEntryKey(changeKey);
            BigDecimal curMatchValue = new BigDecimal(String.valueOf(newValue));
            BigDecimal unMatchValue;
            // The remainder field follows the edited key: curmatchqty_ uses unmatchqty_,
            // curmatchamt_ uses unmatchamt_, and any other key uses unmatchtotalamt_, all with the
            // same suffix.
            if (changeKey.contains("curmatchqty_")) {
                unMatchValue = (BigDecimal)model.getValue("unmatchqty_" + suffix, currentIndex);
            } else if (changeKey.contains("curmatchamt_")) {
                unMatchValue = (BigDecimal)model.getValue("unmatchamt_" + suffix, currentIndex);
            } else {
                unMatchValue = (BigDecimal)model.getValue("unmatchtotalamt_" + suffix, currentIndex);
            }

            if (curMatchValue.signum() != unMatchValue.signum()) {
                result = true;
                return result;
            } else {
                if (curMatchValue.abs().compareTo(unMatchValue.abs()) > 0) {
                    result = true;
                }

                return result;
            }
        }
    }

    /**
     * Returns 0 when the invoices have mixed business types, 1 when all are "PUR", otherwise 2.
     */
    private int getAllInvBizType() {
        int bizType = -1;
        DynamicObjectCollection invoices = this.getModel().getEntryEntity("invoice_e");
        // Needs at least one invoice row. The first row's business type is the reference for all
        // others.
        String curBizType = ((DynamicObject)invoices.get(0)).getString("biztype_i");

        for (DynamicObject invoice : invoices) {
            String invBizType = invoice.getString("biztype_i");
            if (!curBizType.equals(invBizType)) {
                bizType = 0;
                break;
            }
        }

        if (bizType != 0) {
            bizType = curBizType.equals("PUR") ? 1 : 2;
        }

        return bizType;
    }

    private Long getCurrentInvoiceRowEntryId() {
        DynamicObject currentInvoiceRow = this.getCurrentInvoiceRow();
        return currentInvoiceRow.getLong("entryid_i");
    }

    private DynamicObject getCurrentInvoiceRow() {
        EntryGrid entryGrid = (EntryGrid)this.getControl("invoice_e");
        // Uses the grid's focus row, not the model's current row index.
        int pFocusIndex = entryGrid.getEntryState().getFocusRow();
        return this.getModel().getEntryRowEntity("invoice_e", pFocusIndex);
    }

    private List<Long> getSelectedInvoiceEntryIds() {
        EntryGrid entryGrid = (EntryGrid)this.getControl("invoice_e");
        int[] selectRows = entryGrid.getSelectRows();
        List<Long> invoiceEntryIds = new ArrayList(selectRows.length);

        for (int selectRow : selectRows) {
            invoiceEntryIds.add((Long)this.getModel().getValue("entryid_i", selectRow));
        }

        return invoiceEntryIds;
    }

    /**
     * Maps invoice entry id to row index. A duplicate id keeps its last row.
     */
    private Map<Long, Integer> loadInvoiceEntryIdToIndexMap() {
        IDataModel model = this.getModel();
        Map<Long, Integer> entryIdToIndexMap = new HashMap(8);
        DynamicObjectCollection invEntries = model.getEntryEntity("invoice_e");

        for(int i = 0; i < invEntries.size(); ++i) {
            entryIdToIndexMap.put(((DynamicObject)invEntries.get(i)).getLong("entryid_i"), i);
        }

        return entryIdToIndexMap;
    }

    private boolean isQtyBizTypeForInvoice(DynamicObject matchRelation) {
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        // Only relation entry 0, the invoice side, decides the invoice's business type.
        String bizType = ((DynamicObject)matchObjects.get(0)).getString("e_biztype");
        return MatchBizType.QTY.VALUE().equals(bizType);
    }

    private boolean isQtyBizTypeForMatchObject(DynamicObject matchRelation, String matchObjectEntityName) {
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        String matchObjectBizType = MatchBizType.QTY.VALUE();

        // There is no break, so the last relation row with this number decides. If no row matches,
        // the default stays QTY and the method returns true.
        for (DynamicObject matchObject : matchObjects) {
            String number = matchObject.getDynamicObject("e_matchobject").getString("number");
            if (number.equals(matchObjectEntityName)) {
                matchObjectBizType = matchObject.getString("e_biztype");
            }
        }

        return MatchBizType.QTY.VALUE().equals(matchObjectBizType);
    }

    private boolean isPurBizTypeForInvoice(IDataModel model, int invoiceEntryIndex) {
        String invoiceBizType = (String)model.getValue("biztype_i", invoiceEntryIndex);
        return invoiceBizType.equals("PUR");
    }

    private void setMatchObjectMaterialOrExpenseitemVisible(IFormView view) {
        DynamicObject matchScheme = (DynamicObject)this.getModel().getValue("matchscheme");
        DynamicObjectCollection matchObjectEntry = matchScheme.getDynamicObjectCollection("matchobject_e");

        // Scheme rows are 0-based while suffixes start at 1, so scheme row 0 drives fields ending
        // in "_a".
        for(int i = 0; i < matchObjectEntry.size(); ++i) {
            DynamicObject matchObjectRow = (DynamicObject)matchObjectEntry.get(i);
            String suffix = InvoiceMatchHelper.getSuffix(i + 1);
            DynamicObjectCollection matchConditionEntry = matchObjectRow.getDynamicObjectCollection("matchconditon_s");

            for (DynamicObject matchConditionRow : matchConditionEntry) {
                String invoiceField = matchConditionRow.getString("s_invoicekey");
                // split takes a regex, so the dot is escaped to split a field path like
                // "a.material.b".
                List<String> splitField = Arrays.asList(invoiceField.split("\\."));
                boolean canBreak = false;
                if (splitField.contains("material")) {
                    view.setVisible(Boolean.TRUE, new String[]{"material_" + suffix});
                    view.setVisible(Boolean.TRUE, new String[]{"materialname_" + suffix});
                    canBreak = true;
                }

                if (splitField.contains("expenseitem")) {
                    view.setVisible(Boolean.TRUE, new String[]{"expenseitem_" + suffix});
                    canBreak = true;
                }

                // Only the first condition that mentions material or expenseitem is applied for
                // each match object. Fields are only ever made visible here, never hidden.
                if (canBreak) {
                    break;
                }
            }
        }

    }

    private boolean isTotalMatch() {
        IDataModel model = this.getModel();
        String matchMode = (String)model.getValue("matchmode");
        return MatchMode.TOTAL.VALUE().equals(matchMode);
    }

    private DynamicObject getMatchRelation() {
        IDataModel model = this.getModel();
        return (DynamicObject)model.getValue("matchrelation");
    }

    private DynamicObject getMatchScheme() {
        IDataModel model = this.getModel();
        return (DynamicObject)model.getValue("matchscheme");
    }

    private void validateIsExistMatchObjectEntry(DynamicObject matchRelation) {
        IDataModel model = this.getModel();
        MainEntityType entityType = model.getDataEntityType();
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");

        // Only the first missing entry is reported, and the loop stops there.
        for(int i = 1; i < matchObjects.size(); ++i) {
            String suffix = this.getSuffix(i);
            String matchObjectName = "matchobjectentry_" + suffix;
            IDataEntityProperty property = entityType.findProperty(matchObjectName);
            if (property == null) {
                this.getView().showTipNotification(ResManager.loadKDString("发票匹配元数据不存在标识为“%s”的分录，请检查。", "InvoiceMatchEdit_04", "fi-ap-formplugin", new Object[]{matchObjectName}));
                break;
            }
        }

    }

    private void validateIsExistMatchObjectName(DynamicObject matchRelation) {
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");

        // Only the first missing match-object name control is reported.
        for(int i = 1; i < matchObjects.size(); ++i) {
            String suffix = this.getSuffix(i);
            String matchObjectName = "matchobjectname_" + suffix;
            Control control = this.getControl(matchObjectName);
            if (control == null) {
                this.getView().showTipNotification(ResManager.loadKDString("发票匹配元数据不存在标识为“%s”的匹配对象，请检查。", "InvoiceMatchEdit_05", "fi-ap-formplugin", new Object[]{matchObjectName}));
                break;
            }
        }

    }

    private void validateMetaDataKeyIsExpected() {
        IDataModel model = this.getModel();
        Map<Integer, String> suffixMap = this.getSuffixMap();
        Map<String, EntityType> allEntities = model.getDataEntityType().getAllEntities();

        for (String suffix : suffixMap.values()) {
            String matchObjectEntryKey = "matchobjectentry_" + suffix;
            EntryGrid matchObjectEntryGrid = (EntryGrid)this.getControl(matchObjectEntryKey);
            if (matchObjectEntryGrid != null) {
                String keySuffix = "_" + suffix;
                // Every field of a match-object entry must end with its "_suffix". Each offending
                // field raises its own notification instead of stopping at the first.
                Map<String, IDataEntityProperty> metadataFields = ((EntityType)allEntities.get(matchObjectEntryKey)).getFields();

                for (String metadataFiled : metadataFields.keySet()) {
                    if (!metadataFiled.endsWith(keySuffix)) {
                        this.getView().showTipNotification(ResManager.loadKDString("发票匹配元数据匹配对象分录的标识“%s”不符合格式，请检查。", "InvoiceMatchEdit_06", "fi-ap-formplugin", new Object[]{metadataFiled}));
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty list. Otherwise it builds one filter row per invoice entry
     * id on the given field.
     */
    private List<SimpleFilterRow> buildMatchObjectEntryFilter(String invoiceBillEntryIdName, List<Long> selectRowInvoiceEntryIds) {
        if (selectRowInvoiceEntryIds != null && selectRowInvoiceEntryIds.size() != 0) {
            List<SimpleFilterRow> filterRows = new ArrayList(1);

            for (Long selectRowInvoiceEntryId : selectRowInvoiceEntryIds) {
                SimpleFilterRow row = new SimpleFilterRow();
                row.setCompareType("17");
                row.setFieldName(invoiceBillEntryIdName);
                row.setLogic("1");
                List<FilterValue> values = new ArrayList(1);
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(String.valueOf(selectRowInvoiceEntryId));
                values.add(filterValue);
                row.setValue(values);
                filterRows.add(row);
            }

            return filterRows;
        } else {
            return null;
        }
    }

    private boolean isMatchObjectEntryBarKey(String clickKey) {
        boolean result = false;
        // Matched with contains, so the prefix may appear anywhere in the key.
        List<String> matchObjectEntryToolBarKeyPreix = new ArrayList(3);
        matchObjectEntryToolBarKeyPreix.add("selectmatchbill_");
        matchObjectEntryToolBarKeyPreix.add("selectbillbyorder_");

        for (String barKeyPreix : matchObjectEntryToolBarKeyPreix) {
            if (clickKey.contains(barKeyPreix)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * The suffix is the text after the last "_". For example, "selectmatchbill_b" gives "b", which
     * is relation entry 2, and its match object number is returned. Returns "" when there is no
     * underscore or no suffix matches.
     */
    private String getMatchObjectEntityName(String key) {
        String[] keyArr = key.split("_");
        String entityName = "";
        if (keyArr.length > 1) {
            String keySuffix = keyArr[keyArr.length - 1];
            DynamicObject matchRelation = (DynamicObject)this.getModel().getValue("matchrelation");
            DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");

            for(int i = 1; i < matchObjects.size(); ++i) {
                String suffix = this.getSuffix(i);
                if (suffix.equals(keySuffix)) {
                    entityName = ((DynamicObject)matchObjects.get(i)).getDynamicObject("e_matchobject").getString("number");
                    return entityName;
                }
            }
        }

        return entityName;
    }

    /**
     * Falls back to 2 only when there is no first invoice row. Otherwise the first row's currency
     * precision applies to all rows.
     */
    private int getPresicion() {
        int presicion = 2;
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("invoice_e", 0);
        if (entryRowEntity != null) {
            presicion = entryRowEntity.getInt("currency_i.amtprecision");
        }

        return presicion;
    }

    /**
     * For example, "curmatchamt_c" gives "matchobjectentry_c". A key without "_" gives "".
     */
    private String getMatchEntryKey(String key) {
        String[] keyArr = key.split("_");
        String entityName = "";
        if (keyArr.length > 1) {
            String keySuffix = keyArr[keyArr.length - 1];
            entityName = "matchobjectentry_" + keySuffix;
        }

        return entityName;
    }

    private String getSuffixByEntryKey(String matchEntryKey) {
        String[] keyArr = matchEntryKey.split("_");
        String keySuffix = "";
        if (keyArr.length > 1) {
            keySuffix = keyArr[keyArr.length - 1];
        }

        return keySuffix;
    }

    private String getSuffix(int i) {
        return (String)this.getSuffixMap().get(i);
    }

    /**
     * Fixed mapping 1 to "a" through 5 to "e". getSuffix returns null for any other index. The map
     * is rebuilt on every call.
     */
    private Map<Integer, String> getSuffixMap() {
        Map<Integer, String> suffixMap = new HashMap(5);
        suffixMap.put(1, "a");
        suffixMap.put(2, "b");
        suffixMap.put(3, "c");
        suffixMap.put(4, "d");
        suffixMap.put(5, "e");
        return suffixMap;
    }

    /**
     * Suffixes start at 1, so count includes the slot at index 0. For example, count 3 adds
     * entries "a" and "b" with their finapbillid fields.
     */
    private List<String> getMatchRecordFields(int count) {
        List<String> fields = new ArrayList(2);
        fields.add("invoice_e.id_i");

        for(int i = 1; i < count; ++i) {
            String suffix = InvoiceMatchHelper.getSuffix(i);
            fields.add("matchobjectentry_" + suffix);
            fields.add("matchobjectentry_" + suffix + "." + "finapbillid_" + suffix);
        }

        return fields;
    }

    /**
     * Without the isvisiblebutton parameter, visibility is left unchanged. Submit is toggled only
     * when billstatus is "A", and other statuses leave it as it is.
     */
    private void jumpVisibleSetting() {
        BillShowParameter parameter = (BillShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        Object isVisibleButton = customParams.get("isvisiblebutton");
        if (isVisibleButton != null) {
            boolean isVisible = (Boolean)isVisibleButton;
            this.getView().setVisible(isVisible, new String[]{"viewdetail"});
            this.getView().setVisible(isVisible, new String[]{"bar_save"});
            String billStatus = (String)this.getModel().getValue("billstatus");
            if ("A".equals(billStatus)) {
                this.getView().setVisible(isVisible, new String[]{"bar_submit"});
            }
        }

    }
}

package kd.fi.ap.formplugin.invoicematchv2.view;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

public class InvoiceMatchEdit extends AbstractBillPlugIn implements RowClickEventListener, HyperLinkClickListener {

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if ("matchrelation".equals(callBackID)) {
            if (isOK) {
                DynamicObject matchRelation = getMatchRelation();
                matchRelationChanged(matchRelation);
            } else {
                // restore the previous value without firing change events
                String matchRelationId = getPageCache().get("matchrelationid");
                if (StringUtils.isNotEmpty(matchRelationId)) {
                    getModel().beginInit();
                    getModel().setValue("matchrelation", Long.valueOf(Long.parseLong(matchRelationId)));
                    getModel().endInit();
                    getView().updateView("matchrelation");
                }
            }
            // The cached id is removed on both Yes and Cancel, so a later prompt never restores a
            // stale value.
            getPageCache().remove("matchrelationid");
        }
        if ("matchscheme".equals(callBackID)) {
            if (isOK) {
                DynamicObject matchScheme = getMatchScheme();
                matchSchemeChanged(matchScheme);
            } else {
                String matchSchemeId = getPageCache().get("matchschemeid");
                if (StringUtils.isNotEmpty(matchSchemeId)) {
                    getModel().beginInit();
                    getModel().setValue("matchscheme", Long.valueOf(Long.parseLong(matchSchemeId)));
                    getModel().endInit();
                    getView().updateView("matchscheme");
                }
            }
            getPageCache().remove("matchschemeid");
        }
        if ("material_i".equals(callBackID)) {
            if (isOK) {
                IDataModel model = getModel();
                DynamicObject matchRelation = getMatchRelation();
                DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
                Long currentInvoiceRowEntryId = getCurrentInvoiceRowEntryId();
                // drop the match object rows linked to the current invoice row
                for (int i = 1; i < matchObjects.size(); i++) {
                    List<Integer> deleteRowIndexs = new ArrayList<>(8);
                    String suffix = getSuffix(i);
                    String matchObjectEntry = "matchobjectentry_" + suffix;
                    EntryGrid matchObjectEntryGrid = (EntryGrid) getControl(matchObjectEntry);
                    // Stops at the first suffix with no grid control, so any later suffixes are
                    // not cleaned either.
                    if (matchObjectEntryGrid == null) {
                        break;
                    }
                    // Indexes are collected first and deleted in one call, so deleting rows does
                    // not shift the indexes still being scanned.
                    int count = model.getEntryRowCount(matchObjectEntry);
                    for (int j = 0; j < count; j++) {
                        Long invoiceEntryId = (Long) model.getValue("invoicebillentryid_" + suffix, j);
                        if (currentInvoiceRowEntryId.equals(invoiceEntryId)) {
                            deleteRowIndexs.add(Integer.valueOf(j));
                        }
                    }
                    model.deleteEntryRows(matchObjectEntry, deleteRowIndexs.stream().mapToInt(Integer::intValue).toArray());
                }
                int currentRowIndex = getModel().getEntryCurrentRowIndex("invoice_e");
                setMaterialInfo((DynamicObject) getModel().getValue("material_i"), currentRowIndex);
            } else {
                String matchMaterialId = getPageCache().get("matchmaterialid");
                if (StringUtils.isNotEmpty(matchMaterialId)) {
                    int currentRowIndex = getModel().getEntryCurrentRowIndex("invoice_e");
                    getModel().beginInit();
                    getModel().setValue("material_i", Long.valueOf(Long.parseLong(matchMaterialId)), currentRowIndex);
                    getModel().endInit();
                    getView().updateView("material_i", currentRowIndex);
                }
            }
            getPageCache().remove("matchmaterialid");
        }
        if ("allocbyscheme".equals(callBackID) &&
                isOK) {
            allocByScheme();
        }
        if ("autoalloc_a".equals(callBackID) &&
                isOK) {
            autoAlloc();
        }
        // The confirm was raised with the toolbar click key as its callback id, so the suffixed
        // key still names the target grid.
        if (callBackID.contains("selectbillbyorder_") &&
                isOK) {
            showSelectOrderBillPage(callBackID);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data means the child page closed without a selection, so nothing is cleared
        // or added.
        if (returnData == null) {
            return;
        }
        if (actionId.equals("blueinvnum_i")) {
            selectBlueInvoiceRowCallBack(returnData);
        }
        if (actionId.contains("selectmatchbill_")) {
            selectMatchBillCallBack(returnData);
        }
        if (actionId.contains("selectbillbyorder_")) {
            IDataModel model = getModel();
            String suffix = getSuffixByEntryKey(actionId);
            int matchObjectEntryCount = model.getEntryRowCount("matchobjectentry_" + suffix);
            List<Integer> needDeleteMatchObjectIndexs = new ArrayList<>(8);
            // Existing match objects are cleared before the new selection is applied. In total
            // match every row of this grid goes; otherwise only rows tied to the selected invoice
            // rows.
            if (isTotalMatch()) {
                for (int i = 0; i < matchObjectEntryCount; i++) {
                    needDeleteMatchObjectIndexs.add(Integer.valueOf(i));
                }
            } else {
                List<Long> selectedInvoiceEntryIds = getSelectedInvoiceEntryIds();
                // The map is used only as a lookup set keyed by invoice entry id.
                Map<Long, Long> selectedInvoiceEntryIdMap = new HashMap<>(selectedInvoiceEntryIds.size());
                for (Long selectedInvoiceEntryId : selectedInvoiceEntryIds) {
                    selectedInvoiceEntryIdMap.put(selectedInvoiceEntryId, selectedInvoiceEntryId);
                }
                for (int i = 0; i < matchObjectEntryCount; i++) {
                    Long invoiceEntryId = (Long) model.getValue("invoicebillentryid_" + suffix, i);
                    if (selectedInvoiceEntryIdMap.get(invoiceEntryId) != null) {
                        needDeleteMatchObjectIndexs.add(Integer.valueOf(i));
                    }
                }
            }
            if (needDeleteMatchObjectIndexs.size() > 0) {
                // Deletion happens only when there is something to remove, and always before
                // selectMatchBillCallBack adds the returned rows.
                model.deleteEntryRows("matchobjectentry_" + suffix, needDeleteMatchObjectIndexs.stream().mapToInt(Integer::valueOf).toArray());
            }
            selectMatchBillCallBack(returnData);
        }
    }

    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        IDataModel model = getModel();
        if ("invoice_e".equals(entryKey)) {
            DynamicObject matchRelation = getMatchRelation();
            if (matchRelation == null) {
                return;
            }
            // In total match the match object grids are not filtered by invoice row.
            if (isTotalMatch()) {
                return;
            }
            int[] selectRows = entryGrid.getSelectRows();
            // no selection means all invoice rows
            if (selectRows.length == 0) {
                int count = model.getEntryRowCount("invoice_e");
                selectRows = new int[count];
                for (int i = 0; i < count; i++) {
                    selectRows[i] = i;
                }
            }
            List<Long> selectRowInvoiceEntryIds = new ArrayList<>(selectRows.length);
            for (int selectRow : selectRows) {
                Long invoiceEntryId = (Long) model.getValue("entryid_i", selectRow);
                selectRowInvoiceEntryIds.add(invoiceEntryId);
            }
            DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
            for (int i = 1; i < matchObjects.size(); i++) {
                String suffix = getSuffix(i);
                String matchObjectEntryName = "matchobjectentry_" + suffix;
                String invoiceBillEntryIdName = "invoicebillentryid_" + suffix;
                // Each grid is refiltered to the rows whose invoicebillentryid_ is among the
                // selected (or all) invoice entry ids.
                List<SimpleFilterRow> filterRows = buildMatchObjectEntryFilter(matchObjectEntryName + "." + invoiceBillEntryIdName, selectRowInvoiceEntryIds);
                EntryGrid matchObjectEntryGrid = (EntryGrid) getControl(matchObjectEntryName);
                matchObjectEntryGrid.getGridDataByDefaultFilterRow(filterRows);
                ctrlMatchObjectEntryCurFieldEnable(suffix);
            }
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        IDataModel model = getModel();
        // Any field whose name contains "billno" is treated as a bill link. billno_i opens the
        // invoice itself.
        if (fieldName.contains("billno")) {
            Object pkId;
            String entityName;
            if ("billno_i".equals(fieldName)) {
                pkId = model.getValue("id_i", rowIndex);
                entityName = "ap_invoice";
            } else {
                entityName = getMatchObjectEntityName(fieldName);
                // The last underscore segment is the suffix. For example, a link field ending "_a"
                // reads its id from billid_a on the same row.
                String[] fieldNameArr = fieldName.split("_");
                pkId = model.getValue("billid_" + fieldNameArr[fieldNameArr.length - 1], rowIndex);
            }
            BillShowParameter param = new BillShowParameter();
            param.setPkId(pkId);
            param.setStatus(OperationStatus.VIEW);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId(entityName);
            getView().showForm(param);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // After these operations succeed, the form is refreshed so it shows the persisted state
        // and status.
        if (Arrays.<String>asList(new String[]{"save", "submit", "audit", "unsubmit", "unaudit", "confirmfinap"}).contains(key) &&
                operationResult.isSuccess()) {
            getView().invokeOperation("refresh");
        }
    }

    private void clickSelectMatchBillBar(String clickKey) {
        // The scheme is validated first. The total or detail check runs only if it passes.
        boolean isValidatePass = validateMatchScheme();
        if (isValidatePass) {
            if (isTotalMatch()) {
                isValidatePass = validateMatchByTotal();
            } else {
                isValidatePass = validateMatchByDetail(clickKey);
            }
        }
        if (!isValidatePass) {
            return;
        }
        if (clickKey.contains("selectmatchbill_")) {
            showSelectMatchBillPage(clickKey);
        }
    }

    private void clickSelectMatchBillByOrderBar(String clickKey) {
        boolean isValidatePass = validateMatchScheme();
        if (isValidatePass) {
            if (isTotalMatch()) {
                isValidatePass = validateMatchByTotal();
            } else {
                isValidatePass = validateMatchByDetail(clickKey);
            }
        }
        if (!isValidatePass) {
            return;
        }
        if (clickKey.contains("selectbillbyorder_")) {
            String suffix = getSuffixByEntryKey(clickKey);
            boolean isShowConfirm;
            if (isTotalMatch()) {
                DynamicObjectCollection matchObjectEntry = getModel().getEntryEntity("matchobjectentry_" + suffix);
                // In total match, a confirm is needed whenever this grid already has rows, because
                // they will be cleared.
                isShowConfirm = (matchObjectEntry.size() != 0);
            } else {
                isShowConfirm = isExistMatchObjectEntryDataForSelectInvoiceRows();
            }
            // With nothing to clear, the order-bill page opens directly without a confirm.
            if (isShowConfirm) {
                String message = ResManager.loadKDString("“按采购订单选匹配对象”将清除已有匹配对象，是否继续？", "InvoiceMatchEdit_26", "fi-ap-formplugin", new Object[0]);
                getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(clickKey, this));
            } else {
                showSelectOrderBillPage(clickKey);
            }
        }
    }

    private void clickAutoMatchBar(String clickKey) {
        boolean isValidatePass = validateMatchScheme();
        if (isValidatePass) {
            if (isTotalMatch()) {
                isValidatePass = validateMatchByTotal();
            } else {
                isValidatePass = validateMatchByDetail(clickKey);
            }
        }
        if (!isValidatePass) {
            return;
        }
        String message = ResManager.loadKDString("按方案自动匹配将清除所选收票单明细行对应的匹配对象后自动选单并匹配，确认继续执行？", "InvoiceMatchEdit_17", "fi-ap-formplugin", new Object[0]);
        // The actual run happens only when confirmCallBack receives Yes under this click key.
        getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(clickKey, this));
    }

    private void clickAutoAllocBar(String clickKey) {
        IDataModel model = getModel();
        // Only the matchobjectentry_a grid is checked here, in both total and detail mode.
        if (isTotalMatch()) {
            int matchObjectSize = model.getEntryRowCount("matchobjectentry_a");
            if (matchObjectSize == 0) {
                getView().showTipNotification(ResManager.loadKDString("匹配对象为空，无法自动分摊。", "InvoiceMatchEdit_18", "fi-ap-formplugin", new Object[0]));
                return;
            }
        } else {
            EntryGrid entryGrid = (EntryGrid) getControl("invoice_e");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先选择收票单明细行。", "InvoiceMatchEdit_09", "fi-ap-formplugin", new Object[0]));
                return;
            }
            List<Long> invoiceEntryIds = new ArrayList<>(selectRows.length);
            for (int selectRow : selectRows) {
                invoiceEntryIds.add((Long) model.getValue("entryid_i", selectRow));
                Long blueEntryId = (Long) getModel().getValue("blueinventryid_i", selectRow);
                // A single selected row with a nonzero blue invoice entry id aborts the whole
                // action.
                if (blueEntryId != null && blueEntryId.longValue() != 0L) {
                    getView().showTipNotification(ResManager.loadKDString("收票单明细行已选择“对应蓝票”，不允许操作。", "InvoiceMatchEdit_08", "fi-ap-formplugin", new Object[0]));
                    return;
                }
            }
            boolean isExistMatchObject = false;
            int matchObjectSize = model.getEntryRowCount("matchobjectentry_a");
            if (matchObjectSize != 0) {
                for (int i = 0; i < matchObjectSize; i++) {
                    Long invoiceEntryId = (Long) model.getValue("invoicebillentryid_a", i);
                    if (invoiceEntryIds.contains(invoiceEntryId)) {
                        isExistMatchObject = true;
                        break;
                    }
                }
            }
            // In detail mode, at least one matchobjectentry_a row must belong to a selected
            // invoice row. Rows of unselected invoice rows do not count.
            if (!isExistMatchObject) {
                getView().showTipNotification(ResManager.loadKDString("匹配对象为空，无法自动分摊。", "InvoiceMatchEdit_18", "fi-ap-formplugin", new Object[0]));
                return;
            }
        }
        // The confirm text states the rule: the unmatched amount of the selected invoice rows is
        // allocated to their match objects from top to bottom.
        String message = ResManager.loadKDString("自动分摊会将所选收票单明细行的未匹配额度按从上到下的顺序分配至对应的匹配对象，是否继续？", "InvoiceMatchEdit_19", "fi-ap-formplugin", new Object[0]);
        getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(clickKey, this));
    }

    private void clickQueryFinApBar() {
        IDataModel model = getModel();
        long matchRecordId = model.getDataEntity().getLong("id");
        Set<Long> finApBillIds = new HashSet<>(8);
        DynamicObject matchRelation = (DynamicObject) model.getValue("matchrelation");
        DynamicObjectCollection matchRelationEntry = matchRelation.getDynamicObjectCollection("entry");
        // The match record is loaded from the database by id, so only saved match objects are
        // considered, not unsaved edits on the form.
        DynamicObject matchRecord = BusinessDataServiceHelper.loadSingle(InvoiceMatchConst.ENTITY(),
                String.join(",", getMatchRecordFields(matchRelationEntry.size())),
                new QFilter[]{new QFilter("id", "=", Long.valueOf(matchRecordId))});
        for (int i = 1; i < matchRelationEntry.size(); i++) {
            String suffix = InvoiceMatchHelper.getSuffix(i);
            DynamicObjectCollection matchObjectEntry = matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);
            for (DynamicObject matchObjectRow : matchObjectEntry) {
                long finApBillId = matchObjectRow.getLong("finapbillid_" + suffix);
                // A zero finapbillid_ means no finance payable is linked to this match object row.
                if (finApBillId == 0L) {
                    continue;
                }
                finApBillIds.add(Long.valueOf(finApBillId));
            }
        }
        // also collect invoice-matched finance payables pushed from the invoices
        Set<Long> invIds = new HashSet<>(2);
        DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
        for (DynamicObject invRow : invEntry) {
            invIds.add(Long.valueOf(invRow.getLong("id_i")));
        }
        // These are payables generated from the invoices themselves. Only those flagged
        // isinvoicematch are added.
        Set<Long> targetFinApIds = BOTPHelper.loadDirtTargetBillIds("ap_invoice", invIds.toArray(new Long[0]), "ap_finapbill");
        DataSet targetFinAps = QueryServiceHelper.queryDataSet("invmatch_viewfinap", "ap_finapbill", "id,isinvoicematch", new QFilter[]{new QFilter("id", "in", targetFinApIds), new QFilter("isinvoicematch", "=", Boolean.TRUE)}, "id");
        for (Row targetFinAp : targetFinAps) {
            finApBillIds.add(Long.valueOf(targetFinAp.getLong("id")));
        }
        // The set removes duplicates between the two sources. With none found a tip is shown, with
        // several a filtered list opens, and with exactly one that bill opens directly.
        if (finApBillIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("未查到财务应付单，请先“确认应付”。", "InvoiceMatchEdit_14", "fi-ap-formplugin", new Object[0]));
        } else if (finApBillIds.size() > 1) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("ap_finapbill");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter param = new ListFilterParameter();
            param.setFilter(new QFilter("id", "in", finApBillIds));
            parameter.setListFilterParameter(param);
            parameter.setCustomParam("checkKeyById", Boolean.TRUE);
            getView().showForm(parameter);
        } else {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("ap_finapbill");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setPkId(finApBillIds.iterator().next());
            getView().showForm(parameter);
        }
    }
}

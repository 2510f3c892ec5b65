// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the freeze and unfreeze buttons of a bill's edit
// form. The whole-bill buttons (getBarFreezeEntity, getBarUnFreezeEntity) and the entry toolbar items
// m_freeze / m_unfreeze (for the selected rows of getEntryEntity, checked by onAddValidators); an unfreeze is
// checked by autoFreezeValidator (which shows its own refusal); when the organization's parameter asks for a reason, a reason form is shown first. Then
// the freeze states are set and saved between beginHandelDataTransaction and (on failure) rollbackHandelData,
// and the form shows the new states. getBarSearchLogEntity shows the freeze log of the bill.
package kd.fi.arapcommon.service.freeze.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

public abstract class AbstractBillFreezeEdit extends AbstractBillPlugIn {

    private static final String REASON_FORM = "ap_freezereason";

    protected abstract String getOrgEntity();

    protected abstract String getFreezeStateEntity();

    protected abstract String getEntryFreezeStateEntity();

    protected abstract String getBarFreezeEntity();

    protected abstract String getBarUnFreezeEntity();

    protected abstract String getBarSearchLogEntity();

    protected abstract String getFreezeWhySysParamEntity();

    protected abstract String getUnFreezeWhySysParamEntity();

    protected abstract String getUnAuditAutoUnFreezeSysParamEntity();

    protected abstract String getEntryToolEntity();

    protected abstract String getEntryEntity();

    protected abstract void beginHandelDataTransaction(FreezeVO freezeVO);

    protected abstract void rollbackHandelData(FreezeVO freezeVO);

    /** Checks of the selected rows for m_freeze / m_unfreeze; a message stops the work, "" lets it go on. */
    protected abstract String onAddValidators(String opKey);

    /** Further checks; may set the rows to work on. A message stops the work, null or "" lets it go on. */
    protected abstract String autoFreezeValidator(String key, FreezeVO freezeVO);

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String item = evt.getItemKey();
        String key;
        if (item.equals(getBarFreezeEntity())) {
            key = "freeze";
        } else if (item.equals(getBarUnFreezeEntity())) {
            key = "unfreeze";
        } else if ("m_freeze".equals(item) || "m_unfreeze".equals(item)) {
            key = item;
        } else if (item.equals(getBarSearchLogEntity())) {
            showLog();
            return;
        } else {
            return;
        }
        startFreeze(key);
    }

    private void startFreeze(String key) {
        IDataModel model = getModel();
        FreezeVO vo = new FreezeVO();
        vo.setKey(key);
        vo.setEntity(model.getDataEntityType().getName());
        List<Long> billIds = new ArrayList<>();
        billIds.add(model.getDataEntity().getLong("id"));
        vo.setBillIds(billIds);
        vo.setEntryIds(new ArrayList<Long>());
        if (key.startsWith("m_")) {
            String msg = onAddValidators(key);
            if (msg != null && !msg.isEmpty()) {
                getView().showErrorNotification(msg);
                return;
            }
            EntryGrid grid = getControl(getEntryEntity());
            List<Long> rowIds = new ArrayList<>();
            for (int row : grid.getSelectRows()) {
                rowIds.add(model.getEntryRowEntity(getEntryEntity(), row).getLong("id"));
            }
            if (rowIds.isEmpty()) {
                getView().showTipNotification("Select the rows first.");
                return;
            }
            vo.setEntryIds(rowIds);
        }
        // the unfreeze checks (in-transit prepayments) run for an unfreeze only; a message is the refusal, which the
        // check has shown itself
        String msg = key.endsWith("unfreeze") ? autoFreezeValidator(key, vo) : null;
        if (msg != null && !msg.isEmpty()) {
            return;
        }
        DynamicObject org = (DynamicObject) model.getValue(getOrgEntity());
        String param = key.endsWith("unfreeze") ? getUnFreezeWhySysParamEntity() : getFreezeWhySysParamEntity();
        if (org != null && SystemParameterHelper.getAPBooleanParam(org.getLong("id"), param)) {
            // kept in the page cache: the reason's callback comes to a plug-in made afresh
            getPageCache().put(REASON_FORM, com.alibaba.fastjson.JSON.toJSONString(vo));
            FormShowParameter show = new FormShowParameter();
            show.setFormId(REASON_FORM);
            show.getOpenStyle().setShowType(ShowType.Modal);
            show.setCloseCallBack(new CloseCallBack(this, REASON_FORM));
            getView().showForm(show);
            return;
        }
        doFreeze(vo);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String pending = getPageCache().get(REASON_FORM);
        if (REASON_FORM.equals(e.getActionId()) && pending != null) {
            FreezeVO vo = com.alibaba.fastjson.JSON.parseObject(pending, FreezeVO.class);
            getPageCache().remove(REASON_FORM);
            if (e.getReturnData() == null) {
                return;
            }
            vo.setReason(String.valueOf(e.getReturnData()));
            doFreeze(vo);
        }
    }

    private void doFreeze(FreezeVO vo) {
        FreezeFlow.run(vo, getEntryEntity(), getEntryFreezeStateEntity(), getFreezeStateEntity(), new FreezeFlow.Hooks() {
            @Override
            public void begin(FreezeVO v) {
                beginHandelDataTransaction(v);
            }

            @Override
            public void rollback(FreezeVO v) {
                rollbackHandelData(v);
            }
        });
        showStates(vo);
        getView().showSuccessNotification(vo.getKey().endsWith("unfreeze") ? "Unfrozen." : "Frozen.");
    }

    /** Shows the saved states on the form without making it dirty. */
    private void showStates(FreezeVO vo) {
        IDataModel model = getModel();
        DynamicObject saved = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(vo.getBillIds().get(0), vo.getEntity());
        if (saved == null) {
            return;
        }
        Map<Long, String> states = new HashMap<>();
        for (DynamicObject row : saved.getDynamicObjectCollection(getEntryEntity())) {
            states.put(row.getLong("id"), row.getString(getEntryFreezeStateEntity()));
        }
        model.beginInit();
        model.setValue(getFreezeStateEntity(), saved.get(getFreezeStateEntity()));
        int count = model.getEntryRowCount(getEntryEntity());
        for (int i = 0; i < count; i++) {
            String state = states.get(model.getEntryRowEntity(getEntryEntity(), i).getLong("id"));
            if (state != null) {
                model.setValue(getEntryFreezeStateEntity(), state, i);
            }
        }
        model.endInit();
        getView().updateView();
    }

    private void showLog() {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("ap_freezelog");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCustomParam("billid", getModel().getDataEntity().getPkValue());
        show.setCustomParam("billentity", getModel().getDataEntityType().getName());
        getView().showForm(show);
    }
}

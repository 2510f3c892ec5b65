// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the freeze and unfreeze buttons of a bill list: the
// selected bills are checked by autoFreezeValidator (which may name the rows to work on; otherwise all rows of
// getEntryEntity), a reason is asked for when the organization's parameter wants one, then the freeze states
// are set and saved between beginHandelDataTransaction and (on failure) rollbackHandelData, and the list is
// refreshed. getBarSearchLogEntity shows the freeze log of the selected bills.
package kd.fi.arapcommon.service.freeze.template;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

public abstract class AbstractBillFreezeList extends AbstractListPlugin {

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

    protected abstract String getEntryEntity();

    protected abstract void beginHandelDataTransaction(FreezeVO freezeVO);

    protected abstract void rollbackHandelData(FreezeVO freezeVO);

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
        } else if (item.equals(getBarSearchLogEntity())) {
            showLog();
            return;
        } else {
            return;
        }
        IListView list = (IListView) getView();
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        if (pks.length == 0) {
            getView().showTipNotification("Select the bills first.");
            return;
        }
        FreezeVO vo = new FreezeVO();
        vo.setKey(key);
        vo.setEntity(list.getBillFormId());
        List<Long> billIds = new ArrayList<>();
        for (Object pk : pks) {
            billIds.add((Long) pk);
        }
        vo.setBillIds(billIds);
        vo.setEntryIds(new ArrayList<Long>());
        String msg = autoFreezeValidator(key, vo);
        if (msg != null && !msg.isEmpty()) {
            return; // the refusal, which the check has shown itself
        }
        String param = "unfreeze".equals(key) ? getUnFreezeWhySysParamEntity() : getFreezeWhySysParamEntity();
        DynamicObject first = QueryServiceHelper.queryOne(vo.getEntity(), getOrgEntity(),
                new QFilter[]{new QFilter("id", "=", billIds.get(0))});
        if (first != null && SystemParameterHelper.getAPBooleanParam(first.getLong(getOrgEntity()), param)) {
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
        getView().invokeOperation("refresh");
        getView().showSuccessNotification("unfreeze".equals(vo.getKey()) ? "Unfrozen." : "Frozen.");
    }

    private void showLog() {
        IListView list = (IListView) getView();
        FormShowParameter show = new FormShowParameter();
        show.setFormId("ap_freezelog");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCustomParam("billids", new ArrayList<>(java.util.Arrays.asList(list.getSelectedRows().getPrimaryKeyValues())));
        show.setCustomParam("billentity", list.getBillFormId());
        getView().showForm(show);
    }
}

// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the settle console. Each tab is a settlement relation
// (appaysettle, apself, payclearing ...) of the tab control "tabap". "search" lists the open rows of the main bills (getEntityName or the
// tab's main entity) and of the counterpart bills of the chosen organization and partner (a payment's payee) into the entries
// "mainentry" (id, entryid, billno, billdate, unsettleamt, curSettleAmt, exchangerate) and "asstentry"
// (asst_billtype, asst_id, asst_entryid, asst_billno, asst_billdate, asst_unsettleamt, asst_cursettleamt,
// asst_exchangerate); "settle" settles the selected rows by the relation's manual settle service (the AP app's
// kd.fi.ap.mservice.SettleServiceFactory.getManualService) and lists again; it tells "Settled." only when a settle record
// was made. The relations are the pages of the
// tab "tabap". The settle records of the bills are in getSettleRecordEntity.
package kd.fi.arapcommon.service.settleconsole;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.SettleEngine;
import kd.fi.arapcommon.vo.ManualSettleParam;

public abstract class SettleConsoleBasePlugin extends AbstractFormPlugin implements TabSelectListener {

    /** Main and counterpart entity of each relation. */
    protected static final Map<String, String[]> RELATIONS = new HashMap<>();
    /** The AP app's factory of the settle services. */
    private static final String SETTLE_SERVICE_FACTORY = "kd.fi.ap.mservice.SettleServiceFactory";

    static {
        RELATIONS.put("appaysettle", new String[]{"ap_finapbill", "cas_paybill"});
        RELATIONS.put("aparsettle", new String[]{"ap_finapbill", "ar_finarbill"});
        RELATIONS.put("payrecsettle", new String[]{"cas_paybill", "cas_recbill"});
        RELATIONS.put("aprecsettle", new String[]{"ap_finapbill", "cas_recbill"});
        RELATIONS.put("apself", new String[]{"ap_finapbill", "ap_finapbill"});
        RELATIONS.put("payself", new String[]{"cas_paybill", "cas_paybill"});
        RELATIONS.put("payclearing", new String[]{"cas_paybill", "ap_liquidation"});
    }

    protected String relation = "appaysettle";

    protected abstract String getEntityName();

    protected abstract String getInitEntityName();

    protected abstract String getSettleRecordEntity();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        Tab tab = getControl("tabap");
        tab.addTabSelectListener(this);
        // the plug-in is made afresh for each request: the relation is the tab's active page
        relation = RELATIONS.containsKey(tab.getCurrentTab()) ? tab.getCurrentTab() : relation;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (getModel().getValue("settledate") == null) {
            getModel().setValue("settledate", new Date());
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        if (RELATIONS.containsKey(evt.getTabKey())) {
            relation = evt.getTabKey();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("search".equals(evt.getItemKey())) {
            search();
        } else if ("settle".equals(evt.getItemKey())) {
            settle();
        }
    }

    protected void search() {
        IDataModel model = getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            getView().showTipNotification("Choose the organization first.");
            return;
        }
        DynamicObject asstact = (DynamicObject) model.getValue("asstact");
        String[] pair = RELATIONS.get(relation);
        model.deleteEntryData("mainentry");
        model.deleteEntryData("asstentry");
        fill(model, "mainentry", "", pair[0], org, asstact);
        fill(model, "asstentry", "asst_", pair[1], org, asstact);
        getView().updateView("mainentry");
        getView().updateView("asstentry");
    }

    private void fill(IDataModel model, String entry, String prefix, String entity, DynamicObject org, DynamicObject asstact) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", org.getPkValue()));
        filters.add(new QFilter("billstatus", "in", java.util.Arrays.asList("C", "D")));
        if (asstact != null) {
            // a payment names its partner in payee (as ApSchemeSettleService pairs them), the other bills in asstact
            filters.add(new QFilter("cas_paybill".equals(entity) ? "payee" : "asstact", "=", asstact.getPkValue()));
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]));
        List<DynamicObject> full = new ArrayList<>();
        for (DynamicObject b : bills) {
            full.add(BusinessDataServiceHelper.loadSingle(b.getPkValue(), entity));
        }
        SettleEngine.Profile p;
        for (DynamicObject bill : full) {
            p = SettleEngine.profileOf(bill, 0);
            for (DynamicObject row : bill.getDynamicObjectCollection(p.entry)) {
                BigDecimal open = row.getBigDecimal(p.unsettle);
                if (open == null || open.signum() == 0) {
                    continue;
                }
                int i = model.createNewEntryRow(entry);
                if (!prefix.isEmpty()) {
                    model.setValue("asst_billtype", entity, i);
                }
                if (prefix.isEmpty()) {
                    // the main row's "id" is the bill's id (set on the row: the header has an id of its own)
                    model.getEntryRowEntity(entry, i).set("id", bill.getPkValue());
                } else {
                    model.setValue("asst_id", bill.getPkValue(), i);
                }
                model.setValue(prefix + "entryid", row.getPkValue(), i);
                model.setValue(prefix + "billno", bill.getString("billno"), i);
                model.setValue(prefix + "billdate", bill.getDate("bizdate"), i);
                model.setValue(prefix + "unsettleamt", open, i);
                model.setValue(prefix.isEmpty() ? "curSettleAmt" : "asst_cursettleamt", open, i);
                model.setValue(prefix + "exchangerate", bill.getBigDecimal("exchangerate"), i);
            }
        }
    }

    protected void settle() {
        IManualSettleService service;
        try {
            service = (IManualSettleService) Class.forName(SETTLE_SERVICE_FACTORY)
                    .getMethod("getManualService", String.class).invoke(null, relation);
        } catch (InvocationTargetException e) {
            // a relation without a manual settle service
            getView().showTipNotification(String.valueOf(e.getCause().getMessage()));
            return;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        DynamicObject[] mains = selected("mainentry");
        DynamicObject[] assts = selected("asstentry");
        if (mains.length == 0 || assts.length == 0) {
            getView().showTipNotification("Select rows on both sides.");
            return;
        }
        ManualSettleParam param = new ManualSettleParam();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        param.setOrgPk(org.getPkValue());
        param.setSettleDate((Date) getModel().getValue("settledate"));
        int before = BusinessDataServiceHelper.load(getSettleRecordEntity(), "id", new QFilter[0]).length;
        service.manualSettle(mains, assts, param);
        search();
        if (BusinessDataServiceHelper.load(getSettleRecordEntity(), "id", new QFilter[0]).length == before) {
            // no settle record was made: the chosen rows do not settle against each other
            getView().showTipNotification("Nothing settled: the chosen rows do not settle against each other.");
            return;
        }
        getView().showSuccessNotification("Settled.");
    }

    private DynamicObject[] selected(String entry) {
        EntryGrid grid = getControl(entry);
        List<DynamicObject> rows = new ArrayList<>();
        for (int i : grid.getSelectRows()) {
            rows.add(getModel().getEntryRowEntity(entry, i));
        }
        return rows.toArray(new DynamicObject[0]);
    }
}

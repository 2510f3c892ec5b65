// Stand-in for the host platform (kd.bos): the view of a bill list; its grid (control "billlistap") keeps the
// selected rows, and list operations work on them.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {

    public static final String BILL_LIST_KEY = "billlistap";

    public ListView(ListShowParameter parameter, IDataModel model) {
        super(parameter == null ? new ListShowParameter() : parameter, model);
    }

    private ListShowParameter listParameter() {
        return (ListShowParameter) getFormShowParameter();
    }

    public BillList getBillList() {
        return getControl(BILL_LIST_KEY);
    }

    @Override
    protected Control newControl(String key) {
        if (BILL_LIST_KEY.equals(key)) {
            BillList list = new BillList();
            list.setKey(key);
            list.setEntityId(getBillFormId());
            return list;
        }
        return super.newControl(key);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return getSelectedRows();
    }

    /** A list operation runs the entity operation on the selected bills; new and modify open the bill, a push its targets. */
    @Override
    protected OperationResult runOperation(String operateKey, OperateOption option) {
        if ("close".equals(operateKey)) {
            close();
            return null;
        }
        if ("refresh".equals(operateKey)) {
            refresh();
            return null;
        }
        Object[] pks = getSelectedRows().getPrimaryKeyValues();
        if (getBillFormId() != null && ("new".equals(operateKey) || "modify".equals(operateKey) && pks.length > 0)) {
            return showBill("new".equals(operateKey) ? null : pks[0]);
        }
        if (getBillFormId() == null || pks.length == 0) {
            return null;
        }
        String action = kd.bos.framework.Registration.get("optype." + getBillFormId() + "." + operateKey);
        if (action != null && action.startsWith("push:")) {
            return push(action.substring("push:".length()), pks);
        }
        return OperationServiceHelper.executeOperate(operateKey, getBillFormId(), pks, option);
    }

    /**
     * A push (optype.<entity>.<key>=push:<target>): the chosen bills pushed into the target by the pair's rule, nothing
     * saved; as the host does, each target bill built is shown in its form as a new bill (the runner's shown).
     */
    private OperationResult push(String target, Object[] pks) {
        kd.bos.entity.botp.runtime.PushArgs args = new kd.bos.entity.botp.runtime.PushArgs();
        args.setSourceEntityNumber(getBillFormId());
        args.setTargetEntityNumber(target);
        for (Object pk : pks) {
            args.getSelectedRows().add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
        }
        kd.bos.entity.botp.runtime.ConvertOperationResult pushed = kd.bos.servicehelper.botp.ConvertServiceHelper.push(args);
        OperationResult result = new OperationResult();
        result.setSuccess(pushed.isSuccess());
        result.setMessage(pushed.getMessage());
        for (kd.bos.dataentity.entity.DynamicObject bill : pushed.getTargetDataEntities()) {
            kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
            parameter.setFormId(target);
            parameter.setPushedData(bill);
            showForm(parameter);
        }
        return result;
    }

    /**
     * new / modify: the list opens its bill (new, or the first selected one) as the host does: the plug-ins'
     * beforeShowBill may change the show parameter or cancel; the bill form is then shown (the runner's shown).
     */
    private OperationResult showBill(Object pkId) {
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setPkId(pkId);
        parameter.setStatus(pkId == null ? kd.bos.bill.OperationStatus.ADDNEW : kd.bos.bill.OperationStatus.EDIT);
        kd.bos.list.events.BeforeShowBillFormEvent e = new kd.bos.list.events.BeforeShowBillFormEvent(this, parameter);
        for (kd.bos.form.plugin.AbstractFormPlugin p : getPlugins()) {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) p).beforeShowBill(e);
            }
        }
        if (e.isCancel()) {
            return null;
        }
        showForm(parameter);
        return new OperationResult();
    }

    /**
     * The ids of the bills the list shows, loaded as the host loads a list: the list parameter's filters, given to
     * the plug-ins' setFilter (which may change them, add custom ones or set the order), then queried.
     */
    public List<Object> loadRowIds() {
        kd.bos.list.ListFilterParameter parameter = listParameter().getListFilterParameter();
        kd.bos.form.events.SetFilterEvent e = new kd.bos.form.events.SetFilterEvent(this);
        List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<kd.bos.orm.query.QFilter>();
        if (parameter != null) {
            filters.addAll(parameter.getQFilters());
            if (parameter.getFilter() != null) {
                filters.add(parameter.getFilter());
            }
        }
        e.setQFilters(filters);
        for (kd.bos.form.plugin.AbstractFormPlugin p : getPlugins()) {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) p).setFilter(e);
            }
        }
        List<kd.bos.orm.query.QFilter> all = new java.util.ArrayList<kd.bos.orm.query.QFilter>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        if (e.getMainOrgQFilter() != null) {
            all.add(e.getMainOrgQFilter());
        }
        List<Object> ids = new java.util.ArrayList<Object>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(getBillFormId(), "id",
                all.toArray(new kd.bos.orm.query.QFilter[0]), e.getOrderBy())) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    public List<Long> getSelectedMainOrgIds() {
        return getBillList().getSelectedMainOrgIds();
    }

    public String getEntityTypeId() {
        return getBillFormId();
    }

    public String getBillFormId() {
        return listParameter().getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    public void clearSelection() {
        getBillList().clearSelection();
    }

    @Override
    public void refresh() {
        super.refresh();
        getBillList().refresh();
    }
}

// Stand-in for the host platform (kd.bos): the view of an open form. It records what a user would see
// (messages and notifications, the confirm box asked, forms shown with their parameters, visible / enabled /
// locked states, updated fields, the data returned to the parent, whether it closed) in plain lists and maps
// that a runner or test reads, holds the form's plug-ins and fires their events in the host's order.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.framework.Registration;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.ClientViewProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.chart.PieChart;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BillTypeEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {

    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private FormShowParameter formShowParameter;
    private IDataModel model;
    private IFormView parentView;
    private final IPageCache pageCache = new PageCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<AbstractFormPlugin>();
    private final Map<String, Control> controls = new LinkedHashMap<String, Control>();
    private final Map<Class<?>, Object> services = new LinkedHashMap<Class<?>, Object>();

    // what a user would see
    private final List<String> messages = new ArrayList<String>();
    private final List<FormShowParameter> shownForms = new ArrayList<FormShowParameter>();
    private final Map<String, Boolean> visible = new LinkedHashMap<String, Boolean>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<String, Boolean>();
    private final List<String> updated = new ArrayList<String>();
    private final List<String> clientCallBacks = new ArrayList<String>();
    private final List<String> pendingClientCallBacks = new ArrayList<String>();
    private final List<OperationResult> operationResults = new ArrayList<OperationResult>();
    private ConfirmCallBackListener pendingConfirm;
    private String pendingConfirmCustomValue;
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter == null ? new FormShowParameter() : formShowParameter;
        if (this.formShowParameter.getPageId() == null) {
            this.formShowParameter.setPageId(pageId);
        }
        this.model = model;
        services.put(IClientViewProxy.class, new ClientViewProxy());
    }

    // ---- set up by the host

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        if (model instanceof AbstractFormDataModel) {
            ((AbstractFormDataModel) model).addDataModelChangeListener(plugin);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /**
     * A new request to the form: the host makes its plug-ins afresh (new instances of the same classes), drops the
     * controls' listeners (the old plug-ins or made by them) and runs initialize and registerListener again; the
     * model, the page cache and what the controls hold stay.
     */
    public void renewPlugins() {
        List<AbstractFormPlugin> old = new ArrayList<AbstractFormPlugin>(plugins);
        plugins.clear();
        if (model instanceof AbstractFormDataModel) {
            ((AbstractFormDataModel) model).getListeners().removeAll(old);
        }
        try {
            for (Control c : controls.values()) {
                for (Class<?> k = c.getClass(); k != Object.class; k = k.getSuperclass()) {
                    for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                        if (List.class.isAssignableFrom(f.getType()) && f.getName().toLowerCase().endsWith("listeners")) {
                            f.setAccessible(true);
                            ((List<?>) f.get(c)).clear();
                        }
                    }
                }
            }
            for (AbstractFormPlugin p : old) {
                addPlugin(p.getClass().getDeclaredConstructor().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
            p.initialize();
        }
        for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
            p.registerListener(e);
        }
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
        }
    }

    public void setModel(IDataModel model) {
        this.model = model;
        if (model instanceof AbstractFormDataModel) {
            for (AbstractFormPlugin p : plugins) {
                ((AbstractFormDataModel) model).addDataModelChangeListener(p);
            }
        }
    }

    /** Puts a control on the form (a control not put here is made on first use). */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    public void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    // ---- what a user would see

    public List<String> getMessages() {
        return messages;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public Map<String, Boolean> getVisibleStates() {
        return visible;
    }

    public Map<String, Boolean> getEnableStates() {
        return enabled;
    }

    /** The texts of the form's labels that have one, by key. */
    public Map<String, String> getLabelTexts() {
        Map<String, String> texts = new LinkedHashMap<String, String>();
        for (Control c : controls.values()) {
            if (c instanceof Label && ((Label) c).getText() != null) {
                texts.put(c.getKey(), ((Label) c).getText());
            }
        }
        return texts;
    }

    /** Whether a control is visible (true unless set otherwise). */
    public boolean isVisible(String key) {
        Boolean v = visible.get(key);
        return v == null || v;
    }

    /** Whether a control (or a row's cell, key "field#row") is enabled (true unless set otherwise). */
    public boolean isEnable(String key) {
        Boolean v = enabled.get(key);
        return v == null || v;
    }

    public List<String> getUpdatedKeys() {
        return updated;
    }

    public List<String> getClientCallBacks() {
        return clientCallBacks;
    }

    public List<OperationResult> getOperationResults() {
        return operationResults;
    }

    /** The nodes each tree menu of the form shows, by its key. */
    public Map<String, List<TreeMenuNode>> getMenus() {
        Map<String, List<TreeMenuNode>> menus = new LinkedHashMap<String, List<TreeMenuNode>>();
        for (Control c : controls.values()) {
            if (c instanceof TreeMenu) {
                menus.put(c.getKey(), ((TreeMenu) c).getNodes());
            }
        }
        return menus;
    }

    public ConfirmCallBackListener getPendingConfirm() {
        return pendingConfirm;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    // ---- IFormView

    public String getPageId() {
        return formShowParameter.getPageId();
    }

    public String getEntityId() {
        if (model instanceof AbstractFormDataModel) {
            return ((AbstractFormDataModel) model).getEntityId();
        }
        return getFormId();
    }

    public String getFormId() {
        return formShowParameter.getFormId();
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IFormView getParentView() {
        return parentView;
    }

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = newControl(key);
            addControl(c);
        }
        return (T) c;
    }

    /**
     * A control not put on the form. For an entry or field of the model: the edit of its kind (an entry: a tree
     * entry grid, which is also an entry grid; a reference: a base data edit, of an organisation: an org edit, of
     * a bill type: a bill type edit, an item class field: an item class edit; a date: a date edit; a combo: a combo
     * edit; a text: a large text edit; else a field edit). Otherwise the kind is read from the key as the forms
     * name their controls: ...listap a bill list, ...toolbar... or tbmain a toolbar, tab... a tab, ...tree... a tree
     * view, navigationbar a tree menu, ...panel... a container, btn..., assign... and cancelassign a button,
     * ...filtergrid a filter grid,
     * ...chart a pie chart, html... an html box, iframe... an embedded page, ...label.../...info/notice/tips a
     * label; else a plain control. The host may put any other with addControl.
     */
    protected Control newControl(String key) {
        Control c = model == null ? null : fieldControl(key);
        if (c == null && kd.bos.framework.Registration.getClasses("labels." + getFormId()).contains(key)) {
            // labels of the form's layout whose keys tell nothing (registration labels.<formId>=key,...)
            c = new Label();
        }
        if (c == null) {
            c = namedControl(key == null ? "" : key.toLowerCase());
        }
        c.setKey(key);
        if (c instanceof Tab) {
            // pages of a tab of the form's layout (registration tabs.<formId>.<tabKey>=page,...); the first is active
            for (String page : kd.bos.framework.Registration.getClasses("tabs." + getFormId() + "." + key)) {
                kd.bos.form.container.TabPage tabPage = new kd.bos.form.container.TabPage();
                tabPage.setKey(page);
                ((Tab) c).getItems().add(tabPage);
                if (((Tab) c).getCurrentTab() == null) {
                    ((Tab) c).activeTab(page);
                }
            }
        }
        return c;
    }

    private Control fieldControl(String key) {
        IDataEntityProperty p = model.getDataEntity().getDynamicObjectType().findProperty(key);
        if (p == null || "id".equals(key)) {
            return null;
        }
        if (p instanceof EntryProp) {
            return new TreeEntryGrid();
        }
        if (p instanceof OrgProp) {
            return new OrgEdit();
        }
        if (p instanceof BasedataProp) {
            return "bos_billtype".equals(((BasedataProp) p).getBaseEntityId()) ? new BillTypeEdit() : new BasedataEdit();
        }
        if (p instanceof ItemClassProp) {
            return new ItemClassEdit();
        }
        if (p instanceof DateTimeProp) {
            return new DateEdit();
        }
        if (p instanceof ComboProp) {
            return new ComboEdit();
        }
        if (p instanceof TextProp) {
            return new LargeTextEdit();
        }
        return new FieldEdit();
    }

    private static Control namedControl(String key) {
        if (key.endsWith("listap")) {
            return new BillList();
        }
        if (key.contains("toolbar") || key.equals("tbmain")) {
            return new Toolbar();
        }
        if (key.startsWith("tab")) {
            return new Tab();
        }
        if (key.equals("navigationbar")) {
            return new TreeMenu();
        }
        if (key.contains("tree")) {
            return new TreeView();
        }
        if (key.contains("filtergrid")) {
            return new FilterGrid();
        }
        if (key.contains("panel") || key.startsWith("fs_")) {
            return new Container();
        }
        if (key.startsWith("btn") || key.startsWith("assign") || key.equals("cancelassign")) {
            return new Button();
        }
        if (key.contains("chart")) {
            return new PieChart();
        }
        if (key.startsWith("html")) {
            return new Html();
        }
        if (key.startsWith("iframe")) {
            return new IFrame();
        }
        if (key.contains("label") || key.endsWith("info") || key.equals("notice") || key.equals("tips")) {
            return new Label();
        }
        return new Control();
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) services.get(type);
    }

    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    public void showMessage(String title, String content, MessageTypes type) {
        messages.add("message: " + title + (content == null ? "" : " " + content));
    }

    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener, null, null);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(message, options, types, listener, null, null);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions) {
        showConfirm(message, options, types, listener, buttonCaptions, null);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue) {
        messages.add("confirm: " + message);
        pendingConfirm = listener;
        pendingConfirmCustomValue = customValue;
    }

    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(title, message, options, types, listener, null, null);
    }

    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue) {
        String text = title == null ? message : message == null ? title : title + " " + message;
        showConfirm(text, options, types, listener, buttonCaptions, customValue);
    }

    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        parameter.setParentFormId(getFormId());
        shownForms.add(parameter);
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, value);
        }
    }

    public void updateView() {
        updated.add("*");
    }

    public void updateView(String key) {
        updated.add(key);
    }

    public void updateView(String key, int rowIndex) {
        updated.add(key + "#" + rowIndex);
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * Runs a form operation as the host does: beforeDoOperation on the plug-ins (which may cancel it), then the
     * entity operation of that key on the form's data, then afterDoOperation with its result.
     */
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = newOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedRows());
        for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = runOperation(operateKey, option);
        if (result != null) {
            operationResults.add(result);
            if (!result.isSuccess()) {
                if (result.getMessage() != null) {
                    messages.add("error: " + result.getMessage());
                }
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    messages.add("error: " + info.getMessage());
                }
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** The operation object of a key: a push is a Push, a key whose action is save or submit a Save or Submit, any other a plain form operation. */
    protected FormOperate newOperate(String operateKey, OperateOption option) {
        if ("push".equals(operateKey)) {
            return new Push(operateKey, option, this);
        }
        String action = getEntityId() == null ? "none" : OperationServiceHelper.actionOf(getEntityId(), operateKey);
        if ("save".equals(action)) {
            return new Save(operateKey, option, this);
        }
        if ("submit".equals(action)) {
            return new Submit(operateKey, option, this);
        }
        return new FormOperate(operateKey, option, this);
    }

    /** The rows an operation works on in a list (none in a bill form). */
    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /**
     * The operation itself: close closes, refresh reads the form's data again from the store, newentry adds an
     * entry row (to the grid rows were chosen in, else the first), deleteentry deletes the rows chosen in an entry grid,
     * copyentryrow copies them to new rows at its end; any other key is the entity operation of that key on the form's data object.
     */
    protected OperationResult runOperation(String operateKey, OperateOption option) {
        if ("close".equals(operateKey)) {
            close();
            return null;
        }
        if (model == null || getEntityId() == null) {
            return null;
        }
        if ("newentry".equals(operateKey)) {
            // a row added at the end of the entry grid rows were chosen in (its toolbar's button), else of the first
            String entry = null;
            for (IDataEntityProperty p : model.getDataEntity().getDataEntityType().getProperties()) {
                Control grid = p instanceof EntryProp ? getControl(p.getName()) : null;
                if (entry == null && p instanceof EntryProp
                        || grid instanceof EntryGrid && ((EntryGrid) grid).getSelectRows().length > 0) {
                    entry = p.getName();
                }
            }
            if (entry == null) {
                return null;
            }
            model.createNewEntryRow(entry);
            return new OperationResult();
        }
        if ("deleteentry".equals(operateKey)) {
            // the rows chosen in an entry grid (its delete-row button), deleted with the model's row events
            for (IDataEntityProperty p : model.getDataEntity().getDataEntityType().getProperties()) {
                Control grid = p instanceof EntryProp ? getControl(p.getName()) : null;
                if (grid instanceof EntryGrid && ((EntryGrid) grid).getSelectRows().length > 0) {
                    int[] rows = ((EntryGrid) grid).getSelectRows();
                    ((EntryGrid) grid).clearEntryState();
                    model.deleteEntryRows(p.getName(), rows);
                    return new OperationResult();
                }
            }
            return null;
        }
        if ("copyentryrow".equals(operateKey) || "copyentryrow".equals(Registration.get("optype." + getEntityId() + "." + operateKey))) {
            // the rows chosen in an entry grid copied (their values, no id, no sub-entry rows) to the end of the grid,
            // with the model's row event, as the host's copy-row button does
            for (IDataEntityProperty p : model.getDataEntity().getDataEntityType().getProperties()) {
                Control grid = p instanceof EntryProp ? getControl(p.getName()) : null;
                if (grid instanceof EntryGrid && ((EntryGrid) grid).getSelectRows().length > 0) {
                    for (int row : ((EntryGrid) grid).getSelectRows()) {
                        DynamicObject source = model.getEntryEntity(p.getName()).get(row);
                        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
                        for (Map.Entry<String, Object> v : source.getValues().entrySet()) {
                            if (!"id".equals(v.getKey()) && !(v.getValue() instanceof DynamicObjectCollection)) {
                                copy.set(v.getKey(), v.getValue());
                            }
                        }
                        model.createNewEntryRow(p.getName(), copy);
                    }
                    return new OperationResult();
                }
            }
            return null;
        }
        if ("refresh".equals(operateKey)) {
            Object pk = model.getDataEntity().getPkValue();
            DynamicObject stored = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, getEntityId());
            if (stored != null) {
                model.createNewData(stored);
                // the host reloads the bill as on open: afterLoadData, then the bind events
                EventObject e = new EventObject(this);
                for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
                    p.afterLoadData(e);
                }
                for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
                    p.beforeBindData(e);
                }
                for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
                    p.afterBindData(e);
                }
            }
            updated.add("refresh");
            return null;
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, getEntityId(),
                new DynamicObject[]{model.getDataEntity()}, option);
        if (result != null && result.isSuccess()) {
            model.setDataChanged(false);
        }
        return result;
    }

    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /**
     * Closes the form: beforeClosed on the plug-ins (which may cancel it); then, when it was shown with a close
     * callback, the parent's plug-in named there gets closedCallBack with the returned data.
     */
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
            p.beforeClosed(e);
        }
        if (e.isCancel()) {
            return;
        }
        closed = true;
        CloseCallBack callBack = formShowParameter.getCloseCallBack();
        if (callBack != null && parentView instanceof FormView) {
            ((FormView) parentView).renewPlugins(); // the callback is a request to the parent
            ((FormView) parentView).fireClosedCallBack(callBack, returnData);
        }
    }

    public void refresh() {
        updated.add("refresh");
    }

    public void addClientCallBack(String key) {
        clientCallBacks.add(key);
        pendingClientCallBacks.add(key);
    }

    public void addClientCallBack(String key, int milliseconds) {
        clientCallBacks.add(key);
        pendingClientCallBacks.add(key);
    }

    // ---- events fired by the host

    /** Calls back the plug-in named by a close callback (by object, else by class name); a field's selection list its field. */
    public void fireClosedCallBack(CloseCallBack callBack, Object data) {
        if (callBack.getPlugin() instanceof BasedataEdit) {
            ((BasedataEdit) callBack.getPlugin()).f7Closed(data);
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
            // a plug-in named by object: the one of its class made for this request
            if (callBack.getPlugin() != null ? p.getClass() == callBack.getPlugin().getClass() : p.getClass().getName().equals(callBack.getClassName())
                    || p.getPluginName().equals(callBack.getClassName())) {
                p.closedCallBack(e);
                return;
            }
        }
        if (callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(e);
        }
    }

    /** The user answers the open confirm box: its plug-in (or every plug-in) gets confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            return;
        }
        pendingConfirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        e.setCustomVaule(pendingConfirmCustomValue);
        if (listener.getPlugin() instanceof AbstractFormPlugin) {
            // the plug-in of its class made for this request, else the one named
            AbstractFormPlugin target = (AbstractFormPlugin) listener.getPlugin();
            for (AbstractFormPlugin p : plugins) {
                target = p.getClass() == listener.getPlugin().getClass() ? p : target;
            }
            target.confirmCallBack(e);
            return;
        }
        for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
            p.confirmCallBack(e);
        }
    }

    /**
     * The user clicks something with this key: a control that has click listeners (a button, a label ...) fires
     * its click; a page of a tab of the form is selected; anything else is taken as a toolbar item without an
     * operation.
     */
    public void click(String key) {
        if (kd.bos.framework.Registration.getClasses("toolbaritems." + getFormId()).contains(key)
                || kd.bos.framework.Registration.getClasses("toolbaritems." + getEntityId()).contains(key)) {
            // a toolbar item of the form's layout that runs no operation (registration toolbaritems.<formId>=key,...;
            // a selection list has the items of its entity's list)
            fireItemClick(key, null);
            return;
        }
        Control c = controls.get(key);
        if (c != null && !c.getClickListeners().isEmpty()) {
            c.click();
            return;
        }
        // a page of a tab of the form: the user selects it
        for (Control control : new ArrayList<Control>(controls.values())) {
            if (control instanceof Tab) {
                for (Control page : ((Tab) control).getItems()) {
                    if (page.getKey() != null && page.getKey().equals(key)) {
                        ((Tab) control).selectTab(key);
                        return;
                    }
                }
            }
        }
        fireItemClick(key, null);
    }

    /** The user clicks a toolbar item (or menu item) that runs an operation, as the host does. */
    public void fireItemClick(String itemKey, String operationKey) {
        kd.bos.form.control.events.BeforeItemClickEvent before =
                new kd.bos.form.control.events.BeforeItemClickEvent(this, itemKey, operationKey);
        for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
            p.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent e = new ItemClickEvent(this, itemKey, operationKey);
        for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
            p.itemClick(e);
        }
        if (operationKey != null && !operationKey.isEmpty()) {
            invokeOperation(operationKey);
        }
    }

    /** The client calls back, once the request is done, the callbacks added during it (the runner after each command). */
    public void firePendingClientCallBacks() {
        while (!pendingClientCallBacks.isEmpty()) {
            fireClientCallBack(pendingClientCallBacks.remove(0));
        }
    }

    /** A client callback registered by addClientCallBack comes back. */
    public void fireClientCallBack(String name) {
        ClientCallBackEvent e = new ClientCallBackEvent(this, name);
        for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
            p.clientCallBack(e);
        }
    }

    /**
     * Opens the form as the host does: preOpenForm (a plug-in may refuse; then false), initialize,
     * registerListener, then for new data createNewData (a plug-in may hand the data object) and
     * afterCreateNewData, for loaded data afterLoadData; then beforeBindData, afterBindData; then its tree menus get the
     * app's menu and the pages embedded in its layout are shown.
     */
    public boolean fireOpen(boolean newData) {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(formShowParameter);
        for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            if (pre.getCancelMessage() != null) {
                messages.add("error: " + pre.getCancelMessage());
            }
            return false;
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
            p.initialize();
        }
        for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
            p.registerListener(e);
        }
        if (newData && model != null) {
            BizDataEventArgs biz = new BizDataEventArgs(this);
            for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
                p.createNewData(biz);
            }
            if (biz.getDataEntity() instanceof DynamicObject) {
                model.createNewData((DynamicObject) biz.getDataEntity());
            }
            // entries with default rows in the metadata (entry.<e>.defaultrows=N) start with them, as the host makes them
            DynamicObject data = model.getDataEntity();
            for (Map.Entry<String, Integer> d : kd.bos.entity.EntityMetadataCache
                    .getDefaultRows(data.getDynamicObjectType().getName()).entrySet()) {
                while (data.getDynamicObjectCollection(d.getKey()).size() < d.getValue()) {
                    data.getDynamicObjectCollection(d.getKey()).addNew();
                }
            }
            // a bill type field starts with the bill type marked default for the form (bos_billtype), as the host's does
            for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
                if (p instanceof BasedataProp && "bos_billtype".equals(((BasedataProp) p).getBaseEntityId()) && data.get(p.getName()) == null) {
                    DynamicObject[] types = BusinessDataServiceHelper.load("bos_billtype", "id,number,name", new kd.bos.orm.query.QFilter[]{
                            new kd.bos.orm.query.QFilter("billformid", "=", getEntityId()), new kd.bos.orm.query.QFilter("isdefault", "=", true)});
                    data.set(p.getName(), types.length > 0 ? types[0] : null);
                }
            }
        }
        for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
            if (newData) {
                p.afterCreateNewData(e);
            } else {
                p.afterLoadData(e);
            }
        }
        for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
            p.afterBindData(e);
        }
        // a tree menu of the form (its navigation bar) gets the app's menu; its listeners may take nodes off
        for (Control c : new ArrayList<Control>(controls.values())) {
            if (c instanceof TreeMenu) {
                ((TreeMenu) c).addNodes(TreeMenu.appMenu());
            }
        }
        // pages embedded in the form's layout (registration embeds.<formId>=formId,...) are shown into it, this form their parent
        for (String embedded : kd.bos.framework.Registration.getClasses("embeds." + getFormId())) {
            FormShowParameter page = new FormShowParameter();
            page.setFormId(embedded);
            showForm(page);
        }
        return true;
    }
}

// Stand-in for the host platform (kd.bos): the program's start. Boots the host (runs the registered app starters),
// loads data from a JSON file into the in-memory store, then carries out plain text commands, one a line, from a
// file or standard input, and prints what a user would see (messages, forms shown, operation results, data).
// Start: mvn -q compile exec:java -Dexec.args="data.json commands.txt" (a missing second argument: standard input).
package kd.bos.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.framework.Registration;
import kd.bos.framework.lifecycle.appstart.AppStarters;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.ApiDispatcher;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.PrintDataLoader;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.ImportServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HostRunner {

    /** Where the AP app's services are found by name (the project's own factory). */
    private static final String AP_SERVICE_FACTORY = "kd.fi.ap.servicehelper.ServiceFactory";

    private final PrintStream out;
    private FormView view;
    /** Per view: the messages, shown forms and operation results already printed. */
    private final Map<FormView, int[]> seen = new HashMap<FormView, int[]>();
    /** Per bill list of a form's layout: the refresh whose ids were printed. */
    private final Map<BillList, Integer> listed = new HashMap<BillList, Integer>();

    public HostRunner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        HostRunner runner = new HostRunner(out);
        runner.boot();
        if (args.length > 0 && !"-".equals(args[0])) {
            runner.loadData(new File(args[0]));
        }
        Reader in = args.length > 1 && !"-".equals(args[1])
                ? Files.newBufferedReader(new File(args[1]).toPath(), StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8);
        try (BufferedReader reader = new BufferedReader(in)) {
            runner.run(reader);
        }
        out.flush();
    }

    // ---- boot and data

    /** The user who works when neither the data file nor a command names one (the holder data files grant). */
    public static final long DEFAULT_USER = 1L;

    /** Runs the app starters registered under "appstart"; the current user is DEFAULT_USER unless one is set. */
    public void boot() {
        if (RequestContext.get().getCurrUserId() == 0L) {
            RequestContext.get().setCurrUserId(DEFAULT_USER);
        }
        try {
            int count = AppStarters.startAll();
            out.println("host started: " + count + " app starter(s) run " + Registration.getClasses("appstart"));
        } catch (RuntimeException | LinkageError e) {
            out.println("host started without app starters: " + describe(e));
        }
    }

    /**
     * Loads {"<entity>": [ {...}, ... ], ...} into the store (ids kept, missing ids assigned); a key "context":
     * {"user": id, "org": id} sets who works and in which org, "db" rows of the embedded database, "appcache" app caches.
     */
    public void loadData(File file) throws IOException {
        loadData(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Loads the JSON text of a data file into the store. */
    public void loadData(String json) {
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> e : root.entrySet()) {
            String entity = e.getKey();
            if ("context".equals(entity)) {
                JSONObject context = (JSONObject) e.getValue();
                login(context.getLong("user"), context.getLong("org"));
                continue;
            }
            if ("db".equals(entity)) {
                // {"db": {"<table>": [{"<column>": value, ...}]}}: rows of the embedded database that the raw SQL reads
                for (Map.Entry<String, Object> table : ((JSONObject) e.getValue()).entrySet()) {
                    for (Object row : (List<?>) table.getValue()) {
                        Map<String, Object> columns = asMap(row);
                        String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
                        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("fi"), "insert into " + table.getKey() + " ("
                                + String.join(",", columns.keySet()) + ") values (" + marks + ")", columns.values().toArray());
                    }
                    out.println("loaded " + ((List<?>) table.getValue()).size() + " rows of table " + table.getKey());
                }
                continue;
            }
            if ("appcache".equals(entity)) {
                // {"appcache": {"<app>": {"<key>": value}}}: content of the shared app caches (a value not text: its JSON text)
                for (Map.Entry<String, Object> app : ((JSONObject) e.getValue()).entrySet()) {
                    for (Map.Entry<String, Object> key : ((JSONObject) app.getValue()).entrySet()) {
                        Object value = key.getValue();
                        AppCache.get(app.getKey()).put(key.getKey(), value instanceof String ? value : JSON.toJSONString(value));
                    }
                    out.println("loaded " + ((JSONObject) app.getValue()).size() + " keys of app cache " + app.getKey());
                }
                continue;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            List<DynamicObject> objects = new ArrayList<DynamicObject>();
            for (Object row : (List<?>) e.getValue()) {
                DynamicObject object = MemoryStore.fromMap(type, asMap(row));
                // the host gives a base data its own id as its master unless another is named
                if (type.getProperties().get("masterid") != null && object.getLong("masterid") == 0) {
                    object.set("masterid", object.getPkValue());
                }
                objects.add(object);
            }
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
            out.println("loaded " + objects.size() + " " + entity);
        }
    }

    // ---- commands

    /** The form or list the last open command showed. */
    public FormView getView() {
        return view;
    }

    public void run(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                execute(line);
                if (view != null) {
                    view.firePendingClientCallBacks();
                }
            } catch (InvocationTargetException e) {
                report(e.getCause());
            } catch (Exception | LinkageError e) {
                report(e);
            }
            printView();
        }
    }

    /** A failed command: a class missing from the build is "not available", anything else "failed" (trace on stderr). */
    private void report(Throwable e) {
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        if (root instanceof ClassNotFoundException || root instanceof NoClassDefFoundError) {
            out.println("not available: " + root.getMessage().replace('/', '.') + " is not in the build");
            return;
        }
        out.println("failed: " + describe(e));
        e.printStackTrace();
    }

    public void execute(String line) throws Exception {
        String[] t = line.split("\\s+");
        String command = t[0];
        if (view != null) {
            view.renewPlugins(); // each command is a new request to the open form, whose plug-ins the host makes afresh
        }
        if ("open".equals(command)) {
            boolean withId = t.length > 2 && !t[2].startsWith("{");
            String formId = arg(t, 1);
            JSONObject params = params(rest(line, withId ? 3 : 2));
            if (Registration.getClasses("form." + formId).isEmpty() && !Registration.getClasses("list." + formId).isEmpty()) {
                list(formId, params);
            } else {
                open(formId, withId ? t[2] : null, params);
            }
        } else if ("list".equals(command)) {
            list(arg(t, 1), params(rest(line, 2)));
        } else if ("select".equals(command)) {
            select(t);
        } else if ("confirm".equals(command)) {
            requireView();
            String answer = arg(t, 1);
            if (view.getPendingConfirm() == null) {
                out.println("no confirm box is open");
            } else if (!"ok".equals(answer) && !"cancel".equals(answer)) {
                out.println("answer ok or cancel");
            } else {
                view.answerConfirm("ok".equals(answer) ? MessageBoxResult.Yes : MessageBoxResult.Cancel);
            }
        } else if ("shown".equals(command)) {
            shown(t.length > 1 ? Integer.parseInt(t[1]) : -1);
        } else if ("close".equals(command)) {
            close(rest(line, 1));
        } else if ("tab".equals(command)) {
            requireView();
            ((Tab) view.getControl(arg(t, 1))).selectTab(arg(t, 2));
        } else if ("set".equals(command)) {
            set(t);
        } else if ("f7".equals(command)) {
            // a reference field's selection list (in an entry: of that row), opened as the host opens it
            requireView();
            if (((BasedataEdit) view.getControl(arg(t, 1))).showF7(t.length > 2 ? Integer.parseInt(t[2]) : -1) == null) {
                out.println("selection list cancelled by a plug-in");
            } else {
                shown(-1);
            }
        } else if ("click".equals(command)) {
            click(arg(t, 1), t.length > 2 ? t[2] : null, t.length > 3 ? t[3] : null);
        } else if ("do".equals(command)) {
            requireView();
            if (view.invokeOperation(arg(t, 1)) == null) {
                out.println("operation cancelled or not run");
            }
        } else if ("operate".equals(command)) {
            printResult(OperationServiceHelper.executeOperate(arg(t, 2), arg(t, 1), ids(t, 3), OperateOption.create()));
        } else if ("push".equals(command)) {
            push(arg(t, 1), arg(t, 2), ids(t, 3));
        } else if ("import".equals(command)) {
            importFile(arg(t, 1), rest(line, 2));
        } else if ("call".equals(command)) {
            call(arg(t, 1), arg(t, 2), rest(line, 3));
        } else if ("print".equals(command)) {
            for (DataRowSet row : PrintDataLoader.load(arg(t, 1), ids(t, 2))) {
                out.println(toJson(printed(row)));
            }
        } else if ("api".equals(command)) {
            String json = rest(line, 2);
            Object result = ApiDispatcher.invoke(arg(t, 1), json.isEmpty() ? new JSONObject() : JSON.parseObject(json));
            out.println("result: " + toJson(result));
        } else if ("task".equals(command)) {
            task(arg(t, 1), rest(line, 2));
        } else if ("upgrade".equals(command)) {
            upgrade(arg(t, 1));
        } else if ("login".equals(command)) {
            login(Long.valueOf(arg(t, 1)), t.length > 2 ? Long.valueOf(t[2]) : null);
        } else if ("show".equals(command)) {
            show(arg(t, 1));
        } else {
            out.println("unknown command: " + command);
        }
        backToParent();
    }

    /** A shown form that closed (by close or by its own plug-in): the runner goes on in its parent. */
    private void backToParent() {
        if (view != null && view.isClosed() && view.getParentView() instanceof FormView) {
            printView();
            view = (FormView) view.getParentView();
            out.println("closed, back in " + view.getFormId());
        }
    }

    /** Custom parameters as an opener gives them: a JSON object (none when empty). */
    private static JSONObject params(String json) {
        return json.isEmpty() ? new JSONObject() : JSON.parseObject(json);
    }

    /** list <entity> [json]: the entity's list with the plug-ins registered as list.<entity>; prints the ids it shows. */
    private void list(String entity, JSONObject params) {
        ListShowParameter parameter = new ListShowParameter();
        int at = entity.indexOf('@'); // <entity>@<app>: the list opened from that app
        if (at > 0) {
            parameter.setAppId(entity.substring(at + 1));
            entity = entity.substring(0, at);
        }
        boolean keyedByPlugin = false; // a list keyed by its plug-in's simple class name has no entity of its own
        for (String className : Registration.getClasses("list." + entity)) {
            keyedByPlugin |= className.endsWith("." + entity);
        }
        if (!keyedByPlugin) {
            parameter.setBillFormId(entity);
        }
        parameter.setFormId(entity);
        parameter.setCustomParams(params);
        showView(FormViews.openList(parameter, null), entity);
    }

    /** The view just opened becomes the open one (a plug-in may have refused it). */
    private void showView(FormView opened, String formId) {
        if (opened == null) {
            out.println(formId + " was not opened");
            return;
        }
        view = opened;
        out.println("opened " + (opened instanceof ListView ? "list " : "") + formId + " with "
                + opened.getPlugins().size() + " plug-in(s)" + (opened.getParentView() == null ? ""
                : ", shown by " + opened.getParentView().getFormId()));
        if (opened instanceof ListView && ((ListView) opened).getBillFormId() != null) {
            out.println("  list shows ids " + ((ListView) opened).loadRowIds());
        }
    }

    /** shown [n]: goes on in the n-th form the open form showed (from 0; the last when left out), its parent the open form. */
    private void shown(int n) {
        requireView();
        List<FormShowParameter> forms = view.getShownForms();
        if (forms.isEmpty()) {
            out.println("the open form showed no form");
            return;
        }
        FormShowParameter parameter = forms.get(n < 0 ? forms.size() - 1 : n);
        FormView parent = view;
        printView();
        showView(FormViews.open(parameter, parent), parameter.getFormId());
    }

    /**
     * close [json]: closes the open form, returning the JSON (an object, array, text or number; else the plain text) to its parent, or,
     * for a list without JSON, its selected rows (as a picker returns them); the parent's closedCallBack runs.
     */
    private void close(String json) {
        requireView();
        if (!json.isEmpty()) {
            Object data;
            try {
                data = JSON.parse(json, Feature.OrderedField);
            } catch (com.alibaba.fastjson.JSONException e) {
                data = json; // plain text
            }
            view.returnDataToParent(data);
        } else if (view instanceof ListView) {
            view.returnDataToParent(((ListView) view).getSelectedRows());
        }
        view.close();
        if (!view.isClosed()) {
            out.println("close cancelled by a plug-in");
        } else if (view.getParentView() == null) {
            out.println("closed " + view.getFormId());
        }
    }

    /** select [ids]: list rows by id (id:entryid for an entry row; none: no row); select <entry> <rows>: entry grid rows by index (a tree: checked node ids). */
    private void select(String[] t) {
        requireView();
        if (t.length > 1 && !t[1].matches("[-\\d,:]+") && view.getControl(t[1]) instanceof TreeView) {
            // a tree's checked nodes, by node id
            List<String> checked = ((TreeView) view.getControl(t[1])).getTreeState().getCheckedNodeIds();
            checked.clear();
            for (Object node : ids(t, 2)) {
                checked.add(String.valueOf(node));
            }
            return;
        }
        // rows of an entry grid; else the ids of the list's rows (which may be text, e.g. bos_entityobject's)
        if (t.length > 1 && !t[1].matches("[-\\d,:]+") && view.getControl(t[1]) instanceof EntryGrid) {
            List<Integer> rows = new ArrayList<Integer>();
            for (Object row : ids(t, 2)) {
                rows.add(((Number) row).intValue());
            }
            int[] indexes = new int[rows.size()];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = rows.get(i);
            }
            ((EntryGrid) view.getControl(t[1])).selectRows(indexes);
            return;
        }
        BillList list = view instanceof ListView ? ((ListView) view).getBillList() : (BillList) view.getControl(ListView.BILL_LIST_KEY);
        MainEntityType type = list.getEntityId() == null ? null : EntityMetadataCache.getDataEntityType(list.getEntityId());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : ids(t, 1)) {
            String[] pk = String.valueOf(id).split(":");
            ListSelectedRow row = pk.length > 1
                    ? new ListSelectedRow(MemoryStore.key(pk[0]), MemoryStore.key(pk[1]), rows.size())
                    : new ListSelectedRow(id);
            row.setFormID(list.getEntityId());
            // as the host's list rows, each carries the stored bill's status and main org
            DynamicObject bill = type == null ? null : BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), type.getName());
            if (bill != null && type.findProperty("billstatus") != null) {
                row.setBillStatus(bill.getString("billstatus"));
            }
            if (bill != null && type.getMainOrg() != null && bill.getLong(type.getMainOrg() + "_id") != 0L) {
                row.setMainOrgId(bill.getLong(type.getMainOrg() + "_id"));
            }
            rows.add(row);
        }
        list.setSelectedRows(rows);
    }

    /** Opens a form with its registered plug-ins (form.<formId>): loaded data when an id is given, else new data. */
    private void open(String formId, String id, Map<String, Object> params) {
        String entity = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        BillModel model = new BillModel(entity);
        DynamicObject data = null;
        if (id != null) {
            data = BusinessDataServiceHelper.loadSingle(MemoryStore.key(id), entity);
            if (data == null) {
                out.println("no " + entity + " with id " + id);
                return;
            }
            model.createNewData(data);
        } else {
            model.createNewData();
        }
        FormView opened;
        if (type instanceof BillEntityType) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(formId);
            parameter.setPkId(data == null ? null : data.getPkValue());
            parameter.setStatus(data == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
            parameter.setCustomParams(params);
            opened = new BillView(parameter, model);
        } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(formId);
            parameter.setStatus(data == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
            parameter.setCustomParams(params);
            opened = new FormView(parameter, model);
        }
        List<String> missing = new ArrayList<String>();
        for (String className : Registration.getClasses("form." + formId)) {
            try {
                opened.addPlugin((AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | LinkageError e) {
                missing.add(className);
            }
        }
        view = opened;
        for (String className : missing) {
            out.println("not available: plug-in " + className + " is not in the build");
        }
        out.println("opened " + formId + (data == null ? " (new)" : " " + data.getPkValue()) + " with "
                + opened.getPlugins().size() + " plug-in(s)");
        opened.fireOpen(data == null);
    }

    /** set <field> <value> [row]: the value as the field's type wants it; a reference by id or by number. */
    private void set(String[] t) {
        requireView();
        String field = arg(t, 1);
        int end = t.length;
        int row = -1;
        if (t.length > 3 && t[t.length - 1].matches("\\d+")) {
            row = Integer.parseInt(t[t.length - 1]);
            end--;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 2; i < end; i++) {
            sb.append(i > 2 ? " " : "").append(t[i]);
        }
        String text = sb.toString();
        IDataModel model = view.getModel();
        IDataEntityProperty p = model.getProperty(field);
        if (row >= 0 && p != null) {
            // the user types into that row's cell, which makes it the entry's current row, as in the host
            model.setEntryCurrentRowIndex(p.getParent().getName(), row);
        }
        boolean ref = p instanceof BasedataProp || p instanceof ItemClassProp;
        boolean byNumber = ref && !text.matches("-?\\d+") && !"null".equals(text);
        // a multi-select field (an entry of fbasedataid rows) takes its ids separated by commas
        Object value = p instanceof EntryProp ? ids(new String[]{text}, 0) : byNumber ? text : toValue(p, text);
        // the host's date control takes no date outside its minimum and maximum; the field keeps its value
        Object control = view.getControl(field);
        String refusal = control instanceof DateEdit && value instanceof Date ? ((DateEdit) control).refusal((Date) value) : null;
        if (refusal != null) {
            out.println("value not taken: " + refusal);
            return;
        }
        // the host asks the plug-ins before it takes a posted value; one may refuse it
        BeforeFieldPostBackEvent before = new BeforeFieldPostBackEvent(view.getControl(field), field, value, row, -1);
        for (AbstractFormPlugin plugin : new ArrayList<AbstractFormPlugin>(view.getPlugins())) {
            plugin.beforeFieldPostBack(before);
        }
        if (before.isCancel()) {
            out.println("value not taken: a plug-in refused it");
            return;
        }
        if (byNumber) {
            model.setItemValueByNumber(field, text, row);
            return;
        }
        if (row >= 0) {
            model.setValue(field, value, row);
        } else {
            model.setValue(field, value);
        }
    }

    private static Object toValue(IDataEntityProperty p, String text) {
        if ("null".equals(text)) {
            return null;
        }
        Class<?> type = p == null ? null : p.getPropertyType();
        if (p instanceof BasedataProp || p instanceof ItemClassProp) {
            return Long.valueOf(text);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(text);
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(text);
        }
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(text);
        }
        if (type == Date.class) {
            return Values.toDate(text);
        }
        return text;
    }

    /**
     * click <item> [operation]: a button (a control with click listeners) or a toolbar item; a toolbar item given with
     * its operation key runs that operation after the item click; click <tree> <node id>: a node of a tree view;
     * click <grid> <field> <row>: the hyperlink of a grid cell.
     */
    private void click(String item, String operationKey, String row) {
        requireView();
        if (row != null) {
            ((EntryGrid) view.getControl(item)).hyperLinkClick(operationKey, Integer.parseInt(row));
        } else if (operationKey != null && view.getControl(item) instanceof TreeView) {
            TreeView tree = view.getControl(item);
            TreeNode node = node(tree.getNodes(), operationKey);
            if (node == null) {
                out.println("no node " + operationKey + " in " + item);
            } else {
                tree.treeNodeClick(node.getParentid(), node.getId());
            }
        } else if (operationKey == null) {
            view.click(item);
        } else {
            view.fireItemClick(item, operationKey);
        }
    }

    /** The node of that id among the nodes and their children (null: none). */
    private static TreeNode node(List<TreeNode> nodes, String id) {
        for (TreeNode n : nodes == null ? Collections.<TreeNode>emptyList() : nodes) {
            TreeNode found = id.equals(n.getId()) ? n : node(n.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * import <entity>[.<variant>] <json file> [new | override <key field,...>]: the file holds the rows to import (a
     * JSON array, or an object whose "<entity>" key holds it), each as a bill's fields with entries as lists; an
     * override import changes the stored bill that the key fields find.
     */
    private void importFile(String target, String args) throws IOException {
        String[] words = args.split("\\s+");
        String fileName = words[0];
        String importType = words.length > 1 ? words[1] : "new";
        List<String> keyFields = new ArrayList<String>();
        for (String key : words.length > 2 ? words[2].split(",") : new String[0]) {
            if (!key.isEmpty()) {
                keyFields.add(key);
            }
        }
        int dot = target.indexOf('.');
        String entity = dot < 0 ? target : target.substring(0, dot);
        String variant = dot < 0 ? null : target.substring(dot + 1);
        Object json = JSON.parse(new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8),
                Feature.OrderedField);
        if (json instanceof Map) {
            json = ((Map<?, ?>) json).get(entity);
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (json instanceof List) {
            for (Object row : (List<?>) json) {
                rows.add(asMap(row));
            }
        }
        printResult(ImportServiceHelper.importData(entity, variant, rows, importType, keyFields));
    }

    private void push(String source, String target, Object[] ids) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(target);
        List<ListSelectedRow> rows = new ArrayList<ListSelectedRow>();
        for (Object id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        args.setSelectedRows(rows);
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(args);
        out.println("push " + (result.isSuccess() ? "succeeded" : "failed")
                + (result.getMessage() == null ? "" : ": " + result.getMessage()));
        if (result.getSaveResult() != null) {
            printResult(result.getSaveResult());
        }
        for (DynamicObject bill : result.getTargetDataEntities()) {
            out.println(toJson(bill));
        }
    }

    /**
     * call <service> <method> <json args>: a service of the AP app found by name through the project's
     * ServiceFactory, or <app>.<name> registered as service.<app>.<name>, or a service class named in full, or a hook
     * (<class>.<static field>, as an SDK caller reaches it: the methods of the field's type); the JSON
     * array's items become the method's arguments (converted to its parameter types). Of the methods of that name and
     * count, the one whose parameter types the items fit best is called.
     */
    private void call(String service, String methodName, String json) throws Exception {
        Object target;
        String registered = Registration.get("service." + service);
        Field hook = hookField(service);
        if (registered != null) {
            target = Registration.newInstance(registered);
        } else if (hook != null) {
            target = hook.get(null);
            if (target == null) {
                out.println("the hook " + service + " is not set");
                return;
            }
        } else if (service.indexOf('.') > 0 && !service.endsWith(".")) {
            target = Registration.newInstance(service);
        } else {
            Class<?> factory;
            try {
                factory = Class.forName(AP_SERVICE_FACTORY);
            } catch (ClassNotFoundException e) {
                out.println("not available: " + AP_SERVICE_FACTORY + " is not in the build");
                return;
            }
            target = factory.getMethod("getService", String.class).invoke(null, service);
        }
        JSONArray args = json.isEmpty() ? new JSONArray() : JSON.parseArray(json);
        Method method = null;
        int best = 0;
        for (Method m : (hook != null ? hook.getType() : target.getClass()).getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterTypes().length == args.size() && !m.isBridge()) {
                int score = 1;
                for (int i = 0; i < args.size() && score > 0; i++) {
                    int fit = fit(args.get(i), m.getParameterTypes()[i]);
                    score = fit == 0 ? 0 : score + fit;
                }
                if (score > best) {
                    best = score;
                    method = m;
                }
            }
        }
        if (method == null) {
            out.println("no method " + methodName + " with " + args.size() + " argument(s) of these types on "
                    + target.getClass().getName());
            return;
        }
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(args.get(i), hook == null ? types[i] : typeArgument(types[i], hook.getGenericType()));
        }
        Object result = method.invoke(target, values);
        out.println(method.getReturnType() == void.class ? "done" : "result: " + toJson(result));
    }

    /** <class>.<field>: a public static field of that class (a hook), else null. */
    private static Field hookField(String name) {
        try {
            int dot = name.lastIndexOf('.');
            Field field = Class.forName(name.substring(0, dot)).getField(name.substring(dot + 1));
            return Modifier.isStatic(field.getModifiers()) ? field : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** A type variable of a generic hook type as the field declares it (T of Consumer<List<Long>>: List<Long>). */
    private static Type typeArgument(Type type, Type fieldType) {
        if (type instanceof TypeVariable && fieldType instanceof ParameterizedType) {
            TypeVariable<?>[] variables = ((Class<?>) ((ParameterizedType) fieldType).getRawType()).getTypeParameters();
            for (int i = 0; i < variables.length; i++) {
                if (variables[i].equals(type)) {
                    return ((ParameterizedType) fieldType).getActualTypeArguments()[i];
                }
            }
        }
        return type;
    }

    /** How well a JSON value fits a parameter type: 0 not at all, 1 by conversion, 2 as it is. */
    private static int fit(Object v, Class<?> c) {
        if (v == null) {
            return c.isPrimitive() ? 0 : 2;
        }
        if (c == DynamicObject.class || c == DynamicObject[].class) {
            return storedRefs(v) ? 2 : 0;
        }
        if (c == Object.class) {
            return 1;
        }
        boolean number = Number.class.isAssignableFrom(c) || c.isPrimitive() && c != boolean.class;
        if (v instanceof String) {
            return c == String.class ? 2 : number || c == Boolean.class || c == boolean.class || c == Date.class || c.isEnum() ? 1 : 0;
        }
        if (v instanceof Number) {
            return number ? 2 : c == String.class ? 1 : 0;
        }
        if (v instanceof Boolean) {
            return c == Boolean.class || c == boolean.class ? 2 : c == String.class ? 1 : 0;
        }
        if (v instanceof Map) {
            return Map.class.isAssignableFrom(c) ? 2
                    : !c.isInterface() && !c.isArray() && !c.isPrimitive() && !c.getName().startsWith("java.") ? 1 : 0;
        }
        if (v instanceof Collection) {
            return Collection.class.isAssignableFrom(c) || c.isArray() ? 2 : 0;
        }
        return c.isInstance(v) ? 2 : 0;
    }

    /** Stored bills named as {"<entity>": id or [ids], ...}. */
    private static boolean storedRefs(Object v) {
        if (!(v instanceof Map) || ((Map<?, ?>) v).isEmpty()) {
            return false;
        }
        for (Object ids : ((Map<?, ?>) v).values()) {
            for (Object id : ids instanceof Collection ? (Collection<?>) ids : Collections.singleton(ids)) {
                if (!(id instanceof Number || id instanceof String)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A JSON value as the parameter type wants it: stored bills for DynamicObject / DynamicObject[], lists, sets and
     * maps item by item; where the type says nothing (Object, a Map's Object values) whole numbers are Long, numbers
     * with a point BigDecimal, a JSON list a List and fastjson's Set[...] a Set; anything else by fastjson.
     */
    private static Object convert(Object v, Type type) {
        Class<?> c = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        Type[] params = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (v == null) {
            return null;
        }
        if (c == DynamicObject.class || c == DynamicObject[].class) {
            List<DynamicObject> bills = new ArrayList<DynamicObject>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object ids = e.getValue();
                for (Object id : ids instanceof Collection ? (Collection<?>) ids : Collections.singleton(ids)) {
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(MemoryStore.key(id), String.valueOf(e.getKey()));
                    if (bill == null) {
                        throw new IllegalArgumentException("no " + e.getKey() + " with id " + id);
                    }
                    bills.add(bill);
                }
            }
            return c == DynamicObject.class ? bills.get(0) : bills.toArray(new DynamicObject[0]);
        }
        if (c == Object.class) {
            if (v instanceof Integer || v instanceof Short || v instanceof Byte || v instanceof BigInteger) {
                return ((Number) v).longValue();
            }
            if (v instanceof Map) {
                return convert(v, Map.class);
            }
            if (v instanceof Collection) {
                return convert(v, v instanceof Set ? Set.class : List.class);
            }
            return v;
        }
        if (v instanceof Map && c.isAssignableFrom(LinkedHashMap.class)) {
            Map<Object, Object> map = new LinkedHashMap<Object, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put(convert(e.getKey(), params.length == 2 ? params[0] : String.class),
                        convert(e.getValue(), params.length == 2 ? params[1] : Object.class));
            }
            return map;
        }
        if (v instanceof Collection && (c.isArray() || c.isAssignableFrom(ArrayList.class) || c.isAssignableFrom(LinkedHashSet.class))) {
            Type item = c.isArray() ? c.getComponentType() : params.length == 1 ? params[0] : Object.class;
            List<Object> items = new ArrayList<Object>();
            for (Object o : (Collection<?>) v) {
                items.add(convert(o, item));
            }
            if (c.isArray()) {
                Object array = Array.newInstance(c.getComponentType(), items.size());
                for (int i = 0; i < items.size(); i++) {
                    Array.set(array, i, items.get(i));
                }
                return array;
            }
            return c.isAssignableFrom(ArrayList.class) ? items : new LinkedHashSet<Object>(items);
        }
        return JSON.parseObject(JSON.toJSONString(v), type);
    }

    /** login <user id> [org id]: who works from now on (RequestContext; the permission holder) and in which org. */
    private void login(Long user, Long org) {
        RequestContext context = RequestContext.get();
        if (user != null) {
            context.setCurrUserId(user);
        }
        if (org != null) {
            context.setOrgId(org);
        }
        out.println("user " + context.getCurrUserId() + ", org " + context.getOrgId());
    }

    /** task <name or class> [json params]: the job runs at once (task.<name> in the registration, else the class). */
    private void task(String name, String json) {
        String className = Registration.get("task." + name);
        JobInfo job = new JobInfo();
        job.setName(name);
        job.setTaskClassname(className != null ? className : name);
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        if (!json.isEmpty()) {
            params.putAll(JSON.parseObject(json));
        }
        job.setParams(params);
        JobClient.dispatch(job);
        out.println("task " + name + " done");
    }

    /** upgrade <name or class>: the upgrade step (upgrade.<name> in the registration, else the class) after its SQL. */
    private void upgrade(String name) {
        String className = Registration.get("upgrade." + name);
        IUpgradeService service = (IUpgradeService) Registration.newInstance(className != null ? className : name);
        UpgradeResult result = service.afterExecuteSqlWithResult("", "", "fi", "");
        out.println("upgrade " + name + ": " + (result == null ? "no result" : result.toString()));
    }

    /** show model | view | <entity>. */
    private void show(String what) {
        if ("model".equals(what)) {
            requireView();
            out.println(toJson(view.getModel().getDataEntity()));
        } else if ("view".equals(what)) {
            requireView();
            Map<String, Object> v = new LinkedHashMap<String, Object>();
            v.put("formId", view.getFormId());
            v.put("entity", view.getEntityId());
            v.put("status", String.valueOf(view.getFormShowParameter().getStatus()));
            List<String> plugins = new ArrayList<String>();
            for (AbstractFormPlugin p : view.getPlugins()) {
                plugins.add(p.getPluginName());
            }
            v.put("plugins", plugins);
            v.put("visible", view.getVisibleStates());
            v.put("enabled", view.getEnableStates());
            v.put("updated", view.getUpdatedKeys());
            v.put("clientCallBacks", view.getClientCallBacks());
            v.put("messages", view.getMessages());
            v.put("labels", view.getLabelTexts());
            List<String> forms = new ArrayList<String>();
            for (FormShowParameter p : view.getShownForms()) {
                forms.add(describe(p));
            }
            v.put("shownForms", forms);
            if (!view.getMenus().isEmpty()) {
                v.put("menus", view.getMenus());
            }
            v.put("pendingConfirm", view.getPendingConfirm() != null);
            v.put("returnData", plain(view.getReturnData()));
            v.put("closed", view.isClosed());
            out.println(JSON.toJSONString(v, SerializerFeature.PrettyFormat));
        } else if (what.startsWith("t_")) {
            // a table of the embedded database, as the raw SQL sees it
            List<Object> rows = new ArrayList<Object>();
            try (kd.bos.algo.DataSet ds = kd.bos.db.DB.queryDataSet("show", kd.bos.db.DBRoute.of("fi"), "select * from " + what)) {
                for (kd.bos.algo.Row row : ds) {
                    rows.add(plain(row));
                }
            }
            out.println(JSON.toJSONString(rows, SerializerFeature.PrettyFormat));
        } else {
            List<Object> rows = new ArrayList<Object>();
            for (DynamicObject obj : MemoryStore.all(what)) {
                rows.add(plain(obj));
            }
            out.println(JSON.toJSONString(rows, SerializerFeature.PrettyFormat));
        }
    }

    // ---- output

    /** What the open view recorded since the last command: messages, forms shown, operation results. */
    private void printView() {
        if (view == null) {
            return;
        }
        int[] n = seen.get(view);
        if (n == null) {
            n = new int[3];
            seen.put(view, n);
        }
        List<String> messages = view.getMessages();
        for (; n[0] < messages.size(); n[0]++) {
            out.println("  " + messages.get(n[0]));
        }
        List<FormShowParameter> forms = view.getShownForms();
        for (; n[1] < forms.size(); n[1]++) {
            out.println("  shown form " + n[1] + ": " + describe(forms.get(n[1])));
        }
        List<OperationResult> results = view.getOperationResults();
        for (; n[2] < results.size(); n[2]++) {
            printResult(results.get(n[2]));
        }
        // a bill list of the form's layout (registration billlist.<formId>.<key>=<entity>) refreshed: the ids it shows
        String prefix = "billlist." + view.getFormId() + ".";
        for (String key : Registration.keys(prefix)) {
            BillList list = view.getControl(key.substring(prefix.length()));
            FilterParameter filter = list.getClientQueryFilterParameter();
            if (list.getRefreshCount() > 0 && !Integer.valueOf(list.getRefreshCount()).equals(listed.put(list, list.getRefreshCount()))) {
                List<QFilter> filters = new ArrayList<QFilter>(filter == null ? Collections.<QFilter>emptyList() : filter.getQFilters());
                if (filter != null && filter.getFilter() != null) {
                    filters.add(filter.getFilter());
                }
                List<Object> ids = new ArrayList<Object>();
                for (DynamicObject row : QueryServiceHelper.query(Registration.get(key), "id", filters.toArray(new QFilter[0]),
                        filter == null ? null : filter.getOrderBy())) {
                    ids.add(row.get("id"));
                }
                out.println("  list " + list.getKey() + " shows ids " + ids);
            }
        }
    }

    private void printResult(OperationResult result) {
        out.println("operation " + (result.isSuccess() ? "succeeded" : "failed") + ", done: " + result.getSuccessPkIds()
                + (result.getMessage() == null ? "" : ", " + result.getMessage()));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            out.println("  " + info.getErrorLevel() + " [" + info.getPkValue() + "]: " + info.getMessage());
        }
    }

    /** A row of print data as it prints: each field's value (a decimal at its scale after its currency sign), entries row by row. */
    private static Map<String, Object> printed(DataRowSet row) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (String key : row.getFieldKeys()) {
            Object field = row.getField(key);
            Object value = row.getField(key).getValue();
            if (field instanceof CollectionField) {
                List<Object> rows = new ArrayList<Object>();
                for (DataRowSet entryRow : ((CollectionField) field).getValue()) {
                    rows.add(printed(entryRow));
                }
                value = rows;
            } else if (field instanceof DecimalField && value != null && ((DecimalField) field).getScale() >= 0) {
                String symbol = ((DecimalField) field).getSymbol();
                value = (symbol == null ? "" : symbol) + ((BigDecimal) value).setScale(((DecimalField) field).getScale(),
                        RoundingMode.HALF_UP).toPlainString();
            }
            map.put(key, value);
        }
        return map;
    }

    private static String describe(FormShowParameter p) {
        StringBuilder sb = new StringBuilder(p.getFormId() == null && p instanceof ListShowParameter ? "list" : String.valueOf(p.getFormId()));
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            sb.append(" id=").append(((BillShowParameter) p).getPkId());
        }
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null) {
            sb.append(" bill=").append(((ListShowParameter) p).getBillFormId());
        }
        if (p.getCustomParams() != null && !p.getCustomParams().isEmpty()) {
            sb.append(' ').append(JSON.toJSONString(plain(p.getCustomParams())));
        }
        return sb.toString();
    }

    private static String toJson(Object value) {
        return JSON.toJSONString(plain(value), SerializerFeature.PrettyFormat);
    }

    /**
     * A value as plain JSON data: data objects as maps of the values set (references, also those held as ids, as
     * id, number and name), data set rows as maps of their fields, dates as text.
     */
    private static Object plain(Object value) {
        return plain(value, true);
    }

    private static Object plain(Object value, boolean whole) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            if (!whole) {
                map.put("id", plain(obj.getPkValue(), false));
                for (String key : new String[]{"number", "name"}) {
                    if (obj.getValues().containsKey(key)) {
                        map.put(key, plain(obj.getValues().get(key), false));
                    }
                }
                return map;
            }
            for (String key : obj.getValues().keySet()) {
                map.put(key, plain(obj.get(key), false));
            }
            return map;
        }
        if (value instanceof kd.bos.algo.Row) {
            // a row of a data set (a DataSet is printed row by row): its fields with their values
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (String name : ((kd.bos.algo.Row) value).getRowMeta().getFieldNames()) {
                map.put(name, plain(((kd.bos.algo.Row) value).get(name), false));
            }
            return map;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<Object>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(plain(row, true));
            }
            return rows;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), plain(e.getValue(), whole));
            }
            return map;
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<Object>();
            for (Object o : (Iterable<?>) value) {
                list.add(plain(o, whole));
            }
            return list;
        }
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<Object>();
            for (Object o : (Object[]) value) {
                list.add(plain(o, whole));
            }
            return list;
        }
        if (value instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value).replace(" 00:00:00", "");
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        return value;
    }

    // ---- small helpers

    private void requireView() {
        if (view == null) {
            throw new IllegalStateException("no form is open (use: open <form> [id])");
        }
    }

    private static String arg(String[] t, int i) {
        if (i >= t.length) {
            throw new IllegalArgumentException("argument " + i + " of " + t[0] + " is missing");
        }
        return t[i];
    }

    /** The text after the first n words of the line (empty when none). */
    private static String rest(String line, int n) {
        String[] parts = line.trim().split("\\s+", n + 1);
        return parts.length > n ? parts[n].trim() : "";
    }

    /** Ids from the words from index i on, separated by spaces or commas (numbers as Long). */
    private static Object[] ids(String[] t, int i) {
        List<Object> ids = new ArrayList<Object>();
        for (int k = i; k < t.length; k++) {
            for (String s : t[k].split(",")) {
                if (!s.isEmpty()) {
                    ids.add(MemoryStore.key(s));
                }
            }
        }
        return ids.toArray();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object row) {
        return (Map<String, Object>) row;
    }

    private static String describe(Throwable e) {
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String text = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
        if (root != e) {
            text += " (cause: " + root.getClass().getSimpleName()
                    + (root.getMessage() == null ? "" : ": " + root.getMessage()) + ")";
        }
        return text;
    }
}

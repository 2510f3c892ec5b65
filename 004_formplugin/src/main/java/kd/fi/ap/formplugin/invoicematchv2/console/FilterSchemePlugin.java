/*
 * Runs a modal dialog for editing and choosing saved filter schemes. On creation it points the
 * filter grid at the entity named in the "mainEntity" parameter and limits its fields to those in
 * the ap_invoice filter layout. It also fills the scheme combo and selects the caller's scheme,
 * and after binding it loads the caller's "filtertext" condition into the grid. Scheme operations
 * go to FilterSchemeHandler, which calls back into the inner callback to clear or serialize the
 * grid. Query sends the grid condition with the scheme id and name back to the parent and closes
 * the dialog.
 */
package kd.fi.ap.formplugin.invoicematchv2.console;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.fi.arapcommon.filterscheme.FilterSchemeHandler;
import kd.fi.arapcommon.filterscheme.FilterSchemeHelper;
import kd.fi.arapcommon.filterscheme.IFilterSchemeCallBack;

/**
 * @description 条件方案  > 增加方案
 */
public class FilterSchemePlugin extends AbstractFormPlugin {
	/**
	 * Operation keys that afterDoOperation passes to FilterSchemeHandler. The match is exact and
	 * case-sensitive, and any other key is ignored.
	 */
	private static String[] schemeOpKeys = {"addscheme","savescheme","deletescheme","setdefault",
			"canceldefault"};

	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		// Without this registration, click() would never receive the reset and query buttons.
		addClickListeners("btn_reset","btn_query");
	}

	@Override
	public void afterCreateNewData(EventObject event){
		super.afterCreateNewData(event);
		IFormView view = this.getView();
		FormShowParameter showParam = view.getFormShowParameter();
		Map<String, Object> customParams = showParam.getCustomParams();
		IDataModel model = this.getModel();
		//设置过滤器
		this.setFilterGrid((String) customParams.get("mainEntity"));
		FilterSchemeHelper helper = new FilterSchemeHelper(view.getEntityId());
		DynamicObjectCollection schemes = helper.getAllSchemes();
		helper.setComboItems(schemes,view);
		boolean setButton = true;
		for (DynamicObject scheme:schemes) {
			Object schemeId = customParams.get("schemeid");
			// schemeid is expected as a numeric string and is parsed only when non-empty. For a
			// matching scheme, the combo and name are selected and the default buttons follow that
			// scheme's isdefault flag.
			if(!ObjectUtils.isEmpty(schemeId) && scheme.getLong("id") == Long.parseLong((String) schemeId)){
				boolean isdefault = scheme.getBoolean("isdefault");
				model.setValue("schemes",customParams.get("schemeid"));
				model.setValue("schemename",customParams.get("schemename"));
				helper.setButtonVisible(isdefault,this.getView());
				setButton = false;
			}
		}
		// With no schemeid, or no matching scheme, the buttons are set as for a non-default
		// scheme.
		if(setButton)helper.setButtonVisible(false,this.getView());
	}

	@Override
	public void afterBindData(EventObject event) {
		super.afterBindData(event);
		// afterBindData follows afterCreateNewData, so the grid already has its entity and field
		// keys when the condition is applied.
		this.setFilterValue();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control)evt.getSource();
		// The key is lower-cased so the lowercase case labels match however the control key is
		// cased.
		String key = control.getKey().toLowerCase();
		switch (key) {
			case "btn_reset":
				this.resetFilterValue();
				IDataModel model = getModel();
				// Clearing the scheme selection means a later query returns null scheme id and
				// name to the parent.
				model.setValue("schemes",null);
				model.setValue("schemename",null);
				break;
			case "btn_query":
				this.returnDataToParentAndClose();
				break;
		}
	}

	private void setFilterGrid(String entityNumber) {
		FilterGrid filterGrid = (FilterGrid)this.getControl( "mainfiltergrid");
		// Drops any existing rows so conditions from a previous entity do not survive the entity
		// switch.
		filterGrid.getFilterGridState().getFilterCondition().getFilterRow().clear();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		if (entityType == null) {
			throw new KDException(BosErrorCode.metaNotFound, new Object[]{ResManager.loadKDString("实体对象为空，页面初始化失败。","SettleConsoleQueryPlugin_0", "fi-arapcommon", new Object[0])});
		} else {
			filterGrid.setEntityNumber(entityType.getName());
			filterGrid.getEntityNumber();
			Label nameLabel = (Label)this.getControl( "mainnamelabel");
			// The allowed fields always come from the ap_invoice filter layout, whatever
			// entityNumber is. Only the keys are used here; the captions are discarded.
			Map<String, Object> fields = getListFilter();
			ArrayList<String> fieldList = new ArrayList(fields.keySet());
			filterGrid.setFilterFieldKeys(fieldList);
			nameLabel.setText(entityType.getDisplayName().toString());
		}
	}
	/**
	 * 获取单据的高级筛选
	 *
	 * @return 返回 高级筛选列表
	 */
	private Map<String, Object> getListFilter() {
		Map<String, Object> fields = new HashMap();
		Map<String, Object> filterMeta = FormMetadataCache.getFilterMeta("ap_invoice");
		// FilterContainer is JSON nested two levels deep: a group list under "Items", each with
		// its own field list under "Items".
		Map<String,Object> filterContainer = (Map)SerializationUtils.fromJsonString((String)filterMeta.get("FilterContainer"), Map.class);
		ArrayList<Map<String, Object>> itemsParent = (ArrayList)filterContainer.get("Items");
		if (itemsParent == null) {
			// With no groups the map stays empty, so the grid gets no field keys.
			return fields;
		}
		for (Map<String, Object> itemMap : itemsParent) {
			ArrayList<Map<String, Object>> items = (ArrayList)itemMap.get("Items");
			if (items == null) {
				continue;
			}
			for (Map<String, Object> item : items) {
				// Caption is a map keyed by language code, and the entry for the current language
				// is taken. A duplicate FieldName overwrites the earlier caption.
				fields.put((String)item.get("FieldName"), ((Map)item.get("Caption")).get(Lang.get().toString()));
			}
		}
		return fields;
	}
	/**
	 * 设置条件信息
	 */
	private void setFilterValue() {
		FormShowParameter showParam = this.getView().getFormShowParameter();
		Map<String, Object> customParams = showParam.getCustomParams();
		FilterGrid mainFilterGrid = (FilterGrid)this.getControl( "mainfiltergrid");
		// filtertext is required and is read as a JSON object, then converted back to a
		// FilterCondition.
		FilterCondition mainFilter = ((JSONObject)customParams.get("filtertext")).toJavaObject(FilterCondition.class);
		mainFilterGrid.SetValue(mainFilter);
	}
	/**
	 * 点击确认关闭窗口
	 */
	private void returnDataToParentAndClose() {
		Map<String, Object> data = new HashMap<>();
		FilterGrid mainFilterGrid = (FilterGrid)this.getControl( "mainfiltergrid");
		// Takes the grid's live condition, including edits that were never saved to a scheme.
		FilterCondition mainFilter = mainFilterGrid.getFilterGridState().getFilterCondition();
		data.put("mainfiltergrid",mainFilter);
		IDataModel model = this.getModel();
		data.put("schemeid",model.getValue("schemes"));
		data.put("schemename",model.getValue("schemename"));
		// The keys match what the workbench's "query" closed callback reads: mainfiltergrid,
		// schemeid and schemename.
		this.getView().returnDataToParent(data);
		this.getView().close();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		super.propertyChanged(event);
		super.propertyChanged(event);
		String name = event.getProperty().getName();
		// Only changes to the scheme combo are handed to FilterSchemeHandler.
		if ("schemes".equals(name)) {
			FilterSchemeHandler handler = new FilterSchemeHandler(this.getView());
			handler.propertyChanged(event);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opKey = args.getOperateKey();
		if (Arrays.asList(schemeOpKeys).contains(opKey)){
			FilterSchemeCallBack callBack = new FilterSchemeCallBack();
			// A new handler is built per operation, with a callback bound to this plugin's grid
			// and model.
			FilterSchemeHandler handler = new FilterSchemeHandler(opKey,callBack,this.getView());
			handler.afterDoOperation();
		}
	}

	/**
	 * 过滤方案操作回调
	 */
	class FilterSchemeCallBack implements IFilterSchemeCallBack {
		@Override
		public void onAdd() {
			// Adding a scheme starts from an empty grid with no scheme selected.
			FilterSchemePlugin.this.resetFilterValue();
			IDataModel model = FilterSchemePlugin.this.getModel();
			model.setValue("schemes",null);
			model.setValue("schemename",null);
		}

		@Override
		public String onSave() {
			// Produces JSON whose "mainfilter" entry is itself a JSON string of the condition. The
			// workbench's setSchemeDefalut reads that entry back as a string.
			Map<String, Object> schemeMap = new HashMap<>(8);
			IFormView view = FilterSchemePlugin.this.getView();

			FilterGrid filterGrid = (FilterGrid) view.getControl("mainfiltergrid");
			FilterGrid.FilterGridState mainFilterGridState = filterGrid.getFilterGridState();
			FilterCondition mainFilter = mainFilterGridState.getFilterCondition();
			String mainFilterStr = SerializationUtils.toJsonString(mainFilter);
			schemeMap.put("mainfilter", mainFilterStr);

			return SerializationUtils.toJsonString(schemeMap);
		}

		@Override
		public void onDelete() {
			// Only the grid is cleared here. The scheme combo and name are not touched.
			FilterSchemePlugin.this.resetFilterValue();
		}
	}

	private void resetFilterValue() {
		FilterGrid mainFilterGrid = (FilterGrid)this.getControl("mainfiltergrid");
		// An empty FilterCondition leaves the grid with no rows.
		mainFilterGrid.SetValue(new FilterCondition());
	}
}

/*
 * Backs the invoice match workbench. On creation it fills in an organization, a month-to-date
 * range and the default filter scheme when those are empty. The filterscheme toolbar item opens
 * ap_filterscheme modally, passing the cached scheme id and name and the current "filtertext"
 * condition. The dialog's "query" closed callback stores the returned scheme in the page cache and
 * the condition as JSON in "filtertext", then refreshes the grid container. The page cache carries
 * the scheme id and name from one dialog opening to the next.
 */
package kd.fi.ap.formplugin.invoicematchv2.console;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.filterscheme.FilterSchemeHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @description 发票匹配关联工作台
 */
public class InvoiceMatchWorkBenchPlugin extends AbstractFormPlugin{

	private static Log logger = LogFactory.getLog(InvoiceMatchWorkBenchPlugin.class);
	@Override
	public void registerListener(EventObject event) {
		// Only items on the toolbarap toolbar reach itemClick.
		addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject event) {
		super.afterCreateNewData(event);
		// 默认当前组织
		if (EmptyUtils.isEmpty(this.getModel().getValue("orgs"))){
			List<Long> orgIds = getOrgIdList();
			// An empty authorized list leaves orgs empty.
			if(orgIds.size() > 0){
				long orgId = RequestContext.get().getOrgId();
				if(!orgIds.contains(orgId)){
					// The current org is kept only if it is authorized; otherwise the first
					// authorized id is used. For example, with ids [101, 205] and a current org of
					// 300, org 101 is chosen.
					orgId = orgIds.get(0);
				}
				this.getModel().setValue("orgs",new Object[] {orgId});
			}
       }

		// 默认开票日期  当前月的1号
		if (EmptyUtils.isEmpty(this.getModel().getValue("startdate"))){
			Date newDate = new Date();
			// getMinMonthDate gives the first day of the current month and stopdate becomes now.
			// stopdate is overwritten only when startdate was empty.
			this.getModel().setValue("startdate",DateUtils.getMinMonthDate(newDate));
			this.getModel().setValue("stopdate",newDate);
		}
		// Runs on every new page, after the org and date defaults.
		setSchemeDefalut();
	}

	@Override
	public void beforeBindData(EventObject event) {
		super.beforeBindData(event);
	}

	@Override
	public void afterBindData(EventObject event) {
		super.afterBindData(event);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "btnquery":
				refreshView();
				break;
			case "filterscheme":
				// 显示过滤方案界面
				FormShowParameter fsp = new FormShowParameter();
				fsp.setFormId("ap_filterscheme");
				fsp.getOpenStyle().setShowType(ShowType.Modal);
				Map<String, Object> customeParams = new HashMap<>();
				// Both values are null until a scheme is picked or a default exists. The dialog
				// then shows its buttons as for a non-default scheme.
				customeParams.put("schemeid", getPageCache().get("schemeid"));
				customeParams.put("schemename", getPageCache().get("schemename"));
				customeParams.put("mainEntity","ap_invoice");
				String filterText = (String) this.getModel().getValue("filtertext");
				FilterCondition mainFilter = new FilterCondition();
				// Both empty text and the literal text "null" fall back to an empty condition.
				if (!ObjectUtils.isEmpty(filterText) && !"null".equals(filterText)){
					 mainFilter = (FilterCondition) SerializationUtils.fromJsonString(filterText, FilterCondition.class);
				}
				customeParams.put("filtertext", mainFilter);
				fsp.setCustomParams(customeParams);
				// The action id "query" is what closedCallBack checks before applying the returned
				// data.
				fsp.setCloseCallBack(new CloseCallBack(this, "query"));
				this.getView().showForm(fsp);
				break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		super.propertyChanged(event);
		String key = event.getProperty().getName();
		ChangeData[] changeData = event.getChangeSet();
		// Only the first entry of the change set is read.
		Object newValue = changeData[0].getNewValue();
		switch (key) {
			case "invoiceno":
				this.getModel().setValue("invoiceno",newValue);
				break;
			case "invoicecode":
				this.getModel().setValue("invoicecode",newValue);
				break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent callback) {
		super.closedCallBack(callback);
		String actionId = callback.getActionId();
		// The dialog returns data only from its query button. Closing it any other way changes
		// nothing here.
		if (callback.getReturnData() != null && "query".equals(actionId)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> returnData = (Map) callback.getReturnData();
			IPageCache pageCache = this.getPageCache();
			pageCache.put("schemeid",(String) returnData.get("schemeid"));
			pageCache.put("schemename",(String) returnData.get("schemename"));
			FilterCondition mainFilter = (FilterCondition) returnData.get("mainfiltergrid");
			// The condition is stored as JSON so the next dialog opening can deserialize it from
			// filtertext.
			this.getModel().setValue("filtertext",SerializationUtils.toJsonString(mainFilter));
			refreshView();
		}
	}

	private void refreshView(){
		IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		Map<String, Object> dataMap = new HashMap<>();
		// Calls the client-side "trigger" method on the grid container with an empty map as its
		// only argument.
		proxy.invokeControlMethod("gridcontainerap", "trigger", new Object[]{dataMap});
	}

	private List<Long> getOrgIdList(){
		// Orgs the user is authorized for under this form's entity and the given permission item,
		// restricted to initialized orgs. The list is logged for tracing.
		List<Long> orgIds = OrgHelper.getAuthorizedInitializedOrgIds(getView().getEntityId(), "47150e89000000ac", false);
		logger.info("符合条件的组织："+ orgIds);
		return orgIds;
	}

	private void setSchemeDefalut(){
		// 设置默认条件
		FilterSchemeHelper filterSchemeHelper = new FilterSchemeHelper("ap_filterscheme");
		// Despite its name, the call returns the default scheme record, or an empty value when
		// there is none, in which case nothing is set.
		DynamicObject defaultSchemeStr = filterSchemeHelper.getDefaultSchemeStr();
		if(!ObjectUtils.isEmpty(defaultSchemeStr)){
			String schemeStr = defaultSchemeStr.getString("schemestr_tag");
			Map<String,Object> schemeMap = (Map)SerializationUtils.fromJsonString(schemeStr, Map.class);
			// schemestr_tag holds the JSON written by the dialog's onSave. Its mainfilter entry is
			// already a JSON string and goes into filtertext unchanged.
			String schemeMainfilter = (String) schemeMap.get("mainfilter");
			this.getModel().setValue("filtertext",schemeMainfilter);
			// The id is cached as a string because the dialog parses schemeid with Long.parseLong.
			this.getPageCache().put("schemeid",String.valueOf(defaultSchemeStr.getLong("id")));
			this.getPageCache().put("schemename",defaultSchemeStr.getString("name"));
		}
	}
}

/*
 * Form-level helpers that split a payable bill's plan entries and then align the header due date
 * with them. Each calculatePlanEntryAndSetHeadDueDate runs the split, either through the given
 * split plugin proxy or, in the deprecated form, through BizExtendHelper. It then recomputes the
 * header due date from the latest plan due date and sets that date as the minimum on the due date
 * control.
 */
package kd.fi.ap.formplugin.formservice.fin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.service.plan.split.PlanRowSplitService;
import kd.fi.arapcommon.util.StdConfig;
import kd.sdk.fi.ar.extpoint.plan.IPlanRowSplit;

public class FinApBillPlanEntryHelper {

	@Deprecated
	public static void calculatePlanEntryAndSetHeadDueDate(IFormView view) {

		calculatePlanEntry(view);
		setHeadDueDate(view.getModel());

		Date planMaxDuedate = getPlanMaxDuedate(view.getModel());
		DateEdit headDueDateControl = (DateEdit) view.getControl("duedate");
		headDueDateControl.setMinDate(planMaxDuedate);

	}

	public static void calculatePlanEntryAndSetHeadDueDate(IFormView view, PluginProxy<IPlanRowSplit> planSplitPlugin) {

		calculatePlanEntry(view, planSplitPlugin);
		setHeadDueDate(view.getModel());

		Date planMaxDuedate = getPlanMaxDuedate(view.getModel());
		DateEdit headDueDateControl = (DateEdit) view.getControl("duedate");
		headDueDateControl.setMinDate(planMaxDuedate);

	}

	/**
	 * 拆分计划行
	 * 
	 * @param view 界面
	 */
	@Deprecated
	public static void calculatePlanEntry(IFormView view) {

		splitPlanEntry(view);
	}

	public static void calculatePlanEntry(IFormView view, PluginProxy<IPlanRowSplit> planSplitPlugin) {

		splitPlanEntry(view, planSplitPlugin);
	}

	/**
	 *  根据计划行帮付款日期赋值
	 * @param model 模型
	 */
	public static void setHeadDueDate(IDataModel model) {
		Date planMaxDueDate = getPlanMaxDuedate(model);
		// 根据计划行帮付款日期赋值
		Date dueDate = (Date) model.getValue("duedate");
		// When the dueDateAutoUpdate setting is true, any latest plan date overwrites an existing
		// due date; otherwise the due date only moves later to reach it.
		boolean dueDateAutoUpdate = Boolean.parseBoolean(StdConfig.get("dueDateAutoUpdate"));
		// An empty due date falls back to the latest plan date, or to the bill date when no plan
		// row has one.
		if (dueDate == null) {
			if(planMaxDueDate == null) {
				model.setValue("duedate", model.getValue("bizdate"));
			}else {
				model.setValue("duedate", planMaxDueDate);
			}
		}
		else if (planMaxDueDate != null) {
			if (dueDateAutoUpdate || dueDate.before(planMaxDueDate)) {
				model.setValue("duedate", planMaxDueDate);
			}
		}
	}

	/**
	 * Returns the latest planduedate across plan entries and skips nulls; the result is null when
	 * there are no rows or no dates.
	 */
	public static Date getPlanMaxDuedate(IDataModel model) {
		DynamicObjectCollection planEntries = model.getEntryEntity("planentity");
		Date planMaxDuedate = null;
		for (DynamicObject planEntry : planEntries) {
			Date planEntryDueDate = planEntry.getDate("planduedate");
			if (planMaxDuedate == null) {
				planMaxDuedate = planEntryDueDate;
			}
			else {
				if (planEntryDueDate != null) {
					planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
				}
			}
		}
		return planMaxDuedate;
	}

	
	@Deprecated
	private static void splitPlanEntry(IFormView view) {

		BizExtendHelper.invokePlanRowSplitApExt(PlanRowSplitService.getInstance(), view);
	}
	
	private static void splitPlanEntry(IFormView view, PluginProxy<IPlanRowSplit> planSplitPlugin) {

		// The split is handed to the plugin proxy, and the lambda returns null because the split
		// itself yields no value.
		planSplitPlugin.callReplaceIfPresent(p -> {
			p.splitPlanEntry(view);
			return null;
		});
	}
	
}

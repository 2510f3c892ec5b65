/*
 * Drives the close-account and anti-close-account settings dialog. When new data is created, it
 * loads the ap_closeaccount records whose ids arrive in the "pks" show parameter and writes their
 * organizations into the multi-valued "org" field. It then reads the "operation" parameter to
 * choose a path, derives a default "closedate" from the records' current and start dates, and
 * limits the picker's dates only when exactly one record is loaded. Confirm hands the chosen
 * closedate back to the parent view and closes the dialog; cancel closes it without returning
 * anything.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 关账、反关账参数设置
 */
public class CloseAccountSettingPlugin extends AbstractFormPlugin implements ClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { "confirm", "cancel" });
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The caller supplies the ap_closeaccount ids to show in the "pks" custom parameter.
		List<Long> pks = (List<Long>) getView().getFormShowParameter().getCustomParam("pks");
		QFilter[] filters = { new QFilter("id", "in", pks) };
		DynamicObject[] closeAccountInfos = BusinessDataServiceHelper.load("ap_closeaccount", getSelectors(), filters);
		// One organization id per loaded record, in load order, set as a whole onto the "org"
		// field.
		Long[] orgIds = new Long[closeAccountInfos.length];
		for (int i = 0; i < closeAccountInfos.length; i++) {
			orgIds[i] = closeAccountInfos[i].getDynamicObject("org").getLong("id");
		}
		this.getModel().setValue("org", orgIds);
		// Any "operation" value other than "closeaccount", including none, takes the anti-close
		// path.
		if (isCloseAcountOperation()) {
			closeAccountFormInit(closeAccountInfos);
		} else {
			antiCloseAccountFormInit(closeAccountInfos);
		}
	}

	/**
	 * @描述: 关账时的设置
	 * @方法名: closeAccountFormInit
	 * @param: [closeAccountInfos]
	 * @return: void
	 */
	private void closeAccountFormInit(DynamicObject[] closeAccountInfos) {
		// 默认关账日期为当前日期最大值所在月的月末日期
		Date maxCurrentDate = getMaxDate(closeAccountInfos, "currentdate");
		// The default is the month end of the latest current date among the records, so with
		// several organizations the one furthest ahead sets it.
		Date defaultCloseDate = DateUtils.getMaxMonthDate(maxCurrentDate);
		this.getModel().setValue("closedate", defaultCloseDate);
		// 当前组织一个时，设置关账日期的最小日期，不允许选择当前日期之前的日期
		if (closeAccountInfos.length == 1) {
			// Only a single record gets a lower bound, and that bound is the current date itself
			// rather than the month end, so any date from the current date onward can be picked.
			DateEdit closeDateEdit = (DateEdit) getControl("closedate");
			closeDateEdit.setMinDate(maxCurrentDate);
		}
		Label notice = (Label) getControl("notice");
		notice.setText(ResManager.loadKDString("提示：所选组织执行关账后，将无法维护关账日期之前的业务。",
				"CloseAccountSettingPlugin_0", "fi-ap-formplugin", new Object[] {}));
	}

	/**
	 * @描述: 反关账时的设置
	 * @方法名: antiCloseAccountFormInit
	 * @param: [closeAccountInfos]
	 * @return: void
	 */
	private void antiCloseAccountFormInit(DynamicObject[] closeAccountInfos) {
		// 获取当前日期的最小值，记录的起始日期的最大值
		Date maxStartDate = getMaxDate(closeAccountInfos, "startdate");
		// The default has to fit every record, so it is bounded below by the latest start date and
		// above by the earliest current date.
		Date minCurrentDate = getMinDate(closeAccountInfos, "currentdate");
		/*
		 * minCurrentDate当前日期本身是不能进行反关账的 maxStartDate起始日期是可以进行反关账的
		 */
		minCurrentDate = DateUtils.getLastDay(minCurrentDate, 1);
		// Both bounds go through getLastDay(…, 1) before they are compared. If that steps back one
		// day as the note above says, a current date on the 15th allows the 14th at most.
		maxStartDate = DateUtils.getLastDay(maxStartDate, 1);
		Date defaultAntiCloseDate = null;
		// When the shifted start date is already after the shifted current date, no month end fits
		// between them, so the start date is used as the default.
		if (minCurrentDate.before(maxStartDate)) {
			defaultAntiCloseDate = maxStartDate;
		} else {
			// 对当前日期的最小值，进行减一天操作，获取该日期的月初日期，再减一天操作，获取该日期的月末日期，就是默认的反关账日期
			Date minMonthDate = DateUtils.getMinMonthDate(minCurrentDate);
			// Example, assuming the month helpers work as their notes say: an earliest current
			// date on the 15th becomes the 14th, its month start is the 1st, and one day back
			// gives the previous month end. That month end is the default unless the shifted start
			// date is later.
			defaultAntiCloseDate = DateUtils.getLastDay(minMonthDate, 1);
			defaultAntiCloseDate = maxStartDate.after(defaultAntiCloseDate) ? maxStartDate : defaultAntiCloseDate;
		}
		this.getModel().setValue("closedate", defaultAntiCloseDate);
		// 当前组织一个时，设定反关账日期的可选范围
		if (closeAccountInfos.length == 1) {
			// With one record the picker is relabelled and bounded by the two shifted dates; with
			// several records no bounds are set and only the default applies.
			DateEdit aimDateEdit = (DateEdit) getControl("closedate");
			aimDateEdit.setCaption(new LocaleString(ResManager.loadKDString("反关账日期",
					"CloseAccountSettingPlugin_1", "fi-ap-formplugin", new Object[] {})));
			aimDateEdit.setMinDate(maxStartDate);
			aimDateEdit.setMaxDate(minCurrentDate);
		}
		Label notice = (Label) getControl("notice");
		notice.setText(ResManager.loadKDString("提示：所选组织执行反关账后，当前日期将更新到反关账日期后面一天，可进行相关操作。",
				"CloseAccountSettingPlugin_2", "fi-ap-formplugin", new Object[] {}));
	}

	private Date getMinDate(DynamicObject[] closeAccountInfos, String dateName) {
		return getExtremeDate(closeAccountInfos, dateName, false);
	}

	private Date getMaxDate(DynamicObject[] closeAccountInfos, String dateName) {
		return getExtremeDate(closeAccountInfos, dateName, true);
	}

	/**
	 * Scans the named date on every record and skips nulls. The first non-null date seeds the
	 * result, and a later date replaces it only when it is strictly later (getMax) or strictly
	 * earlier. Returns null for an empty array or when every date is null.
	 */
	private Date getExtremeDate(DynamicObject[] closeAccountInfos, String dateName, boolean getMax) {
		// 获取日期的最大值或最小值
		Date aimDate = null;
		for (DynamicObject info : closeAccountInfos) {
			Date date = (Date) info.getDate(dateName);
			if (aimDate == null || date == null) {
				aimDate = (date == null) ? aimDate : date;
				continue;
			} else {
				if (getMax) {
					aimDate = aimDate.after(date) ? aimDate : date;
				} else {
					aimDate = aimDate.before(date) ? aimDate : date;
				}
			}
		}
		return aimDate;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// Only the two buttons registered in registerListener are handled; other keys are ignored.
		if ("confirm".equals(key)) {
			confirm();
		} else if ("cancel".equals(key)) {
			this.getView().close();
		}
	}

	/**
	 * @描述: 点击确定，返回数据给父界面
	 * @方法名: confirm
	 * @param: []
	 * @return: void
	 */
	private void confirm() {
		// Whatever closedate holds now, including a user's edit, is what the parent receives in
		// its close callback.
		Date aimDate = (Date) this.getModel().getValue("closedate");
		this.getView().returnDataToParent(aimDate);
		this.getView().close();
	}

	/**
	 * @描述: 是否是关账操作
	 * @方法名: isCloseAcountOperation
	 * @param: []
	 * @return: boolean
	 */
	private boolean isCloseAcountOperation() {
		Object operation = this.getView().getFormShowParameter().getCustomParam("operation");
		if ("closeaccount".equals(operation)) {
			return true;
		}
		return false;
	}

	/**
	 * @描述: 加载组织关账信息时的全部属性
	 * @方法名: getSelectors
	 * @param: []
	 * @return: java.lang.String
	 */
	private String getSelectors() {
		// Of these properties, this form reads only org, currentdate and startdate.
		List<String> selectors = new ArrayList<>();
		selectors.add("org");
		selectors.add("billno");
		selectors.add("isfinishinit");
		selectors.add("currentdate");
		selectors.add("startdate");
		selectors.add("failedmessage");
		selectors.add("billtype");
		selectors.add("count");
		selectors.add("status");
		selectors.add("duedate");
		return StringUtils.listToString(selectors);
	}
}

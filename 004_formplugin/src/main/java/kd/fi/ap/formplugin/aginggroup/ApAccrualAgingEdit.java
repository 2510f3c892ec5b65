/*
 * Maintains an aging group setup whose entry grid lists consecutive intervals measured either in
 * days (groupbasis "0") or in years (groupbasis "1"). propertyChanged keeps the rows chained as
 * values are edited: a row's start day follows the previous row's end day plus one, and an end
 * year becomes an end day through daysofyear. It also rebuilds each row's display text e_section
 * and the compact label e_sectionlang, and reverts rejected input with a notification. On save,
 * beforeDoOperation rechecks the whole grid, and it blocks adding a row after an open-ended row.
 * afterDoOperation seeds a new row's start day and refreshes after a successful save, while
 * settingSectionCaption retitles the label column to match the basis.
 */
package kd.fi.ap.formplugin.aginggroup;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;

/**
 * 应付-应计账龄分析分组
 */
public class ApAccrualAgingEdit extends AbstractBasePlugIn {

    /**
     * Resource project name passed to the ResManager lookups, so messages resolve from this
     * module's resources.
     */
    private static final String FI_AP_FORMPLUGIN = "fi-ap-formplugin";

    /**
     * 当模型中的数据已经加载完毕时，触发此事件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The caption depends on the loaded groupbasis value, so it can only be set after the data
        // is bound.
        settingSectionCaption();
    }

    /**
     * 当界面的值发生变化后触发
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the set is read, so the event must carry at least one change.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();

        //点击修改分组依据,清空原来列表并初始化该行参数
        if ("groupbasis".equals(key)) {
            if ("1".equals(newValue)) {
                // Day and year intervals cannot be mixed, so changing the basis discards every
                // row. daysofyear is then 365 for years, so an end year of 2 gives an end day of
                // 730, and 1 for days.
                getModel().deleteEntryData("entry");
                getModel().setValue("daysofyear", 365);
            }
            if ("0".equals(newValue)) {
                getModel().deleteEntryData("entry");
                getModel().setValue("daysofyear", 1);
            }
            settingSectionCaption();
            return;
        }
        //点击修改[一年天数]，自动重算每年的截止天数
        if ("daysofyear".equals(key)) {
            // A value of zero skips the recompute. For example, with 360 days and a row whose end
            // year is 3, e_endday becomes 1080. Each setValue here fires the e_endday handler for
            // that row.
            int days = (int) newValue;
            if (days != 0) {
                int entryCount = getModel().getEntryRowCount("entry");
                if (entryCount > 0) {
                    for (int i = 0; i < entryCount; i++) {
                        int endYear = (int) getModel().getValue("e_endyear", i);
                        getModel().setValue("e_endday", days * endYear, i);
                    }
                }
            }
            return;
        }

        // The keys left are entry fields; a row index of -1 means a header field, and nothing
        // below applies to it.
        int currentIndex = changeData[0].getRowIndex();
        if (currentIndex == -1) {
            return;
        }

        // These are snapshots taken after the change. Later setValue calls inside the switch do
        // not update them, which is why some branches read the model again.
        boolean isdaymore = (boolean) getModel().getValue("e_isdaymore", currentIndex);
        int startday = (int) getModel().getValue("e_startday", currentIndex);
        int endday = (int) getModel().getValue("e_endday", currentIndex);
        int endYear = (int) getModel().getValue("e_endyear", currentIndex);
        int daysOfYear = (int) getModel().getValue("daysofyear");
        int entryCount = getModel().getEntryRowCount("entry");
        // 0=天  1=年
        String groupBasis = (String) getModel().getValue("groupbasis");
        String section;
        switch (key) {
            case "e_isdaymore":
                if (isdaymore) {
                    // Only the last row may be open-ended; on any other row the switch is turned
                    // back off.
                    if (entryCount != (currentIndex + 1)) {
                        getView().showErrorNotification(ResManager.loadKDString("打开天以上开关的行必须是最后一行。", "ApAccrualAgingEdit_0",
                                FI_AP_FORMPLUGIN, new Object[0]));
                        getModel().setValue("e_isdaymore", false, currentIndex);
                        break;
                    }
                    boolean groupBasisNotNull = groupBasis != null && !"".equals(groupBasis);
                    // On the year basis, an open-ended row takes its start from the previous row's
                    // end year, so row 0 is rejected. This also keeps currentIndex - 1 valid at
                    // the year branch below.
                    if (groupBasisNotNull && currentIndex == 0 && "1".equals(groupBasis)) {
                        getView().showErrorNotification(ResManager.loadKDString("分组依据为“年”，第一行禁止打开“天以上”开关。", "ApAccrualAgingEdit_6",
                                FI_AP_FORMPLUGIN, new Object[0]));
                        getModel().setValue("e_isdaymore", false, currentIndex);
                        break;
                    }
                    // An open-ended row has no end day. Clearing it runs the e_endday handler,
                    // which may blank e_section before the label is set again below.
                    getModel().setValue("e_endday", 0, currentIndex);
                    if (startday != 0 && groupBasisNotNull) {
                        // The label is built from the start day, so a start of 91 gives an
                        // open-ended label for 91 days. On the year basis it uses the previous
                        // row's end year instead, and the row's own end year is cleared.
                        section = ResManager.loadKDString("%s天以上", "ApAccrualAgingEdit_3", FI_AP_FORMPLUGIN, startday);
                        if ("1".equals(groupBasis)) {
                            getModel().setValue("e_endyear", 0, currentIndex);
                            int lastEndYear = (int) getModel().getValue("e_endyear", currentIndex - 1);
                            section = ResManager.loadKDString("%s年以上", "ApAccrualAgingEdit_7", FI_AP_FORMPLUGIN, lastEndYear);
                        }
                        getModel().setValue("e_section", section, currentIndex);
                        break;
                    } else if (endday != 0) {
                        getModel().setValue("e_section", "", currentIndex);
                    }
                    break;
                }
                // The switch was turned off, so the closed range is rebuilt. A day row from 31 to
                // 60 shows both numbers. On the year basis, row 0 with end year 1 shows 0 to 1,
                // and later rows start from the previous row's end year.
                if (endday != 0 && groupBasis != null && !"".equals(groupBasis)) {
                    section = String.format(ResManager.loadKDString("%1$s到%2$s天", "ApAccrualAgingEdit_4", FI_AP_FORMPLUGIN, new Object[0]), startday, endday);
                    if ("1".equals(groupBasis)) {
                        if (currentIndex == 0) {
                            section = ResManager.loadKDString("0-%s年", "ApAccrualAgingEdit_8", FI_AP_FORMPLUGIN, endYear);
                        } else {
                            int startYear = (int) getModel().getValue("e_endyear", currentIndex - 1);
                            section = String.format(ResManager.loadKDString("%1$s-%2$s年", "ApAccrualAgingEdit_9", FI_AP_FORMPLUGIN, new Object[0]), startYear, endYear);
                        }
                    }
                    getModel().setValue("e_section", section, currentIndex);
                    break;
                }
                getModel().setValue("e_section", "", currentIndex);
                break;
            case "e_startday":
                int lastRowIndex = currentIndex - 1;
                int currentRowSeq = currentIndex + 1;
                //处理非第一行修改起始天
                if (lastRowIndex >= 0) {
                    int lastRowEndday = (int) getModel().getValue("e_endday", lastRowIndex);
                    // A start day can only be chained once the previous row has an end day;
                    // otherwise the start is reset to 0.
                    if (lastRowEndday == 0) {
                        getView().showErrorNotification(ResManager.loadKDString("请先填写上一行截止天数。", "ApAccrualAgingEdit_1",
                                FI_AP_FORMPLUGIN, new Object[0]));
                        getModel().setValue("e_startday", 0, currentIndex);
                        break;
                    }
                    int currentRowEndDay = (int) getModel().getValue("e_endday", currentIndex);
                    // If the current end no longer exceeds the new start, it is cleared. For
                    // example, a previous end of 30 and a current end of 31 give 31 >= 31, so the
                    // end day is cleared.
                    if (lastRowEndday + 1 >= currentRowEndDay) {
                        getModel().setValue("e_endday", 0, currentIndex);
                    }
                    // The start is forced to the previous end plus one: a previous end of 30 with
                    // a typed 35 becomes 31. The reset fires this handler again with the matching
                    // value, so it stops there.
                    if (startday != lastRowEndday + 1) {
                        getView().showErrorNotification(ResManager.loadKDString("第%s行，本行设置的起始天数应与上一行截止天数衔接。", "ApAccrualAgingEdit_2",
                                FI_AP_FORMPLUGIN, currentRowSeq));
                        getModel().setValue("e_startday", lastRowEndday + 1, currentIndex);
                        break;
                    }
                }
                //勾选了天以上的逻辑
                if ("1".equals(groupBasis)) {
                    break;
                }
                if (isdaymore) {
                    section = ResManager.loadKDString("%s天以上", "ApAccrualAgingEdit_3", FI_AP_FORMPLUGIN, startday);
                    getModel().setValue("e_section", section, currentIndex);
                    break;
                }
                int curEndDay = (int) getModel().getValue("e_endday", currentIndex);
                if (curEndDay != 0) {
                    section = String.format(ResManager.loadKDString("%1$s到%2$s天", "ApAccrualAgingEdit_4", FI_AP_FORMPLUGIN, new Object[0]), startday, curEndDay);
                    getModel().setValue("e_section", section, currentIndex);
                }
                break;
            case "e_endday":
                if (endday != 0) {
                    // The end must exceed the start unless the row is open-ended. Setting the end
                    // to 0 re-enters this handler through the zero branch, which clears a
                    // day-basis label.
                    if (endday <= startday && !isdaymore) {
                        getModel().setValue("e_endday", 0, currentIndex);
                        getView().showErrorNotification(ResManager.loadKDString("第%s行：截止天数应大于起始天数。", "ApAccrualAgingEdit_5",
                                FI_AP_FORMPLUGIN, currentIndex + 1));
                        break;
                    }
                    int nextRowIndex = currentIndex + 1;
                    if (nextRowIndex < entryCount) {
                        // This chains the next row: an end of 60 sets the next start to 61, which
                        // runs the e_startday checks for that row.
                        getModel().setValue("e_startday", endday + 1, nextRowIndex);
                    }
                    if ("1".equals(groupBasis)) {
                        break;
                    }
                    section = String.format(ResManager.loadKDString("%1$s到%2$s天", "ApAccrualAgingEdit_4", FI_AP_FORMPLUGIN, new Object[0]), startday, endday);
                    getModel().setValue("e_section", section, currentIndex);
                    break;
                }
                //设置展示区间
                if ("1".equals(groupBasis)) {
                    break;
                }
                // On the day basis, a cleared end day leaves no range to show.
                getModel().setValue("e_section", "", currentIndex);
                break;
            case "e_endyear":
                // Each end year must be larger than the previous row's. With a previous value of
                // 2, typing 2 is rejected and the old value is restored. Row 0 and open-ended rows
                // skip this check.
                if (!isdaymore && newValue != null && currentIndex != 0) {
                    //点击截止年份，不能小于上一次的，校验并回退
                    int newYear = (int) newValue;
                    int lastYear = (int) getModel().getValue("e_endyear", currentIndex - 1);
                    if (newYear <= lastYear) {
                        getView().showErrorNotification(ResManager.loadKDString("输入的“截止年数”应大于上一行“截止年数”。", "ApAccrualAgingEdit_11",
                                FI_AP_FORMPLUGIN, new Object[0]));
                        getModel().setValue("e_endyear", oldValue, currentIndex);
                        break;
                    }
                }
                if (endYear != 0) {
                    if (currentIndex == 0) {
                        // The first year row always begins at day 0.
                        getModel().setValue("e_startday", 0, currentIndex);
                        section = ResManager.loadKDString("0-%s年", "ApAccrualAgingEdit_8", FI_AP_FORMPLUGIN, endYear);
                        getModel().setValue("e_section", section, currentIndex);
                    } else {
                        int startYear = (int) getModel().getValue("e_endyear", currentIndex - 1);
                        // If the previous row has no end year, the edit is reverted inside
                        // beginInit/endInit and the row is redrawn with updateView, so the revert
                        // is not handled as a new edit.
                        if (currentIndex >= 1 && startYear == 0 && "1".equals(groupBasis)) {
                            getView().showErrorNotification(ResManager.loadKDString("请依次填写“截止年数”。", "ApAccrualAgingEdit_10",
                                    "fi-ar-formplugin", new Object[0]));
                            getModel().beginInit();
                            getModel().setValue("e_endyear", oldValue, currentIndex);
                            getModel().endInit();
                            getView().updateView("entry", currentIndex);
                            break;
                        }
                        section = String.format(ResManager.loadKDString("%1$s-%2$s年", "ApAccrualAgingEdit_9", FI_AP_FORMPLUGIN, new Object[0]), startYear, endYear);
                        getModel().setValue("e_section", section, currentIndex);
                    }
                    //年变天同时赋新值,并把下一行年份的势必设为新值+1
                    getModel().setValue("e_endday", daysOfYear * endYear, currentIndex);
                    if (newValue != null) {
                        int newYear = (int) newValue;
                        int nextRowIndex = currentIndex + 1;
                        if (nextRowIndex < entryCount) {
                            int nextYear = (int) getModel().getValue("e_endyear", currentIndex + 1);
                            boolean nextIsDayMore = (boolean) getModel().getValue("e_isdaymore", currentIndex + 1);
                            // An open-ended next row takes the new end year as its lower bound in
                            // its label.
                            if (nextIsDayMore) {
                                section = ResManager.loadKDString("%s年以上", "ApAccrualAgingEdit_7", FI_AP_FORMPLUGIN, newYear);
                                getModel().setValue("e_section", section, currentIndex + 1);
                                break;
                            }
                            // If the next row's end year is not larger, it is bumped to the new
                            // year plus one, which runs this handler for that row and can cascade.
                            // For example, a new year of 3 against a next year of 3 makes it 4.
                            if (newYear >= nextYear) {
                                getModel().setValue("e_endyear", newYear + 1, nextRowIndex);
                            } else {
                                section = String.format(ResManager.loadKDString("%1$s-%2$s年", "ApAccrualAgingEdit_9", FI_AP_FORMPLUGIN, new Object[0]), newYear, nextYear);
                                getModel().setValue("e_section", section, currentIndex + 1);
                            }
                        }
                    }
                    break;
                }
                //不输入截止年清空,后续天变清空,年份不动,
                getModel().beginInit();
                getModel().setValue("e_section", "", currentIndex);
                getModel().setValue("e_sectionlang", "", currentIndex);
                getModel().setValue("e_endday", 0, currentIndex);
                int nextRowIndex = currentIndex + 1;
                if (nextRowIndex < entryCount) {
                    getModel().setValue("e_section", "", nextRowIndex);
                    getModel().setValue("e_sectionlang", "", nextRowIndex);
                    getModel().setValue("e_startday", 0, nextRowIndex);
                }
                getModel().endInit();
                getView().updateView("entry", currentIndex);
                getView().updateView("entry", nextRowIndex);
                break;
            // e_sectionlang mirrors e_section in a compact form: a day row gives 31-60, an
            // open-ended day row ≥91, and a year row with a previous end of 1 and an end of 3
            // gives 1-3. An empty section clears the label.
            case "e_section":
                if (newValue == null || "".equals(newValue)) {
                    getModel().setValue("e_sectionlang", newValue, currentIndex);
                    break;
                }
                if ("1".equals(groupBasis)) {
                    if (currentIndex == 0) {
                        getModel().setValue("e_sectionlang", "0" + "-" + endYear, currentIndex);
                    } else {
                        int startYear = (int) getModel().getValue("e_endyear", currentIndex - 1);
                        if (isdaymore) {
                            getModel().setValue("e_sectionlang", "≥" + startYear, currentIndex);
                        } else {
                            getModel().setValue("e_sectionlang", startYear + "-" + endYear, currentIndex);
                        }
                    }
                    break;
                }
                if (isdaymore) {
                    getModel().setValue("e_sectionlang", "≥" + startday, currentIndex);
                } else {
                    getModel().setValue("e_sectionlang", startday + "-" + endday, currentIndex);
                }
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key decides whether the save checks or the new-row check apply.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();

        if ("save".equals(key)) {
            //处理已开启天以上，且非最后一行的情况
            sectionValidator();
            // The chosen use organization's id is handed to the save operation as the "useorg"
            // option variable, in string form.
            Object useOrgObj = getModel().getValue("useorg");
            if (useOrgObj != null) {
                Long useOrgId = ((DynamicObject) useOrgObj).getLong("id");
                op.getOption().setVariableValue("useorg", useOrgId.toString());
            }
        }
        else if ("newentry".equals(key)) {
            // An empty grid can always take its first row.
            int entryCount = getModel().getEntryRowCount("entry");
            if (entryCount == 0) {
                return;
            }
            int currencyIndex = entryCount - 1;
            boolean isDaymore = (boolean) getModel().getValue("e_isdaymore", currencyIndex);
            // Throwing here aborts the add, so no row follows an open-ended one.
            if (isDaymore) {
                throw new KDBizException(ResManager.loadKDString("打开天以上开关的行必须是最后一行。", "ApAccrualAgingEdit_0",
                        FI_AP_FORMPLUGIN, new Object[0]));
            }
        }
    }

    /**
     * 保存前校验
     */
    private void sectionValidator() {
        // Rows are checked in order, and the first violation throws, which aborts the save. An
        // open-ended row fails only when a later row has a non-null e_section. On the day basis
        // each end must exceed its start and the next start must equal end plus one; on the year
        // basis end years must be set and strictly increasing.
        int entryCount = getModel().getEntryRowCount("entry");
        String groupBasis = (String) getModel().getValue("groupbasis");

        for (int i = 0; i < entryCount; i++) {
            boolean isdaymore = (boolean) getModel().getValue("e_isdaymore", i);
            if (isdaymore) {
                if (i < entryCount - 1) {
                    String section = (String) getModel().getValue("e_section", i + 1);
                    if (section != null) {
                        throw new KDBizException(ResManager.loadKDString("打开天以上开关的行必须是最后一行。", "ApAccrualAgingEdit_0",
                                FI_AP_FORMPLUGIN, new Object[0]));
                    }
                }
            } else {
                // Only "0" takes the day checks; any other value, including null, takes the year
                // checks.
                if ("0".equals(groupBasis)) {
                    int startday = (int) getModel().getValue("e_startday", i);
                    int endday = (int) getModel().getValue("e_endday", i);
                    // A row from 31 to 30 fails with its own row number.
                    if (endday <= startday) {
                        throw new KDBizException(ResManager.loadKDString("第%s行：截止天数应大于起始天数。", "ApAccrualAgingEdit_5",
                                FI_AP_FORMPLUGIN, i + 1));
                    }
                    if (i != entryCount - 1) {
                        int nextRowStartDay = (int) getModel().getValue("e_startday", i + 1);
                        // An end of 60 followed by a start of 62 fails, reported against the next
                        // row (i + 2 is its 1-based number).
                        if (nextRowStartDay != endday + 1) {
                            throw new KDBizException(ResManager.loadKDString("第%s行，本行设置的起始天数应与上一行截止天数衔接。", "ApAccrualAgingEdit_2",
                                    FI_AP_FORMPLUGIN, i + 2));
                        }
                    }
                } else {
                    //保存时按年类型效验是否填写截止年数
                    int endYear = (int) getModel().getValue("e_endyear", i);
                    if (endYear == 0) {
                        throw new KDBizException(ResManager.loadKDString("第%s行的“截止年数”不能为空。", "ApAccrualAgingEdit_13",
                                FI_AP_FORMPLUGIN, i + 1));
                    }
                    if (i != 0) {
                        int lastEndYear = (int) getModel().getValue("e_endyear", i - 1);
                        // End years of 2 then 2 fail on the second row.
                        if (endYear <= lastEndYear) {
                            throw new KDBizException(ResManager.loadKDString("第%s行的“截止年数”应大于上一行“截止年数”。", "ApAccrualAgingEdit_12",
                                    FI_AP_FORMPLUGIN, i + 1));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        if ("newentry".equals(key)) {
            int entryCount = getModel().getEntryRowCount("entry");
            //第一次点新增不做处理
            if (entryCount == 1) {
                return;
            }
            //获取上一行的截止天数和本行的起始天数
            int lastRowEndday = (int) getModel().getValue("e_endday", entryCount - 2);
            if (lastRowEndday != 0) {
                getModel().setValue("e_startday", lastRowEndday + 1, entryCount - 1);
            }
        }
        // Refresh reloads the record only after a save that succeeded.
        if (operationResult != null && operationResult.isSuccess() && "save".equals(key)) {
            //保存成功后刷新单据
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 处理标题和区间栏位串联的逻辑
     */
    private void settingSectionCaption() {
        // The label column caption names the unit, years or days, so readers know how to read
        // values like 1-3.
        TextEdit section = (TextEdit) getView().getControl("e_sectionlang");
        String groupBasis = (String) getModel().getValue("groupbasis");
        if ("1".equals(groupBasis)) {
            section.setCaption(new LocaleString(ResManager.loadKDString("区间（年）", "ApAccrualAgingEdit_14",
                    FI_AP_FORMPLUGIN, new Object[0])));
        } else {
            section.setCaption(new LocaleString(ResManager.loadKDString("区间（天）", "ApAccrualAgingEdit_15",
                    FI_AP_FORMPLUGIN, new Object[0])));
        }
    }

}

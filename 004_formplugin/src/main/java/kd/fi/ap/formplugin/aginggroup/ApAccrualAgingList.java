/*
 * List plugin for the aging group setup. It retitles the use-organization filter column and
 * rejects enable, disable, delete and assign when more than one row is selected.
 */
package kd.fi.ap.formplugin.aginggroup;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 应付-应计账龄分析分组
 */
public class ApAccrualAgingList extends AbstractListPlugin {

    private static final String FI_AP_FORMPLUGIN = "fi-ap-formplugin";

    /**
     * 页面启动时设置过滤面板栏位属性
     *
     * @param args
     */
    @Override
    public void filterContainerInit(final FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Every common filter column whose field name starts with "useorg" gets the localized
        // use-organization caption, whatever its configured title.
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> commonIterator = commonFilterColumns.iterator();

        while (commonIterator.hasNext()) {
            CommonFilterColumn filterColumn = (CommonFilterColumn) commonIterator.next();
            String fieldName = filterColumn.getFieldName();
            String useOrg = ResManager.loadResFormat("使用组织", "ApAccrualAgingList_2",
                    FI_AP_FORMPLUGIN, new Object[0]);
            if (fieldName.startsWith("useorg")) {
                filterColumn.getCaption().setLocaleValue(useOrg);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        //处理批量操作，不支持选定多行
        selectRowsValidator(key);
    }

    private void selectRowsValidator(String key) {
        // One selected row, or none, passes; other operation keys are never restricted, and
        // throwing cancels the operation.
        int selectedCount = getSelectedRows().size();
        if (selectedCount > 1 &&
                ("enable".equals(key) || "disable".equals(key) || "delete".equals(key) || "assign".equals(key))) {
            throw new KDBizException(ResManager.loadKDString("“账龄分组设置”不支持批量操作。", "ApAccrualAgingList_0",
                    FI_AP_FORMPLUGIN, new Object[0]));
        }
    }
}

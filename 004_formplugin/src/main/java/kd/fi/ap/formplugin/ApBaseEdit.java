/*
 * Bill form plugin that fills a payables bill's exchange rate table from its organisation's
 * payables initial settings. After an import it sets the table when the source row did not supply
 * one. After data binding it does the same for a new bill created downstream from a source bill
 * whose table is still empty. Both paths rebuild init from the org currently on the model.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.fi.arapcommon.helper.InitHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ApBaseEdit extends AbstractBillPlugIn {
    /**
     * Rebuilt from the bill's org in each handler before being read.
     */
    protected InitHelper init;

    /**
     * 是否下游新增
     */
    public boolean isBotpNew() {
        // Downstream-new means the model has a sourcebilltype field with a value while the page
        // has no primary key yet, i.e. an unsaved bill produced from another bill.
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        if (dataEntityType.findProperty("sourcebilltype") != null) {
            Object sourceBillType = this.getModel().getValue("sourcebilltype");
            if (!ObjectUtils.isEmpty(sourceBillType) && ObjectUtils.isEmpty(billShowParameter.getPkId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // The org comes from the model after import, so it reflects what the import resolved.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (!ObjectUtils.isEmpty(org)) {
            this.init = new InitHelper(org.getLong("id"), "ap_init");
        }

        if (this.init == null) {
            String msg = ResManager.loadKDString("请维护组织“%s”的初始化设置。", "ApBaseEdit_0", "fi-ap-formplugin", new Object[]{
                    org == null ? "" : org.getLocaleString("name").getLocaleValue()
            });
            this.getView().showErrorNotification(msg);
        } else {
            //得到数据后,判断当前单据是否填写汇率表，如果没填写，直接赋值初始化汇率表
            Map<String, Object> sourceData = e.getSourceData();
            // Only fills the table when the source row omitted it, so an imported value is never
            // overwritten.
            if (sourceData.get("exratetable") == null && !ObjectUtils.isEmpty(this.init.getExrateTable())) {
                this.getModel().setValue("exratetable", this.init.getExrateTable().getPkValue());
            }
        }
        super.afterImportData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //下游新增单据未填汇率表时，取初始化设置的汇率表
        if (this.isBotpNew()) {
            MainEntityType billtype = this.getModel().getDataEntityType();

            // The org field name comes from the entity's main-org setting; entities without one
            // skip the default.
            if (StringUtils.isNotEmpty(billtype.getMainOrg())) {
                DynamicObject org = (DynamicObject) this.getModel().getValue(billtype.getMainOrg());

                if (ObjectUtils.isEmpty(org)) {
                    return;
                }

                this.init = new InitHelper(org.getLong("id"), "ap_init");

                DynamicObject exchangeTable = (DynamicObject) this.getModel().getValue("exratetable");
                // Keeps any table already set during conversion and only fills an empty one.
                if (ObjectUtils.isEmpty(exchangeTable) && this.init != null && !ObjectUtils.isEmpty(this.init.getExrateTable())) {
                    this.getModel().setValue("exratetable", this.init.getExrateTable().getPkValue());
                }
            }
        }
    }
}

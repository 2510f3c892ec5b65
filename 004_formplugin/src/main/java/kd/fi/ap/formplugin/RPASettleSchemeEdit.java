/*
 * Fills and maintains the settlement mode of each business-unit row on the AP prepaid settlement
 * scheme form. After a record is created or loaded, every orgentry row gets its settlemodel from
 * the organization's ap_003 parameter. Changing a row's org refreshes that value and the default
 * filter, and a successful save reloads the form.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.arapcommon.form.AbstractRPASettleSchemeEdit;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * AP RPA预处理付款方案编辑页面
 */
public class RPASettleSchemeEdit extends AbstractRPASettleSchemeEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initOrgEntrySettleModel();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        initOrgEntrySettleModel();
    }

    private void initOrgEntrySettleModel() {
        // 业务单位的“结算方式”默认取该组织的应付参数ap_003
        int size = this.getModel().getEntryEntity("orgentry").size();
        // Each row is expected to hold an org, since the parameter is read through the org's
        // primary key.
        for (int i = 0; i < size; i++) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org", i);
            int ap003 = SystemParameterHelper.getParameterInteger((Long) org.getPkValue(), "ap_003");
            this.getModel().setValue("settlemodel", Integer.valueOf(ap003), i);
        }
        // Resetting the changed flag keeps these derived defaults from marking the record as
        // edited.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first changed row is handled, so an org change is treated as a single-row edit.
        int currentIndex = changeData[0].getRowIndex();
        if ("org".equals(propertyName)) {
            //根据选中的业务单元查询其上的结算方式，进而反写到结算方式
            DynamicObject org = (DynamicObject) this.getModel().getValue("org", currentIndex);
            // A cleared org also clears settlemodel, so a row never keeps the mode of a unit that
            // was chosen before.
            if (EmptyUtils.isNotEmpty(org)) {
                int ap003 = getApSettleModel((Long) org.getPkValue());
                orgChangeUpdateDefalutFilter(org);
                this.getModel().setValue("settlemodel", Integer.valueOf(ap003), currentIndex);
            } else {
                this.getModel().setValue("settlemodel", null, currentIndex);
            }
        }
    }

    /**
     * ap预处理付款方案实体
     * 
     * @return
     */
    protected String settleSchemeEntity() {
        return "ap_rpa_settlescheme";
    }

    /**
     * ap预处理付款方案规则实体
     * 
     * @return
     */
    protected String settleSchemeRuleEntity() {
        return "ap_rpa_settleschemerule";
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String key = e.getOperateKey();
        // 保存
        if ("save".equals(key) && e.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }
}

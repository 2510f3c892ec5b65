/*
 * Checks a payment apply bill before chosen receipt invoices are assigned to it. The assign
 * service first validates the bill itself, and a non-null message ends the check. The selected
 * invoice ids, read from the operation's variables, are then queried under the service's
 * bill-derived filter. If some ids fall outside that filter, an error listing the four conditions
 * is added. When the apply organization's config has "identicalpartyinvcom" set to "0", each bill
 * row's counterparty name is then compared with each returned invoice's seller name.
 */
package kd.fi.ap.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAssignService;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * @description: 付款申请单（指定发票）校验
 */
public class PayApplyAssignValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Only the first data entity is checked, so this assumes the operation carries one bill.
        ExtendedDataEntity dataEntity = this.getDataEntities()[0];
        InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
        String err = assignService.validateApply(dataEntity.getDataEntity());
        if (err != null) {
            addErrorMessage(dataEntity, err);
            return;
        }
        Map<String, String> variableMap = this.getOption().getVariables();
        // The "invPks" variable holds the selected invoice ids as a JSON array and is parsed into
        // a list of ids.
        List<Long> invPks = JSONObject.parseObject(variableMap.get("invPks"), List.class);
        QFilter qFilter = assignService.constructQFilterByApply(dataEntity.getDataEntity());
        qFilter.and(new QFilter("id", "in", invPks));
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "billno,id,asstactname", new QFilter[]{qFilter});
        // A size mismatch means some selected ids failed the bill-derived filter. For example, if
        // 3 ids are chosen and 2 rows come back, the error is added. Processing then carries on to
        // the name check.
        if (invoices.isEmpty() ||
                invoices.size() != invPks.size()) {
            String error = ResManager.loadKDString("所选收票单不满足以下条件，不允许“指定应付”。", "PayApplyAssignValidator_0", "fi-ap-opplugin") + "\n" +
                    ResManager.loadKDString("1.收票单未入账。", "PayApplyAssignValidator_1", "fi-ap-opplugin") + "\n" +
                    ResManager.loadKDString("2.收票单未参与发票匹配。", "PayApplyAssignValidator_2", "fi-ap-opplugin") + "\n" +
                    ResManager.loadKDString("3.收票单未与财务应付单关联。", "PayApplyAssignValidator_3", "fi-ap-opplugin") + "\n" +
                    ResManager.loadKDString("4.收票单未审核。", "PayApplyAssignValidator_4", "fi-ap-opplugin");
            addErrorMessage(dataEntity, error);
        }
        DynamicObject applyBill = dataEntity.getDataEntity();
        Set<Long> orgIds = new HashSet<>(1);
        Long orgId = applyBill.getLong("applyorg.id");
        orgIds.add(orgId);
        Map<Long, DynamicObject> configByOrg = KingdeeInvoiceCloudConfig.getErConfigByOrg(orgIds);
        DynamicObject config = configByOrg.get(orgId);
        // The config is looked up by the apply organization only. With no config, or a value other
        // than "0", no name comparison is done.
        if (config != null && "0".equals(config.getString("identicalpartyinvcom"))) { //按组织配置校验往来户与销方名称是否一致
            DynamicObjectCollection entrys = applyBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                String asstName = entry.getString("e_asstact.name");
                for (DynamicObject invoice : invoices) {
                    // Every bill row is compared against every returned invoice, so 2 rows and 3
                    // mismatching invoices give 6 messages. These are added with addMessage rather
                    // than addErrorMessage.
                    if (!asstName.equals(invoice.getString("asstactname"))) {
                        addMessage(dataEntity, ResManager.loadKDString("付款申请单第%1$s行“往来户”与收票单（编号：%2$s）“销方名称”不一致，不允许指定。", "PayApplyAssignValidator_5", "fi-ap-opplugin", entry.getInt("seq"), invoice.getString("billno")));
                    }
                }
            }
        }
    }

}

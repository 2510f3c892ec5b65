/*
 * Rejects detail rows whose payment type biztype does not fit the bill's source type. Bills from
 * "pm_purorderbill", "conm_purcontract" or "sctm_scpo" need biztype "202" on every row, while
 * bills from "ap_finapbill" or "ar_finarbill" may not use it. Each failing row adds a message
 * carrying its seq.
 */
package kd.fi.ap.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;

public class PayApplySrcTypeValidator extends AbstractExecControlValidator {

  public void validate(){
      for(ExtendedDataEntity payApply : dataEntities){
          DynamicObject billObj = payApply.getDataEntity();
          DynamicObjectCollection payApplys = billObj.getDynamicObjectCollection("entry");
          String srcType = billObj.getString("sourcebilltype");
          for(DynamicObject payObj : payApplys){
              String bizType = payObj.getString("e_paymenttype.biztype");
              // The two source-type groups are disjoint, so a row gets at most one message; rows
              // of any other source type are not checked.
              if("pm_purorderbill".equals(srcType)
                      || "conm_purcontract".equals(srcType)
                      || "sctm_scpo".equals(srcType)){
                  if(!"202".equals(bizType)){
                      addMessage(payApply, ResManager.loadKDString("“明细”第%s行：委外采购订单、采购订单、采购合同发起的付款申请单，“付款类型”需为预付款，请检查。",
                              "PayApplySrcTypeValidator_0", "fi-ap-opplugin", new Object[] {payObj.getInt("seq")}));
                      continue;
                  }
              }
              if( "ap_finapbill".equals(srcType) ||
                      "ar_finarbill".equals(srcType)){
                   if("202".equals(bizType)){
                       addMessage(payApply, ResManager.loadKDString("“明细”第%s行：财务应付单/财务应收单发起的付款申请单，“付款类型”不允许为预付款，请检查。",
                               "PayApplySrcTypeValidator_1", "fi-ap-opplugin", new Object[] {payObj.getInt("seq")}));
                   }
              }
          }
    }
  }

    /**
     * Names the bill fields this validator reads: the source type and the detail payment type.
     */
    public Set<String> preparePropertys() {
        Set<String> selector = new HashSet(4);
        selector.add("sourcebilltype");
        selector.add("entry.e_paymenttype");
        return selector;
    }
}

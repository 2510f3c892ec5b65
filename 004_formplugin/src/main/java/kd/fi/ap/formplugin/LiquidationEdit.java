/*
 * Handles a liquidation bill form. It bounds the liquidation date by the latest source bill date
 * of its entries, recalculates local-currency amounts when the exchange rate changes, and
 * subtracts deleted rows from the header totals. Each operation is checked by
 * ArApOperateCheckHelper. When a confirm box with callback id opcheck is answered Yes, an
 * ignoreCheck flag is put in the page cache and the operation is invoked again; beforeDoOperation
 * consumes that flag once, so the second run skips the check.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.fi.ap.helper.ViewsettleHelper;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.EmptyUtils;

public class LiquidationEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        // The latest sourcebilldate among the entries becomes the earliest selectable liquidation
        // date; for example, source dates on days 3, 10 and 7 of one month give day 10.
        DynamicObjectCollection entrys= (DynamicObjectCollection)getModel().getValue("entryentity");
        if(entrys!=null && entrys.size()>0){
            Date maxDate=null;
            for (DynamicObject entry:entrys) {
                Date billDate=entry.getDate("sourcebilldate");
                if(maxDate==null)
                    maxDate=billDate;
                else {
                    if(maxDate.before(billDate))
                        maxDate=billDate;
                }
            }
            DateEdit date=((DateEdit) this.getControl("liquidationdate"));
            date.setMinDate(maxDate);
        }

        //判断单据状态，改变界面显示状态
        String billStatus = getModel().getDataEntity().getString("billstatus");
        // On an audited bill the audit button is disabled.
        if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            getView().setEnable(Boolean.FALSE, "bar_audit");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (Objects.equals(callBackID, "opcheck") && isOK) {
            String operateKey = e.getCustomVaule();
            // 标记为忽略检查标识
            getPageCache().put("ignoreCheck", "true");
            // 再次调用操作
            getView().invokeOperation(operateKey);
            // The forced operation is written to the operation log together with the bill number
            // and the operation key.
            Object billNo = getModel().getValue("billno");
            LogUtil.addOpLog("ap_liquidation", billNo, operateKey, "billnos：" + billNo + "execute non-standard operations：" + operateKey, true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 是否是忽略检查标识
        String ignoreCheck = getPageCache().get("ignoreCheck");
        // 如果是忽略检查标识，不进行检查，删除标识
        if (Objects.equals("true", ignoreCheck)) {
            // Clearing the flag limits the bypass to a single operation, so the next operation is
            // checked again.
            getPageCache().put("ignoreCheck", null);
            return;
        }
        ArApOperateCheckHelper.operateCheck(getView(), args, "SZJK-PRE-0057");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        IDataModel model = getModel();

        switch (key) {
            case "exchangerate":
                if(EmptyUtils.isEmpty(newValue)){
                    getView().showErrorNotification(ResManager.loadKDString("请补充该结算币的“汇率”。","liquidationEdit_1","fi-ar-formplugin",new Object[] {}));
                    return;
                }
                if(oldValue==newValue)
                    return;

                // Every row's local amount is recalculated from its unsettled amount at the new
                // rate, and the header local total becomes the sum of the rounded row amounts.
                BigDecimal exchangerate=(BigDecimal)getModel().getValue("exchangerate");
                String quotation=(String) getModel().getValue("quotation");
                DynamicObject bascur=(DynamicObject)model.getValue("basecurrency");
                int baseprecision=bascur.getInt("amtprecision");

                BigDecimal liquidationlocalamt=BigDecimal.ZERO;
                int entryRowCount = model.getEntryRowCount("entryentity");
                for (int i = 0; i < entryRowCount; i++) {
                    //按汇率重新计算本位币金额
                    BigDecimal unsettleamt=(BigDecimal) model.getValue("unsettleamt",i);
                    BigDecimal e_lqdlocalamt=BigDecimal.ZERO;
                    // Quotation 1 divides by the rate and any other quotation multiplies, rounding
                    // half-up to the base currency's amtprecision. Example: 100 at rate 7 with
                    // precision 2 gives 700.00 when multiplying and 14.29 when dividing.
                    if("1".equals(quotation))
                        e_lqdlocalamt = unsettleamt.divide(exchangerate,baseprecision, RoundingMode.HALF_UP);
                    else
                        e_lqdlocalamt=unsettleamt.multiply(exchangerate).setScale(baseprecision,RoundingMode.HALF_UP);

                    model.setValue("e_lqdlocalamt",e_lqdlocalamt,i);
                    liquidationlocalamt=liquidationlocalamt.add(e_lqdlocalamt);
                }
                model.setValue("liquidationlocalamt",liquidationlocalamt);
                break;
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // This runs before the rows are removed, so their amounts can still be read.
        if(e.getEntryProp().getName().equals("entryentity")){
            deleteEntry(e.getRowIndexs());
        }
    }

    private void deleteEntry(int[] rowIndexs){
        IBillModel model = (IBillModel)this.getModel();

        //扣减删除行的清算金额和本位币金额
        BigDecimal deleteLiquidationAmt = BigDecimal.ZERO,deleteLiquidationLocalAmt=BigDecimal.ZERO;

        for (int rowIndex:rowIndexs) {
            deleteLiquidationAmt = deleteLiquidationAmt.add((BigDecimal) model.getValue("unsettleamt", rowIndex));
            deleteLiquidationLocalAmt=deleteLiquidationLocalAmt.add((BigDecimal)model.getValue("e_lqdlocalamt",rowIndex));
        }

        // The header totals drop by the sums of the deleted rows; for example, a liquidationamt of
        // 500 with deleted rows of 120 and 80 becomes 300.
        BigDecimal priceTaxTotal = ((BigDecimal) model.getValue("liquidationamt")).subtract(deleteLiquidationAmt);
        BigDecimal amount = ((BigDecimal) model.getValue("liquidationlocalamt")).subtract(deleteLiquidationLocalAmt);

        model.setValue("liquidationamt",priceTaxTotal);
        model.setValue("liquidationlocalamt",amount);
    }

    //关闭单据时，如果单据已经保存或者提交不提示
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (billStatus != null && !"".equals(billStatus)) {
            e.setCheckDataChange(false);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key=evt.getItemKey();
        // The looksettle button opens the related settlement view through ViewsettleHelper.
        if("looksettle".equals(key))
            ViewsettleHelper.itemClick(evt,getModel(),getView(),false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // After a successful submit the form is refreshed, so it shows the submitted bill.
        if("submit".equals(key)&&e.getOperationResult().isSuccess())
            getView().invokeOperation("refresh");
    }
}

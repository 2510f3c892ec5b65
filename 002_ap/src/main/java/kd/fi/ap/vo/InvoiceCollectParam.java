/*
 * Carries an invoice-collection request: a view callback fills actionId, formView and returnData,
 * while an operation fills appId and operateKey; nothing here checks which group has been filled.
 */
package kd.fi.ap.vo;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 发票采集参数：由界面回调（actionId、界面、发票云返回数据）或由操作（应用、操作标识）发起
 */
public class InvoiceCollectParam {

    private String appId;

    private String operateKey;

    private String actionId;

    private IFormView formView;

    /**
     * Data the invoice cloud sends back, with both keys and values held as text.
     */
    private Map<String, String> returnData;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public Map<String, String> getReturnData() {
        return returnData;
    }

    public void setReturnData(Map<String, String> returnData) {
        this.returnData = returnData;
    }
}

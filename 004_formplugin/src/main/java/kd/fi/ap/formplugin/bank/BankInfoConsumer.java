package kd.fi.ap.formplugin.bank;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 银行信息消费者，使用银行信息的地方
 */
public interface BankInfoConsumer {

    /**
     * 获取单据模型
     *
     * @return 单据模型
     */
    IDataModel getDataModel();

    /**
     * 将银行帐号、所属银行设置给前端展示
     *
     * @param bankAccountNumber 银行帐号
     * @param beBankPk          所属银行pk
     */
    void setViewBankInfo(String bankAccountNumber, Object beBankPk);

}

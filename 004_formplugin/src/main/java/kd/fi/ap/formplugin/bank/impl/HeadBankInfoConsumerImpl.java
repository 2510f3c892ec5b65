/*
 * Writes bank information into bill header fields: the account number field and the owning bank
 * field whose names were given at construction.
 */
package kd.fi.ap.formplugin.bank.impl;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.ap.formplugin.bank.BankInfoConsumer;

/**
 * 单据头银行信息消费者
 */
public class HeadBankInfoConsumerImpl implements BankInfoConsumer {
    private final IDataModel dataModel;

    private final String assAcctField;

    private final String beBankField;

    public HeadBankInfoConsumerImpl(IDataModel dataModel, String assAcctField, String beBankField) {
        this.dataModel = dataModel;
        this.assAcctField = assAcctField;
        this.beBankField = beBankField;
    }

    @Override
    public IDataModel getDataModel() {
        return dataModel;
    }

    @Override
    public void setViewBankInfo(String bankAccountNumber, Object beBankPk) {
        // Header fields have no row index, so each call simply overwrites both values.
        dataModel.setValue(assAcctField, bankAccountNumber);
        dataModel.setValue(beBankField, beBankPk);
    }
}

/*
 * Writes bank information into the current row of an entry (detail grid) instead of the bill
 * header; the entry name and both target field names are fixed at construction.
 */
package kd.fi.ap.formplugin.bank.impl;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.ap.formplugin.bank.BankInfoConsumer;

/**
 * 分录银行信息消费者
 */
public class EntryBankInfoConsumerImpl implements BankInfoConsumer {
    private final IDataModel dataModel;

    private final String entry;

    private final String assAcctField;

    private final String beBankField;

    public EntryBankInfoConsumerImpl(IDataModel dataModel, String entry, String assAcctField, String beBankField) {
        this.dataModel = dataModel;
        this.entry = entry;
        this.assAcctField = assAcctField;
        this.beBankField = beBankField;
    }

    @Override
    public IDataModel getDataModel() {
        return dataModel;
    }

    @Override
    public void setViewBankInfo(String bankAccountNumber, Object beBankPk) {
        // Both values are written with the same current row index, so the account number and the
        // bank always land in the same row; the row is read at call time.
        int rowIndex = dataModel.getEntryCurrentRowIndex(entry);
        dataModel.setValue(assAcctField, bankAccountNumber, rowIndex);
        dataModel.setValue(beBankField, beBankPk, rowIndex);
    }
}

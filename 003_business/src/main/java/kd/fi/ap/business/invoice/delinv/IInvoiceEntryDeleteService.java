package kd.fi.ap.business.invoice.delinv;

import kd.fi.ap.business.pojo.InvEntryDeleteParam;

/**
 * 删除发票分录服务: removes invoice rows from bills and undoes what they tied. The services are
 * looked up by name through ArApServiceAPIFactory; AbstractInvEntryDeleteService holds the shared
 * flow.
 */
public interface IInvoiceEntryDeleteService {

    /**
     * 删除发票分录
     *
     * @param deleteParam bills and invoice rows to delete
     */
    void deleteInvoiceRow(InvEntryDeleteParam deleteParam);
}

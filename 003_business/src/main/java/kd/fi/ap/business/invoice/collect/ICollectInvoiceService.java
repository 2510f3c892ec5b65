package kd.fi.ap.business.invoice.collect;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.vo.CloudInvoiceResultVO;
import kd.fi.ap.vo.InvoiceCollectParam;

/**
 * 发票采集服务: takes the invoices collected from the invoice cloud into the bills that asked for
 * them. The services are looked up by name through ArApServiceAPIFactory;
 * AbstractCollectInvoiceService holds the shared flow.
 */
public interface ICollectInvoiceService {

    /**
     * 采集发票 (operation mode: the bills are given)
     *
     * @param collectParam the collected invoice data
     * @param entities     the bills the invoices are collected into
     * @return the collection result
     */
    CloudInvoiceResultVO collectInvoice(InvoiceCollectParam collectParam, DynamicObject[] entities);

    /**
     * 采集发票 (form mode: the bill is the one open in the form of the param)
     *
     * @param collectParam the collected invoice data
     * @return the collection result
     */
    CloudInvoiceResultVO collectInvoice(InvoiceCollectParam collectParam);
}

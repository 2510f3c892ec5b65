package kd.fi.ap.business.invoice.assign;

import kd.fi.ap.business.pojo.AssignInvoiceParam;

/**
 * 发票分配服务: ties invoices to bills (assign) and undoes it (antiAssign). The services are
 * looked up by name through ArApServiceAPIFactory; AbstractAssignInvoiceService holds the shared
 * flow.
 */
public interface IAssignInvoiceService {

    /**
     * 分配发票
     *
     * @param assignInvoiceParam bills, invoices and how to assign them
     */
    void assign(AssignInvoiceParam assignInvoiceParam);

    /**
     * 反分配发票
     *
     * @param assignInvoiceParam bills and invoices whose assignment is undone
     */
    void antiAssign(AssignInvoiceParam assignInvoiceParam);
}

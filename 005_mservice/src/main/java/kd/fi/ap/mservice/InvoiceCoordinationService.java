package kd.fi.ap.mservice;

import java.util.Map;

import kd.fi.ap.business.invoice.CoordinationInvoiceService;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * 发票协同服务, called by other apps by the name "InvoiceCoordinationService": hands the coordination
 * instruction (orgid, biztype, invoicecode, invoiceno, invoicedate, invoicestatus) on to
 * CoordinationInvoiceService.
 */
public class InvoiceCoordinationService {

    public void coordinationInvoice(Map<String, Object> coordinateParam) {
        CoordinationInvoiceService service = (CoordinationInvoiceService) ArApServiceAPIFactory
                .getService(ApInvoiceServiceEnum.COORDINATIONINVOICE.getValue());
        service.coordinationInvoice(coordinateParam);
    }
}

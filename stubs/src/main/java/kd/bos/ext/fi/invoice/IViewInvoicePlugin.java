// Stand-in for the host platform's finance extension (kd.bos.ext.fi): shows the invoices of bills (given by
// entity and ids) for another app.
package kd.bos.ext.fi.invoice;

import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.invoice.param.InvoiceResult;

public interface IViewInvoicePlugin {

    List<InvoiceResult> view(Map<String, List<Long>> billMap);
}

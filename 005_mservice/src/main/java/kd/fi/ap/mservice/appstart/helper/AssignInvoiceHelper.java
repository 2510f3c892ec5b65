/*
 * Turns the SDK's InvoiceAssignParam into the business layer's AssignInvoiceParam and runs one
 * invoice assignment through a service looked up by enum value. The two public methods follow the
 * same steps: log the input, return on an empty parameter, convert, set operate key "assign",
 * resolve the service and call assign. They differ only in the key they resolve:
 * FINAPASSIGNINVOICE assigns invoices to a finance payable, and INVOICEASSIGNFINAP goes the other
 * way. convert copies the bill and invoice ids and maps each articulation entry into the business
 * type.
 */
package kd.fi.ap.mservice.appstart.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.sdk.fi.arapcommon.param.ArticulateBillParam;
import kd.sdk.fi.arapcommon.param.InvoiceAssignParam;

public class AssignInvoiceHelper {

    private static final Log logger = LogFactory.getLog(AssignInvoiceHelper.class);


    /**
     * 财务应付单指派发票
     */
    public static void finApAssignInvoice(InvoiceAssignParam invoiceAssignParam) {

        logger.info("AssignInvoiceHelper finApAssignInvoice invoiceAssignParam is : " + invoiceAssignParam);
        // An empty parameter ends the call quietly, with no exception and no service call.
        if (ObjectUtils.isEmpty(invoiceAssignParam)) {
            return;
        }
        AssignInvoiceParam assignInvoiceParam = convert(invoiceAssignParam);

        // convert does not set the operate key, so it is set here before the service runs.
        assignInvoiceParam.setOperateKey("assign");
        // The service is resolved on each call from the factory by the enum's value and cast to
        // the assignment interface.
        IAssignInvoiceService assignInvoiceService = (IAssignInvoiceService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPASSIGNINVOICE.getValue());
        assignInvoiceService.assign(assignInvoiceParam);
    }

    /**
     * 发票指派财务应付单
     */
    public static void invoiceAssignFinAp(InvoiceAssignParam invoiceAssignParam) {

        logger.info("AssignInvoiceHelper finApAssignInvoice invoiceAssignFinAp is : " + invoiceAssignParam);
        if (ObjectUtils.isEmpty(invoiceAssignParam)) {
            return;
        }

        AssignInvoiceParam assignInvoiceParam = convert(invoiceAssignParam);
        assignInvoiceParam.setOperateKey("assign");

        // The same conversion and operate key are used here; only the service key selects the
        // reverse assignment direction.
        IAssignInvoiceService assignInvoiceService = (IAssignInvoiceService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOICEASSIGNFINAP.getValue());
        assignInvoiceService.assign(assignInvoiceParam);
    }

    private static AssignInvoiceParam convert(InvoiceAssignParam invoiceAssignParam){
        AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();
        // The id collections are passed across as returned by the SDK parameter.
        assignInvoiceParam.setBillIds(invoiceAssignParam.getBillIds()).setInvoiceIds(invoiceAssignParam.getInvoiceIds());
        List<InvoiceArticulateBillParam> asstBillParams = new ArrayList<>(32);
        List<InvoiceArticulateBillParam> invoiceBillParams = new ArrayList<>(32);
        // Both source lists are walked with for-each, so they must be non-null. Entries keep their
        // input order.
        for (ArticulateBillParam asstBillParam : invoiceAssignParam.getAsstBillParams()) {
            InvoiceArticulateBillParam articulateBillParam = new InvoiceArticulateBillParam();
            // Each entry copies four fields unchanged: bill id, accurate articulate id,
            // articulable amount and articulation order.
            articulateBillParam.setBillId(asstBillParam.getBillId())
                    .setAccurateArticulateId(asstBillParam.getAccurateArticulateId())
                    .setCanArticulateAmt(asstBillParam.getCanArticulateAmt())
                    .setArticulateOrder(asstBillParam.getArticulateOrder());
            asstBillParams.add(articulateBillParam);
        }

        for (ArticulateBillParam billParam : invoiceAssignParam.getInvoiceBillParams()) {
            InvoiceArticulateBillParam articulateBillParam = new InvoiceArticulateBillParam();
            articulateBillParam.setBillId(billParam.getBillId())
                    .setAccurateArticulateId(billParam.getAccurateArticulateId())
                    .setCanArticulateAmt(billParam.getCanArticulateAmt())
                    .setArticulateOrder(billParam.getArticulateOrder());
            invoiceBillParams.add(articulateBillParam);
        }
        // A target list is set only when it has entries. An empty source leaves that field of
        // AssignInvoiceParam at its own default instead of setting an empty list.
        if (!invoiceBillParams.isEmpty()) assignInvoiceParam.setInvoiceBillParams(invoiceBillParams);
        if (!asstBillParams.isEmpty()) assignInvoiceParam.setAsstBillParams(asstBillParams);
        return assignInvoiceParam;
    }

}

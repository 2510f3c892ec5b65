package kd.fi.ap.mservice.kdtx.ec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 拉取云发票影像 (ap_pullinvimage), registered by InvoiceSubmitOp for submitted invoices from the invoice
 * cloud: each invoice takes the image (original graph) of its cloud invoice, found by number and code.
 * An invoice whose cloud invoice is missing or has no image yet makes the call fail, to be run again.
 */
public class ApInvoicePullImageECService extends AbstractInvoiceCloudECService {

    @Override
    protected String getSelector() {
        return "originalgraphurl";
    }

    @Override
    protected boolean handle(DynamicObject invoice, String invoiceNo, String invoiceCode) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("invoiceno", invoiceNo);
        param.put("invoicecode", invoiceCode);
        List<InvoiceVO> invoiceVOs = new ArrayList<>(1);
        APIHelper.invDownloadByNo(param, invoiceVOs);
        if (invoiceVOs.isEmpty() || EmptyUtils.isEmpty(invoiceVOs.get(0).getOriginalGraphUrl())) {
            return false;
        }
        invoice.set("originalgraphurl", invoiceVOs.get(0).getOriginalGraphUrl());
        return true;
    }
}

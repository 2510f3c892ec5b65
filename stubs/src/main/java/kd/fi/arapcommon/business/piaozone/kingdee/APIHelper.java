// Stand-in for the shared AR/AP library (kd.fi.arapcommon): client of the invoice cloud's download and detail
// queries. No network here: it answers from the cloud invoices in the store (see InvoiceCloudStore).
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;

public final class APIHelper {

    private APIHelper() {
    }

    /**
     * Invoices of the buyer (buyerTaxNo) issued between startTime and endTime, optionally of one seller
     * (salerTaxNo), of the listed types (invoiceTypes) and statuses (invoiceStatus), added to invoiceVOs.
     */
    public static void invDownload(Map<String, Object> param, List<InvoiceVO> invoiceVOs) {
        String buyerTaxNo = (String) param.get("buyerTaxNo");
        String salerTaxNo = (String) param.get("salerTaxNo");
        Date start = (Date) param.get("startTime");
        Date end = (Date) param.get("endTime");
        Set<String> types = csv(param.get("invoiceTypes"));
        Set<String> statuses = csv(param.get("invoiceStatus"));
        for (DynamicObject row : InvoiceCloudStore.load(new QFilter("buyertaxno", "=", buyerTaxNo))) {
            Date date = row.getDate("invoicedate");
            if (salerTaxNo != null && !salerTaxNo.isEmpty() && !salerTaxNo.equals(row.getString("salertaxno"))) {
                continue;
            }
            if (start != null && (date == null || date.before(start))) {
                continue;
            }
            if (end != null && (date == null || date.after(end))) {
                continue;
            }
            if (!types.isEmpty() && !types.contains(row.getString("invoicetype"))) {
                continue;
            }
            if (!statuses.isEmpty() && !statuses.contains(row.getString("invoicestatus"))) {
                continue;
            }
            invoiceVOs.add(InvoiceCloudStore.toVO(row));
        }
    }

    /** The invoice with the code and number (invoicecode, invoiceno), of the buyer when buyerTaxNo is given. */
    public static void invDownloadByNo(Map<String, Object> param, List<InvoiceVO> invoiceVOs) {
        Object code = param.get("invoicecode");
        Object no = param.get("invoiceno");
        String buyerTaxNo = (String) param.get("buyerTaxNo");
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("invoiceno", "=", no == null ? "" : String.valueOf(no)));
        if (code != null && !String.valueOf(code).isEmpty()) {
            filters.add(new QFilter("invoicecode", "=", String.valueOf(code)));
        }
        if (buyerTaxNo != null && !buyerTaxNo.isEmpty()) {
            filters.add(new QFilter("buyertaxno", "=", buyerTaxNo));
        }
        invoiceVOs.addAll(InvoiceCloudStore.toVOs(InvoiceCloudStore.load(filters.toArray(new QFilter[0]))));
    }

    /** Full invoices by serial numbers (comma separated), of the buyer when a tax number is given. */
    public static List<InvoiceVO> queryInvoiceDetailBySerialNo(QueryInvoiceDetailInfo info) {
        List<InvoiceVO> list = new ArrayList<>();
        for (DynamicObject row : InvoiceCloudStore.loadBySerialNos(InvoiceCloudStore.splitSerialNos(info.getSerialNo()))) {
            String taxNo = info.getTaxNo();
            if (taxNo != null && !taxNo.isEmpty() && row.getString("buyertaxno") != null
                    && !Arrays.asList(taxNo.split("=")).contains(row.getString("buyertaxno"))) {
                continue;
            }
            list.add(InvoiceCloudStore.toVO(row));
        }
        return list;
    }

    private static Set<String> csv(Object value) {
        Set<String> set = new HashSet<>();
        if (value != null) {
            for (String s : String.valueOf(value).split(",")) {
                if (!s.trim().isEmpty()) {
                    set.add(s.trim());
                }
            }
        }
        return set;
    }
}

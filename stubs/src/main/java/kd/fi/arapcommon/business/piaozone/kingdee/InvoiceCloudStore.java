// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the invoice cloud is an outside server; here it
// answers from the in-memory store. Its invoices are "rim_invoice" objects (header fields named as the
// InvoiceVO properties in lower case, item rows in entry "items"); the bill an invoice is used by is kept in
// expenseid / expensenum / usedstatus, the vouchers made for it in vouchers.
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceItemVO;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;

public final class InvoiceCloudStore {

    public static final String ENTITY = "rim_invoice";

    private static final String FIELDS = "serialno,invoicecode,invoiceno,invoicedate,invoicetype,invoicestatus,checkstatus,"
            + "buyername,buyertaxno,buyeraddressphone,buyeraccount,salername,salertaxno,saleraddressphone,saleraccount,"
            + "invoiceamount,totalamount,taxamount,taxrate,remark,drawer,payee,reviewer,duedate,canbededuction,"
            + "deductionflag,originalgraphurl,currencyid,expenseid,expensenum,usedstatus,vouchers,imagestatus,"
            + "items.seq,items.goodscode,items.goodsname,items.specmodel,items.unit,items.num,items.unitprice,"
            + "items.detailamount,items.taxrate,items.taxamount,items.discounttype,items.discountamt";

    private InvoiceCloudStore() {
    }

    public static DynamicObject[] load(QFilter... filters) {
        return BusinessDataServiceHelper.load(ENTITY, FIELDS, filters);
    }

    public static DynamicObject[] loadBySerialNos(Collection<String> serialNos) {
        if (serialNos == null || serialNos.isEmpty()) {
            return new DynamicObject[0];
        }
        return load(new QFilter("serialno", "in", new ArrayList<>(serialNos)));
    }

    public static List<String> splitSerialNos(String serialNos) {
        List<String> list = new ArrayList<>();
        if (serialNos == null) {
            return list;
        }
        for (String s : Arrays.asList(serialNos.split(","))) {
            if (!s.trim().isEmpty()) {
                list.add(s.trim());
            }
        }
        return list;
    }

    public static void save(DynamicObject[] rows) {
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }

    public static List<InvoiceVO> toVOs(DynamicObject[] rows) {
        List<InvoiceVO> list = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            list.add(toVO(row));
        }
        return list;
    }

    public static InvoiceVO toVO(DynamicObject row) {
        InvoiceVO vo = new InvoiceVO();
        vo.setSerialNo(row.getString("serialno"));
        vo.setInvoiceCode(row.getString("invoicecode"));
        vo.setInvoiceNo(row.getString("invoiceno"));
        vo.setInvoiceDate(row.getDate("invoicedate"));
        vo.setInvoiceType(row.getString("invoicetype"));
        vo.setInvoiceStatus(row.getString("invoicestatus"));
        vo.setCheckStatus(row.getString("checkstatus"));
        vo.setBuyerName(row.getString("buyername"));
        vo.setBuyerTaxNo(row.getString("buyertaxno"));
        vo.setBuyerAddressPhone(row.getString("buyeraddressphone"));
        vo.setBuyerAccount(row.getString("buyeraccount"));
        vo.setSalerName(row.getString("salername"));
        vo.setSalerTaxNo(row.getString("salertaxno"));
        vo.setSalerAddressPhone(row.getString("saleraddressphone"));
        vo.setSalerAccount(row.getString("saleraccount"));
        vo.setInvoiceAmount(row.getBigDecimal("invoiceamount"));
        vo.setAmount(row.getBigDecimal("invoiceamount"));
        vo.setTotalAmount(row.getBigDecimal("totalamount"));
        vo.setTaxAmount(row.getBigDecimal("taxamount"));
        vo.setTotalTaxAmount(row.getBigDecimal("taxamount"));
        vo.setTaxRate(row.getBigDecimal("taxrate"));
        vo.setRemark(row.getString("remark"));
        vo.setDrawer(row.getString("drawer"));
        vo.setPayee(row.getString("payee"));
        vo.setReviewer(row.getString("reviewer"));
        vo.setDueDate(row.getDate("duedate"));
        vo.setCanBeDeduction(row.getString("canbededuction"));
        vo.setDeductionFlag(row.getString("deductionflag"));
        vo.setOriginalGraphUrl(row.getString("originalgraphurl"));
        vo.setCurrencyId(row.getLong("currencyid"));
        List<InvoiceItemVO> items = new ArrayList<>();
        DynamicObjectCollection rows = row.getDynamicObjectCollection("items");
        int seq = 1;
        for (DynamicObject r : rows) {
            InvoiceItemVO item = new InvoiceItemVO();
            item.setSeq(r.getInt("seq") == 0 ? seq : r.getInt("seq"));
            item.setGoodsCode(r.getString("goodscode"));
            item.setGoodsName(r.getString("goodsname"));
            item.setSpecModel(r.getString("specmodel"));
            item.setUnit(r.getString("unit"));
            item.setNum(r.getBigDecimal("num"));
            item.setUnitPrice(r.getBigDecimal("unitprice"));
            item.setDetailAmount(r.getBigDecimal("detailamount"));
            item.setTaxRate(r.getBigDecimal("taxrate"));
            item.setTaxAmount(r.getBigDecimal("taxamount"));
            item.setDiscountType(r.getString("discounttype"));
            item.setDiscountAmt(r.getBigDecimal("discountamt"));
            items.add(item);
            seq++;
        }
        vo.setItems(items);
        return vo;
    }
}

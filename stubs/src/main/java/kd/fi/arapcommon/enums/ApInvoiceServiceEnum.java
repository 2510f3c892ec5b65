// Stand-in for the shared AR/AP library (kd.fi.arapcommon): invoice-side services; the value is the implementing class that ArApServiceAPIFactory creates.
package kd.fi.arapcommon.enums;

public enum ApInvoiceServiceEnum {
    ASSGININVOICE("kd.fi.ap.business.invoice.InvoiceAssignService", "分配发票"),
    CLOUDJSONRESOLVE("kd.fi.ap.business.invoice.Invoice4CloudResolveService", "发票云数据解析"),
    INVOICEARTICULATEFINAP("kd.fi.ap.business.invoice.articulate.FinApInvoiceArticulateServiceImpl", "发票勾稽财务应付"),
    FINAPDELETEINVROW("kd.fi.ap.business.invoice.delinv.FinApInvEntryDeleteServiceImpl", "财务应付删除发票行"),
    APPLYDELETEINVROW("kd.fi.ap.business.invoice.delinv.ApplyInvEntryDeleteServiceImpl", "付款申请删除发票行"),
    REPLACEDELETEINVROW("kd.fi.ap.business.invoice.delinv.ReplaceInvEntryDeleteServiceImpl", "换票删除发票行"),
    INVOCIEADJUST("kd.fi.ap.business.invoice.InvoiceAdjustDiffService", "发票调差"),
    FINAPASSIGNINVOICE("kd.fi.ap.business.invoice.assign.FinApAssignInvoiceServiceImpl", "财务应付关联发票"),
    APPLYASSIGNINVOICE("kd.fi.ap.business.invoice.assign.ApplyAssignInvoiceServiceImpl", "付款申请关联发票"),
    INVOICEASSIGNFINAP("kd.fi.ap.business.invoice.assign.InvoiceAssignFinApServiceImpl", "发票关联财务应付"),
    FINAPCOLLECT("kd.fi.ap.business.invoice.collect.FinApCollectInvServiceImpl", "财务应付采集发票"),
    PAYAPPLYCOLLECT("kd.fi.ap.business.invoice.collect.PayApplyCollectInvServiceImpl", "付款申请采集发票"),
    REPLACEINVCOLLECT("kd.fi.ap.business.invoice.collect.ReplaceApplyCollectInvServiceImpl", "换票采集发票"),
    NOSRCCOLLECT("kd.fi.ap.business.invoice.collect.NoSrcCollectInvServiceImpl", "无源采集发票"),
    SYNATTACHMENT("kd.fi.ap.business.invoice.InvoiceSynAttachmentService", "同步发票附件"),
    COORDINATIONINVOICE("kd.fi.ap.business.invoice.CoordinationInvoiceService", "协同发票");

    private final String value;
    private final String name;

    ApInvoiceServiceEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}

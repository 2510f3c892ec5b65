// Stand-in for the shared AR/AP library (kd.fi.arapcommon): extension points of the AP business; registered extensions (PluginProxy) are run, and without any the standard behaviour stands.
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.fi.ap.extpoint.importext.IAfterImportDataExt;
import kd.sdk.fi.ar.extpoint.plan.IPlanRowSplit;

public class BizExtendHelper {

    /** After import: the registered extensions of FI_AP_IMPORT_AFTERIMPORTDATA, else the standard helper. */
    public static void afterImportDataApExt(ImportDataEventArgs e, IAfterImportDataExt standard, IDataModel model) {
        PluginProxy.create(standard, IAfterImportDataExt.class, "FI_AP_IMPORT_AFTERIMPORTDATA").callReplaceIfPresent(p -> {
            p.afterImportData(e, model);
            return null;
        });
    }

    /** Plan row split: the registered extensions of FI_AP_PLANENTRY_SPLIT, else the standard split. */
    public static void invokePlanRowSplitApExt(IPlanRowSplit standard, IFormView view) {
        PluginProxy.create(standard, IPlanRowSplit.class, "FI_AP_PLANENTRY_SPLIT").callReplaceIfPresent(p -> {
            p.splitPlanEntry(view);
            return null;
        });
    }

    /** Hook after invoices were collected on a form; the standard process has nothing more to do. */
    public static void afterBizProcess(IFormView view, String bizKey) {
    }

    /** Hook after invoices were built from the invoice cloud; the standard process keeps them as built. */
    public static void afterImportInvoice(List<?> invoiceVOs, List<DynamicObject> invoices) {
    }

    /** Hook that may drop payables from the difference adjustment; the standard keeps all that passed the checks. */
    public static void filterAdjustDiffFinAp(DynamicObject[] finApBills, List<DynamicObject> canAdjustBills) {
    }

    /** Extra filter on the payment bills offered for prepayment rows; the standard adds none. */
    public static QFilter getFilterbeforeShowRecOrPayBillF7(IFormView view, String billType) {
        return null;
    }

    /** Extra filter on the payment bills that trigger the settle warning; the standard adds none. */
    public static QFilter addFinapPaySettleWarnFilter(IDataModel model, String billType) {
        return null;
    }

    /** Extra filter on the payee bank rows offered; the standard adds none. */
    public static void payeeBankInfoFilter(ListFilterParameter filterParameter, IFormView view) {
    }

    /** Fields that extensions add to an invoice-assign push, by push service name; the standard adds none. */
    public static Map<String, List<String>> invoicePushAssignFieldCallback() {
        return new HashMap<>();
    }
}

// Stand-in for the SDK (kd.sdk): static hooks through which SDK callers reach the AP app; the AP app
// fills them at start (kd.fi.ap.mservice.appstart.ApAppStarter). Unset hooks are null.
package kd.sdk.fi.ap;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.sdk.fi.arapcommon.param.InvoiceAssignParam;
import kd.sdk.fi.arapcommon.service.IArApReportQueryService;

public class ApInitializer {

    /** A settlement between the main bills and the associated bills, given by id. */
    public interface SettleHook {
        void settle(List<Long> mainBillIds, List<Long> asstBillIds);
    }

    /** A push of some entry rows of a bill; arguments are bill type, bill id and the entry rows. */
    public interface EntryPushHook {
        void push(Object billType, Object billId, Object entries);
    }

    public static IArApReportQueryService reportQueryService;

    public static SettleHook apPayNoAssignSettle;
    public static SettleHook apPayAssignSettle;
    public static SettleHook apArNoAssignSettle;
    public static SettleHook apArAssignSettle;
    public static SettleHook apSelfNoAssignSettle;
    public static SettleHook apSelfAssignSettle;
    public static SettleHook payRecNoAssignSettle;
    public static SettleHook payRecAssignSettle;
    public static SettleHook paySelfNoAssignSettle;
    public static SettleHook paySelfAssignSettle;

    /** Push of a whole bill: bill type and bill id. */
    public static BiConsumer<String, String> assignBillPushFinAp;
    public static EntryPushHook assignBillEntryPushFinAp;
    public static BiConsumer<String, String> assignBillPushBusAp;
    public static EntryPushHook assignBillEntryPushBusAp;

    /** Write-offs and transfers of the bills given by id. */
    public static Consumer<List<Long>> finApBillWriteOff;
    public static Consumer<List<Long>> busApBillWoff;
    /** Write-off of entry rows: bill id and its entry ids. */
    public static BiConsumer<Long, List<Long>> busApEntryWoff;
    public static Consumer<List<Long>> finApTransfer;

    public static Consumer<InvoiceAssignParam> finApAssignInvoice;
    public static Consumer<InvoiceAssignParam> invoiceAssignFinAp;
}

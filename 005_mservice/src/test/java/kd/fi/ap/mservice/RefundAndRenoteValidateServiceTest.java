/*
 * Exercises the refund-and-renote validation service, fetched by name from the service factory,
 * for receipt 5 and row 21 of payment 2. Setup settles 50 of the payment's 60 against a payable,
 * so the payment has 10 open and 50 settled. A refund passes only up to open plus settled amount,
 * and is refused when the receipt row's settle org differs from the payment row's or when the
 * receipt has itself been settled.
 */
package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.servicehelper.ServiceFactory;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.Result;

/** May a receipt and its payment rows be refunded? A settled payment only within what it can still settle. */
class RefundAndRenoteValidateServiceTest {

    private RefundAndRenoteValidateService service;

    @BeforeEach
    void setUp() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Two orgs are loaded so the receipt row can be moved to org 2; payment row and receipt
        // row both start in settle org 1, with types that allow part payment and part receiving.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"},{\"id\":2,\"number\":\"O2\",\"name\":\"Org 2\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"cas_paymentbilltype\":[{\"id\":7,\"number\":\"PT\",\"ispartpayment\":true}],"
                + "\"cas_receivingbilltype\":[{\"id\":8,\"number\":\"RT\",\"ispartreceivable\":true}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"billstatus\":\"C\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-05\",\"exchangerate\":1,\"unsettleamount\":100,\"unsettleamountbase\":100,"
                + "\"detailentry\":[{\"id\":11,\"unsettleamt\":100,\"unsettleamtbase\":100}]}],"
                + "\"cas_paybill\":[{\"id\":2,\"billno\":\"P1\",\"org\":1,\"billstatus\":\"D\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-06\",\"exchangerate\":1,\"unsettleamount\":60,\"unsettleamountbase\":60,"
                + "\"entry\":[{\"id\":21,\"settleorg\":1,\"e_paymenttype\":7,\"e_unsettledamt\":60,\"e_unsettledlocalamt\":60}]}],"
                + "\"cas_recbill\":[{\"id\":5,\"billno\":\"R1\",\"org\":1,\"billstatus\":\"D\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-07\",\"exchangerate\":1,\"unsettleamount\":60,"
                + "\"entry\":[{\"id\":51,\"e_settleorg\":1,\"e_receivingtype\":8,\"e_unsettledamt\":60,\"e_unsettledlocalamt\":60}]}]}");
        // 50 of the payment's 60 settled with the payable: 10 stay open
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("ap_settleconsole").getDynamicObjectCollection("mainentry").addNew();
        // Payable row 11 settles 50 against payment row 21, leaving 10 open on the payment.
        main.set("id", 1L);
        main.set("entryid", 11L);
        main.set("curSettleAmt", new BigDecimal("50"));
        DynamicObject asst = BusinessDataServiceHelper.newDynamicObject("ap_settleconsole").getDynamicObjectCollection("asstentry").addNew();
        asst.set("asst_billtype", "cas_paybill");
        asst.set("asst_id", 2L);
        asst.set("asst_entryid", 21L);
        asst.set("asst_cursettleamt", new BigDecimal("50"));
        ManualSettleParam param = new ManualSettleParam();
        param.setOrgPk(1L);
        SettleServiceFactory.getManualService("appaysettle").manualSettle(new DynamicObject[]{main}, new DynamicObject[]{asst}, param);
        service = (RefundAndRenoteValidateService) ServiceFactory.getService("RefundAndRenoteValidateService");
    }

    /**
     * Builds the request for one payment row, payment 2 row 21, with the refund spliced in as a
     * bare JSON number.
     */
    private Result validate(long recId, String refund) {
        return service.validate("{\"recId\":" + recId + ",\"payInfos\":[{\"payId\":2,\"entryId\":21,\"entryRefundAmt\":" + refund + "}]}");
    }

    @Test
    void refundWithinOpenPlusSettledAmountPasses() {
        // 10 open plus 50 settled gives 60, so 60 passes; the message is shown if it fails.
        Result ok = validate(5L, "60");
        assertTrue(ok.isSuccess(), ok.getMessage());
        // 61 is one over that limit, and the message must contain the insufficient-amount text.
        Result over = validate(5L, "61");
        assertFalse(over.isSuccess());
        assertTrue(over.getMessage().contains("额度不足"), over.getMessage());
    }

    @Test
    void settledReceiptOrOtherSettleOrgIsRefused() {
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(5L, "cas_recbill");
        // The receipt row's settle org is set to org 2 and saved, so it no longer matches the
        // payment row's org 1.
        rec.getDynamicObjectCollection("entry").get(0).set("e_settleorg", BusinessDataServiceHelper.loadSingle(2L, "bos_org"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{rec});
        Result otherOrg = validate(5L, "10");
        assertFalse(otherOrg.isSuccess());
        // The refusal names the settle org.
        assertTrue(otherOrg.getMessage().contains("结算组织"), otherOrg.getMessage());

        // The same loaded object is reset to org 1 and saved again, so only the settled state is
        // at issue next.
        rec.getDynamicObjectCollection("entry").get(0).set("e_settleorg", BusinessDataServiceHelper.loadSingle(1L, "bos_org"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{rec});
        // Settling payment against receipt manually, with no scheme, makes the receipt a settled
        // one.
        new PayRecSettleService().settle(new DynamicObject[]{BusinessDataServiceHelper.loadSingle(2L, "cas_paybill")},
                new DynamicObject[]{BusinessDataServiceHelper.loadSingle(5L, "cas_recbill")}, null, "MANUAL");
        Result settled = validate(5L, "10");
        assertFalse(settled.isSuccess());
        // The refusal now names a receipt that has been settled.
        assertTrue(settled.getMessage().contains("进行过结算的收款单"), settled.getMessage());
    }
}

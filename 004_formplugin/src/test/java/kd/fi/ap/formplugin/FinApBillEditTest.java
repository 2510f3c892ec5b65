/*
 * Drives the finance payable bill form, ap_finapbill. open() builds a fresh host, clears the store
 * and loads BASE plus the test's rows. It opens a new bill when no id is given, else stored bill
 * 31 in edit status; openStored() wraps it with a stored bill of a given status. Tests change
 * fields through the model, click buttons, invoke operations or fire close callbacks as if a
 * dialog returned. They then check model amounts, toolbar state, messages or rows written to
 * MemoryStore. The host field keeps the latest runner, so a test can load more rows or run
 * commands in the open session.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.host.HostRunner;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The finance payable edit screen. */
class FinApBillEditTest {

    /**
     * Shared rows: org 1 with a permission row for user 1, currency 1 with two-digit amounts and
     * four-digit prices, exchange rate table 1, supplier 5, material 8, and an init row for org 1
     * marked finished. open() wraps this in braces, so a fragment must start with a comma or be
     * empty.
     */
    private static final String BASE = "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\",\"fisbankroll\":true,\"enable\":\"1\"}],"
            + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
            + "\"bos_user\":[{\"id\":1,\"number\":\"U1\",\"name\":\"User 1\"}],"
            + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"RMB\",\"amtprecision\":2,\"priceprecision\":4}],"
            + "\"bd_exratetable\":[{\"id\":1,\"number\":\"ER\",\"name\":\"Rates\"}],"
            + "\"bd_supplier\":[{\"id\":5,\"number\":\"S1\",\"name\":\"Sup 1\"}],"
            + "\"bd_material\":[{\"id\":8,\"number\":\"M1\",\"name\":\"Mat 1\"}],"
            + "\"ap_init\":[{\"org\":1,\"standardcurrency\":1,\"exratetable\":1,\"startdate\":\"2024-01-01\",\"isfinishinit\":true}]";

    /**
     * Replaced by each call to open(). Later steps of a test use it to load rows into the running
     * session or feed it commands.
     */
    private static HostRunner host;

    private static FormView open(String data, Long id) throws Exception {
        host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        RequestContext.get().setCurrUserId(1L);
        MemoryStore.clear();
        host.boot();
        host.loadData("{" + BASE + data + "}");
        // as the list opens it (FinApBillList.beforeShowBill puts isPeriod)
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ap_finapbill");
        parameter.setPkId(id);
        // No id means a new bill; a stored bill opens for editing.
        parameter.setStatus(id == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        parameter.setCustomParam("isPeriod", Boolean.FALSE);
        return FormViews.open(parameter, null);
    }

    private static BigDecimal dec(IDataModel model, String field, int row) {
        // A negative row reads the header field instead of a row; the cast throws if the field
        // holds something other than a BigDecimal.
        return (BigDecimal) (row < 0 ? model.getValue(field) : model.getValue(field, row));
    }

    private static void assertAmount(String expected, BigDecimal actual, String what) {
        // Compared by value, so 100 and 100.00 count as equal.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), what + " was " + actual);
    }

    @Test
    void aNewBillTakesTheOrgDefaultsAndARowRecalculatesAmountsAndThePlan() throws Exception {
        FormView view = open("", null);
        IDataModel model = view.getModel();
        assertTrue(view.getMessages().isEmpty(), String.valueOf(view.getMessages()));
        assertEquals(1L, ((DynamicObject) model.getValue("org")).getLong("id"));
        assertEquals(1L, ((DynamicObject) model.getValue("currency")).getLong("id"));
        assertEquals(1L, ((DynamicObject) model.getValue("payorg")).getLong("id"));
        // A new bill starts with one payment plan row.
        assertEquals(1, model.getEntryRowCount("planentity"));

        model.createNewEntryRow("detailentry");
        model.setValue("isincludetax", Boolean.TRUE);
        model.setValue("material", 8L, 0);
        model.setValue("quantity", new BigDecimal("10"), 0);
        model.setValue("taxrate", new BigDecimal("13"), 0);
        // Traced with tax included: 113 at 13% gives a price of 100, so 10 units make an amount of
        // 1000, tax of 130 and a total of 1130. The header sums its one row, and the single plan
        // row takes the whole 1130 as both its plan amount and its unsettled plan amount.
        model.setValue("pricetax", new BigDecimal("113"), 0);
        assertAmount("100", dec(model, "price", 0), "price");
        assertAmount("1000", dec(model, "e_amount", 0), "e_amount");
        assertAmount("130", dec(model, "e_tax", 0), "e_tax");
        assertAmount("1130", dec(model, "e_pricetaxtotal", 0), "e_pricetaxtotal");
        assertAmount("1130", dec(model, "pricetaxtotal", -1), "pricetaxtotal");
        assertAmount("130", dec(model, "tax", -1), "tax");
        assertAmount("1130", dec(model, "planpricetax", 0), "planpricetax");
        assertAmount("1130", dec(model, "unplansettleamt", 0), "unplansettleamt");
    }

    @Test
    void aWholeBillDiscountIsSpreadOverTheRowsAndTheHeaderTakesTheirNewTotals() throws Exception {
        FormView view = open("", null);
        IDataModel model = view.getModel();
        model.setValue("isincludetax", Boolean.TRUE);
        model.createNewEntryRow("detailentry");
        model.setValue("quantity", new BigDecimal("10"), 0);
        model.setValue("taxrate", new BigDecimal("13"), 0);
        model.setValue("pricetax", new BigDecimal("113"), 0);
        model.createNewEntryRow("detailentry");
        model.setValue("quantity", BigDecimal.ONE, 1);
        // Row 1 has no tax rate set, so its 50 carries no tax.
        model.setValue("pricetax", new BigDecimal("50"), 1);
        // The discount button opens a dialog, taken as the last form shown. Closing it with a
        // discount amount is replayed through the dialog's own callback.
        view.fireItemClick("totaldiscount", "totaldiscount");
        FormShowParameter dialog = view.getShownForms().get(view.getShownForms().size() - 1);
        Map<String, Object> discount = new HashMap<>();
        discount.put("discountamount", new BigDecimal("118"));
        view.fireClosedCallBack(dialog.getCloseCallBack(), discount);
        // 118 over 1130 and 50: rows of 1017 (tax 117) and 45
        assertAmount("1062", dec(model, "pricetaxtotal", -1), "pricetaxtotal");
        assertAmount("117", dec(model, "tax", -1), "tax");
        assertAmount("1062", dec(model, "unsettleamount", -1), "unsettleamount");
        // Row 0's unsettled amount follows its discounted total.
        assertAmount("1017", dec(model, "unsettleamt", 0), "unsettleamt");
    }

    @Test
    void aSplitRowIsACopyOfTheChosenRowAddedToTheTotals() throws Exception {
        FormView view = open("", null);
        IDataModel model = view.getModel();
        model.setValue("isincludetax", Boolean.TRUE);
        model.createNewEntryRow("detailentry");
        model.setValue("quantity", new BigDecimal("10"), 0);
        model.setValue("pricetax", new BigDecimal("113"), 0);
        ((EntryGrid) view.getControl("detailentry")).selectRows(0);
        // splitrow acts on the grid's selected row, which is why row 0 is selected first.
        view.invokeOperation("splitrow");
        assertEquals(2, model.getEntryRowCount("detailentry"));
        // The new row copies row 0's 1130, and the header and the only plan row both double to
        // 2260.
        assertAmount("1130", dec(model, "e_pricetaxtotal", 1), "e_pricetaxtotal");
        assertAmount("2260", dec(model, "pricetaxtotal", -1), "pricetaxtotal");
        assertAmount("2260", dec(model, "planpricetax", 0), "planpricetax");
    }

    @Test
    void anEditedLocalAmountLeavesTheRowUnsettledLocalAmountByItsOwnSettledAmount() throws Exception {
        // Both rows are one unit at rate 0 with 100 in both the bill and the local currency; row 0
        // has 40 of its local amount settled, row 1 none.
        String row = "\"quantity\":1,\"taxrate\":0,\"e_amount\":100,\"e_pricetaxtotal\":100,\"e_amountbase\":100,"
                + "\"e_pricetaxtotalbase\":100";
        FormView view = open(",\"bos_billtype\":[{\"id\":11,\"number\":\"ApFin_pur_BT_S\",\"name\":\"Purchase\"}],"
                + "\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"billstatus\":\"A\",\"org\":1,\"billtypeid\":11,"
                + "\"currency\":1,\"basecurrency\":1,\"exchangerate\":1,\"bizdate\":\"2024-06-01\",\"isfxlocal\":true,"
                + "\"pricetaxtotal\":200,\"pricetaxtotalbase\":200,\"amount\":200,\"amountbase\":200,"
                + "\"detailentry\":[{" + row + ",\"settledamtbase\":40,\"unsettleamtbase\":60},{" + row
                + ",\"unsettleamtbase\":100}]}]", 31L);
        IDataModel model = view.getModel();
        // Row 1's local amount is edited on a bill marked isfxlocal.
        model.setValue("e_amountbase", new BigDecimal("90"), 1);
        assertAmount("90", dec(model, "e_pricetaxtotalbase", 1), "e_pricetaxtotalbase");
        // At rate 0 the local total follows the 90. The unsettled local amount is that 90 less row
        // 1's settled 0, and row 0 keeps its own 60.
        assertAmount("90", dec(model, "unsettleamtbase", 1), "unsettleamtbase");
        assertAmount("60", dec(model, "unsettleamtbase", 0), "unsettleamtbase of the other row");
    }

    /**
     * Bill 31 with the given status, a total of 100, the purchase bill type, and parameter ap_016
     * set true for org 1. The extra fields are placed just before the total, so they must end with
     * a comma.
     */
    private static FormView openStored(String status, String more) throws Exception {
        return open(",\"bos_billtype\":[{\"id\":11,\"number\":\"ApFin_pur_BT_S\",\"name\":\"Purchase\"}],"
                + "\"arap_appparameter\":[{\"appid\":\"ap\",\"org\":1,\"paramkey\":\"ap_016\",\"paramvalue\":true}],"
                + "\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"billstatus\":\"" + status + "\",\"org\":1,"
                + "\"billtypeid\":11,\"currency\":1,\"basecurrency\":1,\"exchangerate\":1,\"bizdate\":\"2024-06-01\","
                + more + "\"pricetaxtotal\":100}]", 31L);
    }

    @Test
    void saveAndSubmitAreRefusedWhileThePlanRowsDoNotAddUpToTheHead() throws Exception {
        // Plan rows of 60 and 30 add up to 90 against the head's 100.
        FormView view = openStored("A", "\"planentity\":[{\"id\":51,\"planpricetax\":60,\"p_payrate\":60},"
                + "{\"id\":52,\"planpricetax\":30,\"p_payrate\":30}],");
        // A refused operation returns null instead of a result.
        assertNull(view.invokeOperation("save"));
        assertNull(view.invokeOperation("submit"));
        assertTrue(view.getMessages().toString().contains("一致才能保存"), String.valueOf(view.getMessages()));
        assertTrue(view.getMessages().toString().contains("一致才能提交"), String.valueOf(view.getMessages()));
        // A 40% rate on the 100 head makes row 1 equal 40, so 60 + 40 = 100 and save goes through.
        view.getModel().setValue("p_payrate", new BigDecimal("40"), 1);
        assertTrue(view.invokeOperation("save").isSuccess(), String.valueOf(view.getMessages()));
    }

    @Test
    void aTypedPlanAmountStaysAndItsPayRateFollows() throws Exception {
        // Both plan rows start at 50% and 226 of a 452 head.
        String plan = "\"p_payrate\":50,\"planpricetax\":226,\"unplansettleamt\":226}";
        IDataModel model = open(",\"ap_finapbill\":[{\"id\":31,\"billstatus\":\"A\",\"org\":1,\"currency\":1,"
                + "\"exchangerate\":1,\"pricetaxtotal\":452,\"planentity\":[{\"id\":51," + plan + ",{\"id\":52," + plan + "]}]",
                31L).getModel();
        model.setValue("planpricetax", new BigDecimal("300"), 0);
        assertAmount("300", dec(model, "planpricetax", 0), "planpricetax");
        // The rate follows the typed amount: 300 / 452 = 0.6637…, shown as 66.37. The other row is
        // not rebalanced and stays at 226.
        assertAmount("66.37", dec(model, "p_payrate", 0), "p_payrate");
        assertAmount("226", dec(model, "planpricetax", 1), "planpricetax of the other row");
        model.setValue("p_payrate", new BigDecimal("25"), 1);
        // A typed rate sets the amount from the head: 25% of 452 is 113.
        assertAmount("113", dec(model, "planpricetax", 1), "planpricetax from the rate");
    }

    @Test
    void theToolbarFollowsTheStatusTheSettleParameterAndWriteOff() throws Exception {
        FormView view = openStored("B", "");
        // Status "B": unsubmit, audit and settle are shown and submit is disabled, while pay
        // apply, write-off and delete are hidden.
        assertTrue(view.isVisible("bar_unsubmit") && view.isVisible("bar_audit") && view.isVisible("bar_settle"));
        assertFalse(view.isEnable("bar_submit"));
        assertFalse(view.isVisible("payapply") || view.isVisible("tblwriteoff") || view.isVisible("bar_del"));

        view = openStored("C", "\"iswrittenoff\":true,");
        // Status "C" with the bill written off: antiassign and pay apply are shown and audit is
        // disabled, while unaudit, submit and save are hidden.
        assertTrue(view.isVisible("bar_antiassign") && view.isVisible("payapply"));
        assertFalse(view.isEnable("bar_audit"));
        assertFalse(view.isVisible("bar_unaudit") || view.isVisible("bar_submit") || view.isVisible("bar_save"));
    }

    @Test
    void pushToPaymentApplyMakesAnApplyOfTheOpenPlanAmount() throws Exception {
        // An audited bill for supplier 5 whose one plan row is open and unlocked for its full 100.
        FormView view = openStored("C", "\"asstacttype\":\"bd_supplier\",\"asstact\":5,"
                + "\"planentity\":[{\"id\":51,\"planpricetax\":100,\"unplansettleamt\":100,\"unplanlockamt\":100}],");
        assertTrue(view.invokeOperation("pushpayapply").isSuccess(), String.valueOf(view.getMessages()));
        // Exactly one payment apply is written, asking for the plan row's 100.
        assertEquals(1, MemoryStore.all("ap_payapply").size());
        assertAmount("100", MemoryStore.all("ap_payapply").get(0).getBigDecimal("applyamount"), "applyamount");
    }

    @Test
    void anAuditedBillOpenedInTheRunnerShowsThePrepaymentsItCanSettleWith() throws Exception {
        openStored("C", "\"asstacttype\":\"bd_supplier\",\"asstact\":5,\"detailentry\":[{\"id\":41,\"unlockamt\":100}],");
        // After the bill is opened for supplier 5 with one row of 100 unlocked, one payment bill
        // for the same supplier and org is added to the running session. It has 60 payable,
        // unsettled and unlocked, and its bill type is marked for part payment.
        host.loadData("{\"cas_paymentbilltype\":[{\"id\":1,\"ispartpayment\":true,\"biztype\":\"202\"}],"
                + "\"cas_paybill\":[{\"id\":50,\"org\":1,\"currency\":1,\"itempayeetype\":\"bd_supplier\",\"itempayee\":5,"
                + "\"billstatus\":\"D\",\"entry\":[{\"id\":501,\"settleorg\":1,\"e_paymenttype\":1,\"e_payableamt\":60,"
                + "\"e_unsettledamt\":60,\"e_unlockamt\":60}]}]}");
        // the client calls back the plug-in's settle hint once the open is done
        host.run(new java.io.BufferedReader(new java.io.StringReader("open ap_finapbill 31")));
        // The label carries a count of 1 and shows the single payment row's 60 as 60.00 in both
        // amounts.
        assertEquals("已为您筛选出能够与本单结算的预付款单1笔，应付金额共计：60.00，可结算金额：60.00。",
                host.getView().getLabelTexts().get("persettleinfo_labelap"));
    }

    @Test
    void theCounterpartyStaysWhileInvoiceRowsNotAllCollectedAreThere() throws Exception {
        // The invoice row has source type "3" and a seller name matching supplier 5; supplier 6 is
        // added to the running session afterwards.
        FormView view = openStored("A", "\"asstacttype\":\"bd_supplier\",\"asstact\":5,"
                + "\"inventry\":[{\"invid\":21,\"i_srctype\":\"3\",\"i_asstactname\":\"Sup 1\",\"i_pricetaxtotal\":100}],");
        host.loadData("{\"bd_supplier\":[{\"id\":6,\"number\":\"S2\",\"name\":\"Sup 2\"}]}");
        int before = view.getMessages().size();
        // Changing the counterparty is refused: it goes back to 5 and a tip is added.
        view.getModel().setValue("asstact", 6L);
        assertEquals(5L, ((DynamicObject) view.getModel().getValue("asstact")).getLong("id"));
        assertTrue(view.getMessages().get(before).startsWith("tip: 存在行来源不全为“发票采集”的发票行"), String.valueOf(view.getMessages()));
    }

    @Test
    void anInvoiceRowWithoutASellerNameShowsTheCounterpartyWarning() throws Exception {
        FormView view = openStored("A", "\"asstacttype\":\"bd_supplier\",\"asstact\":5,"
                + "\"inventry\":[{\"invid\":21,\"i_srctype\":\"3\",\"i_pricetaxtotal\":100}],");
        // With no seller name on the invoice row, the warning panel shows as soon as the bill
        // opens.
        assertTrue(view.isVisible("invasstactinfoflex"), String.valueOf(view.getMessages()));
    }

    @Test
    void aSupplierBringsItsDefaultBankAndThePickedAccountReplacesIt() throws Exception {
        // Supplier 6 has two bank rows, with 62 as the default; of the two bill types for this
        // form, 72 is the default.
        FormView view = open(",\"bd_bebank\":[{\"id\":3,\"number\":\"B3\",\"name\":\"Bank 3\"},{\"id\":4,\"number\":\"B4\",\"name\":\"Bank 4\"}],"
                + "\"bd_supplier\":[{\"id\":6,\"number\":\"S2\",\"name\":\"Sup 2\",\"bizfunction\":\"1,2,3,4\",\"paymentcurrency\":1,"
                + "\"entry_bank\":[{\"id\":61,\"bankaccount\":\"6222-1\",\"bank\":3,\"isdefault_bank\":false},"
                + "{\"id\":62,\"bankaccount\":\"6222-2\",\"bank\":4,\"isdefault_bank\":true}]}],"
                + "\"bos_billtype\":[{\"id\":71,\"number\":\"T1\",\"billformid\":\"ap_finapbill\",\"isdefault\":false},"
                + "{\"id\":72,\"number\":\"T2\",\"billformid\":\"ap_finapbill\",\"isdefault\":true}]", null);
        IDataModel model = view.getModel();
        // a new bill has the form's default bill type and a supplier as its contact type
        assertEquals(72L, ((DynamicObject) model.getValue("billtypeid")).getLong("id"));
        model.setValue("asstact", 6L);
        assertEquals("Sup 2", model.getValue("asstactname"));
        // Picking supplier 6 fills in its name and the default bank row's account and bank.
        assertEquals("6222-2", model.getValue("payeebanknum"));
        assertEquals(4L, ((DynamicObject) model.getValue("bebank")).getLong("id"));

        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(6L, 61L, 0));
        // The callback must name the plug-in that opened the account picker. The loop keeps the
        // last FinBillBaseEdit it finds, and base stays null if there is none.
        AbstractFormPlugin base = null;
        for (AbstractFormPlugin p : view.getPlugins()) {
            if (p instanceof FinBillBaseEdit) {
                base = p;
            }
        }
        // Choosing bank row 61 of supplier 6 overwrites the account and bank with that row's
        // values.
        view.fireClosedCallBack(new CloseCallBack(base, "assaccount"), rows);
        assertEquals("6222-1", model.getValue("payeebanknum"));
        assertEquals(3L, ((DynamicObject) model.getValue("bebank")).getLong("id"));
    }

    @Test
    void theTotalAdjustDialogMakesAnAdjustBillOfTheGivenAmounts() throws Exception {
        // Audited bill 31: amount 100 and tax 13, with one row of 2 units at 13% totalling 113.
        FormView view = openStored("C", "\"amount\":100,\"tax\":13,\"detailentry\":[{\"id\":41,\"quantity\":2,\"taxrate\":13,"
                + "\"e_amount\":100,\"e_tax\":13,\"e_pricetaxtotal\":113}],");
        view.fireItemClick("buckle", "buckle");
        FormShowParameter dialog = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("ap_totaladjust", dialog.getFormId());
        Map<String, Object> values = new HashMap<>();
        values.put("adjusttotalamt", new BigDecimal("-10"));
        values.put("adjusttotaltaxamt", new BigDecimal("-1.3"));
        values.put("adjusttype", "buckle");
        Map<String, Object> result = new HashMap<>();
        result.put("resultMap", values);
        // The dialog's values are passed nested under "resultMap", with the adjust type beside the
        // two amounts.
        view.fireClosedCallBack(dialog.getCloseCallBack(), result);

        // The adjust bill is found in the store by its source bill 31 and its adjust flag.
        DynamicObject adjust = BusinessDataServiceHelper.loadSingle("ap_finapbill",
                new QFilter[]{new QFilter("sourcebillid", "=", 31L).and("isadjust", "=", Boolean.TRUE)});
        assertAmount("-10", adjust.getBigDecimal("amount"), "amount");
        // Its total is the amount plus the tax, -10 + -1.3 = -11.3, and its single row's unsettled
        // amount is the same.
        assertAmount("-11.3", adjust.getBigDecimal("pricetaxtotal"), "pricetaxtotal");
        assertAmount("-11.3", adjust.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unsettleamt"), "unsettleamt");
    }
}

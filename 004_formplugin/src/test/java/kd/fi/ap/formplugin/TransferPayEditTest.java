/*
 * Tests drive the transfer-pay form, the payable list and the saved payables through a HostRunner
 * backed by MemoryStore. They check how transfer rows and plan rows are filled and derived, and
 * how transferring, deleting and taking back lock and release amounts on the source payable. Each
 * test starts with open(), directly or through transfer or transfer202, which clears the store,
 * boots a new host into the shared static field and loads payable 201 with its master data. Later
 * steps go through host.execute commands, whose current view getView returns. transfer and
 * transfer202 run the list-to-form flow and end with the save command "do transpay".
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.DateEdit;
import kd.bos.host.HostRunner;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The transfer-pay form is filled from the payables' unlocked amounts; a plan amount is spread over the detail rows by their open amounts. */
class TransferPayEditTest {

    /**
     * Shared by every test and helper, it holds the host booted by the last call to open(), so
     * host.execute only works after open() has run in the same test.
     */
    private static HostRunner host;

    private static FormView open() {
        // The host writes into a discarded in-memory buffer, which keeps its output out of the
        // test log.
        host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        // The store is reached statically, so it is cleared before each boot; otherwise bills
        // saved by an earlier test would also match the istanspay queries below.
        MemoryStore.clear();
        host.boot();
        // Payable 201 is in USD (9) with CNY (7) as base at rate 7. Its detail rows have open
        // amounts 113, 100 and 0, and its single plan row has 213 open, the sum of the first two.
        // The row with nothing open is the one the form leaves out, since
        // fillsRowsFromUnlockedAmounts expects two rows.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2},"
                + "{\"id\":9,\"number\":\"USD\",\"name\":\"USD\",\"amtprecision\":2}],"
                + "\"bd_exratetable\":[{\"id\":8,\"number\":\"R\",\"name\":\"R\"}],"
                + "\"bd_exrate\":[{\"exratetable\":8,\"orgcur\":9,\"cur\":7,\"excval\":7,\"quotetype\":false,\"effectdate\":\"2026-01-01\"}],"
                + "\"bd_taxrate\":[{\"id\":13,\"number\":\"T13\",\"name\":\"13%\",\"taxrate\":13.000000}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"name\":\"S 1\"}],"
                + "\"ap_init\":[{\"id\":100,\"org\":1,\"isfinishinit\":true,\"standardcurrency\":7,\"exratetable\":8,"
                + "\"startdate\":\"2026-01-01\",\"currentdate\":\"2026-01-01\"}],"
                + "\"ap_finapbill\":[{\"id\":201,\"billno\":\"F1\",\"org\":1,\"billstatus\":\"C\",\"bizdate\":\"2026-01-05\","
                + "\"asstacttype\":\"bd_supplier\",\"asstact\":11,\"currency\":9,\"basecurrency\":7,\"exchangerate\":7,"
                + "\"exratetable\":8,\"exratedate\":\"2026-01-05\","
                + "\"detailentry\":[{\"id\":2011,\"seq\":1,\"e_pricetaxtotal\":113,\"unlockamt\":113,\"taxrate\":13.000000,\"taxrateid\":13},"
                + "{\"id\":2012,\"seq\":2,\"e_pricetaxtotal\":226,\"unlockamt\":100,\"taxrate\":13.000000,\"taxrateid\":13},"
                + "{\"id\":2013,\"seq\":3,\"e_pricetaxtotal\":50,\"unlockamt\":0,\"taxrate\":13.000000,\"taxrateid\":13}],"
                + "\"planentity\":[{\"id\":2019,\"seq\":1,\"unplanlockamt\":213,\"planpricetax\":339,\"planduedate\":\"2027-03-01\"}]}]}");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("transferpaybill");
        // The payable to transfer is passed as a list of Object holding the Long id 201.
        parameter.setCustomParam("pkIds", Arrays.asList((Object) 201L));
        // The view opens with no parent; the assert makes a failed open show up here rather than
        // as a null pointer later.
        FormView view = FormViews.open(parameter, null);
        assertNotNull(view);
        return view;
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 88.50 matches 88.5; the cast assumes the field holds a
        // BigDecimal and fails with ClassCastException otherwise.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void fillsRowsFromUnlockedAmounts() {
        IDataModel model = open().getModel();
        DynamicObjectCollection rows = model.getEntryEntity("entry");
        // The payable has three detail rows but the form shows two, because row 2013 has an
        // unlocked amount of 0.
        assertEquals(2, rows.size());
        assertAmount("7", model.getValue("head_exchangerate"));
        DynamicObject second = rows.get(1);
        assertEquals(201L, second.getLong("finbillid"));
        assertEquals(2012L, second.getLong("finentryid"));
        // Row 2012 brings its unlocked 100, not its total of 226.
        assertAmount("100", second.get("transpricetaxtotal"));
        // Tax is taken out of the total at 13%: 100 × 13 / 113 = 11.504, rounded to the currency's
        // 2 decimals as 11.50, which leaves 88.50. The local amount is 100 × 7 = 700.
        assertAmount("11.50", second.get("transtax"));
        assertAmount("88.50", second.get("transamount"));
        assertAmount("700", second.get("translocalamount"));
        assertEquals(1, model.getEntryEntity("planentry").size());
        // The plan row opens with the plan's whole unlocked 213.
        assertAmount("213", model.getValue("p_transpricetaxtotal", 0));

        // Editing the tax keeps the amount 88.50 and rebuilds the total: 88.50 + 10.00 = 98.50,
        // with local 98.50 × 7 = 689.50.
        model.setValue("transtax", new BigDecimal("10.00"), 1);
        assertAmount("98.50", model.getValue("transpricetaxtotal", 1));
        assertAmount("689.50", model.getValue("translocalamount", 1));
    }

    @Test
    void planAmountIsSpreadByDetailShares() throws Exception {
        open();
        // entered as a user does: the plan row's unlocked balance (213) lets the amount through
        host.execute("open transferpaybill {\"pkIds\":[201]}");
        host.execute("set p_transpricetaxtotal 100 0");
        IDataModel model = host.getView().getModel();
        assertAmount("100", model.getValue("p_transpricetaxtotal", 0));
        // weighed by the open amounts 113 and 100, which also cap the rows
        assertAmount("53.05", model.getValue("transpricetaxtotal", 0));
        assertAmount("6.10", model.getValue("transtax", 0));
        assertAmount("46.95", model.getValue("transpricetaxtotal", 1));
        assertAmount("328.65", model.getValue("translocalamount", 1));
        // The whole 213 fills each row up to its cap, 113 and 100.
        host.execute("set p_transpricetaxtotal 213 0");
        assertAmount("113", model.getValue("transpricetaxtotal", 0));
        assertAmount("100", model.getValue("transpricetaxtotal", 1));
    }

    @Test
    void transferDateIsBoundedByThePlanDueDate() throws Exception {
        open();
        // This adds org parameter ap_003 with value 2, the setting
        // theFormsPlanAmountsLockAndGiveBackTheirOwnSourcePlanRows describes as plan settlement;
        // the form is opened only after it is loaded.
        host.loadData("{\"arap_appparameter\":[{\"appid\":\"ap\",\"org\":1,\"paramkey\":\"ap_003\",\"paramvalue\":\"2\"}]}");
        host.execute("open transferpaybill {\"pkIds\":[201]}");
        host.execute("set transdate 2027-01-10");
        DateEdit due = host.getView().getControl("duedate");
        // With that parameter, once a transfer date is set, the due-date control is bounded below
        // by the plan row's due date, 2027-03-01.
        assertEquals("2027-03-01", new SimpleDateFormat("yyyy-MM-dd").format(due.getMinDate()));
    }

    /** With an AP current date after today the form opens dated that day; its due date starts empty. */
    @Test
    void anApCurrentDateAfterTodayDatesTheTransfer() throws Exception {
        open();
        // This reloads initial setting 100 with an AP current date of 2099-01-01, later than any
        // day the test runs on.
        host.loadData("{\"arap_appparameter\":[{\"appid\":\"ap\",\"org\":1,\"paramkey\":\"ap_003\",\"paramvalue\":\"2\"}],"
                + "\"ap_init\":[{\"id\":100,\"org\":1,\"isfinishinit\":true,\"standardcurrency\":7,\"exratetable\":8,"
                + "\"startdate\":\"2026-01-01\",\"currentdate\":\"2099-01-01\"}]}");
        host.execute("open transferpaybill {\"pkIds\":[201]}");
        // The transfer date is taken from the AP current date, not from today.
        assertEquals("2099-01-01", new SimpleDateFormat("yyyy-MM-dd").format(host.getView().getModel().getValue("transdate")));
    }

    @Test
    void thePayablePropertyListOffersTheKindOfTheSourceBill() throws Exception {
        open();
        // Pay property 31 is flagged isbasedonamt and 32 is not; only 32 is expected in the
        // lookup.
        host.loadData("{\"ap_payproperty\":[{\"id\":31,\"number\":\"P1\",\"isbasedonamt\":true},{\"id\":32,\"number\":\"P2\"}]}");
        host.execute("open transferpaybill {\"pkIds\":[201]}");
        host.execute("f7 payproperty");
        // The f7 command leaves the lookup list as the host's current view, hence the cast to
        // ListView.
        assertEquals(Arrays.asList((Object) 32L), ((ListView) host.getView()).loadRowIds());
    }

    @Test
    void newPartyBringsItsAccountInTheBillCurrencyAndItsSettlementType() throws Exception {
        open();
        // Supplier 12 has a default CNY (7) account C-1, a USD (9) account U-1 and settlement type
        // 91.
        host.loadData("{\"bd_bebank\":[{\"id\":81,\"number\":\"B1\",\"name\":\"Bank 1\"}],"
                + "\"bd_settlementtype\":[{\"id\":91,\"number\":\"ST1\",\"name\":\"Wire\"}],"
                + "\"bd_supplier\":[{\"id\":12,\"number\":\"S2\",\"name\":\"S 2\",\"settlementtypeid\":91,\"entry_bank\":["
                + "{\"bankaccount\":\"C-1\",\"bank\":81,\"currency\":7,\"isdefault_bank\":true},"
                + "{\"bankaccount\":\"U-1\",\"bank\":81,\"currency\":9}]}]}");
        host.execute("open transferpaybill {\"pkIds\":[201]}");
        // Changing the payee fills the bank account and settlement type from the new supplier.
        host.execute("set asstact 12");
        IDataModel model = host.getView().getModel();
        // the payable is in USD (9): the USD account, not the default CNY one
        assertEquals("U-1", model.getValue("payeebanknum"));
        assertEquals(91L, ((DynamicObject) model.getValue("settlementtype")).getPkValue());
    }

    /** Transfers 113 and 100 of F1's rows to supplier S2 from the list (then the commands given); the transfer bills made. */
    private static DynamicObject[] transfer(String... more) throws Exception {
        // Each call starts from fresh data, so the one transfer bill made is the only bill with
        // istanspay set.
        open();
        host.loadData("{\"bd_supplier\":[{\"id\":12,\"number\":\"S2\",\"name\":\"S 2\"}]}");
        // Row 0 gets 100 + 13 = 113 and row 1 gets 88.50 + 11.50 = 100, each row's whole open
        // amount, 213 in all.
        for (String command : new String[]{"list ap_finapbill", "select 201", "click tbltranspay transpay", "shown",
            "set asstact 12", "set transamount 100 0", "set transtax 13 0", "set transamount 88.50 1",
            "set transtax 11.50 1"}) {
            host.execute(command);
        }
        // Extra commands run after the standard edits and before the save, so they can override
        // them, as transtax 10 on row 1 does below.
        for (String command : more) {
            host.execute(command);
        }
        host.execute("do transpay");
        // Only bills flagged istanspay are returned, which leaves the source payable 201 out.
        return BusinessDataServiceHelper.load("ap_finapbill", "id,asstact,istanspay,sourcebillid,pricetaxtotal,"
            + "detailentry.e_sourcebillentryid,detailentry.e_pricetaxtotal", new QFilter[]{new QFilter("istanspay", "=", true)});
    }

    @Test
    void transferMakesAPayableForTheNewPayeeThatLocksTheSourceUntilDeleted() throws Exception {
        DynamicObject[] made = transfer();
        assertEquals(1, made.length);
        assertEquals(12L, made[0].getLong("asstact.id"));
        assertEquals(201L, made[0].getLong("sourcebillid"));
        // The total is 113 + 100 from the two source rows.
        assertAmount("213", made[0].get("pricetaxtotal"));
        assertEquals(2012L, made[0].getDynamicObjectCollection("detailentry").get(1).getLong("e_sourcebillentryid"));
        DynamicObject source = BusinessDataServiceHelper.loadSingle(201L, "ap_finapbill");
        // Row 0 gave its whole 113 and has nothing unlocked; row 1 now has 100 locked, and the
        // plan row the full 213.
        assertAmount("0", source.getDynamicObjectCollection("detailentry").get(0).get("unlockamt"));
        assertAmount("100", source.getDynamicObjectCollection("detailentry").get(1).get("lockedamt"));
        assertAmount("213", source.getDynamicObjectCollection("planentity").get(0).get("planlockedamt"));

        host.execute("list ap_finapbill");
        host.execute("select " + made[0].getPkValue());
        host.execute("click tbldel delete");
        source = BusinessDataServiceHelper.loadSingle(201L, "ap_finapbill");
        // Deleting the transfer bill returns every locked amount and removes the bill itself.
        assertAmount("113", source.getDynamicObjectCollection("detailentry").get(0).get("unlockamt"));
        assertAmount("0", source.getDynamicObjectCollection("detailentry").get(1).get("lockedamt"));
        assertAmount("213", source.getDynamicObjectCollection("planentity").get(0).get("unplanlockamt"));
        assertTrue(BusinessDataServiceHelper.loadSingle(made[0].getPkValue(), "ap_finapbill") == null);
    }

    @Test
    void untransferTakesBackOnlyTransferBillsAndOpensTheSource() throws Exception {
        DynamicObject[] made = transfer();
        // Bill 201 is selected first, and taking back a bill that is not a transfer bill is
        // refused with the message checked below; then the transfer bill is selected and taken
        // back.
        for (String command : new String[]{"list ap_finapbill", "select 201", "click tbluntranspay untranspay",
            "select " + made[0].getPkValue(), "click tbluntranspay untranspay"}) {
            host.execute(command);
        }
        assertTrue(host.getView().getMessages().contains("error: F1: only a transfer-pay bill can be taken back."));
        // Taking back deletes the transfer bill and releases its locks on 201, as a delete does.
        assertTrue(BusinessDataServiceHelper.loadSingle(made[0].getPkValue(), "ap_finapbill") == null);
        DynamicObject source = BusinessDataServiceHelper.loadSingle(201L, "ap_finapbill");
        assertAmount("113", source.getDynamicObjectCollection("detailentry").get(0).get("unlockamt"));
        assertAmount("213", source.getDynamicObjectCollection("planentity").get(0).get("unplanlockamt"));
    }

    /** Outside plan settlement the transfer's plan is its own total, whatever plan amount the form shows (213). */
    @Test
    void outsidePlanSettlementTheTransferHasAPlanOfItsOwnTotal() throws Exception {
        // Tax 10 on row 1 makes its total 88.50 + 10 = 98.50, so the bill totals 113 + 98.50 =
        // 211.50 while the form's plan row still shows 213.
        DynamicObject made = transfer("set transtax 10 1")[0];
        assertAmount("211.50", BusinessDataServiceHelper.loadSingle(made.getPkValue(), "ap_finapbill")
            .getDynamicObjectCollection("planentity").get(0).get("planpricetax"));
        // The source plan row locks 211.50, the same as the new bill's plan, not 213.
        assertAmount("211.50", BusinessDataServiceHelper.loadSingle(201L, "ap_finapbill").getDynamicObjectCollection("planentity")
            .get(0).get("planlockedamt"));
    }

    /**
     * Under plan settlement the form's plan amounts lock their own source plan rows and name them on the new
     * plan rows; a delete gives them back.
     */
    @Test
    void theFormsPlanAmountsLockAndGiveBackTheirOwnSourcePlanRows() throws Exception {
        // The plan amounts 200 and 100 go to source plan rows 2025 and 2026.
        transfer202("{\"appid\":\"ap\",\"org\":1,\"paramkey\":\"ap_003\",\"paramvalue\":\"2\"}",
            "set p_transpricetaxtotal 200 0", "set p_transpricetaxtotal 100 1");
        DynamicObjectCollection plans = BusinessDataServiceHelper.loadSingle(202L, "ap_finapbill").getDynamicObjectCollection("planentity");
        // Plan row 2025 already had 113 locked, so it now has 113 + 200 = 313; row 2026 had none
        // and now has 100.
        assertAmount("313", plans.get(0).get("planlockedamt"));
        assertAmount("100", plans.get(1).get("planlockedamt"));
        DynamicObject made = BusinessDataServiceHelper.load("ap_finapbill", "id,planentity.planpricetax,planentity.p_sourcebillentryid",
            new QFilter[]{new QFilter("istanspay", "=", true)})[0];
        assertAmount("100", made.getDynamicObjectCollection("planentity").get(1).get("planpricetax"));
        // The new bill's second plan row names source plan row 2026.
        assertEquals(2026L, made.getDynamicObjectCollection("planentity").get(1).getLong("p_sourcebillentryid"));
        host.execute("list ap_finapbill");
        host.execute("select " + made.getPkValue());
        host.execute("click tbldel delete");
        plans = BusinessDataServiceHelper.loadSingle(202L, "ap_finapbill").getDynamicObjectCollection("planentity");
        // The delete takes back just what the transfer locked: 313 − 200 = 113 and 100 − 100 = 0.
        assertAmount("113", plans.get(0).get("planlockedamt"));
        assertAmount("0", plans.get(1).get("planlockedamt"));
    }

    /**
     * Opens payable 202 (rows 339 locked 113 and 226; plan rows 339 locked 113 and 226) with the org parameter given,
     * transfers it with the commands given to supplier 12.
     */
    private static void transfer202(String parameter, String... commands) throws Exception {
        open();
        // An empty parameter string loads no parameter row. Payable 202 is in CNY at rate 1, with
        // detail row 2021 and plan row 2025 each already 113 locked.
        host.loadData("{\"arap_appparameter\":[" + parameter + "],\"bd_supplier\":[{\"id\":12,\"number\":\"S2\",\"name\":\"S 2\"}],\"ap_finapbill\":[{\"id\":202,"
            + "\"billno\":\"F2\",\"org\":1,\"billstatus\":\"C\",\"bizdate\":\"2026-01-05\",\"asstacttype\":\"bd_supplier\",\"asstact\":11,"
            + "\"currency\":7,\"basecurrency\":7,\"exchangerate\":1,\"exratetable\":8,\"detailentry\":[{\"id\":2021,\"e_pricetaxtotal\":339,"
            + "\"unlockamt\":226,\"lockedamt\":113,\"taxrate\":13,\"taxrateid\":13},{\"id\":2022,\"e_pricetaxtotal\":226,\"unlockamt\":226,"
            + "\"taxrate\":13,\"taxrateid\":13}],\"planentity\":[{\"id\":2025,\"planpricetax\":339,\"unplanlockamt\":226,\"planlockedamt\":113,"
            + "\"planduedate\":\"2027-03-01\"},{\"id\":2026,\"planpricetax\":226,\"unplanlockamt\":226,\"planduedate\":\"2027-06-01\"}]}]}");
        for (String command : new String[]{"list ap_finapbill", "select 202", "click tbltranspay transpay", "shown", "set asstact 12"}) {
            host.execute(command);
        }
        for (String command : commands) {
            host.execute(command);
        }
        host.execute("do transpay");
    }

    /** Outside plan settlement an undone transfer gives each source plan row back what it locked there. */
    @Test
    void anUndoneTransferGivesEachPlanRowBackWhatItLockedThere() throws Exception {
        // With no parameter, 226 comes from row 0 and 100 from row 1; plan rows 2025 and 2026 both
        // have 226 unlocked.
        transfer202("", "set transpricetaxtotal 226 0", "set transpricetaxtotal 100 1");
        Object made = BusinessDataServiceHelper.load("ap_finapbill", "id", new QFilter[]{new QFilter("istanspay", "=", true)})[0].getPkValue();
        // The form is closed first so that the list becomes the host's current view.
        for (String command : new String[]{"close", "list ap_finapbill", "select " + made, "click tbluntranspay untranspay"}) {
            host.execute(command);
        }
        DynamicObjectCollection plans = BusinessDataServiceHelper.loadSingle(202L, "ap_finapbill").getDynamicObjectCollection("planentity");
        // Each plan row is back at its earlier lock: 113 on 2025 and nothing on 2026.
        assertAmount("113", plans.get(0).get("planlockedamt"));
        assertAmount("0", plans.get(1).get("planlockedamt"));
    }

    @Test
    void theTransferredPayableHasLocalAmountsAndAPlanSoItSubmitsAuditsAndPushesToAnApply() throws Exception {
        Object id = transfer()[0].getPkValue();
        DynamicObject made = BusinessDataServiceHelper.loadSingle(id, "ap_finapbill");
        // USD at 7: local 791 + 700, tax 91 + 80.50
        assertAmount("1319.50", made.get("amountbase"));
        assertAmount("171.50", made.get("taxlocamt"));
        // The unsettled local amount is the full local total, 791 + 700 = 1491.
        assertAmount("1491", made.get("unsettleamountbase"));
        // the AP current date lies before today: the business date is the form's own, today
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(day.format(new java.util.Date()), day.format(made.getDate("bizdate")));
        assertAmount("80.50", made.getDynamicObjectCollection("detailentry").get(1).get("e_taxlocalamt"));
        DynamicObject plan = made.getDynamicObjectCollection("planentity").get(0);
        // The plan keeps the bill-currency total 213 open, and its local amount is 213 × 7 = 1491.
        assertAmount("213", plan.get("unplanlockamt"));
        assertAmount("1491", plan.get("planpricetaxloc"));
        for (String command : new String[]{"open ap_finapbill " + id, "do submit", "do audit", "do pushpayapply"}) {
            host.execute(command);
        }
        // The pay apply pushed from the audited bill takes the plan's 213.
        assertAmount("213", BusinessDataServiceHelper.load("ap_payapply", "applyamount", null)[0].get("applyamount"));
    }
}

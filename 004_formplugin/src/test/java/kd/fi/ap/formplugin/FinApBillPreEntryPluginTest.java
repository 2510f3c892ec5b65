/*
 * Opens payable edit forms over fixtures of payment bills and checks the prepayment grid
 * (preentry). The tests cover how its rows are filled from the referenced payment bill on open,
 * dropped when the currency changes, and added from the bill picker with settle amounts. The boot
 * helper builds a host from any JSON fixture. The open helper loads one fixed fixture and opens
 * payable 1. Tests that drive the picker keep the payable's FormView before switching views, then
 * read its model after closing the picker.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;

/** The prepayments a payable refers to are shown from the payment bills when it is opened. */
class FinApBillPreEntryPluginTest {

    /**
     * The store is cleared before boot so only this fixture's rows exist.
     */
    private static HostRunner boot(String data) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(data);
        return host;
    }

    private static HostRunner open() throws Exception {
        // Payment bill 5 has two rows for settle org 1 (51 and 52) and one for org 2 (53). Payable
        // 1 is in org 1, so only 51 and 52 count: amount 80 + 20 = 100, unsettled 60 + 20 = 80.
        // Row 53's 500 is left out.
        HostRunner host = boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"},{\"id\":2,\"number\":\"O2\",\"name\":\"Org 2\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\"},{\"id\":8,\"number\":\"USD\",\"name\":\"USD\"}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"name\":\"S1\"}],"
                + "\"cas_paymentbilltype\":[{\"id\":1,\"number\":\"PRE\",\"name\":\"pre\",\"ispartpayment\":true,\"biztype\":\"202\"}],"
                + "\"cas_paybill\":[{\"id\":5,\"billno\":\"PB5\",\"org\":1,\"currency\":7,\"payeetype\":\"bd_supplier\","
                + "\"payeename\":\"Payee One\",\"description\":\"advance\",\"entry\":["
                + "{\"id\":51,\"settleorg\":1,\"e_paymenttype\":1,\"e_payableamt\":80,\"e_actamt\":80,\"e_unsettledamt\":60},"
                + "{\"id\":52,\"settleorg\":1,\"e_paymenttype\":1,\"e_payableamt\":20,\"e_actamt\":20,\"e_unsettledamt\":20},"
                + "{\"id\":53,\"settleorg\":2,\"e_paymenttype\":1,\"e_payableamt\":500,\"e_actamt\":500,\"e_unsettledamt\":500}]}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"currency\":7,\"asstacttype\":\"bd_supplier\","
                + "\"asstact\":11,\"pricetaxtotal\":100,\"preentry\":[{\"id\":31,\"y_billtype\":\"cas_paybill\",\"y_billid\":5}]}]}");
        host.execute("open ap_finapbill 1");
        return host;
    }

    @Test
    void openedBillShowsThePrepaymentRowsOfItsOrgSummedPerPaymentBill() throws Exception {
        IDataModel model = open().getView().getModel();

        assertEquals("PB5", model.getValue("y_billno", 0));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) model.getValue("y_amount", 0)));
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) model.getValue("y_unsettleamt", 0)));
        assertEquals("advance", model.getValue("y_description", 0));
        assertEquals("Payee One", model.getValue("y_asstact", 0));
        // Filling these display rows on open does not mark the model as changed.
        assertEquals(false, model.getDataChanged());
    }

    @Test
    void changingTheCurrencyDropsThePrepaymentRows() throws Exception {
        HostRunner host = open();
        // Currency 8 differs from payment bill 5's currency 7, and afterwards the grid has no
        // rows.
        host.execute("set currency 8");
        assertEquals(0, host.getView().getModel().getEntryRowCount("preentry"));
    }

    @Test
    void chosenPrepaymentsAreSettledInTurnUpToTheBillTotalLessItsPremium() throws Exception {
        // Two prepayments, PB5 of 60 and PB6 of 70. The payable totals 110 with a premium of 10,
        // and its grid starts with one empty row 31.
        HostRunner host = boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"name\":\"S1\",\"masterid\":11}],"
                + "\"cas_paymentbilltype\":[{\"id\":1,\"number\":\"PRE\",\"name\":\"pre\",\"ispartpayment\":true,\"biztype\":\"202\"}],"
                + "\"cas_paybill\":[{\"id\":5,\"billno\":\"PB5\",\"org\":1,\"currency\":7,\"entry\":[{\"id\":51,"
                + "\"settleorg\":1,\"e_paymenttype\":1,\"e_payableamt\":60,\"e_unsettledamt\":60}]},"
                + "{\"id\":6,\"billno\":\"PB6\",\"org\":1,\"currency\":7,\"entry\":[{\"id\":61,"
                + "\"settleorg\":1,\"e_paymenttype\":1,\"e_payableamt\":70,\"e_unsettledamt\":70}]}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"currency\":7,\"asstacttype\":\"bd_supplier\","
                + "\"asstact\":11,\"pricetaxtotal\":110,\"premiumamt\":10,\"unsettleamount\":110,"
                + "\"preentry\":[{\"id\":31}]}]}");
        host.execute("open ap_finapbill 1");
        FormView view = host.getView();
        // a new bill type clears the row's bill ids, which then read 0
        host.execute("set y_billtype cas_paybill 0");
        // Clicking the bill number opens the picker and "shown" moves onto it. Bills 5 and 6 are
        // picked, and "close" returns to the payable, whose view was kept above.
        host.execute("click y_billno");
        host.execute("shown");
        host.execute("select 5,6");
        host.execute("close");

        IDataModel model = view.getModel();
        // The emptied row 0 stays, and each picked bill adds a row after it, PB5 first.
        assertEquals(3, model.getEntryRowCount("preentry"));
        assertEquals("PB5", model.getValue("y_billno", 1));
        // 110 - 10 premium = 100: 60 from the first prepayment, the remaining 40 from the second (of its 70)
        assertEquals(0, new BigDecimal("60").compareTo((BigDecimal) model.getValue("y_settleamt", 1)));
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) model.getValue("y_settleamt", 2)));
    }

    @Test
    void aRowGivenAnotherBillTypeDropsItsOldSettleAmountAndTakesATypedOne() throws Exception {
        // The existing row points to cas_paybill 201, which is not in the fixture, with 350
        // settled. The paid bill 301 has 240 unsettled.
        HostRunner host = boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"name\":\"S1\",\"masterid\":11}],"
                + "\"cas_paymentbilltype\":[{\"id\":1,\"number\":\"PRE\",\"name\":\"pre\",\"ispartpayment\":true,\"biztype\":\"202\"}],"
                + "\"ap_paidbill\":[{\"id\":301,\"billno\":\"PD-301\",\"org\":1,\"currency\":7,\"payeetype\":\"bd_supplier\","
                + "\"payee\":11,\"paymenttype\":1,\"actpayamt\":240,\"billstatus\":\"C\",\"entry\":[{\"id\":3011,"
                + "\"e_actamt\":240,\"e_unsettledamt\":240}]}],"
                + "\"ap_finapbill\":[{\"id\":213,\"billno\":\"AP-213\",\"org\":1,\"currency\":7,\"asstacttype\":\"bd_supplier\","
                + "\"asstact\":11,\"pricetaxtotal\":400,\"preentry\":[{\"id\":31,\"y_billtype\":\"cas_paybill\","
                + "\"y_billid\":201,\"y_actamt\":350,\"y_unsettleamt\":350,\"y_settleamt\":350}]}]}");
        host.execute("open ap_finapbill 213");
        FormView view = host.getView();
        host.execute("set y_billtype ap_paidbill 0");
        host.execute("click y_billno");
        host.execute("shown");
        host.execute("select 301");
        host.execute("close");
        // the emptied row keeps none of PAY-201's 350, so PD-301 is settled in full
        IDataModel model = view.getModel();
        assertEquals(0, new BigDecimal("240").compareTo((BigDecimal) model.getValue("y_settleamt", 1)));
        // a settle amount typed into the emptied row is checked against its cleared (zero) amount
        host.execute("set y_settleamt 10 0");
        // Row 0 keeps the typed 10 as entered.
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) model.getValue("y_settleamt", 0)));
    }
}

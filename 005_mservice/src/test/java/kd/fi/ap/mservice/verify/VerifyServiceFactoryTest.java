package kd.fi.ap.mservice.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J62: verify records are undone by the verify service of their relation, found through VerifyServiceFactory. */
class VerifyServiceFactoryTest {

    @Test
    void undoesTheVerificationOfAPayableWithItsPurchaseReceipt() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"detailentry\":[{\"id\":11,\"verifyquantity\":5,"
                + "\"unverifyquantity\":0,\"verifyamount\":50,\"e_unverifyamount\":0}]}],"
                + "\"im_purinbill\":[{\"id\":2,\"billno\":\"IN1\",\"billentry\":[{\"id\":21,\"verifyquantity\":5,"
                + "\"unverifyquantity\":1,\"verifyamount\":50,\"e_unverifyamount\":10}]}],"
                + "\"ap_verifyrecord\":[{\"id\":30,\"verifyrelation\":\"appurin\",\"billtype\":\"ap_finapbill\",\"billid\":1,"
                + "\"billentryid\":11,\"entry\":[{\"e_billtype\":\"im_purinbill\",\"e_billid\":2,\"e_billentryid\":21,"
                + "\"e_verifyqty\":5,\"e_verifyamount\":50}]}]}");

        new ApPurAutoVerifyService().unAutoVerify(new Object[]{1L}, false);

        DynamicObject ap = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill").getDynamicObjectCollection("detailentry").get(0);
        assertEquals(0, BigDecimal.ZERO.compareTo(ap.getBigDecimal("verifyquantity")));
        assertEquals(0, new BigDecimal("50").compareTo(ap.getBigDecimal("e_unverifyamount")));
        DynamicObject in = BusinessDataServiceHelper.loadSingle(2L, "im_purinbill").getDynamicObjectCollection("billentry").get(0);
        assertEquals(0, new BigDecimal("6").compareTo(in.getBigDecimal("unverifyquantity")));
        assertEquals(0, new BigDecimal("60").compareTo(in.getBigDecimal("e_unverifyamount")));
        assertEquals(0, MemoryStore.all("ap_verifyrecord").size());
        assertThrows(RuntimeException.class, () -> VerifyServiceFactory.getService("nosuch"));
    }
}

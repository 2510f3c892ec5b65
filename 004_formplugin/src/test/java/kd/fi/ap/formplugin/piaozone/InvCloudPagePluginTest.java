/*
 * The invoice cloud authorisation page is opened with two client configurations. The test checks
 * that its embedded address uses the expected client's key and tax number. The sign and state
 * values are each the MD5 of the client id, client secret and timestamp, written as 32 lowercase
 * hex digits.
 */
package kd.fi.ap.formplugin.piaozone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.host.HostRunner;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The invoice cloud authorisation page gets the signed address of the configured client. */
class InvCloudPagePluginTest {

    @Test
    void authorisationPageIsSignedWithTheClientOfTheTaxNumber() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Of the two config rows, only the second one's client id and tax number are expected in
        // the address.
        host.loadData("{\"er_invoicecloudcfg\":[{\"id\":61,\"taxregnum\":\"OTHER\",\"clientid\":\"K0\",\"clientsecret\":\"S0\"},"
                + "{\"id\":62,\"taxregnum\":\"000000000000000000\",\"clientid\":\"K1\",\"clientsecret\":\"S1\"}]}");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("InvCloudPagePlugin");
        FormView view = FormViews.open(parameter, null);
        // The address is embedded in the HTML content of the htmlap control.
        String html = ((Html) view.getControl("htmlap")).getConent();
        assertTrue(html.contains("appKey=K1&taxNo=000000000000000000&timestamp="), html);
        // The captures are the timestamp digits, then sign and state as lowercase hex.
        Matcher m = Pattern.compile("timestamp=(\\d+)&sign=([0-9a-f]+)&state=([0-9a-f]+)").matcher(html);
        assertTrue(m.find(), html);
        // The expected signature is recomputed from the timestamp the page itself used, as UTF-8
        // bytes of client id + client secret + timestamp.
        byte[] digest = MessageDigest.getInstance("MD5").digest(("K1" + "S1" + m.group(1)).getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, …) reads the digest as a positive number, and %032x restores any leading
        // zeros, so the result is always 32 hex digits.
        String sign = String.format("%032x", new BigInteger(1, digest));
        assertEquals(sign, m.group(2));
        // state carries the same value as sign.
        assertEquals(sign, m.group(3));
    }
}

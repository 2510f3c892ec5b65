/*
 * Runs InvoiceMatchGrayLicenseUpgradePlugin on a freshly booted host and checks its printed
 * output.
 */
package kd.fi.ap.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;

/** The licence service refuses both gray-control files; the step still ends and reports both refusals. */
class InvoiceMatchGrayLicenseUpgradePluginTest {

    @Test
    void reportsBothRefusedLicenceFiles() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Host output goes to an in-memory buffer in UTF-8 so it can be read back as text and
        // searched.
        HostRunner host = new HostRunner(new PrintStream(buf, true, "UTF-8"));
        MemoryStore.clear();
        host.boot();

        host.execute("upgrade InvoiceMatchGrayLicenseUpgradePlugin");

        String out = buf.toString("UTF-8");
        // The step reports success even though each result below is false; the output is passed as
        // the failure message.
        assertTrue(out.contains("success=true"), out);
        assertTrue(out.contains("imgray result:false"), out);
        assertTrue(out.contains("licenseGrayControl_constellation_PRO_IM.config"), out);
        assertTrue(out.contains("dcmgray result:false"), out);
        assertTrue(out.contains("licenseGrayControl_constellation_dcm.config"), out);
    }
}

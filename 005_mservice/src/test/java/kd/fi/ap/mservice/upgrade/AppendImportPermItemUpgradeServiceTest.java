package kd.fi.ap.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Import grants move to the new import item on the bills only; export grants move to the new export item on
 * the bills and the reports.
 */
class AppendImportPermItemUpgradeServiceTest {

    private static final String OLD_IMPORT = "47156aff000000ac";
    private static final String NEW_IMPORT = "477691d3b9c3f9d8";
    private static final String OLD_EXPORT = "47150e89000000ac";
    private static final String NEW_EXPORT = "4718c12c4c8713e8";

    @Test
    void movesImportAndExportGrants() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"perm_userperm\":["
                + "{\"holder\":\"u1\",\"entitynum\":\"ap_finapbill\",\"permitem\":\"" + OLD_IMPORT + "\"},"
                + "{\"holder\":\"u1\",\"entitynum\":\"ap_finapbill\",\"permitem\":\"" + OLD_EXPORT + "\"},"
                + "{\"holder\":\"u2\",\"entitynum\":\"ap_acctagerpt\",\"permitem\":\"" + OLD_EXPORT + "\"},"
                + "{\"holder\":\"u2\",\"entitynum\":\"ap_verifyrecord\",\"permitem\":\"" + OLD_IMPORT + "\"}]}");

        host.execute("upgrade AppendImportPermItemUpgradeService");

        assertTrue(PermissionServiceHelper.hasPerm("u1", "ap_finapbill", NEW_IMPORT));
        assertTrue(PermissionServiceHelper.hasPerm("u1", "ap_finapbill", NEW_EXPORT));
        assertTrue(PermissionServiceHelper.hasPerm("u2", "ap_acctagerpt", NEW_EXPORT));
        // the verify record is an export-only entity: its import grant is not moved
        assertFalse(PermissionServiceHelper.hasPerm("u2", "ap_verifyrecord", NEW_IMPORT));
    }
}

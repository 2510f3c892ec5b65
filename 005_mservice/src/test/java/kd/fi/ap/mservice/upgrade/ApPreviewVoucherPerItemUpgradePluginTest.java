/*
 * Seeds two user permission grants of the same item on different entities, runs
 * ApPreviewVoucherPerItemUpgradePlugin, and checks which holder gains the preview item.
 */
package kd.fi.ap.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Holders of the per-item create permission on the liquidation get the per-item preview permission too. */
class ApPreviewVoucherPerItemUpgradePluginTest {

    @Test
    void grantsPreviewPerItemToHoldersOfCreatePerItem() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // u1 holds the item on the liquidation; u2 holds the same item on the payable.
        host.loadData("{\"perm_userperm\":["
                + "{\"holder\":\"u1\",\"entitynum\":\"ap_liquidation\",\"permitem\":\"/LRTO/JV2TYZ\"},"
                + "{\"holder\":\"u2\",\"entitynum\":\"ap_finapbill\",\"permitem\":\"/LRTO/JV2TYZ\"}]}");

        host.execute("upgrade ApPreviewVoucherPerItemUpgradePlugin");

        assertTrue(PermissionServiceHelper.hasPerm("u1", "ap_liquidation", "2LZ9GWKAIUXE"));
        // Only grants on the liquidation count, so u2 gains nothing.
        assertFalse(PermissionServiceHelper.hasPerm("u2", "ap_finapbill", "2LZ9GWKAIUXE"));
    }
}

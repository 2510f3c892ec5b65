/*
 * Fills cache region paysecurity, key fincache, with a JSON array of two bills, then opens the
 * cache form and selects that region and key. A query shows the cached content. The clear button
 * removes the bill named in clearkey, or the whole key when clearkey is empty. cachedIds reads the
 * cache directly, so the tests can check what really left it and not only what the form shows. The
 * second test holds the key's distributed lock elsewhere to show that a clear then removes
 * nothing.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/**
 * The cache view shows the payment security cache of a key (filled by the data file) and clears one bill or all
 * shown bills from it.
 */
class RedisCachePluginTest {

    /**
     * These 19-digit ids fit in a long. They are written into the JSON unquoted, and cachedIds
     * turns them back into strings with String.valueOf, so they compare by their digits.
     */
    private static final String A = "1500000000000000001";
    private static final String B = "1500000000000000002";

    private static HostRunner openWithCache() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"appcache\":{\"paysecurity\":{\"fincache\":"
                + "[{\"coreBillId\":" + A + ",\"amount\":100},{\"coreBillId\":" + B + ",\"amount\":50}]}}}");
        host.execute("open RedisCachePlugin");
        host.execute("set biz paysecurity");
        host.execute("set cachekey fincache");
        return host;
    }

    /**
     * Returns an empty list when the key is gone, which is what a full clear leaves. Otherwise it
     * returns the ids in cache order.
     */
    private static List<Object> cachedIds() {
        String value = AppCache.get("paysecurity").get("fincache", String.class);
        List<Object> ids = new ArrayList<Object>();
        if (value != null) {
            for (Object o : JSON.parseArray(value)) {
                ids.add(String.valueOf(((Map<?, ?>) o).get("coreBillId")));
            }
        }
        return ids;
    }

    @Test
    void queriesThenClearsOneBillThenAll() throws Exception {
        HostRunner host = openWithCache();
        FormView view = host.getView();
        List<String> keys = new ArrayList<String>();
        for (ComboItem item : ((ComboEdit) view.getControl("cachekey")).getComboItems()) {
            keys.add(item.getValue());
        }
        // The key combo offers exactly these three keys, in this order.
        assertEquals("[fincache, buscache, applycache]", keys.toString());

        // Clearing before any query gives a message that starts with "error: ".
        host.execute("click clear");
        assertTrue(view.getMessages().get(0).startsWith("error: "), view.getMessages().toString());

        host.execute("click query");
        assertTrue(String.valueOf(view.getModel().getValue("content")).contains(B));
        // Only B is named, so only B leaves the cache. A stays, and the shown content is refreshed
        // without B.
        host.execute("set clearkey " + B);
        host.execute("click clear");
        assertEquals("[" + A + "]", cachedIds().toString());
        assertTrue(!String.valueOf(view.getModel().getValue("content")).contains(B));

        // An empty clearkey clears every bill shown. The cache entry itself is removed and the
        // content field becomes null.
        host.execute("set clearkey null");
        host.execute("click clear");
        assertNull(AppCache.get("paysecurity").get("fincache", String.class));
        assertNull(view.getModel().getValue("content"));
    }

    @Test
    void nothingIsClearedWhileAnotherHoldsTheKeyLock() throws Exception {
        HostRunner host = openWithCache();
        host.execute("click query");
        host.execute("set clearkey " + A);
        // The lock name is the cache key, then the account id, then "_lock", which is the lock the
        // form's clear must take. It is released in finally so a failing click cannot leave it
        // held for other tests.
        DLock other = DLock.create("fincache" + RequestContext.get().getAccountId() + "_lock");
        assertTrue(other.tryLock());
        try {
            host.execute("click clear");
        } finally {
            other.unlock();
        }
        // Both ids are still cached in their first order, so the clear did nothing while the lock
        // was held.
        assertEquals("[" + A + ", " + B + "]", cachedIds().toString());
    }
}

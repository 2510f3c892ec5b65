package kd.fi.ap.business.invoicematch.helper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;

import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.fi.ap.vo.MatchBillChain;

/**
 * 匹配链工具: reads the match chain of the match form from its page cache. The chain (a
 * Serializable MatchBillChain whose nodes link to each other) is kept under the key
 * "matchbillchain" as the Base64 text of its Java serialization.
 */
public class MatchBillChainHelper {

    public static final String CACHE_KEY = "matchbillchain";

    /**
     * The cached chain, or an empty chain when the page holds none.
     */
    public static MatchBillChain getChainData(IPageCache pageCache) {
        String data = pageCache.get(CACHE_KEY);
        if (data == null || data.isEmpty()) {
            return new MatchBillChain();
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            return (MatchBillChain) in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            throw new KDBizException("match bill chain: " + e.getMessage());
        }
    }
}

// Stand-in for the host platform (kd.bos): convert metadata: an entity's link set and the registered
// convert rules.
package kd.bos.servicehelper.botp;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.botp.ConvertRuleElement;

public class ConvertMetaServiceHelper {

    public static LinkSetElement loadLinkSet(String entityNumber) {
        return EntityMetadataCache.getLinkSet(entityNumber);
    }

    public static ConvertRuleElement loadRule(String sourceEntityNumber, String targetEntityNumber) {
        return ConvertRuleElement.load(sourceEntityNumber, targetEntityNumber);
    }
}

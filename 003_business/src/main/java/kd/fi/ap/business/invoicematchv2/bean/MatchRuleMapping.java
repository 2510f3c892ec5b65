/*
 * Turns the match-condition rows of one match object in a match scheme into rules. Each rule links
 * an invoice field to a bill field, with a comparison and a null-match flag. build returns a
 * holder whose two maps index the same rule objects by invoice key and by match-object key, so a
 * lookup from either side reaches the same instance. The holder's own four rule fields stay unset,
 * and the per-row rules have null maps.
 */
package kd.fi.ap.business.invoicematchv2.bean;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 *  匹配规则映射
 */
public class MatchRuleMapping{
    /*
    * 字段映射 参考：s_invoicekey s_matchobjectkey s_comparison s_isnullmatch
    * */
    private String invoiceKey;

    private String matchObjectKey;

    private String comparison;

    private boolean isNullMatch;

    private Map<String, MatchRuleMapping> invoiceToMapping;

    private Map<String, MatchRuleMapping> matchObjectToMapping;

    /**
     * Scans matchobject_e for the first row whose e_matchobject number equals matchObjectEntity;
     * if no row matches, both maps come back empty. matchObjectEntity must not be null, because
     * equals is called on it.
     */
    public static MatchRuleMapping build(DynamicObject matchScheme, String matchObjectEntity) {
        MatchRuleMapping mapping = new MatchRuleMapping();
        Map<String, MatchRuleMapping> invoiceToMapping = new HashMap<>(8);
        Map<String, MatchRuleMapping> matchObjectToMapping = new HashMap<>(8);
        DynamicObjectCollection matchObjectEntry = matchScheme.getDynamicObjectCollection("matchobject_e");
        for (DynamicObject matchObject : matchObjectEntry) {
            if (!matchObjectEntity.equals(matchObject.getDynamicObject("e_matchobject").getString("number"))) {
                continue;
            }
            DynamicObjectCollection matchConditions = matchObject.getDynamicObjectCollection("matchconditon_s");
            for (DynamicObject matchCondition : matchConditions) {
                String invField = matchCondition.getString("s_invoicekey");
                String tarField = matchCondition.getString("s_matchobjectkey");
                String comparison = matchCondition.getString("s_comparison");
                boolean isNullMatch = matchCondition.getBoolean("s_isnullmatch");
                MatchRuleMapping ruleMapping = new MatchRuleMapping(invField,tarField,comparison,isNullMatch);
                // A repeated key in later rows overwrites the earlier rule in that map only. For
                // example, two rows sharing s_invoicekey "org" but with different bill fields
                // leave one entry in invoiceToMapping and two in matchObjectToMapping.
                invoiceToMapping.put(invField,ruleMapping);
                matchObjectToMapping.put(tarField,ruleMapping);
            }
            // Only the first matching match-object row is read; any later row for the same entity
            // is ignored.
            break;
        }
        mapping.setInvoiceToMapping(invoiceToMapping);
        mapping.setMatchObjectToMapping(matchObjectToMapping);
        return mapping;
    }

    public MatchRuleMapping() {

    }

    /**
     * Builds a single-row rule; its two map fields stay null, since only the holder returned by
     * build fills them.
     */
    public MatchRuleMapping(final String invoiceKey, final String matchObjectKey, final String comparison, final boolean isNullMatch) {
        this.invoiceKey = invoiceKey;
        this.matchObjectKey = matchObjectKey;
        this.comparison = comparison;
        this.isNullMatch = isNullMatch;
    }

    //region getter/setter

    public Map<String, MatchRuleMapping> getInvoiceToMapping() {
        return invoiceToMapping;
    }

    public void setInvoiceToMapping(Map<String, MatchRuleMapping> invoiceToMapping) {
        this.invoiceToMapping = invoiceToMapping;
    }

    public Map<String, MatchRuleMapping> getMatchObjectToMapping() {
        return matchObjectToMapping;
    }

    public void setMatchObjectToMapping(Map<String, MatchRuleMapping> matchObjectToMapping) {
        this.matchObjectToMapping = matchObjectToMapping;
    }

    public String getInvoiceKey() {
        return invoiceKey;
    }

    public void setInvoiceKey(String invoiceKey) {
        this.invoiceKey = invoiceKey;
    }

    public String getMatchObjectKey() {
        return matchObjectKey;
    }

    public void setMatchObjectKey(String matchObjectKey) {
        this.matchObjectKey = matchObjectKey;
    }

    public String getComparison() {
        return comparison;
    }

    public void setComparison(String comparison) {
        this.comparison = comparison;
    }

    public boolean isNullMatch() {
        return isNullMatch;
    }

    public void setNullMatch(boolean nullMatch) {
        isNullMatch = nullMatch;
    }

    //endregion
}

// Stand-in for the host platform (kd.bos): a convert (push) rule from a source to a target entity, read
// from registration.properties: convertrule.<src>.<tgt>.id, .entry=<srcEntry>:<tgtEntry>,
// .field.<targetField>=<sourceField> (an entry field is written <entry>.<field>). A second rule of the same pair
// is keyed by its id: convertrule.<src>.<tgt>.<ruleId>.entry / .field.* (a push given that rule id uses it).
// .entries=<srcEntry>:<tgtEntry>,... names further entries whose rows go with each bill pushed, all of them
// (:<tgtEntry>: one row made from the source bill's header). .condition=<expression> (as QFilter.of reads it) is the
// rule's condition on the source bills, .entrycondition=<expression> (over the fields of the rule's source entry) the
// condition on their rows; .writeback.<sourceField>=[-]<tgtEntry>.<field> its write-back onto the source;
// .group=<field>,... its bill group: the source bills that agree on these header fields make one target bill.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.framework.Registration;

public class ConvertRuleElement {

    private final String id;
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final LinkEntityPolicy linkEntityPolicy;
    private final Map<String, String> fieldMap;
    private String[] otherEntries = new String[0];
    private String condition;
    private String entryCondition;
    private String[] group = new String[0];
    private final Map<String, String> writeBack = new LinkedHashMap<>();

    public ConvertRuleElement(String id, String sourceEntityNumber, String targetEntityNumber,
            LinkEntityPolicy linkEntityPolicy, Map<String, String> fieldMap) {
        this.id = id;
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.linkEntityPolicy = linkEntityPolicy;
        this.fieldMap = fieldMap;
    }

    /** The registered rule from source to target. */
    public static ConvertRuleElement load(String sourceEntityNumber, String targetEntityNumber) {
        return load(sourceEntityNumber, targetEntityNumber, null);
    }

    /** The rule of that id when one is registered under it, else the pair's rule. */
    public static ConvertRuleElement load(String sourceEntityNumber, String targetEntityNumber, String ruleId) {
        String prefix = "convertrule." + sourceEntityNumber + "." + targetEntityNumber + ".";
        if (hasOwnRule(sourceEntityNumber, targetEntityNumber, ruleId)) {
            prefix = prefix + ruleId + ".";
        }
        String entry = Registration.get(prefix + "entry");
        String sourceEntry = "";
        String targetEntry = "";
        if (entry != null && !entry.trim().isEmpty()) {
            String[] parts = entry.split(":");
            sourceEntry = parts[0].trim();
            targetEntry = parts.length > 1 ? parts[1].trim() : sourceEntry;
        }
        Map<String, String> fieldMap = new LinkedHashMap<>();
        for (String key : Registration.keys(prefix + "field.")) {
            fieldMap.put(key.substring((prefix + "field.").length()), Registration.get(key));
        }
        String id = hasOwnRule(sourceEntityNumber, targetEntityNumber, ruleId) ? ruleId : Registration.get(prefix + "id");
        ConvertRuleElement rule = new ConvertRuleElement(id == null ? sourceEntityNumber + "-" + targetEntityNumber : id,
                sourceEntityNumber, targetEntityNumber, new LinkEntityPolicy(sourceEntry, targetEntry), fieldMap);
        String others = Registration.get(prefix + "entries");
        if (others != null && !others.trim().isEmpty()) {
            rule.otherEntries = others.trim().split("\\s*,\\s*");
        }
        rule.condition = Registration.get(prefix + "condition");
        rule.entryCondition = Registration.get(prefix + "entrycondition");
        if (Registration.get(prefix + "group") != null) {
            rule.group = Registration.get(prefix + "group").trim().split("\\s*,\\s*");
        }
        for (String key : Registration.keys(prefix + "writeback.")) {
            rule.writeBack.put(key.substring((prefix + "writeback.").length()), Registration.get(key));
        }
        return rule;
    }

    /** Whether a rule of the pair is registered under that id (convertrule.<src>.<tgt>.<ruleId>.*). */
    public static boolean hasOwnRule(String sourceEntityNumber, String targetEntityNumber, String ruleId) {
        return ruleId != null && !ruleId.isEmpty()
                && !Registration.keys("convertrule." + sourceEntityNumber + "." + targetEntityNumber + "." + ruleId + ".").isEmpty();
    }

    public String getId() {
        return id;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public LinkEntityPolicy getLinkEntityPolicy() {
        return linkEntityPolicy;
    }

    /** Further entries (srcEntry:tgtEntry) whose rows go with each bill pushed. */
    public String[] getOtherEntries() {
        return otherEntries;
    }

    /** The condition a source bill must meet to be pushed (an expression over its fields); null: every bill. */
    public String getCondition() {
        return condition;
    }

    /** The condition a row of the rule's source entry must meet to be pushed; null: every row. */
    public String getEntryCondition() {
        return entryCondition;
    }

    /** The target bill a source bill goes into: its id, or with a bill group the values of the group fields. */
    public Object groupKey(DynamicObject sourceBill) {
        if (group.length == 0) {
            return sourceBill.getPkValue();
        }
        List<Object> key = new ArrayList<>();
        for (String field : group) {
            Object value = sourceBill.get(field);
            key.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return key;
    }

    /** Source field to [-]target entry field: what saving a pushed target adds to the source rows it was pushed from. */
    public Map<String, String> getWriteBack() {
        return writeBack;
    }

    /** Target field to source field, as the rule maps them explicitly. */
    public Map<String, String> getFieldMap() {
        return fieldMap;
    }
}

// Stand-in for the host platform (kd.bos): runs a push (convert) from source bills to new target bills as
// the host does: the convert plug-ins registered for the pair (registration.properties,
// convert.<src>.<tgt>) are called in the host's order; fields of the same name, and those the rule maps
// (convertrule.<src>.<tgt>.*; a value in quotes is a fixed value, -field the negated value, a-b the difference, a*b a by the
// source bill's rate b (its quotation "1" divides), to two decimals, an entry field mapped
// to a header field the sum over the rows pushed, or the first row's value of a field other than a number), are
// copied; one target bill is built per source bill, or per group of source bills agreeing on the rule's .group
// fields (an entry of the rule's .entries with no source entry gets one row from the source's header);
// on save the links are recorded (BFTrackerServiceHelper) and the rule's write-back done (undone on the target's delete;
// a target's save operation records the links its rows' <entry>_lk rows name, and writes back the difference). The rule's
// condition leaves out the selected bills it does not hold for, each named in the result's message; its entry
// condition leaves out the rows of the rule's source entry it does not hold for (a bill whose chosen rows it and the plug-ins' row
// filters leave with none is named too). A push given the
// id of a rule registered under its id (convertrule.<src>.<tgt>.<ruleId>.*) uses that rule, and its own plug-ins
// (convert.<src>.<tgt>.<ruleId>) run too.
package kd.bos.servicehelper.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.WriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.framework.Registration;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConvertServiceHelper {

    /** The key under which each target carries its source rows. */
    public static final String CONVERT_SOURCE = "ConvertSource";

    private static final Set<String> NOT_COPIED = new HashSet<>();

    static {
        NOT_COPIED.add("id");
        NOT_COPIED.add("seq");
        NOT_COPIED.add("billno");
        NOT_COPIED.add("billstatus");
    }

    /** Builds the target bills; nothing is saved. */
    public static ConvertOperationResult push(PushArgs args) {
        return new Push(args).run();
    }

    /** Builds the target bills, saves them with the target's save operation and records the links. */
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        Push push = new Push(args);
        ConvertOperationResult result = push.run();
        // the bills a rule's condition refused leave the others to be saved
        if (result.getTargetDataEntities().isEmpty()) {
            return result;
        }
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", args.getTargetEntityNumber(),
                result.getTargetDataEntities().toArray(new DynamicObject[0]), OperateOption.create());
        result.setSaveResult(saveResult);
        Set<Object> saved = new HashSet<>(saveResult.getSuccessPkIds());
        Set<Object> linked = new HashSet<>();
        for (Object[] link : push.links) {
            DynamicObject target = (DynamicObject) link[2];
            DynamicObject targetRow = (DynamicObject) link[3];
            // the save operation has recorded the links that the rows' link sub-entries name (saveLinks)
            if (!saved.contains(target.getPkValue()) || targetRow != null && namesSources(
                    targetRow.getDynamicObjectType(), push.rule.getLinkEntityPolicy().getTargetEntryKey())) {
                continue;
            }
            linked.add(target.getPkValue());
            BFTrackerServiceHelper.saveLink(
                    new BFRowId(args.getSourceEntityNumber(), (Long) link[0], (Long) link[1]),
                    new BFRowId(args.getTargetEntityNumber(), toLong(target.getPkValue()),
                            targetRow == null ? 0L : toLong(targetRow.getPkValue())));
        }
        writeBack(args.getTargetEntityNumber(), linked.toArray(), false);
        result.setSuccess(result.isSuccess() && saveResult.isSuccess());
        if (!saveResult.isSuccess()) {
            result.setMessage(saveResult.toString());
        }
        return result;
    }

    /**
     * The write-back of the rules the targets were pushed by (convertrule.<src>.<tgt>.writeback.<srcField>=
     * [-]<tgtEntry>.<field>[*<rate field of the source>]), through their push links: a source row's entry field takes
     * the linked target row's value (by the source bill's rate and quotation, if given), a header field of the source
     * the sum over its linked rows; undo (the target's delete) takes it back. The write-back plug-ins of the source
     * entity (writeback.<src>) are told of each change (within a save, of the net change at endNet).
     */
    public static void writeBack(String targetEntity, Object[] targetIds, boolean undo) {
        Long[] ids = new Long[targetIds.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = toLong(targetIds[i]);
        }
        Map<Long, DynamicObject> targets = new HashMap<>();
        Map<String, DynamicObject> sources = new LinkedHashMap<>();
        for (List<BFRow> rows : BFTrackerServiceHelper.findDirtSourceBills(targetEntity, ids).values()) {
            for (BFRow link : rows) {
                String sourceEntity = link.getSId().getEntityNumber();
                Map<String, String> fields = ConvertRuleElement.load(sourceEntity, targetEntity).getWriteBack();
                if (fields.isEmpty()) {
                    continue;
                }
                DynamicObject target = targets.computeIfAbsent(link.getId().getBillId(),
                        id -> BusinessDataServiceHelper.loadSingle(id, targetEntity));
                DynamicObject source = sources.computeIfAbsent(sourceEntity + ":" + link.getSId().getBillId(),
                        k -> BusinessDataServiceHelper.loadSingle(link.getSId().getBillId(), sourceEntity));
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    String from = field.getValue();
                    boolean negate = from.startsWith("-") != undo;
                    from = from.startsWith("-") ? from.substring(1) : from;
                    String rate = from.indexOf('*') > 0 ? from.substring(from.indexOf('*') + 1) : null;
                    from = rate == null ? from : from.substring(0, from.indexOf('*'));
                    DynamicObject targetRow = row(target, from, link.getId().getEntryId());
                    DynamicObject sourceRow = source == null || field.getKey().indexOf('.') < 0 ? source
                            : row(source, field.getKey(), link.getSId().getEntryId());
                    if (targetRow == null || sourceRow == null) {
                        continue;
                    }
                    String to = field.getKey().substring(field.getKey().indexOf('.') + 1);
                    BigDecimal value = Values.toBigDecimal(targetRow.get(from.substring(from.indexOf('.') + 1)));
                    value = rate == null ? value : Push.local(value, source.get(rate), source.get("quotation"));
                    BigDecimal change = negate ? value.negate() : value;
                    sourceRow.set(to, Values.toBigDecimal(sourceRow.get(to)).add(change));
                    if (netChanges == null) {
                        tell(sourceEntity, source, sourceRow, to, change);
                    } else if (!Registration.getClasses("writeback." + sourceEntity).isEmpty()) {
                        netChanges.merge(sourceEntity + ":" + source.getPkValue() + ":" + field.getKey() + ":" + sourceRow.getPkValue(),
                                new Object[]{sourceEntity, source.getPkValue(), field.getKey(), link.getSId().getEntryId(), change},
                                (a, b) -> new Object[]{a[0], a[1], a[2], a[3], ((BigDecimal) a[4]).add((BigDecimal) b[4])});
                    }
                }
            }
        }
        if (!sources.isEmpty()) {
            SaveServiceHelper.save(sources.values().toArray(new DynamicObject[0]));
        }
    }

    /** While a save operation takes back and writes back again: {entity, bill id, field, row id, change} per source field. */
    private static Map<String, Object[]> netChanges;

    /** Starts a save's write-back: its plug-ins are told of the net changes only, at endNet (a bill saved unchanged changes nothing). */
    public static void beginNet() {
        netChanges = new LinkedHashMap<>();
    }

    public static void endNet() {
        Map<String, Object[]> changes = netChanges;
        netChanges = null;
        Map<String, DynamicObject> sources = new LinkedHashMap<>();
        for (Object[] c : changes.values()) {
            DynamicObject source = sources.computeIfAbsent(c[0] + ":" + c[1], k -> BusinessDataServiceHelper.loadSingle(c[1], (String) c[0]));
            String field = (String) c[2];
            DynamicObject row = source == null || field.indexOf('.') < 0 ? source : row(source, field, (Long) c[3]);
            if (row != null && ((BigDecimal) c[4]).signum() != 0) {
                tell((String) c[0], source, row, field.substring(field.indexOf('.') + 1), (BigDecimal) c[4]);
            }
        }
        sources.values().removeIf(java.util.Objects::isNull);
        if (!sources.isEmpty()) {
            SaveServiceHelper.save(sources.values().toArray(new DynamicObject[0]));
        }
    }

    /** Tells the write-back plug-ins of the source entity (writeback.<src>) of a change. */
    private static void tell(String entity, DynamicObject bill, DynamicObject row, String field, BigDecimal change) {
        for (WriteBackPlugIn plugIn : Registration.newInstances("writeback." + entity, WriteBackPlugIn.class)) {
            plugIn.afterWriteBack(bill, row, field, change);
        }
    }

    /**
     * The host's save operation of pushed bills, after they are stored: the links of the rows of an entry whose link
     * sub-entry names the source (<entry>_lk_stableid declared) are those of its <entry>_lk rows, and the rules'
     * write-back is done through the bills' links. The operation has first taken back what the stored bills wrote back
     * (writeBack with undo), so a bill saved again writes back the difference.
     */
    public static void saveLinks(String entity, DynamicObject[] bills) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // a bill deleted since it was loaded is not stored again (SaveServiceHelper)
            if (kd.bos.orm.MemoryStore.isDeleted(bill.getDataEntityType().getName(), bill.getPkValue())) {
                continue;
            }
            ids.add(bill.getPkValue());
            DynamicObjectType type = bill.getDynamicObjectType();
            boolean rowLinks = false;
            for (IDataEntityProperty entry : type.getProperties()) {
                String lk = entry.getName() + "_lk";
                if (!type.isEntry(entry.getName()) || !namesSources(type.entryType(entry.getName()), entry.getName())) {
                    continue;
                }
                if (!rowLinks) {
                    rowLinks = true;
                    BFTrackerServiceHelper.deleteLinks(entity, bill.getPkValue(), true);
                }
                for (DynamicObject row : bill.getDynamicObjectCollection(entry.getName())) {
                    for (DynamicObject lkRow : row.getDynamicObjectCollection(lk)) {
                        BFTrackerServiceHelper.saveLink(new BFRowId(lkRow.getString(lk + "_stableid"),
                                        lkRow.getLong(lk + "_sbillid"), lkRow.getLong(lk + "_sid")),
                                new BFRowId(entity, toLong(bill.getPkValue()), toLong(row.getPkValue())));
                    }
                }
            }
        }
        writeBack(entity, ids.toArray(), false);
    }

    /** Whether the rows of the entry (of that row type) name their source in their link sub-entry. */
    private static boolean namesSources(DynamicObjectType rowType, String entry) {
        return rowType.isEntry(entry + "_lk")
                && rowType.entryType(entry + "_lk").getProperties().get(entry + "_lk_stableid") != null;
    }

    /** The row of the bill's entry named by <entry>.<field> whose id is given. */
    private static DynamicObject row(DynamicObject bill, String entryField, long rowId) {
        for (DynamicObject row : bill.getDynamicObjectCollection(entryField.substring(0, entryField.indexOf('.')))) {
            if (toLong(row.getPkValue()) == rowId) {
                return row;
            }
        }
        return null;
    }

    private static long toLong(Object value) {
        return value == null ? 0L : Long.parseLong(String.valueOf(value));
    }

    private static BillEntityType billType(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return type instanceof BillEntityType ? (BillEntityType) type : new BillEntityType(entityNumber);
    }

    private static final class Push {

        private final PushArgs args;
        private final String source;
        private final String target;
        private final ConvertRuleElement rule;
        private final MainEntityType sourceType;
        private final MainEntityType targetType;
        /** The source bill whose rows are being copied. */
        private DynamicObject currentSourceBill;
        /** The queried source rows of that bill that are pushed. */
        private List<DynamicObject> currentSourceRows;
        /** source bill id, source entry id, target bill, target entry row (null for a header link). */
        private final List<Object[]> links = new ArrayList<>();

        Push(PushArgs args) {
            this.args = args;
            this.source = args.getSourceEntityNumber();
            this.target = args.getTargetEntityNumber();
            this.rule = ConvertRuleElement.load(source, target, args.getRuleId());
            this.sourceType = EntityMetadataCache.getDataEntityType(source);
            this.targetType = EntityMetadataCache.getDataEntityType(target);
        }

        ConvertOperationResult run() {
            ConvertOperationResult result = new ConvertOperationResult();
            List<AbstractConvertPlugIn> plugIns = Registration.newInstances("convert." + source + "." + target,
                    AbstractConvertPlugIn.class);
            // the plug-ins of a rule registered under its own id
            if (ConvertRuleElement.hasOwnRule(source, target, args.getRuleId())) {
                plugIns.addAll(Registration.newInstances("convert." + source + "." + target + "." + args.getRuleId(),
                        AbstractConvertPlugIn.class));
            }
            // plug-ins for every source pushed into the target run after the source-specific ones
            plugIns.addAll(Registration.newInstances("convert.*." + target, AbstractConvertPlugIn.class));
            BillEntityType srcBillType = billType(source);
            BillEntityType tgtBillType = billType(target);
            for (AbstractConvertPlugIn plugIn : plugIns) {
                plugIn.initialize(ConvertOpType.Push, rule, srcBillType, tgtBillType);
            }
            InitVariableEventArgs initArgs = new InitVariableEventArgs(args);
            for (AbstractConvertPlugIn plugIn : plugIns) {
                plugIn.initVariable(initArgs);
            }
            BeforeBuildRowConditionEventArgs rowArgs = new BeforeBuildRowConditionEventArgs(args.getSelectedRows());
            for (AbstractConvertPlugIn plugIn : plugIns) {
                plugIn.beforeBuildRowCondition(rowArgs);
            }

            String sourceEntry = rule.getLinkEntityPolicy().getSourceEntryKey();
            String targetEntry = rule.getLinkEntityPolicy().getTargetEntryKey();
            boolean entryLevel = sourceEntry != null && !sourceEntry.isEmpty();
            // the host's id filter holds a set of the selected bill ids (plug-ins cast it to Set and remove ids)
            Set<Object> billIds = new java.util.LinkedHashSet<>();
            List<Object> entryIds = new ArrayList<>();
            for (ListSelectedRow row : args.getSelectedRows()) {
                billIds.add(row.getPrimaryKeyValue());
                if (row.getEntryPrimaryKeyValue() != null && !"0".equals(String.valueOf(row.getEntryPrimaryKeyValue()))) {
                    entryIds.add(row.getEntryPrimaryKeyValue());
                }
            }
            // the rule's condition: a selected bill it leaves out is refused, named in the result's message
            List<String> refused = new ArrayList<>();
            if (rule.getCondition() != null && !billIds.isEmpty()) {
                for (DynamicObject bill : QueryServiceHelper.query(source, "id,billno", new QFilter[]{
                        new QFilter("id", "in", billIds), QFilter.of("not (" + rule.getCondition() + ")")})) {
                    billIds.removeIf(id -> toLong(id) == bill.getLong("id"));
                    refused.add(String.format("%s does not meet the condition of the rule %s -> %s: %s",
                            bill.getString("billno"), source, target, rule.getCondition()));
                }
            }
            // a selected bill none of whose rows meet the rule's entry condition and the plug-ins' row filters is
            // refused the same way
            List<QFilter> rowFilters = new ArrayList<>(rowArgs.getCustQFilters());
            List<String> rowConditions = new ArrayList<>();
            if (entryLevel && rule.getEntryCondition() != null) {
                rowFilters.add(QFilter.of(rule.getEntryCondition()));
                rowConditions.add(rule.getEntryCondition());
            }
            if (rowArgs.getCustFilterExpression() != null) {
                rowConditions.add(rowArgs.getCustFilterExpression().trim());
            }
            if (entryLevel && !rowFilters.isEmpty() && !billIds.isEmpty()) {
                for (DynamicObject bill : QueryServiceHelper.query(source, "id,billno", new QFilter[]{
                        new QFilter("id", "in", billIds)})) {
                    List<QFilter> billFilters = new ArrayList<>(rowFilters);
                    billFilters.add(new QFilter("id", "=", bill.getLong("id")));
                    if (!entryIds.isEmpty()) {
                        billFilters.add(new QFilter(sourceEntry + ".id", "in", entryIds)); // only the chosen rows count
                    }
                    if (QueryServiceHelper.exists(source, billFilters.toArray(new QFilter[0]))) {
                        continue;
                    }
                    billIds.removeIf(id -> toLong(id) == bill.getLong("id"));
                    refused.add(String.format("%s does not meet the condition of the rule %s -> %s: %s",
                            bill.getString("billno"), source, target, String.join(" and ", rowConditions)));
                }
            }
            List<QFilter> filters = new ArrayList<>(rowArgs.getCustQFilters());
            filters.add(new QFilter("id", "in", billIds));
            if (entryLevel && !entryIds.isEmpty()) {
                filters.add(new QFilter(sourceEntry + ".id", "in", entryIds));
            }
            // the rule's entry condition: only the source rows it holds for are pushed
            if (entryLevel && rule.getEntryCondition() != null) {
                filters.add(QFilter.of(rule.getEntryCondition()));
            }
            AfterBuildQueryParemeterEventArgs queryArgs = new AfterBuildQueryParemeterEventArgs(filters);
            for (AbstractConvertPlugIn plugIn : plugIns) {
                plugIn.afterBuildQueryParemeter(queryArgs);
            }
            BeforeGetSourceDataEventArgs getArgs = new BeforeGetSourceDataEventArgs(filters);
            for (AbstractConvertPlugIn plugIn : plugIns) {
                plugIn.beforeGetSourceData(getArgs);
            }

            Map<String, IDataEntityProperty> fldProperties = new LinkedHashMap<>();
            List<String> selects = new ArrayList<>();
            for (IDataEntityProperty property : sourceType.getProperties()) {
                if (!sourceType.isEntry(property.getName())) {
                    selects.add(property.getName());
                    fldProperties.put(property.getName(), property);
                }
            }
            if (entryLevel) {
                DynamicObjectType entryType = sourceType.entryType(sourceEntry);
                for (IDataEntityProperty property : entryType.getProperties()) {
                    if (!entryType.isEntry(property.getName())) {
                        selects.add(sourceEntry + "." + property.getName());
                        fldProperties.put(sourceEntry + "." + property.getName(), property);
                    }
                }
            }
            DynamicObjectCollection queried = QueryServiceHelper.query(source, String.join(",", selects),
                    filters.toArray(new QFilter[0]));
            List<DynamicObject> sourceRows = new ArrayList<>(queried);
            AfterGetSourceDataEventArgs gotArgs = new AfterGetSourceDataEventArgs(sourceRows);
            for (AbstractConvertPlugIn plugIn : plugIns) {
                plugIn.afterGetSourceData(gotArgs);
            }
            BeforeBuildGroupModeEventArgs groupArgs = new BeforeBuildGroupModeEventArgs();
            for (AbstractConvertPlugIn plugIn : plugIns) {
                plugIn.beforeBuildGroupMode(groupArgs);
            }

            // one target bill per source bill, or per group of source bills the rule's group fields make
            Map<Long, DynamicObject> sourceBills = new HashMap<>();
            Map<Object, List<DynamicObject>> rowsByBill = new LinkedHashMap<>();
            for (DynamicObject row : sourceRows) {
                DynamicObject bill = sourceBills.computeIfAbsent(row.getLong("id"), id -> BusinessDataServiceHelper.loadSingle(id, source));
                rowsByBill.computeIfAbsent(rule.groupKey(bill), k -> new ArrayList<>()).add(row);
            }
            List<ExtendedDataEntity> extended = new ArrayList<>();
            for (Map.Entry<Object, List<DynamicObject>> e : rowsByBill.entrySet()) {
                Long firstId = e.getValue().get(0).getLong("id");
                DynamicObject sourceBill = sourceBills.get(firstId);
                DynamicObject targetBill = BusinessDataServiceHelper.newDynamicObject(target);
                currentSourceBill = sourceBill;
                currentSourceRows = e.getValue();
                copy(sourceBill, sourceType, targetBill, targetType, "", "");
                if (targetType.getProperties().get("billstatus") != null) {
                    targetBill.set("billstatus", "A");
                }
                setDefaultOrg(targetBill);
                // the rule records the source bill on the target (the host's standard source fields)
                if (targetType.getProperties().get("sourcebilltype") != null) {
                    targetBill.set("sourcebilltype", source);
                }
                if (targetType.getProperties().get("sourcebillid") != null) {
                    targetBill.set("sourcebillid", firstId);
                }
                if (entryLevel && targetEntry != null && !targetEntry.isEmpty()) {
                    Map<Long, DynamicObject> sourceEntryRows = new HashMap<>();
                    for (DynamicObject bill : sourceBills.values()) {
                        for (DynamicObject row : bill.getDynamicObjectCollection(sourceEntry)) {
                            sourceEntryRows.put(toLong(row.getPkValue()), row);
                        }
                    }
                    DynamicObjectCollection targetRows = targetBill.getDynamicObjectCollection(targetEntry);
                    for (DynamicObject row : e.getValue()) {
                        currentSourceBill = sourceBills.get(row.getLong("id"));
                        long sourceEntryId = row.getLong(sourceEntry + ".id");
                        DynamicObject sourceRow = sourceEntryRows.get(sourceEntryId);
                        if (sourceRow == null) {
                            continue;
                        }
                        DynamicObject targetRow = targetRows.addNew();
                        copy(sourceRow, sourceType.entryType(sourceEntry), targetRow, targetType.entryType(targetEntry),
                                sourceEntry + ".", targetEntry + ".");
                        links.add(new Object[]{row.getLong("id"), sourceEntryId, targetBill, targetRow});
                        // the row's link sub-entry (<entry>_lk) names its source bill and row, as the host fills it
                        String lk = targetEntry + "_lk";
                        if (targetType.entryType(targetEntry).isEntry(lk)) {
                            DynamicObject lkRow = targetRow.getDynamicObjectCollection(lk).addNew();
                            lkRow.set(lk + "_sbillid", row.getLong("id"));
                            lkRow.set(lk + "_sid", sourceEntryId);
                            if (namesSources(targetType.entryType(targetEntry), targetEntry)) {
                                lkRow.set(lk + "_stableid", source);
                            }
                        }
                    }
                } else {
                    for (DynamicObject row : e.getValue()) {
                        links.add(new Object[]{row.getLong("id"), 0L, targetBill, null});
                    }
                }
                // further entries of the rule: every row of the source bills' entry, mapped as the rule says
                Set<DynamicObject> groupBills = new java.util.LinkedHashSet<>();
                for (DynamicObject row : e.getValue()) {
                    groupBills.add(sourceBills.get(row.getLong("id")));
                }
                for (DynamicObject bill : groupBills) {
                    currentSourceBill = bill;
                    for (String pair : rule.getOtherEntries()) {
                        String from = pair.split(":")[0];
                        String to = pair.contains(":") ? pair.split(":")[1] : from;
                        // no source entry (":<tgtEntry>"): one row made from the source bill's header
                        if (from.isEmpty()) {
                            copy(bill, sourceType, targetBill.getDynamicObjectCollection(to).addNew(),
                                    targetType.entryType(to), "", to + ".");
                            continue;
                        }
                        for (DynamicObject sourceRow : bill.getDynamicObjectCollection(from)) {
                            copy(sourceRow, sourceType.entryType(from), targetBill.getDynamicObjectCollection(to).addNew(),
                                    targetType.entryType(to), from + ".", to + ".");
                        }
                    }
                }
                ExtendedDataEntity extendedTarget = new ExtendedDataEntity(targetBill, extended.size(), 0);
                extendedTarget.setValue(CONVERT_SOURCE, e.getValue());
                extended.add(extendedTarget);
                result.getTargetDataEntities().add(targetBill);
            }
            ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet();
            targetSet.AddExtendedDataEntities(target, extended.toArray(new ExtendedDataEntity[0]));

            AfterCreateTargetEventArgs createdArgs = new AfterCreateTargetEventArgs(targetSet, fldProperties);
            for (AbstractConvertPlugIn plugIn : plugIns) {
                plugIn.afterCreateTarget(createdArgs);
            }
            AfterConvertEventArgs convertArgs = new AfterConvertEventArgs(targetSet);
            for (AbstractConvertPlugIn plugIn : plugIns) {
                plugIn.afterConvert(convertArgs);
            }
            if (!refused.isEmpty()) {
                result.setSuccess(false);
                result.setMessage(String.join("\n", refused));
            } else if (result.getTargetDataEntities().isEmpty()) {
                result.setSuccess(false);
                result.setMessage("no source data of " + source + " can be pushed to " + target);
            }
            return result;
        }

        /** Copies the fields the rule maps, then the fields of the same name the rule does not map. */
        private void copy(DynamicObject from, DynamicObjectType fromType, DynamicObject to, DynamicObjectType toType,
                String fromPrefix, String toPrefix) {
            Set<String> mapped = new HashSet<>();
            for (Map.Entry<String, String> m : rule.getFieldMap().entrySet()) {
                String targetField = m.getKey();
                String sourceField = m.getValue();
                // a negated source value the rule gives (-field, e.g. the amounts of a write-off)
                boolean negate = sourceField.startsWith("-");
                if (negate) {
                    sourceField = sourceField.substring(1);
                }
                // a fixed value the rule gives ('value'; a reference field takes the data of that number)
                if (sourceField.startsWith("'") && inLevel(targetField, toPrefix)) {
                    String toName = targetField.substring(toPrefix.length());
                    String value = sourceField.substring(1, sourceField.length() - 1);
                    String ref = toType.getRefEntity(toName);
                    IDataEntityProperty toProperty = toType.getProperties().get(toName);
                    boolean number = toProperty != null && BigDecimal.class.equals(toProperty.getPropertyType());
                    to.set(toName, ref != null ? BusinessDataServiceHelper.loadSingle(ref, new QFilter[]{
                            new QFilter("number", "=", value)}) : number ? new BigDecimal(value) : value);
                    mapped.add(toName);
                    continue;
                }
                // an amount by the source bill's rate (a*b, e.g. the local amount of a payable row's unlocked part)
                String rate = sourceField.indexOf('*') > 0 ? sourceField.substring(sourceField.indexOf('*') + 1) : null;
                sourceField = rate == null ? sourceField : sourceField.substring(0, sourceField.indexOf('*'));
                // a header field (or a field of a row made from the header) the rule fills from an entry field of the
                // source: the sum over the rows pushed (a field other than a number: the first row's value)
                if (fromPrefix.isEmpty() && inLevel(targetField, toPrefix) && sourceField.indexOf('.') > 0
                        && toType.getProperties().get(targetField.substring(toPrefix.length())) != null
                        && currentSourceRows != null) {
                    if (!BigDecimal.class.equals(toType.getProperties().get(targetField.substring(toPrefix.length())).getPropertyType())) {
                        to.set(targetField.substring(toPrefix.length()), currentSourceRows.get(0).get(sourceField));
                        mapped.add(targetField.substring(toPrefix.length()));
                        continue;
                    }
                    BigDecimal sum = BigDecimal.ZERO;
                    for (DynamicObject row : currentSourceRows) {
                        BigDecimal v = Values.toBigDecimal(row.get(sourceField));
                        sum = sum.add(rate == null ? v : local(v, row.get(rate), row.get("quotation")));
                    }
                    to.set(targetField.substring(toPrefix.length()), negate ? sum.negate() : sum);
                    mapped.add(targetField.substring(toPrefix.length()));
                    continue;
                }
                // a difference of two source fields the rule gives (a-b, e.g. the rest of an apply row not yet paid)
                String less = sourceField.indexOf('-') > 0 ? sourceField.substring(sourceField.indexOf('-') + 1) : null;
                sourceField = less == null ? sourceField : sourceField.substring(0, sourceField.indexOf('-'));
                if (!inLevel(targetField, toPrefix) || !inLevel(sourceField, fromPrefix)) {
                    continue;
                }
                String toName = targetField.substring(toPrefix.length());
                String fromName = sourceField.substring(fromPrefix.length());
                if (toType.getProperties().get(toName) != null && fromType.getProperties().get(fromName) != null) {
                    Object value = less == null ? from.get(fromName) : Values.toBigDecimal(from.get(fromName))
                            .subtract(Values.toBigDecimal(from.get(less.substring(fromPrefix.length()))));
                    value = rate == null ? value : local(Values.toBigDecimal(value), currentSourceBill.get(rate),
                            currentSourceBill.get("quotation"));
                    to.set(toName, negate ? Values.toBigDecimal(value).negate() : value);
                    mapped.add(toName);
                }
            }
            // an entry field the rule fills from a header field of the source bill (e.g. the source bill id)
            for (Map.Entry<String, String> m : rule.getFieldMap().entrySet()) {
                String sourceField = m.getValue();
                if (fromPrefix.isEmpty() || currentSourceBill == null || !inLevel(m.getKey(), toPrefix)
                        || sourceField.indexOf('.') >= 0 || sourceType.getProperties().get(sourceField) == null) {
                    continue;
                }
                String toName = m.getKey().substring(toPrefix.length());
                if (toType.getProperties().get(toName) != null) {
                    to.set(toName, currentSourceBill.get(sourceField));
                    mapped.add(toName);
                }
            }
            for (IDataEntityProperty property : toType.getProperties()) {
                String name = property.getName();
                if (mapped.contains(name) || NOT_COPIED.contains(name) || toType.isEntry(name)
                        || fromType.getProperties().get(name) == null || fromType.isEntry(name)) {
                    continue;
                }
                to.set(name, from.get(name));
            }
        }

        /** An amount by a bill's exchange rate (quotation "1" divides by it), to two decimals. */
        private static BigDecimal local(BigDecimal amount, Object rate, Object quotation) {
            BigDecimal r = Values.toBigDecimal(rate);
            if (r.signum() == 0) {
                return amount;
            }
            return "1".equals(String.valueOf(quotation)) ? amount.divide(r, 2, java.math.RoundingMode.HALF_UP)
                    : amount.multiply(r).setScale(2, java.math.RoundingMode.HALF_UP);
        }

        /** Whether a field of the rule is on this level (header: no entry prefix; entry: that prefix). */
        private boolean inLevel(String field, String prefix) {
            if (prefix.isEmpty()) {
                return field.indexOf('.') < 0;
            }
            return field.startsWith(prefix) && field.indexOf('.', prefix.length()) < 0;
        }

        private void setDefaultOrg(DynamicObject targetBill) {
            if (args.getDefOrgId() == null) {
                return;
            }
            String orgField = targetType.getMainOrg() == null ? "org" : targetType.getMainOrg();
            if (targetType.getProperties().get(orgField) == null) {
                return;
            }
            String refEntity = targetType.getRefEntity(orgField);
            targetBill.set(orgField, refEntity == null ? args.getDefOrgId()
                    : BusinessDataServiceHelper.loadSingle(args.getDefOrgId(), refEntity));
        }
    }
}

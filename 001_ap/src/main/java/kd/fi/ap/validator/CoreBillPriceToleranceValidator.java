/*
 * Checks, for payable bills, whether each detail row's unit price strays from the unit price on
 * the purchase order, purchase contract, subcontract order or simple subcontract order line it
 * came from, and adds a message for each row that goes beyond tolerance. The first pass over the
 * batch collects supplier, customer, material and core-bill line ids. These ids feed bulk queries
 * for master ids, material groups and core-bill prices. The second pass builds one parameter map
 * per differing row, grouped by core-bill type, and hands each group to ToleranceMatchService. The
 * third pass rebuilds the same billId_seq key to find failed rows and report them. isNeedValidate
 * gates every pass identically, so all three passes see the same bills.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;

/**
 * 单据单价与核心环节单据单价偏差超出容差（单据+采购核心环节超容差&委外核心环节超容差）
 */
public class CoreBillPriceToleranceValidator extends AbstractExecControlValidator {

    @Override
    public void validate() {

        // The entity type of the first bill decides the field names for the whole batch, so every
        // bill in dataEntities is taken to be of that one type.
        String entityName = dataEntities[0].getDataEntity().getDynamicObjectType().getName();


        String billName = dataEntities[0].getDataEntity().getDataEntityType().getDisplayName().getLocaleValue();

        // A business bill (ap_busbill) keeps its rows in "entry" with e_-prefixed fields; any
        // other entity type uses "detailentry" with unprefixed fields. These four names are reused
        // in all three passes.
        String entryName = "ap_busbill".equals(entityName) ? "entry" : "detailentry";
        String materialField = "ap_busbill".equals(entityName) ? "e_material.id" : "material.id";
        String coreBillTypeField = "ap_busbill".equals(entityName) ? "e_corebilltype" : "corebilltype";
        String priceField = "ap_busbill".equals(entityName) ? "e_unitprice" : "price";

        // 需要查询数据的封装Set集合
        // 采购订单
        Set<Long> purOrderEntryIds = new HashSet<>(16);
        // 采购合同
        Set<Long> conmEntryIds = new HashSet<>(16);
        // 委外采购订单
        Set<Long> scpoEntryIds = new HashSet<>(16);
        // 简单委外订单
        Set<Long> pmomEntryIds = new HashSet<>(16);
        // 供应商
        Set<Long> supplierIds = new HashSet<>(16);
        // 客户
        Set<Long> customerIds = new HashSet<>(16);
        // 物料
        Set<Long> materialIds = new HashSet<>(16);
        // First pass: gather every id the later bulk queries need, so each table is queried once
        // per batch rather than once per row.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if(isNeedValidate(entityName, bill)){
                String asstactType = bill.getString("asstacttype");
                // Any contact type other than bd_supplier is filed as a customer id.
                if("bd_supplier".equals(asstactType)) {
                    supplierIds.add(bill.getLong("asstact.id"));
                } else {
                    customerIds.add(bill.getLong("asstact.id"));
                }
                DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
                for (DynamicObject row : entry) {
                    Long coreBillEntryId = row.getLong("corebillentryid");
                    // A zero id means the row was not brought in from a core bill, so it takes no
                    // part in the check and its material is not collected either.
                    if(coreBillEntryId == 0){
                        // 如果没有核心单据行id
                        continue;
                    }
                    materialIds.add(row.getLong(materialField));
                    String coreBillType = row.getString(coreBillTypeField);
                    // Rows whose core-bill type is none of these four are ignored; their line ids
                    // reach no query, so they never get a price to compare.
                    if("pm_purorderbill".equals(coreBillType)){
                        purOrderEntryIds.add(coreBillEntryId);
                    } else if("conm_purcontract".equals(coreBillType)){
                        conmEntryIds.add(coreBillEntryId);
                    } else if("sctm_scpo".equals(coreBillType)){
                        scpoEntryIds.add(coreBillEntryId);
                    } else if("pm_om_purorderbill".equals(coreBillType)){
                        pmomEntryIds.add(coreBillEntryId);
                    }
                }
            }
        }

        // 供应商id(bd_supplier.id) masterid(bd_supplier.masterid)
        Map<Long, Long> supplierMasterIds = new HashMap<>(16);
        // The tolerance parameters carry master ids rather than the ids stored on the bill, so
        // each contact id is mapped to its masterid here.
        if(supplierIds.size() > 0){
            DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,masterid", new QFilter[]{new QFilter("id", "in", supplierIds)});
            for (DynamicObject supplier : suppliers) {
                supplierMasterIds.put(supplier.getLong("id"), supplier.getLong("masterid"));
            }
        }

        // 客户id(bd_customer.id) masterid(bd_customer.masterid)
        Map<Long, Long> customerMasterIds = new HashMap<>(16);
        if(customerIds.size() > 0){
            DynamicObjectCollection customers = QueryServiceHelper.query("bd_customer", "id,masterid", new QFilter[]{new QFilter("id", "in", customerIds)});
            for (DynamicObject customer : customers) {
                customerMasterIds.put(customer.getLong("id"), customer.getLong("masterid"));
            }
        }

        // 物料id(bd_material.id) 物料组(bd_materialgroup)
        Map<Long, List<Long>> materialIdToMaterialgroup = new HashMap<>(16);
        // 物料id(bd_material.id) masterid(bd_material.masterid)
        Map<Long, Long> materialMasterIds = new HashMap<>(16);
        // Material ids are translated to master ids the same way; this query runs even when no row
        // had a core-bill line.
        DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", "id,masterid", new QFilter[]{new QFilter("id", "in", materialIds)});
        for (DynamicObject material : materials) {
            materialMasterIds.put(material.getLong("id"), material.getLong("masterid"));
        }
        // A material can appear in several group-detail records, so each material id collects a
        // list; e.g. material 5 listed under groups 10 and 20 ends up as [10, 20].
        DynamicObjectCollection materialGroups = QueryServiceHelper.query("bd_materialgroupdetail", "material,group", new QFilter[]{new QFilter("material", "in", materialIds)});
        for (DynamicObject group : materialGroups) {
            Long materialId = group.getLong("material");
            List<Long> materialGroupIds = materialIdToMaterialgroup.get(materialId);
            if(materialGroupIds == null){
                materialGroupIds = new ArrayList<>(16);
                materialGroupIds.add(group.getLong("group"));
                materialIdToMaterialgroup.put(materialId, materialGroupIds);
            } else {
                materialGroupIds.add(group.getLong("group"));
            }
        }

        // 核心单据分录id -> 核心单据单价
        Map<Long, BigDecimal> coreBillEntryPriceMap = new HashMap<>(16);
        // Lines whose core bill has isallowoverpay set are left out of the price map, so rows
        // pointing at them find no price later and are skipped.
        if(purOrderEntryIds.size() > 0){
            // 采购订单
            DynamicObjectCollection purBills = QueryServiceHelper.query("pm_purorderbill", "isallowoverpay,billentry.id,billentry.price", new QFilter[]{new QFilter("billentry.id", "in", purOrderEntryIds)});
            for (DynamicObject purBill : purBills) {
                if(purBill.getBoolean("isallowoverpay")){
                    continue;
                }
                coreBillEntryPriceMap.put(purBill.getLong("billentry.id"), purBill.getBigDecimal("billentry.price"));
            }
        }

        // Same lookup for purchase contract lines; all four core-bill types write into one map
        // keyed by line id.
        if(conmEntryIds.size() > 0){
            // 采购合同
            DynamicObjectCollection conmBills = QueryServiceHelper.query("conm_purcontract", "isallowoverpay,billentry.id,billentry.price", new QFilter[]{new QFilter("billentry.id", "in", conmEntryIds)});
            for (DynamicObject conmBill : conmBills) {
                if(conmBill.getBoolean("isallowoverpay")){
                    continue;
                }
                coreBillEntryPriceMap.put(conmBill.getLong("billentry.id"), conmBill.getBigDecimal("billentry.price"));
            }
        }


        if(scpoEntryIds.size() > 0){
            // 委外采购订单
            DynamicObjectCollection scpoBills = QueryServiceHelper.query("sctm_scpo", "isallowoverpay,billentry.id,billentry.price", new QFilter[]{new QFilter("billentry.id", "in", scpoEntryIds)});
            for (DynamicObject scpoBill : scpoBills) {
                if(scpoBill.getBoolean("isallowoverpay")){
                    continue;
                }
                coreBillEntryPriceMap.put(scpoBill.getLong("billentry.id"), scpoBill.getBigDecimal("billentry.price"));
            }
        }


        if(pmomEntryIds.size() > 0){
            // 简单委外订单
            DynamicObjectCollection pmomBills = QueryServiceHelper.query("pm_om_purorderbill", "isallowoverpay,billentry.id,billentry.price", new QFilter[]{new QFilter("billentry.id", "in", pmomEntryIds)});
            for (DynamicObject pmomBill : pmomBills) {
                if(pmomBill.getBoolean("isallowoverpay")){
                    continue;
                }
                coreBillEntryPriceMap.put(pmomBill.getLong("billentry.id"), pmomBill.getBigDecimal("billentry.price"));
            }
        }

        // 数据全部查询完毕，调用匹配服务
        if(coreBillEntryPriceMap.size() == 0){
            // 没有需要校验的核心单据单价
            return;
        }

        // 采购组
        List<Map<String,Object>> purToleranceParams = new ArrayList<>(16);
        // 合同组
        List<Map<String,Object>> conmToleranceParams = new ArrayList<>(16);
        // 委外采购订单组
        List<Map<String,Object>> scpoToleranceParams = new ArrayList<>(16);
        // 简单委外订单组
        List<Map<String,Object>> pmomToleranceParams = new ArrayList<>(16);

        // 赋值参数
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // Second pass: the same isNeedValidate filter and row skips as the first pass, now
            // producing one parameter map per row that needs checking.
            DynamicObject bill = dataEntity.getDataEntity();
            Long billId = bill.getLong("id");
            if(isNeedValidate(entityName, bill)){
                // The bill currency's price precision travels with each row, so the comparison can
                // honour that precision.
                int precision = bill.getInt("currency.priceprecision");
                Long orgId = bill.getLong("org.id");
                String asstactType = bill.getString("asstacttype");
                Long asstactId = bill.getLong("asstact.id");
                Long currencyId = bill.getLong("currency.id");
                DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
                for (DynamicObject row : entry) {
                    Long coreBillEntryId = row.getLong("corebillentryid");
                    String coreBillType = row.getString(coreBillTypeField);
                    Long materialId = row.getLong(materialField);

                    if(coreBillEntryId == 0){
                        // 没有核心单据行id，不需要校验
                        continue;
                    }

                    // Null here means the core bill allows overpay or its line was not found, so
                    // the row is not checked.
                    BigDecimal coreBillPrice = coreBillEntryPriceMap.get(coreBillEntryId);
                    if(coreBillPrice == null){
                        continue;
                    }
                    BigDecimal billPrice = row.getBigDecimal(priceField);
                    // compareTo ignores scale, so 10.0 and 10.00 count as equal and the row is
                    // skipped; only rows whose price really differs are sent to the service.
                    if(billPrice.compareTo(coreBillPrice) == 0) {
                        // 相等时不用校验
                        continue;
                    }
                    // 相关数据封装
                    Map<String, Object> param = new HashMap<>(8);
                    // Only one of bd_supplier and bd_customer gets a master id; the other is set
                    // to null explicitly, so both keys are always present.
                    param.put("bos_org", orgId);
                    if("bd_supplier".equals(asstactType)){
                        param.put("bd_supplier", supplierMasterIds.get(asstactId));
                        param.put("bd_customer", null);
                    } else {
                        param.put("bd_customer", customerMasterIds.get(asstactId));
                        param.put("bd_supplier", null);
                    }
                    param.put("bd_material", materialMasterIds.get(materialId));
                    // Null when the material has no group-detail record.
                    param.put("bd_materialgroup", materialIdToMaterialgroup.get(materialId));
                    param.put("bd_currency", currencyId);
                    // controlvalue is this bill's row price and contrastvalue the core-bill price;
                    // loadOverTolerancePk reads both back when no tolerance scheme matches.
                    param.put("controlvalue", billPrice);
                    param.put("contrastvalue", coreBillPrice);
                    param.put("precision", precision);
                    // 用于反查容差校验结果的key
                    String pk = billId + "_" + row.getInt("seq");
                    param.put("pk", pk);

                    // Each row is placed in the group of its core-bill type, so one service call
                    // per type compares it with the "price" field of that core bill.
                    if("pm_purorderbill".equals(coreBillType)){
                        purToleranceParams.add(param);
                    } else if("conm_purcontract".equals(coreBillType)){
                        conmToleranceParams.add(param);
                    } else if("sctm_scpo".equals(coreBillType)){
                        scpoToleranceParams.add(param);
                    } else if("pm_om_purorderbill".equals(coreBillType)){
                        pmomToleranceParams.add(param);
                    }
                }
            }
        }

        // 超出容差的行，单据id_行号 为key
        Set<String> overPriceToleranceIds = new HashSet<>(16);
        // One service instance serves all four groups, and every group adds its failed keys to the
        // shared overPriceToleranceIds set.
        ToleranceMatchService service = new ToleranceMatchService();

        // 采购订单
        if(purToleranceParams.size() > 0) {
            // 反查容差校验失败的数据依据
            Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
            for (Map<String, Object> param: purToleranceParams) {
                pk2Param.put((String) param.get("pk"), param);
            }

            // Compares this bill's price field against the purchase order "price" field for every
            // row in the group at once.
            Map<String, Object> results = service.getAllResult(entityName, "pm_purorderbill", priceField, "price", purToleranceParams);
            loadOverTolerancePk(pk2Param, results, overPriceToleranceIds);
        }

        // 采购合同
        if(conmToleranceParams.size() > 0) {
            // 反查容差校验失败的数据依据
            Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
            for (Map<String, Object> param: conmToleranceParams) {
                pk2Param.put((String) param.get("pk"), param);
            }

            Map<String, Object> results = service.getAllResult(entityName, "conm_purcontract", priceField, "price", conmToleranceParams);
            loadOverTolerancePk(pk2Param, results, overPriceToleranceIds);
        }

        // 委外采购订单
        if(scpoToleranceParams.size() > 0) {
            // 反查容差校验失败的数据依据
            Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
            for (Map<String, Object> param: scpoToleranceParams) {
                pk2Param.put((String) param.get("pk"), param);
            }

            Map<String, Object> results = service.getAllResult(entityName, "sctm_scpo", priceField, "price", scpoToleranceParams);
            loadOverTolerancePk(pk2Param, results, overPriceToleranceIds);
        }

        // 简单委外订单
        if(pmomToleranceParams.size() > 0) {
            // 反查容差校验失败的数据依据
            Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
            for (Map<String, Object> param: pmomToleranceParams) {
                pk2Param.put((String) param.get("pk"), param);
            }

            Map<String, Object> results = service.getAllResult(entityName, "pm_om_purorderbill", priceField, "price", pmomToleranceParams);
            loadOverTolerancePk(pk2Param, results, overPriceToleranceIds);
        }

        // Localised names of the four core-bill types, keyed by the type value stored on each row,
        // for use in the message.
        Map<String, String> coreBillNameMap = new HashMap<>(8);
        coreBillNameMap.put("pm_purorderbill", ResManager.loadKDString("采购订单", "CoreBillPriceToleranceValidator_03", "fi-ap-opplugin"));
        coreBillNameMap.put("conm_purcontract", ResManager.loadKDString("采购合同", "CoreBillPriceToleranceValidator_04", "fi-ap-opplugin"));
        coreBillNameMap.put("sctm_scpo", ResManager.loadKDString("委外采购订单", "CoreBillPriceToleranceValidator_05", "fi-ap-opplugin"));
        coreBillNameMap.put("pm_om_purorderbill", ResManager.loadKDString("简单委外订单", "CoreBillPriceToleranceValidator_06", "fi-ap-opplugin"));
        // Third pass: walk the same bills and rows again and add a message for each row whose
        // rebuilt key was marked as over tolerance.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Long billId = bill.getLong("id");
            if(isNeedValidate(entityName, bill)){
                String billNo = bill.getString("billno");
                DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
                for (DynamicObject row : entry) {
                    Long coreBillEntryId = row.getLong("corebillentryid");
                    if(coreBillEntryId == 0){
                        // 不是从核心单据带入的，直接过滤
                        continue;
                    }
                    // Must match the key built in the second pass exactly, or a failed row would
                    // go unreported.
                    String pk = billId + "_" + row.getInt("seq");
                    String coreBillType = row.getString(coreBillTypeField);
                    // 校验不通过，提示校验失败信息
                    if(overPriceToleranceIds.contains(pk)){
                        // Message arguments are bill number, row seq, core-bill type name and this
                        // bill's display name, e.g. row 3 against a purchase order.
                        this.addMessage(dataEntity,
                                String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按“%3$s”查询的“单价”与%4$s“单价”的差异超过容差范围，请检查。", "CoreBillPriceToleranceValidator_0", "fi-ap-opplugin"),
                                        billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType), billName));
                    }
                }
            }
        }
    }

    /**
     * Turns one service result into failed keys: the map is keyed by a reason, and each value is
     * read as a list of row keys. For "failtomatch" the fallback rule applies to each key; under
     * any other reason every listed key is added.
     */
    private void loadOverTolerancePk(Map<String, Map<String, Object>> pk2Param, Map<String, Object> results, Set<String> overToleranceId){
        for (Map.Entry<String, Object> result : results.entrySet()) {
            String reason = result.getKey();
            List<String> failToMatchPks = (List<String>) result.getValue();
            if("failtomatch".equals(reason)){
                // 找不到容差方案时，单价绝对值大于核心单据单价绝对值即视为超差
                for (String pk : failToMatchPks) {
                    Map<String, Object> param = pk2Param.get(pk);
                    // Keys not built for this group are skipped, so a key the service returns
                    // under failtomatch cannot make the cast below fail on a missing map.
                    if(param == null){
                        continue;
                    }
                    BigDecimal controlvalue = (BigDecimal) param.get("controlvalue");
                    BigDecimal contrastvalue = (BigDecimal) param.get("contrastvalue");
                    // Fallback compares absolute values: control -12 against contrast 10 gives 12
                    // > 10 and marks the row; 8 against 10, or 10 against -10, does not.
                    if(controlvalue.abs().compareTo(contrastvalue.abs()) > 0){
                        overToleranceId.add(pk);
                    }
                }
            } else {
                // 超容差
                overToleranceId.addAll(failToMatchPks);
            }
        }
    }

    /**
     * Decides per bill whether the price check applies; all three passes call it with the same
     * arguments, so they agree on which bills count. A bill with no rows is never checked.
     */
    private boolean isNeedValidate(String entityName, DynamicObject bill){
        // 调整单、重估单、费用单不校验
        if("ap_busbill".equals(entityName)){
            // For business bills, adjustment and revaluation bills are excluded.
            boolean isadjust = bill.getBoolean("isadjust");
            boolean isReval = bill.getBoolean("isrevaluation");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            if (ObjectUtils.isEmpty(entrys)) {
                return false;
            }
            // Only the first row's expense-bill tag is read: a non-null, non-empty tag marks the
            // whole bill as an expense bill and excludes it.
            String expenceBillIds = entrys.get(0).getString("e_expensebillids_tag");
            boolean isExpenceBill = expenceBillIds != null && !"".equals(expenceBillIds);
            return !isadjust && !isReval && !isExpenceBill;
        } else {
            // For other payable bills, written-off, premium and transpay bills, bills of type
            // ApFin_borr_BT_S and expense bills are excluded.
            boolean isWriteOff = bill.getBoolean("iswrittenoff");
            boolean isPremBill = bill.getBoolean("ispremium");
            boolean isTanspay = bill.getBoolean("istanspay");
            String billType = bill.getString("billtypeid.number");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("detailentry");
            if (ObjectUtils.isEmpty(entrys)) {
                return false;
            }
            String expenceBillIds = entrys.get(0).getString("e_expensebillids_tag");
            boolean isExpenceBill = expenceBillIds != null && !"".equals(expenceBillIds);
            return !isWriteOff && !isPremBill && !isTanspay && !"ApFin_borr_BT_S".equals(billType) && !isExpenceBill;
        }
    }

    /**
     * Returns a new empty set on every call.
     */
    @Override
    public Set<String> preparePropertys() {
        return new HashSet<>(16);
    }

}

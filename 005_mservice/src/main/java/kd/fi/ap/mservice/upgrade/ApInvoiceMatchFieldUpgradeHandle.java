/*
 * Upgrades AP invoices for each batch of bill ids given by AbstractUpgradeHandle. updateEntryField
 * fills each entry's base unit, base-unit quantity, unmatched base quantity and local tax amount,
 * and returns per-bill tax sums. updateHeadField then uses those sums, so it must run second.
 * Entries needing no unit conversion are written first in one batch. The rest are converted with a
 * per-material rate, cached in unit2ConvertRateMap, and rounded by the base unit's precision
 * settings.
 */
package kd.fi.ap.mservice.upgrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;

public class ApInvoiceMatchFieldUpgradeHandle extends AbstractUpgradeHandle {
    /**
     * Cache of conversion rates keyed "material-measureUnit-baseUnit". It is an instance field, so
     * rates persist across upgrade calls on the same handle.
     */
    private Map<String, BigDecimal> unit2ConvertRateMap = new HashMap<>();

    @Override
    protected void upgrade(List<Long> billIds) {
        // 更新分录字段
        Map<Long, BigDecimal> totalTaxMap = updateEntryField(billIds);
        // 更新单据头匹配状态和本位币税额
        updateHeadField(billIds, totalTaxMap);
    }

    private Map<Long, BigDecimal> updateEntryField(List<Long> billIds) {

        String qrySql = "select fid,fentryid,fmaterialid,fmeasureunitid,fquantity,funmatchqty,famountbase,fpricetaxtotalbase from t_ap_invoiceentry where fid in ("
                + StringUtils.join(billIds.toArray(), ",") + ");";
        // Each row is copied into an array: 0 bill id, 1 entry id, 2 material, 3 measure unit, 4
        // quantity, 5 unmatched quantity, 6 local amount, 7 local price-tax total.
        DataSet upgradeDatas = DB.queryDataSet("ApInvoiceBaseFieldUpgradePlugin", DBRouteConst.AP, qrySql);
        List<Object[]> upgradeDataObjList = new ArrayList<>(billIds.size());
        Set<Long> materialIds = new HashSet<>(billIds.size());
        for (Row upgradeData : upgradeDatas) {
            Long materialId = upgradeData.getLong("fmaterialid");
            materialIds.add(materialId);
            Object[] upgradeDataObj = new Object[]{upgradeData.getLong("fid"),
                    upgradeData.getLong("fentryid"),
                    upgradeData.getLong("fmaterialid"),
                    upgradeData.getLong("fmeasureunitid"),
                    upgradeData.getBigDecimal("fquantity"),
                    upgradeData.getBigDecimal("funmatchqty"),
                    upgradeData.getBigDecimal("famountbase"),
                    upgradeData.getBigDecimal("fpricetaxtotalbase")};
            upgradeDataObjList.add(upgradeDataObj);
        }
        upgradeDatas.close();

        //查询物料的基本单位
        String qryMaterialSql = "select fid,FBaseUnit from T_BD_Material where fid in ("
                + StringUtils.join(materialIds.toArray(), ",") + ");";
        // Base units are read from the base data route, keyed by material id, to decide below
        // which entries need conversion.
        DataSet materialDatas = DB.queryDataSet("ApInvoiceBaseFieldUpgradePlugin", DBRouteConst.BASEDATA,
                qryMaterialSql);

        Map<Long, Long> material2BaseUnitMap = new HashMap<>(materialIds.size());
        for (Row materialData : materialDatas) {
            material2BaseUnitMap.put(materialData.getLong("fid"), materialData.getLong("FBaseUnit"));
        }
        materialDatas.close();

        //先更新无需换算的分录：无物料或单位缺失，或计量单位与基本单位一致
        List<Object[]> updateMatchParams = new ArrayList<>(1);
        List<Object[]> unMatchDatas = new ArrayList<>(8);
        Map<Long, BigDecimal> totalTaxMap = new HashMap<>(billIds.size());
        for (Object[] upgradeData : upgradeDataObjList) {

            Object[] param = new Object[5];
            Long materialId = (Long) upgradeData[2];
            Long baseUnitId = material2BaseUnitMap.get(materialId);
            Long measureUnitId = (Long) upgradeData[3];

            // With material id 0, or no base unit or measure unit, the base unit is written as 0
            // and quantities are copied unchanged.
            if (materialId == 0L || baseUnitId == null || measureUnitId == null) {
                BigDecimal quantity = (BigDecimal) upgradeData[4];
                BigDecimal unMatchQty = (BigDecimal) upgradeData[5];
                BigDecimal localAmt = (BigDecimal) upgradeData[6];
                BigDecimal localPriceTaxTotal = (BigDecimal) upgradeData[7];

                param[0] = 0;
                param[1] = quantity;
                param[2] = unMatchQty;
                // Local tax is the price-tax total minus the amount, e.g. 113 - 100 = 13.
                param[3] = localPriceTaxTotal.subtract(localAmt);
                param[4] = upgradeData[1];
                updateMatchParams.add(param);
                // 累加单据下所有分录的本位币税额，用于更新单据头
                long billId = (long) upgradeData[0];
                BigDecimal totalTax = totalTaxMap.getOrDefault(billId, BigDecimal.ZERO);
                totalTax = totalTax.add(localPriceTaxTotal.subtract(localAmt));
                totalTaxMap.put(billId, totalTax);
            } else if (Objects.equals(baseUnitId, measureUnitId)) {
                BigDecimal quantity = (BigDecimal) upgradeData[4];
                BigDecimal unMatchQty = (BigDecimal) upgradeData[5];
                BigDecimal localAmt = (BigDecimal) upgradeData[6];
                BigDecimal localPriceTaxTotal = (BigDecimal) upgradeData[7];

                param[0] = baseUnitId;
                param[1] = quantity;
                param[2] = unMatchQty;
                param[3] = localPriceTaxTotal.subtract(localAmt);
                param[4] = upgradeData[1];
                updateMatchParams.add(param);
                // 累加单据下所有分录的本位币税额，用于更新单据头
                long billId = (long) upgradeData[0];
                BigDecimal totalTax = totalTaxMap.getOrDefault(billId, BigDecimal.ZERO);
                totalTax = totalTax.add(localPriceTaxTotal.subtract(localAmt));
                totalTaxMap.put(billId, totalTax);
            } else {
                // Entries whose units differ are kept for the conversion pass below.
                unMatchDatas.add(upgradeData);
            }
        }
        // The parameter order (base unit, quantity, unmatched quantity, tax, entry id) matches the
        // placeholders here.
        String updateMatchSql = "update t_ap_invoiceentry set fbaseunit = ?,fbaseunitqty = ?,funmatchbaseqty = ?,ftaxlocalamt = ?"
                + "where fentryid = ?";
        DB.executeBatch(DBRouteConst.AP, updateMatchSql, updateMatchParams);
        if (unMatchDatas.size() > 0) {
            //后更新未匹配的数据，需要换算
            //查询未匹配的物料基本单位的精度设置
            Set<Long> baseUnitIds = new HashSet<>(unMatchDatas.size());
            // Only the base units of entries needing conversion are read for their precision type
            // and digits.
            for (Object[] unMatchData : unMatchDatas) {
                Long materialId = (Long) unMatchData[2];
                Long baseUnitId = material2BaseUnitMap.get(materialId);
                baseUnitIds.add(baseUnitId);
            }

            String qryBaseUnitSql = "select fid,FPrecisionType,FPrecision from T_bd_Measureunit where fid in ("
                    + StringUtils.join(baseUnitIds.toArray(), ",") + ");";
            DataSet unitDatas = DB.queryDataSet("ApInvoiceBaseFieldUpgradePlugin", DBRouteConst.BASEDATA,
                    qryBaseUnitSql);
            Map<Long, Object[]> unitId2DataMap = new HashMap<>(baseUnitIds.size());
            for (Row unitData : unitDatas) {
                Object[] unitDataObj = new Object[2];
                unitDataObj[0] = unitData.getInteger("FPrecisionType");
                unitDataObj[1] = unitData.getInteger("FPrecision");
                unitId2DataMap.put(unitData.getLong("fid"), unitDataObj);
            }
            unitDatas.close();
            List<Object[]> updateUnMatchParams = new ArrayList<>(unMatchDatas.size());
            for (Object[] unMatchData : unMatchDatas) {
                Object[] param = new Object[5];
                Long materialId = (Long) unMatchData[2];
                Long baseUnitId = material2BaseUnitMap.get(materialId);
                Long measureUnitId = (Long) unMatchData[3];
                param[0] = baseUnitId;

                // 换算率
                String key = materialId + "-" + measureUnitId + "-" + baseUnitId;

                // A null rate from the cache triggers a lookup through UnitConvertHelper, and the
                // result is stored for later entries with the same key.
                BigDecimal convertRate = unit2ConvertRateMap.get(key);
                if (ObjectUtils.isEmpty(convertRate)) {
                    convertRate = UnitConvertHelper.getUnitRateConv(materialId, measureUnitId, baseUnitId);
                    unit2ConvertRateMap.put(key, convertRate);
                }

                // 获取基本单位的精度信息
                Object[] unitData = unitId2DataMap.get(baseUnitId);
                // Precision type 2 rounds down, 3 rounds up, and any other value rounds half-up.
                // For example, 3 x 0.3333 = 0.9999 at precision 2 gives 0.99, 1.00 and 1.00
                // respectively.
                int precisionaccount = (int) unitData[0];
                int precision = (int) unitData[1];

                //数量（基本单位）= 数量（录入单位）*物料的单位换算率，按照基本单位精度处理下
                //未匹配数量（基本单位）=未匹配数量（录入单位）*物料的单位换算率，按照基本单位精度处理下
                BigDecimal quantity = (BigDecimal) unMatchData[4];
                BigDecimal unMatchQty = (BigDecimal) unMatchData[5];
                BigDecimal baseUnitQty;
                BigDecimal unMatchBaseQty;
                //保留
                if (precisionaccount == 2) {
                    baseUnitQty = quantity.multiply(convertRate).setScale(precision, RoundingMode.DOWN);
                    unMatchBaseQty = unMatchQty.multiply(convertRate).setScale(precision, RoundingMode.DOWN);
                    //进位
                } else if (precisionaccount == 3) {
                    baseUnitQty = quantity.multiply(convertRate).setScale(precision, RoundingMode.UP);
                    unMatchBaseQty = unMatchQty.multiply(convertRate).setScale(precision, RoundingMode.UP);
                    //四舍五入
                } else {
                    baseUnitQty = quantity.multiply(convertRate).setScale(precision, RoundingMode.HALF_UP);
                    unMatchBaseQty = unMatchQty.multiply(convertRate).setScale(precision, RoundingMode.HALF_UP);
                }

                param[1] = baseUnitQty;
                param[2] = unMatchBaseQty;
                BigDecimal localAmt = (BigDecimal) unMatchData[6];
                BigDecimal localPriceTaxTotal = (BigDecimal) unMatchData[7];
                param[3] = localPriceTaxTotal.subtract(localAmt);
                param[4] = unMatchData[1];
                updateUnMatchParams.add(param);
                // 累加单据下所有分录的本位币税额，用于更新单据头
                long billId = (long) unMatchData[0];
                BigDecimal totalTax = totalTaxMap.getOrDefault(billId, BigDecimal.ZERO);
                totalTax = totalTax.add(localPriceTaxTotal.subtract(localAmt));
                totalTaxMap.put(billId, totalTax);
            }
            String updateUnMatchSql = "update t_ap_invoiceentry set fbaseunit = ?,fbaseunitqty = ?,funmatchbaseqty = ?,ftaxlocalamt = ?"
                    + "where fentryid = ?";
            DB.executeBatch(DBRouteConst.AP, updateUnMatchSql, updateUnMatchParams);
        }
        return totalTaxMap;
    }

    /**
     * A null fismatched also maps to "2". Bills with no entry in totalTaxMap get a tax base of
     * zero.
     */
    private void updateHeadField(List<Long> billIds, Map<Long, BigDecimal> totalTaxMap) {
        String qrySql = "select fid,fismatched from t_ap_invoice_e where fid in ("
                + StringUtils.join(billIds.toArray(), ",") + ");";
        DataSet upgradeDatas = DB.queryDataSet("ApInvoiceBaseFieldUpgradePlugin", DBRouteConst.AP, qrySql);

        List<Object[]> updateParams = new ArrayList<>(billIds.size());
        for (Row upgradeData : upgradeDatas) {
            Object[] param = new Object[3];
            long billId = upgradeData.getLong("fid");
            String isMatch = upgradeData.getString("fismatched");
            //未匹配为0，其余为2
            if ("0".equals(isMatch)) {
                param[0] = "0";
            } else {
                param[0] = "2";
            }
            // 单据头ftaxbase取累加后的值
            BigDecimal totalTax = totalTaxMap.getOrDefault(billId, BigDecimal.ZERO);
            param[1] = totalTax;
            param[2] = billId;
            updateParams.add(param);
        }
        upgradeDatas.close();
        String updateSql = "update t_ap_invoice set fmatchstatus = ?,ftaxbase = ? where fid = ?";
        DB.executeBatch(DBRouteConst.AP, updateSql, updateParams);
    }

    /**
     * Returns fissuedate as the date column for the abstract handle.
     */
    @Override
    public String getDateFieldName() {
        return "fissuedate";
    }
}

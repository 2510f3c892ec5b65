/*
 * Validates and fills one imported opening payable bill before the platform saves it, working on
 * the shared data map of the current row. beforeImportData fixes header defaults, resolves the
 * supplier and the settlement currency, and sets the exchange rate. It then checks each detail row
 * and recomputes its prices and amounts, and the last row also writes the header totals. Any
 * exception thrown along the way becomes one import log message, and the row is rejected by
 * returning false.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.fi.ap.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;

/**
 * 期初应付单导入插件
 */
public class PeriodBillImport extends ApAbstractImport {
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        super.beforeImportData(data, option, importlogs);

        try {
            super.checkOrg();  //检查组织

            /*业务类型默认为"标准"*/
            data.put("billtype", "Standardpay");
            data.remove("billstatus"); //单据状态不导入
            // The InitHelper is kept in a field and built once, on the first imported row, for the
            // current orgId; later rows reuse it, and its start date feeds the date check below.
            if (init == null) {
                init = new InitHelper(orgId, "ap_init");  //初始化期初数据对象
            }
            /*付款日期*/
            this.checkDate("bizdate", ResManager.loadKDString("付款日期", "PeriodBillImport_0", "fi-ap-formplugin", new Object[0]), true, null, init.getStartDate(), null);
            /*往来类型*/
            data.put("asstacttype", "bd_supplier");//供应商
            // Must run after asstacttype is set, because checkAsstAct looks the supplier up in the
            // entity named by that value.
            checkAsstAct();
            data.put("purmode", "credit"); //采购模式(期初应付单显示为赊购)
            /*结算币*/
            this.checkF7("currency", ResManager.loadKDString("结算币", "PeriodBillImport_1", "fi-ap-formplugin", new Object[0]), false, "CNY");

            JSONObject currencyData = (JSONObject) data.get("currency");
            Optional<DynamicObject> currencyOptional = getDynamicObjectByNumberOrName("bd_currency", currencyData, "id,number,name");
            if (!currencyOptional.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("“结算币”信息不存在。",
                        "PeriodBillImport_7", "fi-ap-formplugin", new Object[0]));
            }
            // checkExchangeRate compares this number with the base currency number, so the
            // resolved number has to be written back before that call.
            currencyData.put("number", currencyOptional.get().getString("number"));
            checkExchangeRate(currencyOptional.get().getLong("id"));  //汇率(需要用到结算币)
            /*是否期初单据*/
            data.put("isperiod", "1");
            /*校验明细必填信息 数量 单价 折扣类型 核心单据类型*/
            JSONArray entryList = (JSONArray) data.get("detailentry");

            // Discount mode is validated before checkEntryPriceTaxTotal reads it, and each row
            // passes its index so that the last row can add up the totals.
            for (int i = 0; i < entryList.size(); i++) {
                JSONObject entry = (JSONObject) entryList.get(i);
                checkEntryNull("quantity", ResManager.loadKDString("数量", "PeriodBillImport_2", "fi-ap-formplugin", new Object[0]), entry, i);
                checkEntryNull("price", ResManager.loadKDString("单价", "PeriodBillImport_3", "fi-ap-formplugin", new Object[0]), entry, i);
                checkEntryEnum("discountmode", ResManager.loadKDString("折扣方式", "PeriodBillImport_4", "fi-ap-formplugin", new Object[0]),
                        entry, i, false, new String[]{"PERCENT", "PERUNIT", "NULL"}, "NULL"); //单据总折扣方式
                checkEntryPriceTaxTotal(entry, i);
                /*核心单据类型*/
                checkEntryEnum("corebilltype", ResManager.loadKDString("核心单据类型", "PeriodBillImport_5", "fi-ap-formplugin", new Object[0]),
                        entry, i,false,new String[]{"PO"},"PO");


            }
        } catch (Exception exc) {
            // Any failure ends the row here, including a bizdate that does not parse as
            // yyyy-MM-dd: the message becomes its import log entry and false rejects it.
            importlogs.add(new ImportLogger.ImportLog(exc.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * 校验明细部分单价、折扣类型、折扣率、税率信息，计算出实际单价、实际含税单价、价税合计、税额、无票金额
     *
     * @param entry
     * @param i
     */
    private void checkEntryPriceTaxTotal(JSONObject entry, int i) {
        BigDecimal price = parseBigDecimal(entry.get("price"));//单价
        BigDecimal quantity = parseBigDecimal(entry.get("quantity")); //数量

        String discountmode = (String) entry.get("discountmode");//折扣方式
        BigDecimal discountrate = parseBigDecimal(entry.get("discountrate")); //折扣额、折扣率
        BigDecimal taxrate = parseBigDecimal(entry.get("taxrate"));//税率%

        BigDecimal actprice = parseBigDecimal(entry.get("actprice"));//实际单价
        // The discounted price is derived only when a positive price is given; otherwise any
        // actprice already in the row stays. Example: price 100 with PERCENT and discountrate 10
        // gives 100 × (1 − 0.1000) = 90; PERUNIT with 10 gives 100 − 10 = 90; any other mode keeps
        // 100. The percentage is divided by 100 and rounded half-up to four decimals.
        if (price.compareTo(new BigDecimal(0)) > 0) {
            if ("PERCENT".equals(discountmode))
                actprice = price.multiply(new BigDecimal(1).subtract(discountrate.divide(new BigDecimal(100), 4, RoundingMode.HALF_UP)));
            else if ("PERUNIT".equals(discountmode))
                actprice = price.subtract(discountrate);
            else
                actprice = price;
            entry.put("actprice", actprice.toPlainString());
        }

        /*实际含税单价*/
        BigDecimal actpricetax = parseBigDecimal(entry.get("actpricetax"));
        // With taxrate 13 the factor is 1.1300, so an actual price of 90 gives a tax-inclusive
        // unit price of 101.7.
        if (actprice.compareTo(new BigDecimal(0)) > 0) {
            actpricetax = actprice.multiply(new BigDecimal(1).add(taxrate.divide(new BigDecimal(100), 4, RoundingMode.HALF_UP)));
            entry.put("actpricetax", actpricetax.toPlainString());
        }

        /*无税金额*/
        BigDecimal amount = parseBigDecimal(entry.get("e_amount"));
        // The products are not rounded; quantity 2 at 90 gives e_amount 180.
        if (actprice.compareTo(new BigDecimal(0)) > 0) {
            amount = actprice.multiply(quantity);
            entry.put("e_amount", amount.toPlainString());
        }

        /*价税合计*/
        BigDecimal pricetaxtotal = parseBigDecimal(entry.get("e_pricetaxtotal"));
        // Quantity 2 at 101.7 gives a price-tax total of 203.4, which is also copied into the
        // row's non-invoiced amount.
        if (actpricetax.compareTo(new BigDecimal(0)) > 0) {
            pricetaxtotal = actpricetax.multiply(quantity);
            entry.put("e_pricetaxtotal", pricetaxtotal.toPlainString());
        }

        /*税额*/
        BigDecimal tax = parseBigDecimal(entry.get("e_tax"));
        if (actprice.compareTo(new BigDecimal(0)) > 0) {
            // Tax comes from the pre-tax amount and the rounded rate, not from a difference: 180 ×
            // 0.1300 = 23.4. Unlike the other fields it is stored as a BigDecimal, not a string.
            tax = actprice.multiply(quantity).multiply(taxrate.divide(new BigDecimal(100), 4, RoundingMode.HALF_UP));
            entry.put("e_tax", tax);
        }

        /*无票金额*/
        entry.put("e_noninvamount", pricetaxtotal.toPlainString());

        /*合计部分*/
        BigDecimal pricetaxtotal_total = BigDecimal.ZERO;
        BigDecimal tax_total = BigDecimal.ZERO;
        BigDecimal non_total = BigDecimal.ZERO;
        // Totals are summed only at the last row, when the loop in beforeImportData has already
        // recomputed every earlier row, so the header pricetaxtotal, tax and noninvamount cover
        // all rows.
        if (i == ((JSONArray) data.get("detailentry")).size() - 1) {
            JSONArray entryList = (JSONArray) data.get("detailentry");

            for (int h = 0; h < entryList.size(); h++) {
                JSONObject row = (JSONObject) entryList.get(h);
                BigDecimal pri_row = parseBigDecimal(row.get("e_pricetaxtotal"));
                BigDecimal tax_row = parseBigDecimal(row.get("e_tax"));
                BigDecimal non_row = parseBigDecimal(row.get("e_noninvamount"));
                pricetaxtotal_total = pricetaxtotal_total.add(pri_row);
                tax_total = tax_total.add(tax_row);
                non_total = non_total.add(non_row);
            }
            /*价税合计、税额、无票金额*/
            data.put("pricetaxtotal", pricetaxtotal_total.toPlainString());
            data.put("tax", tax_total.toPlainString());
            data.put("noninvamount", non_total.toPlainString());
        }
    }

    /*检查往来单位"供应商"信息*/
    private void checkAsstAct() {
        JSONObject value = (JSONObject) data.get("asstact");
        // With no supplier given nothing is resolved, and asstactname is left unset.
        if (value == null) {
            return;
        }
        Optional<DynamicObject> assactTypeOptional = getDynamicObjectByNumberOrName(data.get("asstacttype").toString(), value, "id,number,name");
        if (!assactTypeOptional.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("供应商编码不存在。",
                    "PeriodBillImport_6", "fi-ap-formplugin", new Object[0]));
        }
        // The looked-up number replaces whatever the row held, so a supplier entered by name ends
        // up identified by its number, which then keys the cachedF7 lookup for its name.
        value.put("number", assactTypeOptional.get().getString("number"));
        String number = (String) value.get("number");
        data.put("asstactname", cachedF7.get("bd_supplier").get(number).get("name"));
    }

    /*检查汇率（基础币和结算币一致，汇率=1；本位币没有填写的，按业务日期取值）
     *日期格式：yyyy-MM-dd*/
    private void checkExchangeRate(long currencyId) throws ParseException {
        JSONObject currency = (JSONObject) data.get("currency");
        JSONObject baseCurrency = (JSONObject) data.get("basecurrency");
        // Matching settlement and base currencies always yield a rate of 1, whatever rate the file
        // supplied.
        if (currency.get("number").equals(baseCurrency.get("number"))) {
            data.put("exchangerate", "1");
            return;
        }
        //如果"本位币汇率"未填写,默认取值系统中"汇率维护"中的值
        BigDecimal value = parseBigDecimal(data.get("exchangerate"));
        // Only a zero rate, meaning none was filled in, is replaced; a non-zero rate from the file
        // is kept. The lookup uses the settlement currency id, the base currency id and the org,
        // dated by bizdate parsed as yyyy-MM-dd.
        if (BigDecimal.ZERO.compareTo(value) == 0) {
            String strValue = (String) data.get("bizdate");
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date bizDate = df.parse(strValue);
            BigDecimal exchangeRate = BaseDataHelper.getExchangeRate(currencyId, baseCurrencyId, orgId, bizDate);
            data.put("exchangerate", exchangeRate);
        }
    }
}

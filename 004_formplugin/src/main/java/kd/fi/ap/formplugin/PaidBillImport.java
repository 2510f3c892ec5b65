/*
 * Validates and fills in one row of a paid-bill import before it is saved. A failed check becomes
 * an import-log message instead of an exception. The row is the inherited data map, and the checks
 * run in a fixed order: organisation and payer, date, payment type, payee, currency, exchange
 * rate, and then each entry line. Later steps read values that earlier steps write. The exchange
 * rate needs the currency number that has been written back and a bizdate in yyyy-MM-dd form. The
 * entry amounts need the exchange rate.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;

/**
 * 应付付款单导入（旧版）
 */
@Deprecated
public class PaidBillImport extends ApAbstractImport {

    /**
     * Returns true when the row passes and false after logging the first failure. The InitHelper
     * is built once, from the org id that checkOrg has set, and then reused for later rows. Its
     * start date is the lower bound for bizdate.
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        super.beforeImportData(data, option, importlogs);
        try {

            super.checkOrg();

            checkNull("payorg", ResManager.loadKDString("付款组织","PaidBillImport_old_0", "fi-ap-formplugin", new Object[0]));

            // 单据状态（无法导入）
            data.remove("billstatus");

            //初始化数据
            if (init == null)
                init = new InitHelper(orgId, "ap_init");

            // 付款日期（必填，以启用日期为下限）
            checkDate("bizdate", ResManager.loadKDString("付款日期","PaidBillImport_old_1", "fi-ap-formplugin", new Object[0]), true, null, init.getStartDate(), null);

            // 付款类型（未录入时取默认付款类型）
            checkPaymentType();

            // 业务类型 固定为 10
            // 收款方类型（默认供应商）
            // 收款方名称
            data.put("biztype", "10");
            // An empty payee type defaults to bd_supplier. checkPayee below depends on this value
            // being one of the four listed types.
            checkEnum("payeetype", ResManager.loadKDString("收款方类型","PaidBillImport_old_2", "fi-ap-formplugin", new Object[0]), false, new String[]{"bd_customer", "bd_supplier", "bos_user", "bos_org"}, "bd_supplier");
            checkPayee();

            // 结算币别（默认CNY）
            checkF7("currency", ResManager.loadKDString("结算币","PaidBillImport_old_3", "fi-ap-formplugin", new Object[0]), false, "CNY");
            JSONObject currencyData = (JSONObject) data.get("currency");
            Optional<DynamicObject> currencyOptional = getDynamicObjectByNumberOrName("bd_currency", currencyData, "id,number,name");
            if (!currencyOptional.isPresent())
                throw new KDBizException(ResManager.loadKDString("结算币信息不存在","PaidBillImport_old_4", "fi-ap-formplugin", new Object[0]));
            // The input may name the currency by name instead of number, so the resolved number is
            // written back. checkExchangeRate compares numbers and would otherwise miss a match
            // with the base currency.
            currencyData.put("number", currencyOptional.get().getString("number"));
            // Runs after checkDate because it may parse bizdate, and before the entry loop because
            // each entry's local amount uses exchangerate.
            this.checkExchangeRate(currencyOptional.get().getLong("id"));
            checkF7("settletype", ResManager.loadKDString("结算方式","PaidBillImport_old_5", "fi-ap-formplugin", new Object[0]), false, null);

            // There is no null check on the entry list, so a row without entries fails here and is
            // logged by the catch below.
            JSONArray entryList = (JSONArray) data.get("entry");
            for (int i = 0; i < entryList.size(); i++) {
                JSONObject entry = (JSONObject) entryList.get(i);
                // This must run for every row in order, because on the last row it also totals all
                // rows into the header.
                checkEntryActAmount(entry, i);
                checkEntryEnum("e_corebilltype", ResManager.loadKDString("核心单据类型","PaidBillImport_old_6", "fi-ap-formplugin", new Object[0]), entry, i, false, new String[]{"pm_purorderbill"}, null);
                // Row numbers in the message are 1-based, so i = 0 is reported as row 1.
                if (entry.get("e_material") != null && entry.get("e_expenseitem") != null)
                    throw new KDBizException(String.format(ResManager.loadKDString("第%s行分录，“物料”与“费用项目”不能同时录入。","PaidBillImport_old_7", "fi-ap-formplugin", new Object[0]), i + 1));
            }
        } catch (Exception exc) {
            // Any exception, including the KDBizExceptions thrown by the checks, is turned into an
            // import-log entry whose text is the exception message.
            importlogs.add(new ImportLogger.ImportLog(exc.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * Fills paymenttype only when the row gives none. The default is read from the cached
     * cas_paymentbilltype record with the fixed id below. If that record is not found, the field
     * stays empty.
     */
    private void checkPaymentType() {
        JSONObject value = (JSONObject) data.get("paymenttype");
        if (value == null) {
            DynamicObject paymentType = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(180908615723421696L),
                    "cas_paymentbilltype", "number");
            if (paymentType != null) {
                value = new JSONObject();
                value.put("number", paymentType.get("number"));
                data.put("paymenttype", value);
            }
        }
    }

    /**
     * A missing payee is allowed. Otherwise it is looked up by number or name in the entity named
     * by payeetype. payeename is taken from the found record, and the record's number replaces
     * what was imported.
     */
    private void checkPayee() {

        JSONObject value = (JSONObject) data.get("payee");
        if (value == null)
            return;

        String payeeType = (String) data.get("payeetype");
        if (Arrays.asList(new String[]{"bd_customer", "bd_supplier", "bos_user", "bos_org"}).contains(payeeType)) {
            Optional<DynamicObject> payeeOptional = getDynamicObjectByNumberOrName(payeeType, value, "id,name,number");
            if (!payeeOptional.isPresent())
                throw new KDBizException(ResManager.loadKDString("收款信息不存在。","PaidBillImport_old_8", "fi-ap-formplugin", new Object[0]));
            data.put("payeename", payeeOptional.get().getString("name"));
            value.put("number", payeeOptional.get().getString("number"));
        }
    }

    //检查汇率
    private void checkExchangeRate(long currencyId) throws ParseException {
        // When the settlement currency number equals the base currency number, the rate is forced
        // to 1. Otherwise an imported non-zero rate is kept, and a zero rate is replaced by the
        // rate that BaseDataHelper returns for the currency pair, org and bizdate.
        JSONObject currency = (JSONObject) data.get("currency");
        JSONObject baseCurrency = (JSONObject) data.get("basecurrency");

        if (currency.get("number").equals(baseCurrency.get("number"))) {
            data.put("exchangerate", "1");
        } else {
            BigDecimal value = parseBigDecimal(data.get("exchangerate"));
            if (BigDecimal.ZERO.compareTo(value) == 0) {
                String strValue = (String) data.get("bizdate");
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Date bizDate = df.parse(strValue);
                BigDecimal exchangeRate = BaseDataHelper.getExchangeRate(currencyId, baseCurrencyId, orgId, bizDate);
                data.put("exchangerate", exchangeRate);
            }
        }
    }

    /**
     * Fills the derived amounts for one entry. For example, e_actamt 100 with exchangerate 7.1 and
     * base precision 2 gives e_localamt "710.00". Unsettled and unlocked amounts start equal to
     * the paid amount, and locked and settled amounts start at "0".
     */
    private void checkEntryActAmount(JSONObject entry, int seq) {
        BigDecimal value = parseBigDecimal(entry.get("e_actamt"));
        if (value == null)
            throw new KDBizException(ResManager.loadKDString("第%s行“付款金额”不能为空。","PaidBillImport_old_9", "fi-ap-formplugin", new Object[]{seq + 1}));
        BigDecimal exchangeRate = parseBigDecimal(data.get("exchangerate"));
        entry.put("e_localamt", value.multiply(exchangeRate).setScale(baseCurrencyPrecision, BigDecimal.ROUND_HALF_UP).toPlainString());
        entry.put("e_unsettledamt", entry.get("e_actamt"));
        entry.put("e_lockamt", "0");
        entry.put("e_unlockamt", entry.get("e_actamt"));
        entry.put("e_settledamt", "0");

        // Only the last row triggers the header totals, so every earlier row already has its
        // e_localamt. Two rows of 100 and 50 at rate 2 give actpayamt 150 and localamt 300.00.
        if (seq == ((JSONArray) data.get("entry")).size() - 1) {
            BigDecimal sumAmt = BigDecimal.ZERO;
            BigDecimal sumLocalAmt = BigDecimal.ZERO;
            JSONArray entryList = (JSONArray) data.get("entry");
            for (int i = 0; i < entryList.size(); i++) {
                JSONObject row = (JSONObject) entryList.get(i);
                BigDecimal actamt = parseBigDecimal(row.get("e_actamt"));
                BigDecimal localamt = parseBigDecimal(row.get("e_localamt"));
                sumAmt = sumAmt.add(actamt);
                sumLocalAmt = sumLocalAmt.add(localamt);
            }
            data.put("actpayamt", sumAmt.toPlainString());
            data.put("localamt", sumLocalAmt.toPlainString());
        }
    }
}

/*
 * Checks the report query parameters another app passes in, and turns the custom parameter maps
 * into SumRptParam for the summary and detail reports or AcctageParam for the aging report. The
 * validators add localized messages to a list instead of throwing, so the caller sees every
 * problem at once; an empty list means the checks passed. Validators and converters read values
 * through the same toIds and toDate, so a value that passed validation converts the same way. The
 * converters call customParam.get without a null check, so a null map throws there.
 */
package kd.fi.ap.mservice.appstart.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.report.acctagev2.AcctageParam;
import kd.fi.arapcommon.vo.SumRptParam;
import kd.sdk.fi.arapcommon.param.ReportQueryParam;

/**
 * 报表查询服务参数工具: checks the parameters another app passes to the AR/AP report query service
 * and turns the custom parameters into the parameter objects of the reports.
 *
 * Custom parameters of the summary and detail reports: "org" (organisation id or list of ids,
 * required), "startDate" and "endDate" (java.util.Date or text yyyy-MM-dd, required, start not after
 * end), "asstactType" (contact type, e.g. bd_supplier), "asstact" and "currency" (id or list of
 * ids), "apSys" and "showMainCurrency" (Boolean). Custom parameters of the aging report: "org",
 * "endDate" (the aging date, required), "asstactType", "asstact", "currency", "isShowLocalAmt";
 * the principle parameter "isAp" ("true" for payables).
 */
public class ReportQueryImplHelper {

    public static final String ORG = "org";
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String ASSTACT_TYPE = "asstactType";
    public static final String ASSTACT = "asstact";
    public static final String CURRENCY = "currency";

    /**
     * A null queryParam returns at once with a single message, so the custom parameter check is
     * skipped; otherwise the list is empty or holds the custom parameter message.
     */
    public static List<String> validateReportQueryParam(ReportQueryParam queryParam) {
        List<String> result = new ArrayList<>(2);
        if (queryParam == null) {
            result.add(ResManager.loadKDString("报表查询参数不能为空。", "ReportQueryImplHelper_0", "fi-ap-mservice", new Object[0]));
            return result;
        }
        if (queryParam.getCustomParam() == null) {
            result.add(ResManager.loadKDString("报表自定义参数不能为空。", "ReportQueryImplHelper_1", "fi-ap-mservice", new Object[0]));
        }
        return result;
    }

    /**
     * A null map gives an empty list here, because validateReportQueryParam already reports it.
     * Both dates are checked on their own, so both messages can appear. The order check runs only
     * when both parse.
     */
    public static List<String> validateSumReportCustomParam(Map<String, Object> customParam) {
        List<String> result = new ArrayList<>(4);
        if (customParam == null) {
            return result;
        }
        validateOrg(customParam, result);
        Date startDate = validateDate(customParam, START_DATE, result);
        Date endDate = validateDate(customParam, END_DATE, result);
        if (startDate != null && endDate != null && startDate.after(endDate)) {
            result.add(ResManager.loadKDString("开始日期不能晚于结束日期。", "ReportQueryImplHelper_2", "fi-ap-mservice", new Object[0]));
        }
        return result;
    }

    /**
     * Only org and the aging date are required. Contact, currency and the local amount flag are
     * optional.
     */
    public static List<String> validateAcctageReportCustomParam(Map<String, Object> customParam,
            Map<String, Object> principleProcessParam) {
        List<String> result = new ArrayList<>(4);
        if (customParam == null) {
            return result;
        }
        validateOrg(customParam, result);
        validateDate(customParam, END_DATE, result);
        return result;
    }

    public static SumRptParam sumRptCustomParamExchange(Map<String, Object> customParam) {
        SumRptParam param = new SumRptParam();
        param.setOrgIds(toIds(customParam.get(ORG)));
        param.setStartDate(toDate(customParam.get(START_DATE)));
        param.setEndDate(toDate(customParam.get(END_DATE)));
        param.setAsstActType((String) customParam.get(ASSTACT_TYPE));
        param.setAsstActIds(toIds(customParam.get(ASSTACT)));
        param.setCurrencyIds(toIds(customParam.get(CURRENCY)));
        // Only a real Boolean true turns the flag on: the text "true", null or a missing key all
        // give false.
        param.setApSys(Boolean.TRUE.equals(customParam.get("apSys")));
        param.setShowMainCurrency(Boolean.TRUE.equals(customParam.get("showMainCurrency")));
        return param;
    }

    public static AcctageParam acctageRptCustomParamExchange(Map<String, Object> customParam,
            Map<String, Object> principleProcessParam) {
        AcctageParam param = new AcctageParam();
        // isAp is compared with the String "true", so a null principle map or any other value
        // gives false.
        param.setAp(principleProcessParam != null && "true".equals(principleProcessParam.get("isAp")));
        param.setOrgIds(toIds(customParam.get(ORG)));
        param.setEndDate(toDate(customParam.get(END_DATE)));
        param.setAsstActType((String) customParam.get(ASSTACT_TYPE));
        param.setAsstActIds(toIds(customParam.get(ASSTACT)));
        param.setCurrencyIds(toIds(customParam.get(CURRENCY)));
        param.setShowLocalAmt(Boolean.TRUE.equals(customParam.get("isShowLocalAmt")));
        return param;
    }

    private static void validateOrg(Map<String, Object> customParam, List<String> result) {
        // An org value whose ids are all zero or unparseable counts as empty, so "0" or "abc"
        // fails just like a missing key.
        if (toIds(customParam.get(ORG)).isEmpty()) {
            result.add(ResManager.loadKDString("组织不能为空。", "ReportQueryImplHelper_3", "fi-ap-mservice", new Object[0]));
        }
    }

    private static Date validateDate(Map<String, Object> customParam, String key, List<String> result) {
        Object value = customParam.get(key);
        Date date = toDate(value);
        if (date == null) {
            // The key fills the %s of the localized template, so the message names startDate or
            // endDate.
            result.add(String.format(ResManager.loadKDString("日期参数“%s”为空或格式不正确（yyyy-MM-dd）。", "ReportQueryImplHelper_4",
                    "fi-ap-mservice", new Object[0]), key));
        }
        return date;
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
            // must not be shared.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // With lenient parsing off, month 13 or day 32 gives a ParseException and then null,
            // instead of rolling over into the next month or year.
            format.setLenient(false);
            try {
                return format.parse((String) value);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    private static List<Long> toIds(Object value) {
        if (value == null) {
            // This shared empty list cannot be modified, so callers must not add to the result.
            return Collections.emptyList();
        }
        // In a collection, items that are null, zero or unparseable are skipped, so [5, "0", "x"]
        // gives [5].
        List<Long> ids = new ArrayList<>(4);
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                Long id = toId(item);
                if (id != null) {
                    ids.add(id);
                }
            }
        } else {
            Long id = toId(value);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static Long toId(Object value) {
        if (value instanceof Number) {
            long id = ((Number) value).longValue();
            // longValue truncates, so 12.9 gives 12, and zero means no id.
            return id == 0L ? null : id;
        }
        if (value instanceof String) {
            try {
                // Surrounding spaces are trimmed, so " 123 " gives 123.
                long id = Long.parseLong(((String) value).trim());
                return id == 0L ? null : id;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}

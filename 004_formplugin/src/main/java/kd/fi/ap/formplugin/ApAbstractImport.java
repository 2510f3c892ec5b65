/*
 * Validates and normalises the field map of one imported payables bill before the platform saves
 * it, for subclasses to call in their own import hooks. beforeImportData must run first: it stores
 * the row map in data, which every check reads and which several checks rewrite by filling
 * defaults, canonical numbers and a basecurrency entry. Base-data references given as JSON objects
 * with number and/or name are resolved through getDynamicObjectByNumberOrName, which caches hits
 * per entity in cachedF7 keyed by number. checkOrg or checkOrgNew then derive orgId, init and the
 * base currency fields from the organisation's payables initial settings.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

/***
 *
 * 导入业务单据插件抽象类
 *
 */
public abstract class ApAbstractImport implements IImportPlugin {

    /**
     * Field map of the bill currently being imported; set by beforeImportData and both read and
     * mutated by the check methods.
     */
    protected Map<String, Object> data = null;

    /**
     * Import mode taken from the import options; stored here for subclasses, since nothing in this
     * class reads it.
     */
    protected String importtype = null;

    /**
     * Entity name to (number to loaded object) cache, filled by getDynamicObject so that repeated
     * references in one import avoid a second query.
     */
    protected Map<String, Map<String, DynamicObject>> cachedF7 = new HashMap<>();

    /**
     * Filled by checkOrg or checkOrgNew; stays 0 until one of them has run.
     */
    protected long orgId = 0L;
    protected InitHelper init;
    protected long baseCurrencyId = 0L;
    /**
     * Amount precision of the base currency; 2 is used until an org check reads amtprecision from
     * the standard currency.
     */
    protected int baseCurrencyPrecision = 2;

    public void init(Map<String, Object> params) {
    }

    @Override
    @SdkDeprecated
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // Kept so the check methods, which take no map argument, can work on this row.
        this.data = data;
        this.importtype = (String) option.get("importtype");
        return IImportPlugin.super.beforeImportData(data, option, importlogs);
    }

    protected void checkOrg() {
        JSONObject value = (JSONObject) this.data.get("org");
        if (value == null) {
            throw new KDBizException(ResManager.loadKDString("请补充应付组织。", "ApAbstractImport_0", "fi-ap-formplugin", new Object[0]));
        } else {
            // 校验组织是否存在
            Optional<DynamicObject> orgOptional = this.getDynamicObjectByNumberOrName("bos_org", value, "id,number,name");
            if (!orgOptional.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("应付组织信息不存在。", "ApAbstractImport_16", "fi-ap-formplugin", new Object[0]));
            } else {
                // Overwrites the supplied org reference with the canonical number, so a row that
                // named the org only by name now also carries its number.
                value.put("number", orgOptional.get().getString("number"));
                String number = (String)value.get("number");
                // The lookup above puts the loaded org into cachedF7 under this same number, so
                // this read finds it.
                this.orgId = this.cachedF7.get("bos_org").get(number).getLong("id");
                this.init = new InitHelper(this.orgId, "ap_init");
                if (this.init != null && this.init.getStartDate() != null) {
                    // Rows are rejected once initialisation is finished; checkOrgNew omits this
                    // test and only requires a start date.
                    if (this.init.isFinishInit()) {
                        throw new KDBizException(ResManager.loadKDString("应付组织已经结束初始化，无法导入数据。", "ApAbstractImport_3", "fi-ap-formplugin", new Object[0]));
                    } else {
                        DynamicObject baseCurrency = this.init.getStandardCurrency();
                        this.baseCurrencyId = baseCurrency.getLong("id");
                        this.baseCurrencyPrecision = baseCurrency.getInt("amtprecision");
                        JSONObject jsonBaseCurrency = new JSONObject();
                        jsonBaseCurrency.put("number", baseCurrency.get("number"));
                        // Writes the base currency into the row as a number-only reference so the
                        // bill's basecurrency field is filled without being in the source.
                        this.data.put("basecurrency", jsonBaseCurrency);
                    }
                } else {
                    throw new KDBizException(ResManager.loadKDString("应付组织尚未进行初始设置，无法导入数据。", "ApAbstractImport_2", "fi-ap-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Same resolution as checkOrg, but accepts organisations whose initialisation is already
     * finished, requiring only that a start date exists.
     */
    protected void checkOrgNew() {
        JSONObject value = (JSONObject) this.data.get("org");
        if (value == null) {
            throw new KDBizException(ResManager.loadKDString("请补充应付组织。", "ApAbstractImport_0", "fi-ap-formplugin", new Object[0]));
        } else {
            // 校验组织是否存在
            Optional<DynamicObject> orgOptional = this.getDynamicObjectByNumberOrName("bos_org", value, "id,number,name");
            if (!orgOptional.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("应付组织信息不存在。", "ApAbstractImport_16", "fi-ap-formplugin", new Object[0]));
            } else {
                DynamicObject org = orgOptional.get();
                String number = org.getString("number");
                value.put("number", number);
                this.orgId = this.cachedF7.get("bos_org").get(number).getLong("id");
                this.init = new InitHelper(this.orgId, "ap_init");
                if (this.init != null && this.init.getStartDate() != null) {
                    DynamicObject baseCurrency = this.init.getStandardCurrency();
                    this.baseCurrencyId = baseCurrency.getLong("id");
                    this.baseCurrencyPrecision = baseCurrency.getInt("amtprecision");
                    JSONObject jsonBaseCurrency = new JSONObject();
                    jsonBaseCurrency.put("number", baseCurrency.get("number"));
                    this.data.put("basecurrency", jsonBaseCurrency);
                } else {
                    throw new KDBizException(ResManager.loadKDString("应付组织尚未进行初始设置，无法导入数据。", "ApAbstractImport_2", "fi-ap-formplugin", new Object[0]));
                }
            }
        }
    }
    /**
     * Returns "true" when the bill type makes a material field mandatory, "false" when an
     * expense-item field is mandatory, and null when neither holds or no bill type was given. The
     * first matching control row in entry order decides; for example a mandatory e_expenseitem
     * listed before a mandatory material yields "false". An unknown bill type throws instead of
     * returning null.
     */
    protected String isMaterial() {
        String isMaterial = null;
        JSONObject billtype = (JSONObject) this.data.get("billtype");
        if (null != billtype) {
            Optional<DynamicObject> billTypeOptional = this.getDynamicObjectByNumberOrName("bos_billtype", billtype, "id,number,fieldcontrolentry.fieldkey,fieldcontrolentry.mustinput");
            if (!billTypeOptional.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("单据类型信息不存在。", "ApAbstractImport_17", "fi-ap-formplugin", new Object[0]));
            }

            billtype.put("number", billTypeOptional.get().getString("number"));
            DynamicObjectCollection fieldcontrolentry = billTypeOptional.get().getDynamicObjectCollection("fieldcontrolentry");

            for (DynamicObject fieldcontrol : fieldcontrolentry) {
                String fieldkey = fieldcontrol.getString("fieldkey");
                if (("material".equals(fieldkey) || "e_material".equals(fieldkey)) && fieldcontrol.getBoolean("mustinput")) {
                    isMaterial = "true";
                    break;
                }

                if (("expenseitem".equals(fieldkey) || "e_expenseitem".equals(fieldkey)) && fieldcontrol.getBoolean("mustinput")) {
                    isMaterial = "false";
                    break;
                }
            }
        }

        return isMaterial;
    }

    /**
     * Builds one filter from name and/or number; with both present the object must match both.
     * With neither present it returns empty without querying.
     */
    protected Optional<DynamicObject> getDynamicObjectByNumberOrName(String entityName, JSONObject data, String parameters) {
        String number = data.getString("number");
        String name = data.getString("name");
        QFilter filters = null;
        if (!EmptyUtils.isEmpty(name)) {
            filters = new QFilter("name", "=", name);
        }

        if (!EmptyUtils.isEmpty(number)) {
            if (filters == null) {
                filters = new QFilter("number", "=", number);
            } else {
                filters.and("number", "=", number);
            }
        }

        if (filters == null) {
            return Optional.empty();
        } else {
            return this.getDynamicObject(entityName, filters.toArray(), parameters);
        }
    }

    /**
     * Cache first: only filters on the number property are checked against cachedF7, so a
     * name-only lookup always reaches the service call.
     */
    protected Optional<DynamicObject> getDynamicObject(String entityName, QFilter[] filters, String parameters) {
        for (QFilter filter : filters) {
            if ("number".equals(filter.getProperty())) {
                Optional<DynamicObject> cacheResult = this.getDynamicObjectFromCache(entityName, filter.getValue().toString());
                if (cacheResult.isPresent()) {
                    return cacheResult;
                }
            }
        }

        Map<String, DynamicObject> entityCache = this.cachedF7.get(entityName);
        if (entityCache == null) {
            // The per-entity map is created even when nothing is found, so the org checks can read
            // cachedF7.get("bos_org") safely after a successful lookup.
            entityCache = new HashMap<>();
            this.cachedF7.put(entityName, entityCache);
        }

        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(entityName, parameters, filters);
        if (obj != null) {
            // Keyed by the loaded object's own number, whatever the filter used, so a later lookup
            // by that number hits the cache.
            entityCache.put(obj.getString("number"), obj);
        }

        return Optional.ofNullable(obj);
    }

    /**
     * Blank numbers never hit the cache; a missing entity map gives empty rather than an
     * exception.
     */
    private Optional<DynamicObject> getDynamicObjectFromCache(String entityName, String number) {
        if (EmptyUtils.isEmpty(number)) {
            return Optional.empty();
        } else {
            DynamicObject result = null;
            if (this.cachedF7.get(entityName) != null) {
                result = this.cachedF7.get(entityName).get(number);
            }

            return Optional.ofNullable(result);
        }
    }

    /**
     * Null becomes zero; other values go through toString, so Integer 12 gives 12 and the string
     * "3.50" keeps scale 2. A non-numeric string makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    protected BigDecimal parseBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        } else {
            return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        }
    }

    /**
     * True when the value is too long: with length 5, "abcdef" (6 characters) returns true and
     * "abcde" returns false.
     */
    protected boolean checkLength(String value, int length) {
        return value.length() > length;
    }

    /**
     * 主单据校验
     */

    // 检查必填字段
    protected void checkNull(String key, String title) {
        // Only absence counts as missing here; an empty string or empty object passes.
        Object value = this.data.get(key);
        if (value == null) {
            throw new KDBizException(ResManager.loadKDString("请补充%s。", "ApAbstractImport_4", "fi-ap-formplugin", new Object[]{title}));
        }
    }

    /**
     * Dates are read as yyyy-MM-dd strings; min is inclusive and max is exclusive, so a date equal
     * to min passes and one equal to max fails. When absent and not required, the default is
     * stored as a Date object, not as a string.
     */
    protected void checkDate(String key, String title, boolean required, Date min, Date max, Date defaultValue) throws ParseException {
        String strValue = (String) this.data.get(key);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date value = strValue == null ? null : df.parse(strValue);
        if (required && value == null) {
            throw new KDBizException(ResManager.loadKDString("请补充%s。", "ApAbstractImport_4", "fi-ap-formplugin", new Object[]{title}));
        } else {
            if (value != null && min != null && value.compareTo(min) < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s应大于等于当前日期%2$s。", "ApAbstractImport_5", "fi-ap-formplugin", new Object[0]), title, df.format(min)));
            }

            if (value != null && max != null && value.compareTo(max) >= 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s不能大于等于启用日期%2$s。", "ApAbstractImport_6", "fi-ap-formplugin", new Object[0]), title, df.format(max)));
            }

            if (value == null && defaultValue != null) {
                this.data.put(key, defaultValue);
            }

        }
    }

    /**
     * Matching is exact and case-sensitive against enums; a non-required absent value takes
     * defaultValue without being checked against the list.
     */
    protected void checkEnum(String key, String title, boolean required, String[] enums, String defaultValue) {
        String value = (String) this.data.get(key);
        if (required && value == null) {
            throw new KDBizException(ResManager.loadKDString("请补充%s。", "ApAbstractImport_4", "fi-ap-formplugin", new Object[]{title}));
        } else {
            if (value != null) {

                boolean hit = false;
                for (int i = 0; i < enums.length; ++i) {
                    if (value.equals(enums[i])) {
                        hit = true;
                        break;
                    }
                }

                if (!hit) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s的输入值“%2$s”不存在。", "ApAbstractImport_7", "fi-ap-formplugin", new Object[0]), title, value));
                }
            }

            if (value == null && defaultValue != null) {
                this.data.put(key, defaultValue);
            }

        }
    }

    /**
     * Only checks presence; the reference is not resolved here, so a default number is stored as
     * {number: defaultValue} and validity is left to later lookup.
     */
    protected void checkF7(String key, String title, boolean required, String defaultValue) {
        JSONObject value = (JSONObject) this.data.get(key);
        if (required && value == null) {
            throw new KDBizException(ResManager.loadKDString("请补充%s。", "ApAbstractImport_4", "fi-ap-formplugin", new Object[]{title}));
        } else {
            if (value == null && defaultValue != null) {
                value = new JSONObject();
                value.put("number", defaultValue);
                this.data.put(key, value);
            }

        }
    }

    // 检查必填字段
    protected void checkText(String key, String title, boolean required, int length, String defaultValue) {
        String value = (String) this.data.get(key);
        // A required field passes when a default exists, because the default is then written in
        // its place.
        if (required && value == null && defaultValue == null) {
            throw new KDBizException(ResManager.loadKDString("请补充%s。", "ApAbstractImport_4", "fi-ap-formplugin", new Object[]{title}));
        } else {
            if (value == null && defaultValue != null) {
                this.data.put(key, defaultValue);
            } else {
                // Length is checked only on supplied text; a default is stored without a length
                // check.
                if (value != null && value.length() > length) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s的字符数大于最大长度%2$s。", "ApAbstractImport_9", "fi-ap-formplugin", new Object[0]), title, length));
                }

            }
        }
    }

    protected void checkEntryNull(String key, String title, JSONObject entry, int seq) {
        Object value = entry.get(key);
        if (value == null) {
            // seq is zero-based, so the message shows seq + 1; seq 0 is reported as row 1.
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录：请补充%2$s。", "ApAbstractImport_10", "fi-ap-formplugin", new Object[0]), seq + 1, title));
        }
    }

    /**
     * Row-level counterpart of checkEntryEnum with the same exact matching and defaulting, writing
     * into the entry instead of data.
     */
    protected void checkEntryEnum(String key, String title, JSONObject entry, int seq, boolean required, String[] enums, String defaultValue) {
        String value = (String) entry.get(key);
        if (required && value == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录：请补充%2$s。", "ApAbstractImport_10", "fi-ap-formplugin", new Object[0]), seq + 1, title));
        } else {
            if (value != null) {
                boolean hit = false;
                for (int i = 0; i < enums.length; ++i) {
                    if (value.equals(enums[i])) {
                        hit = true;
                        break;
                    }
                }

                if (!hit) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录：%2$s的输入值“%3$s”不存在。", "ApAbstractImport_11", "fi-ap-formplugin", new Object[0]), seq + 1, title, value));
                }
            }

            if (value == null && defaultValue != null) {
                entry.put(key, defaultValue);
            }

            // 取值为 NULL 时移除折扣率
            if("NULL".equals(entry.getString(key))){
                entry.remove("discountrate");
            }
        }
    }

    /**
     * Row-level counterpart of checkF7, writing the default reference into the entry.
     */
    protected void checkEntryF7(String key, String title, JSONObject entry, int seq, boolean required, String defaultValue) {
        JSONObject value = (JSONObject) entry.get(key);
        if (required && value == null) {
            throw new KDBizException(ResManager.loadKDString("请补充%s。", "ApAbstractImport_4", "fi-ap-formplugin", new Object[]{title}));
        } else {
            if (value == null && defaultValue != null) {
                value = new JSONObject();
                value.put("number", defaultValue);
                entry.put(key, value);
            }

        }
    }

    //分录时引用
    protected BigDecimal getEntryBigDecimal(JSONObject row, String key) {
        // Same conversion as parseBigDecimal, applied to an entry row.
        Object value = row.get(key);
        if (value == null) {
            return BigDecimal.ZERO;
        } else {
            return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        }
    }

    //单据时引用
    protected BigDecimal getBigDecimal(String key) {
        // Same conversion as parseBigDecimal, applied to the bill-level map.
        Object value = this.data.get(key);
        if (value == null) {
            return BigDecimal.ZERO;
        } else {
            return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        }
    }

    protected void checkEntryNullOrZero(String key, String title, JSONObject entry, int seq) {
        // Absent values convert to zero, so missing and zero are rejected alike; compareTo treats
        // "0.00" as zero too.
        BigDecimal value = this.getEntryBigDecimal(entry, key);
        if (value.compareTo(BigDecimal.ZERO) == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录：请补充%2$s。", "ApAbstractImport_10", "fi-ap-formplugin", new Object[0]), seq + 1, title));
        }
    }

    protected boolean ispresent(JSONObject row, String ispresentField) {
        boolean ispresent = false;
        // A present value is cast to Boolean, so the field must hold a boolean; absent means
        // false.
        if (row.get(ispresentField) != null) {
            ispresent = (Boolean) row.get(ispresentField);
        }

        return ispresent;
    }


    /**
     * Throws when neither name nor number is given, since the empty filter array makes the lookup
     * return empty.
     */
    protected DynamicObject getTaxRateByNameOrNumber(String name, String number) {
        QFilter[] filters = this.getQFilter("bd_taxrate", name, number);
        Optional<DynamicObject> taxRateOptional = this.getDynamicObjectFromDb("bd_taxrate", "id,taxrate", filters);
        return (DynamicObject)taxRateOptional.orElseThrow(() -> {
            return new KDBizException(ResManager.loadKDString("未找到税率信息。", "ApAbstractImport_18", "fi-ar-formplugin", new Object[0]));
        });
    }

    protected QFilter[] getQFilter(String entityName, String name, String number) {
        QFilter filters = null;
        // Operators are matched on operatornumber; every other entity uses number.
        String numberName = "bd_operator".equals(entityName) ? "operatornumber" : "number";
        if (!EmptyUtils.isEmpty(number)) {
            filters = new QFilter(numberName, "=", number);
        }

        if (!EmptyUtils.isEmpty(name)) {
            QFilter nameFilter = new QFilter("name", "=", name);
            if (filters == null) {
                // Name only gives a single name filter; with both, number and name are combined so
                // both must match.
                return nameFilter.toArray();
            }

            filters.and(nameFilter);
        }

        if (filters == null) {
            return new QFilter[0];
        } else {
            return filters.toArray();
        }
    }

    /**
     * An empty filter array returns empty without a query, so a lookup with no criteria never
     * loads an arbitrary row.
     */
    protected Optional<DynamicObject> getDynamicObjectFromDb(String entityName, String properties, QFilter[] filters) {
        if (filters.length == 0) {
            return Optional.empty();
        } else {
            DynamicObject result = BusinessDataServiceHelper.loadSingleFromCache(entityName, properties, filters);
            return Optional.ofNullable(result);
        }
    }
}

/*
 * Turns invoices collected from an invoice cloud service into unsaved or saved ap_invoice bills.
 * importInvoice4Cloud is the form-side entry point. It reads serial numbers from the returned
 * data, builds an InvoiceResolveParam from the calling form, fetches the invoice VOs from the
 * cloud, copies the collect form's ext fields onto them, and hands them to genInvoice. genInvoice
 * stores the parameter in a field, drops invoices already present in ap_invoice, then builds each
 * bill's header, exchange rate and entry rows, injects bill numbers, assigns ids and saves when
 * asked. Tax rate, currency and cloud config lookups are cached in instance maps that persist for
 * the life of the object, so one instance carries its caches from call to call.
 */
package kd.fi.ap.business.invoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.pojo.InvoiceResolveParam;
import kd.fi.ap.enums.PZInvTypeEnum;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceItemVO;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.enums.BillOperationEnum;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;

public class Invoice4CloudResolveService {
    private static final Log logger = LogFactory.getLog(Invoice4CloudResolveService.class);
    /**
     * Set only by genInvoice and read by every private builder below (org, biz type, counterparty,
     * ids, save flag), so genInvoice must run before any of them; each call replaces the previous
     * value.
     */
    private InvoiceResolveParam resolveParam;
    /**
     * Cache of bd_taxrate rows keyed by percentage rate; BigDecimal equality counts scale, so 13
     * and 13.00 are separate keys, and a lookup that found nothing is stored as null and therefore
     * queried again next time.
     */
    private final Map<BigDecimal, DynamicObject> taxRateMap = new HashMap<>(8);
    /**
     * Cache of bd_currency rows keyed by currency id, shared by every invoice built by this
     * instance.
     */
    private final Map<Long, DynamicObject> currencyMap = new HashMap<>(8);
    /**
     * Cache of the invoice cloud configuration keyed by org id, consulted only when an invoice
     * carries no currency of its own.
     */
    private final Map<Long, InvoiceCloudCfg> invoiceCloudCfgMap = new HashMap<>(8);

    /**
     * 采集的发票 json 转换为动态对象
     *
     * @param resolveParam 解析参数
     * @param vos          采集的发票json
     * @return 动态对象
     */
    public List<DynamicObject> genInvoice(InvoiceResolveParam resolveParam, List<InvoiceVO> vos) {
        // Empty VO list or missing parameter returns a fresh empty list and leaves the
        // resolveParam field holding whatever an earlier call set.
        if (ObjectUtils.isEmpty(vos) || ObjectUtils.isEmpty(resolveParam)) {
            return new ArrayList<>(2);
        }
        // Must be stored before jsonConvertInvoice, because buildInvoice and its helpers read the
        // field rather than take the parameter.
        this.resolveParam = resolveParam;
        logger.info("Invoice4CloudResolveService genInvoice vos size " + vos.size() + " : resolveParam is : " + resolveParam);
        // Filtering removes entries from the given list in place and returns that same list, so
        // the caller's vos shrinks and the log below already prints the filtered size.
        List<InvoiceVO> invoiceVOS = filterErrorInvoices(vos);
        logger.info("Invoice4CloudResolveService filterErrorInvoices genInvoice vos size " + vos.size());
        // 过滤已存在的发票后无剩余则返回空列表
        if (invoiceVOS.isEmpty()) {
            return new ArrayList<>(2);
        }
        // Only invoices not already in ap_invoice reach conversion; the result may still be empty
        // if conversion throws nothing and builds nothing.
        return jsonConvertInvoice(invoiceVOS);
    }

    /**
     * 从【云上】获取采集发票列表
     *
     * @param view       解析界面
     * @param returnData 选取发票json列表的返回数据
     * @return 发票动态对象列表
     */
    public List<DynamicObject> importInvoice4Cloud(IFormView view, Object returnData, String actionId) {
        logger.info("Invoice4CloudResolveService importInvoice4Cloud returnData" + returnData);
        // No data from the picker means nothing was chosen; return quietly without a notification.
        if (ObjectUtils.isEmpty(returnData)) {
            return new ArrayList<>(2);
        }
        // Raw cast of the picker result; getInvoiceSerialNos reads "msg" and "invoiceData" from
        // it, and a non-Map value fails here with a ClassCastException.
        Map<String, String> cloudJsonMap = (Map) returnData;
        String serialNosStr = getInvoiceSerialNos(cloudJsonMap);
        logger.info("Invoice4CloudResolveService---前段返回的发票流水号是" + serialNosStr);
        // No serial numbers at all: forms other than ap_finapbill show an error, ap_finapbill
        // returns silently; both return an empty list.
        if (ObjectUtils.isEmpty(serialNosStr)) {
            // Compares the entity name of the calling form, not of the invoice, to decide whether
            // the user is told.
            if (!"ap_finapbill".equals(view.getModel().getDataEntityType().getName())) {
                view.showErrorNotification(ResManager.loadKDString("请先添加发票", "Invoice4CloudResolveService_0", "fi-ap-business", new Object[0]));
            }
            return new ArrayList<>(2);
        }
        // String.split drops trailing empty parts, so the trailing comma from getInvoiceSerialNos
        // adds nothing; "S1,S2,S1," gives [S1, S2, S1] and distinct leaves [S1, S2].
        List<String> serialNos = Arrays.stream(serialNosStr.split(",")).distinct().collect(Collectors.toList());
        // Reached when the string holds only separators: "," splits into an empty array, so the
        // list is empty and the user is told nothing was selected.
        if (serialNos.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("未选中发票", "Invoice4CloudResolveService_1", "fi-ap-business", new Object[0]));
            return new ArrayList<>(2);
        }
        // 初始化解析参数
        InvoiceResolveParam invoiceResolveParam = initInvoiceResolveParam(view, serialNos, actionId);

        // The cloud query gets the raw comma string, duplicates and trailing comma included, keyed
        // by the org chosen in initInvoiceResolveParam; the deduplicated list is used only for the
        // id mapping.
        Map<Long, String> orgForSerialMap = new HashMap<>(2);
        orgForSerialMap.put(invoiceResolveParam.getOrgId(), serialNosStr);
        // Returns the VOs that genInvoice later filters and converts; the same list is passed on
        // to invoiceVOPostProcess and the extension hook.
        List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
        // 将采集界面被指定的字段值从界面写入插件构建的VO对象里
        invoiceVOPostProcess(invoiceVOS, view.getModel());
        // 生成发票对象
        List<DynamicObject> downloadInvoices = genInvoice(invoiceResolveParam, invoiceVOS);
        // 构建发票对象后的拓展处理
        BizExtendHelper.afterImportInvoice(invoiceVOS, downloadInvoices);
        // Size is after filtering out invoices already held in ap_invoice, so it can be smaller
        // than the number of serials picked.
        logger.info("Invoice4CloudResolveService importInvoice4Cloud downloadInvoices size " + downloadInvoices.size());
        return downloadInvoices;
    }

    /**
     * 过滤已存在的发票
     *
     * @param invoiceVOS 采集的发票
     * @return 尚未存在的发票
     */
    private List<InvoiceVO> filterErrorInvoices(List<InvoiceVO> invoiceVOS) {
        // Three key sets for the existence check; code and number sets skip empty values, the
        // serial set does not.
        Set<String> invoiceCodes = new HashSet<>(8);
        Set<String> invoiceNos = new HashSet<>(8);
        Set<String> serialNos = new HashSet<>(8);
        for (InvoiceVO invoiceVO : invoiceVOS) {
            if (!ObjectUtils.isEmpty(invoiceVO.getInvoiceCode())) {
                invoiceCodes.add(invoiceVO.getInvoiceCode());
            }
            if (!ObjectUtils.isEmpty(invoiceVO.getInvoiceNo())) {
                invoiceNos.add(invoiceVO.getInvoiceNo());
            }
            // A null serial number is added as is; HashSet accepts it and the IN filter receives
            // it.
            serialNos.add(invoiceVO.getSerialNo());
        }
        DataSet hasExistInvoiceDataSet = null;
        // Existing ap_invoice rows are looked up by code and by number separately, so a bill
        // matching on either one is found.
        if (!invoiceCodes.isEmpty()) {
            hasExistInvoiceDataSet =
                    QueryServiceHelper.queryDataSet("query_exist_inv", "ap_invoice", "invoicecode, invoiceno", new QFilter[]{new QFilter("invoicecode", "in", invoiceCodes)}, "");
        }
        if (!invoiceNos.isEmpty()) {
            // Second lookup by invoice number only, for invoices that carry a number but no code.
            DataSet hasExistInvoiceNoDataSet = QueryServiceHelper.queryDataSet("query_exist_inv", "ap_invoice", "invoicecode, invoiceno", new QFilter[]{new QFilter("invoiceno", "in", invoiceNos)}, "");
            // 去重
            if (hasExistInvoiceDataSet == null) {
                hasExistInvoiceDataSet = hasExistInvoiceNoDataSet;
            } else {
                // Union of the two result sets; distinct removes rows found by both the code and
                // the number query.
                hasExistInvoiceDataSet = hasExistInvoiceDataSet.union(hasExistInvoiceNoDataSet).distinct();
            }
        }

        // Key rule shared with the loop below: code plus number concatenated when both exist,
        // otherwise whichever one exists; for code "A1" and number "N9" the key is "A1N9".
        Set<String> hasExistInvCodeAndNos = new HashSet<>(8);
        if (hasExistInvoiceDataSet != null) {
            for (Row invoice : hasExistInvoiceDataSet) {
                String invoiceCode = invoice.getString("invoicecode");
                String invoiceNo = invoice.getString("invoiceno");
                if (!ObjectUtils.isEmpty(invoiceCode) && !ObjectUtils.isEmpty(invoiceNo)) {
                    hasExistInvCodeAndNos.add(invoiceCode.concat(invoiceNo));
                } else if (!ObjectUtils.isEmpty(invoiceCode)) {
                    hasExistInvCodeAndNos.add(invoiceCode);
                } else {
                    // Every row here matched a non-empty code or number, so this branch only sees
                    // rows with an empty code and a filled number, and the set never holds an
                    // empty key.
                    hasExistInvCodeAndNos.add(invoiceNo);
                }
            }
            // The DataSet is closed once read; the variable is then reused for the serial query.
            hasExistInvoiceDataSet.close();
        }

        // Serial lookup always runs, even when the code and number sets were empty.
        hasExistInvoiceDataSet = QueryServiceHelper.queryDataSet("query_exist_inv", "ap_invoice",
                "serialno", new QFilter[]{new QFilter("serialno", "in", serialNos)}, "");
        Set<String> hasExistSerialNos = new HashSet<>(8);
        for (Row invoice : hasExistInvoiceDataSet) {
            hasExistSerialNos.add(invoice.getString("serialno"));
        }
        hasExistInvoiceDataSet.close();
        // Iterator removal changes the caller's list directly; no copy is made.
        Iterator<InvoiceVO> iterator = invoiceVOS.iterator();
        while (iterator.hasNext()) {
            InvoiceVO invoiceVO = iterator.next();
            String codeAndNoNum;
            if (!ObjectUtils.isEmpty(invoiceVO.getInvoiceCode()) && !ObjectUtils.isEmpty(invoiceVO.getInvoiceNo())) {
                codeAndNoNum = invoiceVO.getInvoiceCode().concat(invoiceVO.getInvoiceNo());
            } else if (!ObjectUtils.isEmpty(invoiceVO.getInvoiceCode())) {
                codeAndNoNum = invoiceVO.getInvoiceCode();
            } else {
                codeAndNoNum = invoiceVO.getInvoiceNo();
            }
            // A VO is dropped if either its serial number or its code/number key is already in
            // ap_invoice; a VO with neither code nor number can only be dropped by serial, since
            // its key is never in the set.
            if (hasExistSerialNos.contains(invoiceVO.getSerialNo()) || hasExistInvCodeAndNos.contains(codeAndNoNum)) {
                iterator.remove();
            }
        }
        // Same list instance that was passed in, now holding only invoices not yet in ap_invoice.
        return invoiceVOS;
    }

    /**
     * 转换为动态实体
     * 需要保存时自动保存
     *
     * @param invoiceVOS 采集的发票
     * @return 发票动态实体列表
     */
    private List<DynamicObject> jsonConvertInvoice(List<InvoiceVO> invoiceVOS) {
        // Output keeps the order of the filtered VOs, which matters because invoiceId below is
        // applied to index 0.
        List<DynamicObject> invoices = new ArrayList<>(invoiceVOS.size());
        // 组织相关单据
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(resolveParam.getOrgId(), "bos_org", "id, number, name");
        // A blank bill serves only as context for the code rule check; without an enabled
        // ap_invoice code rule for the org a KDBizException is thrown before any invoice is built.
        DynamicObject newBill = BusinessDataServiceHelper.newDynamicObject("ap_invoice");
        if (!CodeRuleServiceHelper.isExist("ap_invoice", newBill, org.getPkValue().toString())) {
            throw new KDBizException(ResManager.loadKDString("请先启用收票单编码规则再进行采集发票。", "InvoiceCloudHelper_0", "fi-ap-common", new Object[0]));
        }
        for (InvoiceVO vo : invoiceVOS) {
            invoices.add(buildInvoice(org, vo));
        }
        // 注入编码
        CodeRuleServiceHelper.injectNumbers("ap_invoice", invoices);
        // A fixed invoice id goes to the first invoice only, after numbers have been injected.
        if (resolveParam.getInvoiceId() != null) {
            invoices.get(0).set("id", resolveParam.getInvoiceId());
        }
        // Serial-to-id mapping runs after the invoiceId step, so for the first invoice a mapped id
        // replaces invoiceId; from importInvoice4Cloud the map holds one serial mapped to the id
        // taken from actionId.
        if (resolveParam.getSerialNoMap() != null) {
            for (DynamicObject invoice : invoices) {
                String serialno = invoice.getString("serialno");
                Long pk = resolveParam.getSerialNoMap().get(serialno);
                if (pk != null) {
                    invoice.set("id", pk);
                }
            }
        }
        logger.info("Invoice4CloudResolveService jsonConvertInvoice invoices size " + invoices.size());
        // 保存发票
        if (resolveParam.isNeedSave() && !invoices.isEmpty()) {
            // Save permission is checked against the app id from the parameter, and only when
            // saving is requested and there is something to save.
            boolean operationPermission = OperationUtils.hasOperationPermission(resolveParam.getAppId(), "ap_invoice", BillOperationEnum.SAVE);
            if (!operationPermission) {
                throw new KDBizException(ResManager.loadKDString("无收票单的保存权限，请联系管理员。", "InvoiceCloudHelper_1", "fi-ap-common", new Object[0]));
            }
            OperateOption option = OperateOption.create();
            // All invoices go through one save operation with default options.
            OperationResult result = OperationServiceHelper.executeOperate("save", "ap_invoice", invoices.toArray(new DynamicObject[0]), option);
            logger.info("---result.success---" + result.isSuccess());
            // The result is handed to assertResult; the list is returned only if that call returns
            // normally.
            OperationHelper.assertResult(result);
        }
        logger.info("Invoice4CloudResolveService jsonConvertInvoice invoices size " + invoices.size());
        return invoices;
    }

    /**
     * 构建发票对象
     *
     * @param org 应付组织
     * @param vo  发票json对象
     * @return 发票动态实体
     */
    private DynamicObject buildInvoice(DynamicObject org, InvoiceVO vo) {
        // 应付组织相关的单据
        MainEntityType invoiceEntityType = EntityMetadataCache.getDataEntityType("ap_invoice");
        // Fresh bill from the ap_invoice metadata; the header fields are set one by one below
        // rather than by a model.
        DynamicObject inv = new DynamicObject(invoiceEntityType);
        // 操作人信息
        inv.set("creator", resolveParam.getUserId());
        inv.set("createtime", new Date());
        inv.set("modifier", resolveParam.getUserId());
        inv.set("modifytime", new Date());
        inv.set("org", org);
        // 1.发票币别
        long currencyId = 0L;
        // Currency choice: the VO's own currency when set and non-zero; otherwise the org's cloud
        // config currency, and if that is 0 the currency with id 1.
        if (ObjectUtils.isEmpty(vo.getCurrencyId()) || vo.getCurrencyId() == 0L) {
            InvoiceCloudCfg invoiceCloudCfg = invoiceCloudCfgMap.get(org.getLong("id"));
            if (invoiceCloudCfg == null) {
                invoiceCloudCfg = KingdeeInvoiceCloudConfig.getConfig(org.getLong("id"));
                invoiceCloudCfgMap.put(org.getLong("id"), invoiceCloudCfg);
            }
            // Example: a VO without currency and a config currency of 0 gives currencyId 1; a
            // config currency of 7 gives 7.
            if (invoiceCloudCfg.getInvoiceCurrencyId() == 0L) {
                currencyId = 1L;
            } else {
                currencyId = invoiceCloudCfg.getInvoiceCurrencyId();
            }
        } else {
            currencyId = vo.getCurrencyId();
        }
        // Currency rows are cached by id; a null load result is stored but fetched again next time
        // because get returns null.
        DynamicObject currency = currencyMap.get(currencyId);
        if (currency == null) {
            currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
            currencyMap.put(currencyId, currency);
        }
        inv.set("currency", currency);
        Date invoiceDate = vo.getInvoiceDate();
        // Initial settings come from the parameter's org id, which jsonConvertInvoice also used to
        // load org, so both refer to the same org.
        InitHelper init = new InitHelper(resolveParam.getOrgId(), "ap_init");
        // 2.基准币别
        DynamicObject basecurrency = init.getStandardCurrency();
        long srcCurrencyId = currency.getLong("id");
        long destCurrencyId = basecurrency.getLong("id");
        // 3.判断汇率的转换关系是否为间接报价
        boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, destCurrencyId, invoiceDate);
        // Quotation "0" means base amounts are foreign amount times rate, "1" means divided by
        // rate; this choice is passed to every entry builder.
        String quotation = isIndirect ? "1" : "0";
        // 基准币别精度
        int amtprecision = basecurrency.getInt("amtprecision");
        // 构建发票表头数据
        buildHeader(vo, inv, org, init);
        // 4.获取汇率
        BigDecimal exchangerate = BigDecimal.ONE;
        // Rate for the entry rows is computed here on its own; buildHeader runs the same steps for
        // the header rate, and calculatorEntryAmt uses the header one.
        if (!currency.getPkValue().equals(basecurrency.getPkValue())) {
            // a.汇率表和币别同时存在，则按照发票日期和汇率表获取汇率
            exchangerate = BaseDataHelper.getExchangeRate(Long.valueOf(init.getExrateTable().getPkValue().toString()), srcCurrencyId, destCurrencyId, quotation, invoiceDate);
            // b.如若未查询到汇率,则兜底取当前日期汇率
            if (ObjectUtils.isEmpty(exchangerate)) {
                // Fallback to today's date when no rate exists for the invoice date; if this also
                // returns nothing the rate stays empty and entry base amounts are skipped.
                isIndirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, destCurrencyId, new Date());
                quotation = isIndirect ? "1" : "0";
                exchangerate = BaseDataHelper.getExchangeRate(Long.valueOf(init.getExrateTable().getPkValue().toString()), srcCurrencyId, destCurrencyId, quotation, new Date());
            }
        }

        // 获取映射
        Map<String, DynamicObject> entryMap = getMapperMap(vo.getSalerTaxNo());
        DynamicObjectCollection entries = inv.getDynamicObjectCollection("entry");
        EntryProp prop = (EntryProp) invoiceEntityType.findProperty("entry");
        DynamicObjectType entryDT = prop.getDynamicCollectionItemPropertyType();
        // Discount rows are folded into the row they discount before entries are built; a null or
        // empty result leads to a single default row.
        List<InvoiceItemVO> mergeItems = getMergeItems(vo.getItems());
        // 构建发票表体数据
        if (mergeItems == null || mergeItems.isEmpty()) {
            // 如果明细为空，则根据头部信息生成一行默认的明细数据
            entries.add(buildEntry4Quota(entryDT, exchangerate, amtprecision, vo, quotation));
        } else {
            // Entry seq runs from 1 in merged order, while e_inventryseq in buildEntry keeps the
            // item's own sequence.
            for (int i = 0; i < mergeItems.size(); i++) {
                InvoiceItemVO item = mergeItems.get(i);
                DynamicObject entry = buildEntry(entryDT, item, entryMap, exchangerate, amtprecision, quotation, i + 1);
                entries.add(entry);
            }
        }
        // 计算栏目金额
        calculatorEntryAmt(inv, entries);
        return inv;
    }

    /**
     * Fills actual unit price with and without tax for each entry from its quantity, price-tax
     * total, tax rate and discount; it reads header currency, base currency and rate, so
     * buildHeader must already have set them.
     */
    private void calculatorEntryAmt(DynamicObject inv, DynamicObjectCollection entries) {
        DynamicObject currency = inv.getDynamicObject("currency");
        int precision = currency.getInt("amtprecision");
        DynamicObject basecurrency = inv.getDynamicObject("basecurrency");
        int localprecision = basecurrency.getInt("amtprecision");
        // Header rate from buildHeader, not the one buildInvoice passed to the entry builders.
        BigDecimal rate = inv.getBigDecimal("exchangerate");
        PriceLocalCalculator localCalculator = null;
        IPriceCalculate calculator = null;
        for (DynamicObject entry : entries) {
            BigDecimal qty = entry.getBigDecimal("quantity");
            BigDecimal taxRate = entry.getBigDecimal("taxrate");
            String discountMode = entry.getString("discountmode");
            BigDecimal discountRate = entry.getBigDecimal("discountrate");
            BigDecimal pricetaxtotal = entry.getBigDecimal("e_pricetaxtotal");

            // Invoice currency precision drives the price calculator, and base currency precision
            // drives the local calculator wrapped around it.
            calculator = new PriceTaxTotalCalculator(qty, pricetaxtotal, taxRate, discountMode, discountRate, precision);
            localCalculator = new PriceLocalCalculator(calculator, rate, localprecision);
            localCalculator.calculate();
            entry.set("actprice", localCalculator.getActunitprice());
            entry.set("actpricetax", localCalculator.getActtaxunitprice());
        }
    }

    /**
     * Builds one entry when the invoice has no items, using header totals; seq is always 1 and the
     * name comes from the invoice type.
     */
    private DynamicObject buildEntry4Quota(DynamicObjectType entryDT, BigDecimal exchangerate, int amtprecision, InvoiceVO vo, String quotation) {
        DynamicObject entry = new DynamicObject(entryDT);
        entry.set("seq", 1);
        entry.set("e_invname", PZInvTypeEnum.getName(vo.getInvoiceType()));
        // Untaxed amount falls back from invoiceAmount to invoiceMoney to amount; all three may be
        // null.
        BigDecimal amount = vo.getInvoiceAmount() != null ? vo.getInvoiceAmount() : (vo.getInvoiceMoney() != null ? vo.getInvoiceMoney() : vo.getAmount());
        BigDecimal totalAmount = vo.getTotalAmount();
        // Tax falls back from taxAmount to totalTaxAmount.
        BigDecimal taxAmount = vo.getTaxAmount() != null ? vo.getTaxAmount() : vo.getTotalTaxAmount();
        // Mapped type code when InvoiceType knows the raw type, otherwise the raw type itself.
        String invoiceType = (String) StringUtils.defaultIfEmpty(InvoiceType.getValue(vo.getInvoiceType()), vo.getInvoiceType());
        // 普票、飞机，金额用价税合计 - 税额
        if ("PLANE".equals(invoiceType) || "PAYLETTER".equals(invoiceType)) {
            // For these two types the amount is always total minus tax, so both totalAmount and
            // taxAmount must be non-null here.
            amount = totalAmount.subtract(taxAmount);
        }
        if (amount == null && taxAmount == null) {
            // 都为空便都设默认值
            amount = totalAmount;
            // Neither amount nor tax known: the whole total is treated as amount and tax is zero.
            taxAmount = BigDecimal.ZERO;
        } else if (amount == null && taxAmount != null) {
            // Only tax known: amount is derived as total minus tax.
            amount = totalAmount.subtract(taxAmount);
        } else {
            // Amount known: tax is recomputed from the total and replaces any VO tax; total 113
            // and amount 100 give tax 13.
            taxAmount = totalAmount.subtract(amount);
        }
        // 单价取金额的绝对值
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            entry.set("price", amount);
        } else {
            entry.set("price", amount.negate());
        }
        entry.set("e_amount", amount);
        // Sign carried by quantity while price stays non-negative; amount -50 gives quantity -1
        // and price 50, and an amount of 0 gives quantity 1.
        entry.set("quantity", amount.compareTo(BigDecimal.ZERO) >= 0 ? BigDecimal.ONE : BigDecimal.ONE.negate());
        // Fraction rate turned into a percentage; 0.13 times 100 gives 13.00 with scale 2.
        BigDecimal taxRate = EmptyUtils.isNotEmpty(vo.getTaxRate()) ? vo.getTaxRate().multiply(new BigDecimal(100)) : BigDecimal.ZERO;
        if (EmptyUtils.isNotEmpty(amount) && amount.compareTo(BigDecimal.ZERO) > 0 && taxRate.compareTo(BigDecimal.ZERO) == 0) {
            // Rate derived from tax over amount when the VO has none; tax 13, amount 100,
            // precision 2 give 0.13 and then 13.00.
            taxRate = taxAmount.divide(amount, amtprecision, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
        }
        // A zero rate is not looked up, so no taxrateid is set on the default row.
        if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
            DynamicObject taxrateObj = taxRateMap.get(taxRate);
            if (taxrateObj == null) {
                // Matched by rate value; the result, even null, is cached for later rows.
                taxrateObj = BusinessDataServiceHelper.loadSingle("bd_taxrate",
                        "id, name, number", new QFilter[]{new QFilter("taxrate", "=", taxRate)});
                taxRateMap.put(taxRate, taxrateObj);
            }
            if (!ObjectUtils.isEmpty(taxrateObj)) {
                entry.set("taxrateid", taxrateObj);
            }
        }
        entry.set("taxrate", taxRate);
        entry.set("e_tax", taxAmount);
        entry.set("e_pricetaxtotal", totalAmount);
        entry.set("e_unrelatedamt", totalAmount);
        entry.set("discountmode", DiscountModeEnum.NULL.getValue());
        // Base amounts only when a rate exists; with rate 7 and total 100, quotation "0" gives 700
        // and "1" gives 14.29 at precision 2.
        if (exchangerate != null) {
            if ("0".equals(quotation)) {
                entry.set("e_pricetaxtotalbase", totalAmount.multiply(exchangerate).setScale(amtprecision, RoundingMode.HALF_UP));
                entry.set("e_amountbase", amount.multiply(exchangerate).setScale(amtprecision, RoundingMode.HALF_UP));
            } else {
                entry.set("e_pricetaxtotalbase", totalAmount.divide(exchangerate, amtprecision, RoundingMode.HALF_UP));
                entry.set("e_amountbase", amount.divide(exchangerate, amtprecision, RoundingMode.HALF_UP));
            }
        }
        return entry;
    }

    /**
     * 获取发票映射字段Map
     *
     * @param taxNo 销方纳税人识别号
     * @return 映射实体Map
     */
    private Map<String, DynamicObject> getMapperMap(String taxNo) {
        // Key for each mapping row is name, spec and unit joined; a null part is written as the
        // text null by Java concatenation, the same way buildEntry forms its key.
        Map<String, DynamicObject> entryMap = new HashMap<>();

        String select = "entry.e_invname, entry.e_invspectype, entry.e_invunit, entry.e_material, entry" +
                ".e_spectype, entry.e_measureunit, entry.e_expenseitem";
        QFilter qFilter = new QFilter("org", "=", resolveParam.getOrgId());
        qFilter.and(new QFilter("number", "=", taxNo));
        // One mapping bill per org and seller tax number, read from the cache.
        DynamicObject mapper = BusinessDataServiceHelper.loadSingleFromCache("ap_invoicemapper", select,
                new QFilter[]{qFilter});
        if (!ObjectUtils.isEmpty(mapper)) {
            DynamicObjectCollection entries = mapper.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                String key = entry.getString("e_invname") + entry.getString("e_invspectype") + entry.getString("e_invunit");
                // replaceAll removes only plain spaces; later rows with the same key overwrite
                // earlier ones.
                entryMap.put(key.replaceAll(" ", ""), entry);
            }
        }
        return entryMap;
    }

    /**
     * 根据发票明细构建发票分录行
     *
     * @return 分录行
     */
    private DynamicObject buildEntry(DynamicObjectType entryDT, InvoiceItemVO item, Map<String,
            DynamicObject> entryMap, BigDecimal exchangerate, int amtprecision, String quotation, int seq) {
        // Builds one entry from a merged item: mapping data, quantity and price, tax rate,
        // discount, totals and base amounts, then tax class.
        DynamicObject entry = new DynamicObject(entryDT);
        entry.set("seq", seq);
        entry.set("e_inventryseq", item.getSeq());
        entry.set("e_invname", item.getGoodsName());
        entry.set("e_invspectype", item.getSpecModel());
        entry.set("e_invunit", item.getUnit());
        // Key built like getMapperMap's so a mapping row for the same name, spec and unit is
        // found.
        String key = item.getGoodsName() + item.getSpecModel() + item.getUnit();
        if (entryMap.containsKey(key.replaceAll(" ", ""))) {
            DynamicObject mapperEntry = entryMap.get(key.replaceAll(" ", ""));
            // 标准采购
            if ("PUR".equals(resolveParam.getBizType())) {
                // For biz type PUR the mapping supplies material and spec; for other types it
                // supplies the expense item; measure unit is set in both cases.
                entry.set("material", mapperEntry.getDynamicObject("e_material"));
                entry.set("spectype", mapperEntry.get("e_spectype"));
            } else {
                entry.set("expenseitem", mapperEntry.getDynamicObject("e_expenseitem"));
            }
            entry.set("measureunit", mapperEntry.getDynamicObject("e_measureunit"));
        }

        BigDecimal quantity = item.getNum();
        BigDecimal amount = item.getDetailAmount();
        // No quantity and no unit price: quantity is ±1 by the sign of the amount and price is its
        // absolute value; amount -50 gives -1 and 50.
        if (EmptyUtils.isEmpty(quantity) && EmptyUtils.isEmpty(item.getUnitPrice())) {
            if (amount.compareTo(BigDecimal.ZERO) >= 0) {
                entry.set("quantity", BigDecimal.ONE);
                entry.set("price", amount);
            } else {
                entry.set("quantity", BigDecimal.ONE.negate());
                entry.set("price", amount.negate());
            }
        } else {
            // Otherwise a missing quantity is still ±1 by sign, and a missing unit price becomes
            // the raw amount with its sign; qty null, price 10, amount -50 give -1 and 10.
            entry.set("quantity", EmptyUtils.isEmpty(quantity) ? (amount.compareTo(BigDecimal.ZERO) >= 0 ?
                    BigDecimal.ONE : BigDecimal.ONE.negate()) : quantity);
            entry.set("price", EmptyUtils.isEmpty(item.getUnitPrice()) ? amount : item.getUnitPrice());
        }
        entry.set("e_amount", amount);
        // Item rate is a fraction turned into a percentage; a missing rate becomes zero, which
        // unlike the default row is still looked up.
        BigDecimal taxRate = item.getTaxRate() == null ? BigDecimal.ZERO :
                item.getTaxRate().multiply(new BigDecimal(100));
        // Shares the cache with buildEntry4Quota, so a rate loaded there is reused here.
        DynamicObject taxrateObj = taxRateMap.get(taxRate);
        if (taxrateObj == null) {
            taxrateObj = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate",
                    "id, name, number", new QFilter[]{new QFilter("taxrate", "=", taxRate)});
            taxRateMap.put(taxRate, taxrateObj);
        }
        if (!ObjectUtils.isEmpty(taxrateObj)) {
            entry.set("taxrateid", taxrateObj);
        }
        entry.set("taxrate", taxRate);
        // amount.add(tax) below needs both the item's detail amount and its tax to be non-null.
        BigDecimal tax = item.getTaxAmount();
        entry.set("e_tax", tax);
        // 设置折扣信息
        BigDecimal discountAmt = item.getDiscountAmt();
        // Discount handling only for a non-zero discount, which getMergeItems sets when a discount
        // row was folded in.
        if (!ObjectUtils.isEmpty(discountAmt) && discountAmt.compareTo(BigDecimal.ZERO) != 0) {
            entry.set("discountamt", discountAmt);
            // 折扣本位币金额
            if (exchangerate != null) {
                if ("0".equals(quotation)) {
                    entry.set("discountlocalamt", discountAmt.multiply(exchangerate).setScale(amtprecision,
                            RoundingMode.HALF_UP));
                } else {
                    entry.set("discountlocalamt", discountAmt.divide(exchangerate, amtprecision,
                            RoundingMode.HALF_UP));
                }
            }
            // 自动计算折扣率
            entry.set("discountmode", DiscountModeEnum.PERUNIT.getValue());
            // Per-unit discount rate is discount over quantity at 10 decimals; discount 12 and
            // quantity 3 give 4.0000000000.
            BigDecimal discountRate = discountAmt.divide(entry.getBigDecimal("quantity"), 10, BigDecimal.ROUND_HALF_UP);
            entry.set("discountrate", discountRate);
            // 单价缺失时按价税合计反算单价
            BigDecimal price = entry.getBigDecimal("price");
            // Price is recomputed from the tax-included total when it is missing, zero, or was not
            // taken from the item's unit price.
            if (price == null || price.compareTo(BigDecimal.ZERO) == 0 || EmptyUtils.isEmpty(item.getUnitPrice())) {
                // Calculator input: price-tax total is amount plus tax, with per-unit discount
                // mode, the rate above and the discount amount.
                IPriceCalculate calculator = new PriceTaxTotalCalculator(false, price, BigDecimal.ZERO,
                        entry.getBigDecimal("quantity"),
                        amount.add(tax), taxRate, DiscountModeEnum.PERUNIT.getValue(),
                        discountRate, amtprecision, BigDecimal.ZERO, discountAmt);
                PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, exchangerate, amtprecision, quotation);
                localCalculator.calculate();
                entry.set("price", localCalculator.getUnitprice());
            }
        } else {
            entry.set("discountmode", DiscountModeEnum.NULL.getValue());
        }
        // Tax-included total is amount plus tax, e.g. 100 + 13 = 113; the unrelated amount starts
        // equal to it.
        BigDecimal pricetaxtotal = amount.add(tax);
        entry.set("e_pricetaxtotal", pricetaxtotal);
        entry.set("e_unrelatedamt", pricetaxtotal);
        if (exchangerate != null) {
            if ("0".equals(quotation)) {
                entry.set("e_pricetaxtotalbase", pricetaxtotal.multiply(exchangerate).setScale(amtprecision,
                        RoundingMode.HALF_UP));
                entry.set("e_amountbase", amount.multiply(exchangerate).setScale(amtprecision, RoundingMode.HALF_UP));
            } else {
                entry.set("e_pricetaxtotalbase", pricetaxtotal.divide(exchangerate, amtprecision,
                        RoundingMode.HALF_UP));
                entry.set("e_amountbase", amount.divide(exchangerate, amtprecision, RoundingMode.HALF_UP));
            }
        }

        // 赋值税分类
        DynamicObject taxclass = BusinessDataServiceHelper.loadSingleFromCache("er_taxclasscode",
                "id, number, name", new QFilter[]{new QFilter("mergecode", "=", item.getGoodsCode())});

        // Tax class is found by the item's goods code against mergecode, one lookup per entry; the
        // field stays empty when nothing matches.
        if (!ObjectUtils.isEmpty(taxclass)) {
            entry.set("e_taxclass", taxclass);
        }

        return entry;
    }

    /**
     * 合并折扣行数据
     *
     * @param items 发票对象中的详细信息
     * @return 处理后的发票明细列表
     */
    private List<InvoiceItemVO> getMergeItems(List<InvoiceItemVO> items) {
        // Merging applies only when there are at least two items.
        List<InvoiceItemVO> mergeItems = new ArrayList<>();
        // A null list or a single item is returned as is, so the caller must handle null.
        if (items != null && items.size() > 1) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                InvoiceItemVO current = items.get(i);
                // Type "2" is a discounted row, "1" a discount row, null or "0" a normal row; rows
                // of any other type, including discount rows that were not merged, are not copied.
                String discountType = current.getDiscountType();
                // 被折扣行，尝试与下一行折扣行合并
                if ("2".equals(discountType)) {
                    int j = i + 1;
                    if (j < count) {
                        InvoiceItemVO next = items.get(j);
                        // Example: [A type 2, B type 1 with A's goods code, C type 0] gives [A
                        // with B folded in, C].
                        InvoiceItemVO merge = buildMergeItem(current, next);
                        if (merge != null) {
                            mergeItems.add(merge);
                            // 下一行已合并，跳过
                            i++;
                        } else {
                            // Next row did not qualify, so the discounted row is kept unchanged
                            // and the next row is examined on its own.
                            mergeItems.add(current);
                        }
                    }
                } else if (discountType == null || "0".equals(discountType)) {
                    mergeItems.add(current);
                }
            }
        } else {
            // Same list instance, not a copy.
            mergeItems = items;
        }
        return mergeItems;
    }

    /**
     * 判断并尝试合并单个发票行数据
     *
     * @param next    明细行
     * @param current 当前处理的单据行
     * @return 新的行数据V0, 或者null
     */
    private InvoiceItemVO buildMergeItem(InvoiceItemVO current, InvoiceItemVO next) {
        // Returns null unless the next row is a discount row for the same goods code; current's
        // goods code must be non-null.
        InvoiceItemVO merge = null;
        if ("1".equals(next.getDiscountType()) && current.getGoodsCode().equals(next.getGoodsCode())) {
            merge = current;
            // The current item object itself is changed, so the caller's item list sees the merged
            // values.
            merge.setDetailAmount(merge.getDetailAmount().add(next.getDetailAmount()));
            merge.setTaxAmount(merge.getTaxAmount().add(next.getTaxAmount()));
            // Discount is the absolute tax-included value of the discount row; detail -10 and tax
            // -1.3 give 11.3, while current 100/13 becomes 90/11.7.
            merge.setDiscountAmt(next.getDetailAmount().add(next.getTaxAmount()).abs());
        }
        return merge;
    }

    /**
     * Sets every header field of the bill; it reads the currency already set on inv, so
     * buildInvoice must set currency before calling it.
     */
    private void buildHeader(InvoiceVO vo, DynamicObject inv, DynamicObject org, InitHelper init) {
        inv.set("serialno", vo.getSerialNo());
        // 发票状态直接使用接口返回值，不做转换
        inv.set("invoicestatus", vo.getInvoiceStatus());
        inv.set("checkstatus", vo.getCheckStatus());
        inv.set("invoicecode", vo.getInvoiceCode());
        inv.set("invoiceno", vo.getInvoiceNo());
        Date invoiceDate = vo.getInvoiceDate();
        inv.set("issuedate", invoiceDate);
        inv.set("receivedate", new Date());
        // 应付业务类型
        inv.set("biztype", resolveParam.getBizType());
        // Header type uses the same mapping as the default entry so the PLANE and PAYLETTER rules
        // agree.
        String invoiceType = (String) StringUtils.defaultIfEmpty(InvoiceType.getValue(vo.getInvoiceType()),
                vo.getInvoiceType());
        inv.set("invoicetype", invoiceType);
        // Type reference is looked up from the raw cloud type, not the mapped one.
        inv.set("invoicetypef7", InvoiceTypeHelper.getInvoiceTypePK(vo.getInvoiceType()));
        // 操作状态
        inv.set("billstatus", BillStatusEnum.SAVE.getValue());
        // 备注
        inv.set("remark", StringUtils.trim(vo.getRemark()));

        // 境外票不含税
        if (InvoiceType.OVERSEAS.getValue().equals(invoiceType)) {
            // Overseas invoices are marked tax-exclusive; other types keep the field's default.
            inv.set("isincludetax", false);
        }
        String buyerName = vo.getBuyerName();
        // Buyer org matched by exact name; if several orgs share it, the first value in the map is
        // used.
        QFilter qfilter = new QFilter("name", "=", buyerName);
        Map<Object, DynamicObject> buyerMap = BusinessDataServiceHelper.loadFromCache("bos_org",
                "id, number, name", new QFilter[]{qfilter});
        if (!ObjectUtils.isEmpty(buyerMap)) {
            inv.set("buyer", buyerMap.values().toArray(new DynamicObject[0])[0]);
        }
        inv.set("buyername", vo.getBuyerName());
        inv.set("buyertin", vo.getBuyerTaxNo());

        String buyerAddressPhone = vo.getBuyerAddressPhone();
        // Splits address and phone after the last character that is neither a digit nor '-'; "Road
        // 5 010-1234" gives address "Road 5 " and phone "010-1234".
        int max = getNumberMaxPosition(buyerAddressPhone, "-");
        // No split point (empty text, one character, or only digits and dashes after the first):
        // the whole text goes to the phone field.
        if (max == -1) {
            inv.set("buyertel", buyerAddressPhone);
        } else {
            inv.set("buyeraddr", StringUtils.substring(buyerAddressPhone, 0, max + 1));
            inv.set("buyertel", StringUtils.substring(buyerAddressPhone, max + 1));
        }

        String buyerAccount = vo.getBuyerAccount();
        // Only digits count here, so "Bank 6222" gives bank "Bank " and account "6222".
        int max2 = getNumberMaxPosition(buyerAccount, null);
        if (max2 == -1) {
            inv.set("buyeracct", buyerAccount);
        } else {
            inv.set("buyerbank", StringUtils.substring(buyerAccount, 0, max2 + 1));
            inv.set("buyeracct", StringUtils.substring(buyerAccount, max2 + 1));
        }

        String salerTaxNo = vo.getSalerTaxNo();
        String salerName = vo.getSalerName();
        // Counterparty lookup; null means none found, and the type then defaults to bd_supplier
        // with no counterparty set.
        Map<String, Object> asstMap = getAsstact(salerTaxNo, salerName, invoiceType);
        if (asstMap != null) {
            inv.set("asstacttype", asstMap.get("asstActType"));
            inv.set("asstact", asstMap.get("asstAct"));
            // Receiving supplier equals the counterparty, and the receiving account is the bank
            // account chosen in getAsstact, which may be null.
            inv.set("receivablessupp", asstMap.get("asstAct"));
            inv.set("receivablesacct", asstMap.get("acctBank"));
        } else {
            // 发票没找到往来户信息，往来类型默认为供应商
            inv.set("asstacttype", "bd_supplier");
        }

        // Seller name and tax number are stored as received, whether or not a counterparty was
        // matched.
        inv.set("asstactname", salerName);
        inv.set("sellertin", salerTaxNo);

        String salerAddressPhone = vo.getSalerAddressPhone();
        // Seller address and phone, and the account below, are split with the same rules as the
        // buyer's.
        int s_max = getNumberMaxPosition(salerAddressPhone, "-");
        if (s_max == -1) {
            inv.set("sellertel", salerAddressPhone);
        } else {
            inv.set("selleraddr", StringUtils.substring(salerAddressPhone, 0, s_max + 1));
            inv.set("sellertel", StringUtils.substring(salerAddressPhone, s_max + 1));
        }

        String salerAccount = vo.getSalerAccount();
        int s_max2 = getNumberMaxPosition(salerAccount, null);
        if (s_max2 == -1) {
            inv.set("selleracct", salerAccount);
        } else {
            inv.set("sellerbank", StringUtils.substring(salerAccount, 0, s_max2 + 1));
            inv.set("selleracct", StringUtils.substring(salerAccount, s_max2 + 1));
        }

        // 基准币别
        DynamicObject basecurrency = init.getStandardCurrency();
        inv.set("basecurrency", basecurrency);
        // 汇率表
        DynamicObject exratetable = init.getExrateTable();
        inv.set("exratetable", exratetable);
        // 汇率日期取发票日期
        inv.set("exratedate", invoiceDate);
        // Reads the currency set by buildInvoice; both primary keys are cast to Long.
        DynamicObject currency = inv.getDynamicObject("currency");
        long srcCurrencyId = (Long) currency.getPkValue();
        long destCurrencyId = (Long) basecurrency.getPkValue();
        // 汇率
        BigDecimal exchangeRate = BigDecimal.ONE;

        // 判断汇率的转换关系是否为间接报价
        boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, destCurrencyId, invoiceDate);
        String quotation = isIndirect ? "1" : "0";
        // Same rate steps as in buildInvoice: invoice date first, then today's date, and rate 1
        // when the currencies match.
        if (!currency.getPkValue().equals(basecurrency.getPkValue())) {
            // a.汇率表和币别同时存在，则按照发票日期和汇率表获取汇率
            exchangeRate = BaseDataHelper.getExchangeRate(Long.valueOf(init.getExrateTable().getPkValue().toString()), srcCurrencyId, destCurrencyId, quotation, invoiceDate);
            // b.如若未查询到汇率,则兜底取当前日期汇率
            if (ObjectUtils.isEmpty(exchangeRate)) {
                isIndirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, destCurrencyId, new Date());
                quotation = isIndirect ? "1" : "0";
                exchangeRate = BaseDataHelper.getExchangeRate(Long.valueOf(init.getExrateTable().getPkValue().toString()), srcCurrencyId, destCurrencyId, quotation, new Date());
            }
        }
        // May be empty if neither date has a rate; base amounts below are then skipped.
        inv.set("exchangerate", exchangeRate);
        inv.set("quotation", quotation);
        // Amount falls back from invoiceAmount to invoiceMoney to amount and finally to the total.
        BigDecimal amount = vo.getInvoiceAmount() != null ? vo.getInvoiceAmount() : vo.getInvoiceMoney() != null ? vo.getInvoiceMoney() : vo.getAmount() != null ? vo.getAmount() : vo.getTotalAmount();
        // 基准币精度
        int amtPrecision = basecurrency.getInt("amtprecision");
        inv.set("amount", amount);
        inv.set("tax", vo.getTaxAmount() != null ? vo.getTaxAmount() : vo.getTotalTaxAmount());
        inv.set("pricetaxtotal", vo.getTotalAmount());
        inv.set("unrelatedamt", vo.getTotalAmount());
        // Example with rate 7 and amount 100: quotation "0" gives 700, quotation "1" gives 14.29
        // at precision 2.
        if (exchangeRate != null) {
            if ("0".equals(quotation)) {
                inv.set("amountbase", (amount.multiply(exchangeRate)).setScale(amtPrecision, RoundingMode.HALF_UP));
                inv.set("pricetaxtotalbase", (vo.getTotalAmount().multiply(exchangeRate)).setScale(amtPrecision,
                        RoundingMode.HALF_UP));
            } else {
                inv.set("amountbase", (amount.divide(exchangeRate, amtPrecision, RoundingMode.HALF_UP)));
                inv.set("pricetaxtotalbase", (vo.getTotalAmount().divide(exchangeRate, amtPrecision,
                        RoundingMode.HALF_UP)));
            }
        }
        // 普票、飞机，金额用价税合计 - 税额
        if ("PLANE".equals(invoiceType) || "PAYLETTER".equals(invoiceType)) {
            // Overrides the amount for these types, so pricetaxtotal and tax must both be set.
            inv.set("amount", inv.getBigDecimal("pricetaxtotal").subtract(inv.getBigDecimal("tax")));
        }
        inv.set("payorg", org);
        MainEntityType invoiceEntityType = EntityMetadataCache.getDataEntityType("ap_invoice");
        // Payment type gets the default declared on the combo field in the ap_invoice metadata.
        ComboProp paymentTypeProp = (ComboProp) invoiceEntityType.getAllFields().get("paymenttype");
        inv.set("paymenttype", paymentTypeProp.getDefValue());
        inv.set("purorg", org);
        inv.set("lastpaydate", vo.getDueDate());
        // 收款人
        inv.set("payee", vo.getPayee());
        // 审核人
        inv.set("checker", vo.getReviewer());
        // 开票人
        inv.set("drawer", vo.getDrawer());
        // 原始图片信息
        inv.set("originalgraphurl", vo.getOriginalGraphUrl());
        // 是否抵扣
        inv.set("istaxdeduction", "1".equals(vo.getCanBeDeduction()) ? true : false);
        // 不可抵扣时再按抵扣标志判断
        if (!inv.getBoolean("istaxdeduction")) {
            // Deductible if either the can-be-deduction flag or the deduction flag is "1".
            inv.set("istaxdeduction", "1".equals(vo.getDeductionFlag()) ? true : false);
        }
        // 同步状态
        inv.set("synstatus", "notsynchro");
        // Bills collected from a source bill are marked as referencing one, and only then get the
        // invoice origin.
        inv.set("isreffin", resolveParam.isSrcCollect());
        if (resolveParam.isSrcCollect()) {
            // 来源单据的发票来源
            inv.set("businesssource", resolveParam.getInvoiceOrigin());
        }

        // 赋值扩展字段
        Map<String, Object> extFields = vo.getExtFields();
        // Header property names, used to drop ext fields the bill cannot hold.
        List<String> fields =
                inv.getDynamicObjectType()
                        .getProperties()
                        .stream()
                        .map(IMetadata::getName)
                        .collect(Collectors.toList());
        if (EmptyUtils.isNotEmpty(extFields)) {
            for (Map.Entry<String, Object> entry : extFields.entrySet()) {
                // Only keys naming a header property are applied; they are set last, so they
                // replace any value set above for the same field.
                if (!fields.contains(entry.getKey())) {
                    continue;
                }
                inv.set(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Finds the counterparty type, id and bank account; returns null when neither type nor id was
     * found.
     */
    private Map<String, Object> getAsstact(String taxNo, String salerName, String invoiceType) {
        Map<String, Object> asstactMap = null;
        long orgPk = resolveParam.getOrgId();
        String asstActType = null;
        Long asstAct = null;
        String acctBank = null;
        // A counterparty given by the calling form wins when its type is set and its id is
        // non-zero; no search is made.
        if (resolveParam.getAsstactType() != null && resolveParam.getAsstactId() != 0L) {
            asstActType = resolveParam.getAsstactType();
            asstAct = resolveParam.getAsstactId();
        } else {
            // Domestic invoices are matched by seller tax number, overseas ones by seller name.
            if (!InvoiceType.OVERSEAS.getValue().equals(invoiceType)) {
                // No tax number means no search at all, so the header defaults the type to
                // bd_supplier.
                if (EmptyUtils.isEmpty(taxNo)) {
                    return asstactMap;
                }
                // Enabled records with status C whose tax registration number equals the seller
                // tax number.
                QFilter qfilter = new QFilter("enable", "=", true);
                qfilter.and("status", "=", "C");
                // 税号
                qfilter.and(new QFilter("tx_register_no", "=", taxNo));
                // Fallback filter: the number as social credit code, only for records whose tax
                // registration number is blank.
                QFilter qfilter_2 = new QFilter("enable", "=", true);
                qfilter_2.and("status", "=", "C");
                // 统一社会信用代码
                qfilter_2.and(new QFilter("societycreditcode", "=", taxNo));
                qfilter_2.and(new QFilter("tx_register_no", "=", ""));
                DynamicObjectCollection suppliers;
                // 标准采购
                if ("PUR".equals(resolveParam.getBizType())) {
                    //通过纳税识别号查询供应商
                    suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", orgPk, qfilter,
                            "id, number, name, entry_bank.bankaccount");
                    // 通过统一信用代码查询供应商
                    if (ObjectUtils.isEmpty(suppliers)) {
                        // Credit-code search runs only when the tax-number search found no
                        // supplier.
                        suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", orgPk,
                                qfilter_2, "id, number, name, entry_bank.bankaccount");
                    }

                    // First supplier in the result is used when several match.
                    if (!ObjectUtils.isEmpty(suppliers)) {
                        asstActType = "bd_supplier";
                        asstAct =
                                ((DynamicObject[]) suppliers.toArray(new DynamicObject[0]))[0].getLong("id");
                    }
                } else {
                    // 查询供应商
                    suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", orgPk, qfilter,
                            "id, number, name, entry_bank.bankaccount");
                    // 通过统一信用代码查询供应商
                    if (ObjectUtils.isEmpty(suppliers)) {
                        // Non-PUR types try suppliers first and then customers, each by tax number
                        // then credit code.
                        suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", orgPk,
                                qfilter_2, "id, number, name, entry_bank.bankaccount");
                    }

                    if (!ObjectUtils.isEmpty(suppliers)) {
                        asstActType = "bd_supplier";
                        asstAct =
                                ((DynamicObject[]) suppliers.toArray(new DynamicObject[0]))[0].getLong("id");
                    } else {
                        // Customer search runs only when no supplier matched.
                        DynamicObjectCollection customers =
                                BaseDataServiceHelper.queryBaseData("bd_customer", orgPk, qfilter,
                                        "id, number, name, entry_bank.bankaccount");
                        if (ObjectUtils.isEmpty(customers)) {
                            customers = BaseDataServiceHelper.queryBaseData("bd_customer", orgPk, qfilter_2,
                                    "id, number, name, entry_bank.bankaccount");
                        }
                        if (!ObjectUtils.isEmpty(customers)) {
                            asstActType = "bd_customer";
                            asstAct =
                                    ((DynamicObject[]) customers.toArray(new DynamicObject[0]))[0].getLong("id");
                        }
                    }
                }
                // 到ap_seller这表上查找sellerNo
                if (asstAct == null) {
                    // Last resort for both branches: an ap_seller row whose number is the tax
                    // number and whose linked counterparty is enabled and status C.
                    QFilter filter5 = new QFilter("number", "=", taxNo);
                    filter5.and("asstact.status", "=", "C");
                    filter5.and("asstact.enable", "=", true);
                    Map<Object, DynamicObject> sellerMap =
                            BusinessDataServiceHelper.loadFromCache("ap_seller", "id, asstacttype, asstact",
                                    new QFilter[]{filter5});
                    if (!ObjectUtils.isEmpty(sellerMap)) {
                        // First matching seller row supplies both type and id.
                        DynamicObject seller = sellerMap.values().toArray(new DynamicObject[0])[0];
                        asstActType = seller.getString("asstacttype");
                        asstAct = seller.getLong("asstact.id");
                    }
                }
            } else if (salerName != null && !"".equals(salerName)) {
                // Overseas path: exact supplier name first.
                QFilter qfilter = new QFilter("enable", "=", true);
                qfilter.and("status", "=", "C");
                qfilter.and("name", "=", salerName);
                DynamicObjectCollection suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier",
                        orgPk, qfilter, "id, number, name, entry_bank.bankaccount");
                // 模糊查询
                if (ObjectUtils.isEmpty(suppliers)) {
                    QFilter qfilter_2 = new QFilter("enable", "=", true);
                    qfilter_2.and("status", "=", "C");
                    // Then a full-text match on the name, still limited to enabled, status C
                    // suppliers.
                    qfilter_2.and(new QFilter("name", "ftlike", salerName));
                    suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", orgPk, qfilter_2,
                            "id, number, name, entry_bank.bankaccount");
                }
                if (!ObjectUtils.isEmpty(suppliers)) {
                    asstActType = "bd_supplier";
                    asstAct = ((DynamicObject[]) suppliers.toArray(new DynamicObject[0]))[0].getLong("id");
                }
            }
        }
        // Map built when either value exists; acctBank is added only for non-bos_user types.
        if (asstActType != null || asstAct != null) {
            asstactMap = new HashMap();
            // bos_user counterparties get no bank lookup, so the map has no acctBank key and the
            // header's receiving account is set to null.
            if (!"bos_user".equals(asstActType)) {
                if (asstAct != null) {
                    // Loads the counterparty by id and type to read its bank rows.
                    DynamicObject asst = BusinessDataServiceHelper.loadSingleFromCache(asstAct, asstActType);
                    // 银行信息
                    DynamicObjectCollection bankColls = asst.getDynamicObjectCollection("entry_bank");
                    // One bank row is taken as is; with several, the first default row wins, else
                    // the first row.
                    if (bankColls != null && bankColls.size() > 0) {
                        // 如果银行信息只维护了一条，无论是否勾选默认，都取那唯一一条的银行账号
                        if (bankColls.size() != 1) {
                            // Example: rows [not default, default] set row 0 first, then row 1
                            // replaces it and the loop stops.
                            for (int i = 0; i < bankColls.size(); i++) {
                                DynamicObject bankInfo = (DynamicObject) bankColls.get(i);
                                // 如果有多条银行信息，则取勾选了默认的银行账号
                                if (bankInfo.getBoolean("isdefault_bank")) {
                                    acctBank = bankInfo.getString("bankaccount");
                                    break;
                                }
                                // 未勾选则默认为第一条
                                if (i == 0) {
                                    acctBank = bankInfo.getString("bankaccount");
                                }
                            }
                        } else {
                            DynamicObject bankInfo = (DynamicObject) bankColls.get(0);
                            // 取第一条
                            acctBank = bankInfo.getString("bankaccount");
                        }
                    }
                }
                // acctBank is null when the counterparty has no bank rows.
                asstactMap.put("acctBank", acctBank);
            }
            asstactMap.put("asstActType", asstActType);
            asstactMap.put("asstAct", asstAct);
        }
        return asstactMap;
    }

    /**
     * 从指定文本中获取最后一个既非数字也非指定字符的字符位置（不含首字符）
     *
     * @param txt        指定的文本
     * @param containStr 视同数字的其他字符
     * @return 该字符的索引，没有则为-1
     */
    private int getNumberMaxPosition(String txt, String containStr) {
        // Scans from the end down to index 1 and returns the highest index whose character is not
        // a digit and not containStr; index 0 is never checked.
        int max = -1;
        if (EmptyUtils.isNotEmpty(txt)) {
            // Scanning downward, the first hit is already the largest index; later hits never
            // replace it.
            for (int i = txt.length() - 1; i > 0; i--) {
                String s = String.valueOf(txt.charAt(i));
                // containStr is compared with one character, so only a single-character containStr
                // can match.
                boolean flag = StringUtils.isEmpty(containStr) ? isNumber(s)
                        : (isNumber(s) || StringUtils.equals(containStr, s));
                if(!flag){
                    if(i > max){
                        max = i;
                    }
                }
            }
        }
        return max;
    }

    /**
     * 判断字符字符串是否为数字
     *
     * @param text 待判断内容
     * @return true表示是数字，否则不是数字
     */
    private boolean isNumber(String text) {
        // Compiled on each call; by default Java's \d matches only ASCII digits 0 to 9.
        Pattern pattern = Pattern.compile("\\d+");
        return pattern.matcher(text).matches();
    }

    // 发票采集界面上以ext结尾的字段值写入每张发票的扩展字段
    private void invoiceVOPostProcess(List<InvoiceVO> invoiceVOs, IDataModel model) {
        // Applies only to the ap_invcollect form; every property whose name ends in "ext" is
        // copied into a map shared by all VOs.
        if ("ap_invcollect".equals(model.getDataEntityType().getName())) {
            DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
            Map<String, Object> extMap = new HashMap<>(8);
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                // Only names ending in "ext" are copied; values may be null and are stored as
                // read.
                if (!name.endsWith("ext")) {
                    continue;
                }
                extMap.put(name, model.getValue(name));
            }
            // 为每张发票都赋值拓展信息
            invoiceVOs.forEach(v -> v.setExtFields(extMap));
        }
    }

    private InvoiceResolveParam initInvoiceResolveParam(IFormView view,
                                                        List<String> serialNos,
                                                        String actionId) {
        // Fills the parameter from the calling form: org, biz type, and for source-bill forms the
        // counterparty and the no-save flag.
        InvoiceResolveParam resolveParam = new InvoiceResolveParam();
        IDataModel model = view.getModel();
        String entityName = model.getDataEntityType().getName();
        // Source-bill forms (ap_finapbill, ap_payapply, ap_replaceinvapply) need a counterparty
        // set, because its id is read without a null check.
        if ("ap_finapbill".equals(entityName)) {
            DynamicObject asstact = (DynamicObject) model.getValue("asstact");
            DynamicObject org = (DynamicObject) model.getValue("org");
            resolveParam.setAsstactType((String) model.getValue("asstacttype"));
            resolveParam.setAsstactId(asstact.getLong("id"));
            resolveParam.setOrgId(org.getLong("id"));
            // Supplier counterparties give biz type PUR, any other type gives FEE.
            resolveParam.setBizType("bd_supplier".equals(model.getValue("asstacttype")) ? "PUR" : "FEE");
            resolveParam.setSrcCollect(true);
            resolveParam.setNeedSave(false);
        } else if ("ap_payapply".equals(entityName)) {
            // 付款申请单取结算组织和首行往来户
            DynamicObject org = (DynamicObject) model.getValue("settleorg");
            // Payment applications take the settlement org and the counterparty of entry row 0.
            DynamicObject asstact = (DynamicObject) model.getValue("e_asstact", 0);
            resolveParam.setAsstactType((String) model.getValue("e_asstacttype", 0));
            resolveParam.setAsstactId(asstact.getLong("id"));
            resolveParam.setOrgId(org.getLong("id"));
            resolveParam.setBizType("bd_supplier".equals(model.getValue("e_asstacttype", 0)) ? "PUR" : "FEE");
            resolveParam.setSrcCollect(true);
            resolveParam.setNeedSave(false);
        } else if ("ap_replaceinvapply".equals(entityName)) {
            // 代征代开
            DynamicObject org = (DynamicObject) model.getValue("org");
            DynamicObject asstact = (DynamicObject) model.getValue("asstact");
            resolveParam.setAsstactType((String) model.getValue("asstacttype"));
            resolveParam.setAsstactId(asstact.getLong("id"));
            resolveParam.setOrgId(org.getLong("id"));
            resolveParam.setBizType("bd_supplier".equals(model.getValue("asstacttype")) ? "PUR" : "FEE");
            resolveParam.setSrcCollect(true);
            resolveParam.setNeedSave(false);
        } else {
            // Other forms set only org and biz type, so getAsstact searches for the counterparty
            // from the seller data.
            DynamicObject org = (DynamicObject) model.getValue("org");
            resolveParam.setOrgId(org.getLong("id"));
            resolveParam.setBizType((String) model.getValue("biztype"));
        }
        Map<String, Long> serialNoMap = new HashMap<>(8);
        // actionId must hold an underscore followed by a number; "abc_42" maps the first serial to
        // id 42, otherwise indexing or Long.valueOf throws.
        String[] parts = actionId.split("_");
        Long pk = Long.valueOf(parts[1]);
        // Only the first distinct serial gets the id, so in a multi-invoice pick the rest keep new
        // ids.
        serialNoMap.put(serialNos.get(0), pk);
        resolveParam.setSerialNoMap(serialNoMap);
        // App id of the opened form, later used for the save permission check.
        resolveParam.setAppId(view.getFormShowParameter().getAppId());
        return resolveParam;
    }

    private String getInvoiceSerialNos(Map<String, String> cloudJsonMap) {
        // The "msg" value is used as is when present; invoiceData is read only when it is empty.
        String serialNosStr = cloudJsonMap.get("msg");
        // msg为空时从invoiceData中解析流水号
        if (ObjectUtils.isEmpty(serialNosStr)) {
            StringBuilder buf = new StringBuilder();
            logger.info("Invoice4CloudResolveService---传递过来的invoiceData是" + JSON.toJSONString(cloudJsonMap.get("invoiceData")));
            // invoiceData is serialised and parsed back so it becomes a JSONArray whatever object
            // type it arrived as.
            JSONArray invoiceData =
                    JSON.parseArray(JSON.toJSONString(cloudJsonMap.get("invoiceData")));
            if (invoiceData != null && invoiceData.size() > 0) {
                // 拼接每张发票的流水号
                for (Object invoiceDatum : invoiceData) {
                    JSONObject invoice = (JSONObject) invoiceDatum;
                    if (invoice != null) {
                        // Every non-null element must be a JSON object with a serialNo, otherwise
                        // a ClassCastException or NullPointerException is thrown.
                        String serialNo = invoice.get("serialNo").toString();
                        buf.append(serialNo);
                        buf.append(',');
                    }
                }
                // Each serial is followed by a comma, e.g. "S1,S2,"; with no usable invoiceData
                // the original empty msg is returned.
                serialNosStr = buf.toString();
            }
        }
        return serialNosStr;
    }

}

/*
 * Builds the edit form that turns selected payable bills (ap_finapbill) into a payment transfer,
 * taking the bill ids from the form's custom parameter pkIds. fillModelBySameKey groups each
 * bill's detail lines into one row, summing the unlocked amount, and shares its header defaults
 * with fillModelCommon. fillModel instead loads every detail line and payment plan line that still
 * has an unlocked amount. It fills the header, then the detail entry with tax and local amounts,
 * then the plan entry, and sets the head due date last. Both paths keep a bill value as a default
 * only when every selected bill agrees on it. Both call getExchangeRate, which needs fincurrency,
 * basecurrency, exratetable and exratedate already set in the model.
 */
package kd.fi.ap.formplugin.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.consts.Constants;
import kd.fi.arapcommon.dev.beanfactory.Scope;
import kd.fi.arapcommon.dev.beanfactory.Service;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApTransferHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 财务应付单转付款动态表单编辑服务类
 *
 */
@KSObject
@Service(scope = Scope.Prototype)
public class TransferPayEditController {

  /**
   * 查询财务应付单的数据集
   *
   * @param pkIds 财务应付单id
   * @param extendFieldMap 扩展字段map
   * @return DataSet
   */
  private DataSet queryFinBills(List<Object> pkIds, Map<String, Set<String>> extendFieldMap) {
    // Head and detail extension field names are appended to the selector as given, so both take
    // part in the group-by below.
    Set<String> headExtendFields = extendFieldMap.get("head");
    Set<String> detailExtendFields = extendFieldMap.get("detailentry");
    String selectorHead = "id,billno,bizdate,org,purorg,purchaser,purdept,asstacttype,asstact,payproperty,exratedate,exratetable,"
        + "currency,basecurrency,exchangerate,amount,tax,pricetaxtotal";
    // The set drops a name that appears in both extension sets, so no column is selected or
    // grouped twice.
    Set<String> needAddFields = new HashSet<>(64);
    needAddFields.addAll(headExtendFields);
    needAddFields.addAll(detailExtendFields);
    if (!needAddFields.isEmpty()) {
      selectorHead += "," + String.join(",", needAddFields);
    }
    QFilter qFilter = new QFilter("id", "in", pkIds);
    // Selecting detailentry.unlockamt yields one row per detail line, ordered by bill id.
    DataSet dataSet = QueryServiceHelper.queryDataSet("TransferPayQueryfin", "ap_finapbill", selectorHead + ",detailentry.unlockamt", new QFilter[] { qFilter }, "id");
    // Grouping by every selected header field folds the detail lines back into one row per bill,
    // with unlockamt summed. For example, lines of 30 and 70 give one row of 100. A bill whose
    // grouped values differ between its lines yields one row per distinct combination.
    dataSet = dataSet.groupBy(selectorHead.split(",")).sum("detailentry.unlockamt").finish();
    return dataSet;
  }

  /**
   * 填充表头及标签分录的公共信息
   *
   * @param model IDataModel
   * @param view IFormView
   * @param srcBills 源单数据
   * @param extendFieldMap 扩展字段map
   */
  private void fillModelCommon(IDataModel model, IFormView view, List<Row> srcBills, Map<String, Set<String>> extendFieldMap) {
    // The first row is the template for every default; the caller has already returned on an empty
    // result, so the list is not empty.
    Row srcBill = srcBills.get(0);
    Long orgId = srcBill.getLong("org");
    // The init settings of the bill's org supply the fallback exchange rate table and the current
    // or start period date.
    InitHelper init = new InitHelper(orgId, "ap_init");
    model.setValue("org", orgId);
    model.setValue("head_asstacttype", srcBill.getString("asstacttype"));
    // The loop stops at the second distinct date, so size 1 means every bill shares one exchange
    // rate date; otherwise today is used.
    Set<Date> dates = new HashSet<>(2);
    for (Row fin : srcBills) {
      dates.add(fin.getDate("exratedate"));
      if (dates.size() > 1) {
        break;
      }
    }
    if (dates.size() == 1) {
      model.setValue("exratedate", srcBill.getDate("exratedate"));
    } else {
      model.setValue("exratedate", new Date());
    }
    // Same rule for the exchange rate table: it is kept only if all bills agree, otherwise the
    // org's init table is used.
    Set<Long> exratetableIds = new HashSet<>(2);
    for (Row fin : srcBills) {
      Long exratetableId = fin.getLong("exratetable");
      exratetableIds.add(exratetableId);
      if (exratetableIds.size() > 1) {
        break;
      }
    }
    if (exratetableIds.size() == 1) {
      model.setValue("exratetable", srcBill.get("exratetable"));
    } else {
      model.setValue("exratetable", init.getExrateTable());
    }
    // An empty current period date falls back to the start date.
    Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate()) ? init.getStartDate() : init.getCurrentDate();
    Date bizDate = new Date();
    // Transaction and due dates are moved forward only when the period date lies after now;
    // otherwise the form defaults stay.
    if (currentDate.after(bizDate)) {
      model.setValue("transdate", currentDate);
      model.setValue("duedate", currentDate);
    }
    // The transaction date may not precede the period date, while the due date may not precede
    // now.
    DateEdit transDate = (DateEdit) view.getControl("transdate");
    transDate.setMinDate(currentDate);
    DateEdit dueDate = (DateEdit) view.getControl("duedate");
    dueDate.setMinDate(bizDate);
    long currencyId = srcBill.getLong("currency");
    long baseCurrencyId = srcBill.getLong("basecurrency");
    model.setValue("fincurrency", currencyId);
    model.setValue("basecurrency", baseCurrencyId);
    // With equal currencies the rate is fixed at 1 and its fields are hidden. Otherwise the rate
    // is looked up, which relies on the currency, table and date values set above.
    if (currencyId == baseCurrencyId) {
      view.setVisible(Boolean.FALSE, new String[] { "head_exchangerate", "translocalamount" });
      model.setValue("head_exchangerate", 1);
      model.setValue("quotation", "0");
    } else {
      getExchangeRate(model, view);
    }
    int tagentry = model.getEntryRowCount("tagentry");
    Set<String> headExtendFields = extendFieldMap.get("head");
    Set<String> detailExtendFields = extendFieldMap.get("detailentry");
    // Tag entry defaults are written only when the entry holds exactly one row, always at index 0.
    if (tagentry == 1) {
      model.setValue("t_asstacttype", model.getValue("head_asstacttype"), 0);
      Set<Long> purorgs = srcBills.stream().map(e -> e.getLong("purorg")).collect(Collectors.toSet());
      Set<Long> purchasers = srcBills.stream().map(e -> e.getLong("purchaser")).collect(Collectors.toSet());
      // Purchasing org is copied only if all bills share it. Purchaser and department are copied
      // only if the purchaser is also shared, and the department is taken from the first bill
      // without a check of its own.
      if (purorgs.size() == 1) {
        model.setValue("purorg", srcBill.getLong("purorg"), 0);
        if (purchasers.size() == 1) {
          model.setValue("purchaser", srcBill.getLong("purchaser"), 0);
          model.setValue("purdept", srcBill.getLong("purdept"), 0);
        }
      }
      Set<Long> payPropertyIds = new HashSet<>(8);
      for (Row row : srcBills) {
        payPropertyIds.add(row.getLong("payproperty"));
      }
      if (payPropertyIds.size() == 1) {
        model.setValue("t_payproperty", srcBill.getLong("payproperty"), 0);
      }
      // A detail extension value goes to tag row 0 only when every bill carries the same value,
      // null included.
      for (String detailExtendField : detailExtendFields) {
        Set<Object> sameValues = new HashSet<>(8);
        for (Row row : srcBills) {
          sameValues.add(row.get(detailExtendField));
        }
        if (sameValues.size() == 1) {
          model.setValue(detailExtendField, srcBill.get(detailExtendField), 0);
        }
      }
    }
    // Head extension fields follow the same all-equal rule but are written at header level.
    for (String headExtendField : headExtendFields) {
      Set<Object> sameValues = new HashSet<>(64);
      for (Row fin : srcBills) {
        sameValues.add(fin.get(headExtendField));
      }
      if (sameValues.size() == 1) {
        model.setValue(headExtendField, srcBill.get(headExtendField));
      }
    }
  }

  /**
   * 转生付款单相同关键字生单
   *
   * @param model IDataModel
   * @param view IFormView
   */
  public void fillModelBySameKey(IDataModel model, IFormView view) {
    Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
    List<Object> pkIds = (List<Object>) customParams.get("pkIds");
    // Extension fields are read for the ap_transferall configuration, unlike fillModel, which uses
    // transferpaybill.
    Map<String, Set<String>> extendFieldMap = ArApTransferHelper.getTransferExtendFields("ap_transferall");
    DataSet dataSet = queryFinBills(pkIds, extendFieldMap);
    // An empty result leaves the model untouched; the data set is closed before returning.
    if (dataSet.isEmpty()) {
      dataSet.close();
      return;
    }
    // Rows are copied into a list because fillModelCommon walks them several times and the entry
    // loop walks them again.
    List<Row> srcBills = new ArrayList<>(16);
    if (dataSet.hasNext()) {
      for (Row row : dataSet) {
        srcBills.add(row);
      }
    }
    fillModelCommon(model, view, srcBills, extendFieldMap);
    // Clearing first keeps the entry row indexes 0..n-1 aligned with srcBills.
    model.deleteEntryData("entryentity");
    // One entry row is created per result row, and rows are then filled from index 0 in result
    // order.
    model.batchCreateNewEntryRow("entryentity", srcBills.size());
    EntryGrid entry = (EntryGrid) view.getControl("entryentity");
    int index = 0;
    BigDecimal transferAmt = BigDecimal.ZERO;
    for (Row row : srcBills) {
      // Each grid column is filled from the result column with the same key, except
      // cantransferamt, which takes the summed unlocked amount and adds it to the total. For
      // example, bills of 100 and 50 give a transferamount of 150.
      for (FieldEdit fieldEdit : entry.getFieldEdits()) {
        String key = fieldEdit.getKey();
        Object value;
        if ("cantransferamt".equals(key)) {
          value = row.get("detailentry.unlockamt");
          transferAmt = transferAmt.add((BigDecimal) value);
        } else {
          value = row.get(key);
        }
        // Empty values are skipped so the row keeps its default.
        if (!ObjectUtils.isEmpty(value)) {
          model.setValue(key, value, index);
        }
      }
      index++;
    }
    model.setValue("transferamount", transferAmt);
    dataSet.close();
  }

  /**
   * 填充模型数据
   *
   * @param model 视图模型
   * @param view 视图
   */
  @KSMethod
  public void fillModel(IDataModel model, IFormView view) {
    Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
    List<Object> pkIds = (List<Object>) customParams.get("pkIds");
    // Extension fields here come from the transferpaybill configuration.
    Map<String, Set<String>> extendFieldMap = ArApTransferHelper.getTransferExtendFields("transferpaybill");
    QFilter qFilter = new QFilter("id", "in", pkIds);
    // Only detail lines with a nonzero unlocked amount are loaded, one result row per line, sorted
    // by bill number and line sequence.
    qFilter.and(new QFilter("detailentry.unlockamt", "!=", Constants.ZERO));
    DynamicObjectCollection finBills = QueryServiceHelper.query("ap_finapbill", getQueryMaterialFields(extendFieldMap, false), new QFilter[] { qFilter }, "billno,detailentry.seq");
    // If no line qualifies, the form is left unfilled.
    if (finBills.isEmpty()) {
      return;
    }
    Set<Long> purorgs = finBills.stream().map(e -> e.getLong("purorg")).collect(Collectors.toSet());
    Set<Long> purchasers = finBills.stream().map(e -> e.getLong("purchaser")).collect(Collectors.toSet());
    DynamicObject billObj = (DynamicObject) finBills.get(0);
    model.setValue("org", billObj.getLong("org"));
    // Purchasing org, purchaser and department follow the same all-equal rule as fillModelCommon,
    // but at header level.
    if (purorgs.size() == 1) {
      model.setValue("purorg", billObj.getLong("purorg"));
      if (purchasers.size() == 1) {
        model.setValue("purchaser", billObj.getLong("purchaser"));
        model.setValue("purdept", billObj.getLong("purdept"));
      }
    }
    // The org is read back from the model as base data, so it must be set before this line.
    InitHelper init = new InitHelper((Long) ((DynamicObject) model.getValue("org")).getPkValue(), "ap_init");
    Set<Date> dates = new HashSet<>(2);
    for (DynamicObject fin : finBills) {
      dates.add(fin.getDate("exratedate"));
      if (dates.size() > 1) {
        break;
      }
    }
    if (dates.size() == 1) {
      model.setValue("exratedate", billObj.getDate("exratedate"));
    } else {
      model.setValue("exratedate", new Date());
    }
    Set<Long> exratetableIds = new HashSet<>(2);
    for (DynamicObject fin : finBills) {
      Long exratetableId = fin.getLong("exratetable");
      exratetableIds.add(exratetableId);
      if (exratetableIds.size() > 1) {
        break;
      }
    }
    if (exratetableIds.size() == 1) {
      model.setValue("exratetable", billObj.get("exratetable"));
    } else {
      model.setValue("exratetable", init.getExrateTable());
    }
    Long currencyId = billObj.getLong("currency");
    model.setValue("fincurrency", currencyId);
    Long basecurrencyId = billObj.getLong("basecurrency");
    model.setValue("basecurrency", basecurrencyId);
    // Unlike fillModelCommon, the non-equal branch also shows the rate fields and makes the rate
    // editable.
    if (billObj.getLong("currency") == billObj.getLong("basecurrency")) {
      view.setVisible(Boolean.FALSE, new String[] { "head_exchangerate", "translocalamount" });
      model.setValue("head_exchangerate", 1);
      model.setValue("quotation", "0");
    } else {
      view.setVisible(Boolean.TRUE, new String[] { "head_exchangerate", "translocalamount" });
      view.setEnable(Boolean.TRUE, new String[] { "head_exchangerate" });
      getExchangeRate(model, view);
    }
    Date currentDate = init.getCurrentDate();
    if (ObjectUtils.isEmpty(currentDate)) {
      currentDate = init.getStartDate();
    }
    Date bizDate = new Date();
    // A future period date also moves the exchange rate date forward, besides the transaction and
    // due dates.
    if (currentDate.after(bizDate)) {
      model.setValue("transdate", currentDate);
      model.setValue("duedate", currentDate);
      model.setValue("exratedate", currentDate);
    }
    DateEdit transDate = (DateEdit) view.getControl("transdate");
    transDate.setMinDate(currentDate);
    Set<String> headExtendFields = extendFieldMap.get("head");
    // A head extension field is copied only when every loaded detail row carries the same value
    // for it.
    for (String headExtendField : headExtendFields) {
      Set<Object> sameValues = new HashSet<>(8);
      for (DynamicObject finBill : finBills) {
        sameValues.add(finBill.get(headExtendField));
      }
      if (sameValues.size() == 1) {
        model.setValue(headExtendField, finBills.get(0).get(headExtendField));
      }
    }
    model.setValue("asstacttype", billObj.get("asstacttype"));
    // Plan lines are loaded separately, keeping only those with a nonzero unplanned locked amount,
    // sorted by bill number and plan sequence.
    QFilter planFilter = new QFilter("id", "in", pkIds);
    planFilter.and("planentity.unplanlockamt", "!=", BigDecimal.ZERO);
    DynamicObjectCollection finPlanRows = QueryServiceHelper.query("ap_finapbill", getQueryMaterialFields(extendFieldMap, true), new QFilter[] { planFilter }, "billno,planentity.seq");
    // Detail rows are filled before plan rows, and the head due date comes last because it reads
    // the transaction date and the filled plan entry.
    addTransDetailRow(model, finBills, extendFieldMap);
    addTransPlanRow(model, extendFieldMap, finPlanRows);
    setHeadDueDate(view);
  }

  /**
   * 填充交易明细分录数据
   *
   * @param model 视图模型
   * @param finBills 财务应付单
   * @param extendFieldMap 扩展字段Map
   */
  private void addTransDetailRow(IDataModel model, DynamicObjectCollection finBills, Map<String, Set<String>> extendFieldMap) {
    HashSet<Object> currencySet = new HashSet<>(2);
    HashSet<Object> billtypeSet = new HashSet<>(2);
    DynamicObject billObj = (DynamicObject) finBills.get(0);
    for (DynamicObject finBill : finBills) {
      // Each pass writes to the row just before the index the call returns, and the last row is
      // deleted after the loop. With the new row's index returned, this fills the row already
      // present first and leaves one trailing empty row.
      int entryIndex = model.createNewEntryRow("entry") - 1;
      model.setValue("asstactname", finBill.getString("asstact.name"), entryIndex);
      model.setValue("billnumber", finBill.getString("billno"), entryIndex);
      model.setValue("bizdate", finBill.getDate("bizdate"), entryIndex);
      model.setValue("transqty", finBill.getBigDecimal("detailentry.quantity"), entryIndex);
      currencySet.add(finBill.getLong("currency"));
      billtypeSet.add(finBill.get("billtypeid.id"));
      model.setValue("entrycurrency", finBill.getLong("currency"), entryIndex);
      // Amount precision comes from the cached currency, falling back to 2 decimals when the
      // currency is not found.
      DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(finBill.getLong("currency"), "bd_currency", "id,amtprecision,priceprecision");
      int precision = 2;
      if (currency != null) {
        precision = currency.getInt("amtprecision");
      }
      model.setValue("exchangerate", finBill.getBigDecimal("exchangerate"), entryIndex);
      model.setValue("material", finBill.getLong("detailentry.material"), entryIndex);
      model.setValue("expenseitem", finBill.getLong("detailentry.expenseitem"), entryIndex);
      model.setValue("spectype", finBill.getString("detailentry.spectype"), entryIndex);
      model.setValue("e_assistantattr", finBill.get("detailentry.e_assistantattr"), entryIndex);
      BigDecimal unlockamt = finBill.getBigDecimal("detailentry.unlockamt");
      // The stored percentage becomes a fraction, keeping the scale of the stored rate.
      BigDecimal taxrate = finBill.getBigDecimal("detailentry.taxrate").divide(BigDecimal.valueOf(100L), RoundingMode.HALF_UP);
      model.setValue("e_pricetaxtotal", finBill.getBigDecimal("detailentry.e_pricetaxtotal"), entryIndex);
      model.setValue("unsettleamt", unlockamt, entryIndex);
      // Tax is taken out of the tax-inclusive unlocked amount as amt × r / (1 + r), computed to 10
      // decimals, then rounded to the currency precision. For 113 at 13% the tax is 13.00 and the
      // net amount is 100.00.
      BigDecimal eTax = unlockamt.multiply(taxrate).divide(BigDecimal.valueOf(1L).add(taxrate), 10, RoundingMode.HALF_UP).setScale(precision, RoundingMode.HALF_UP);
      model.setValue("transtax", eTax, entryIndex);
      model.setValue("transamount", unlockamt.subtract(eTax), entryIndex);
      model.setValue("transpricetaxtotal", unlockamt, entryIndex);
      // The local amount uses the header rate and quotation set earlier, not the bill's own rate.
      // With quotation "1" the amount is divided by the rate, otherwise it is multiplied: 100 at
      // rate 7 gives 700, or 14.29 when dividing. An empty rate leaves the local amount at 0.
      BigDecimal exchangeRate = (BigDecimal) model.getValue("head_exchangerate");
      String quotation = (String) model.getValue("quotation");
      BigDecimal translocalamount = BigDecimal.ZERO;
      if (!EmptyUtils.isEmpty(exchangeRate)) {
        if ("1".equals(quotation)) {
          translocalamount = unlockamt.divide(exchangeRate, precision, RoundingMode.HALF_UP);
        } else {
          translocalamount = unlockamt.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
        }
      }
      model.setValue("translocalamount", translocalamount, entryIndex);
      model.setValue("measureunit", finBill.getLong("detailentry.measureunit"), entryIndex);
      model.setValue("taxrateid", finBill.getLong("detailentry.taxrateid"), entryIndex);
      model.setValue("finbillid", finBill.get("id"), entryIndex);
      model.setValue("finentryid", finBill.get("detailentry.id"), entryIndex);
      model.setValue("e_splitdimensionid", finBill.get("detailentry.e_splitdimensionid"), entryIndex);
      // 物料明细分录扩展字段
      Set<String> materialExtendFields = extendFieldMap.get("detailentry");
      // Each name is read with the detailentry. prefix, matching the selectors built by
      // getQueryMaterialFields.
      for (String materialExtendField : materialExtendFields) {
        model.setValue(materialExtendField, finBill.get("detailentry." + materialExtendField), entryIndex);
      }
    }
    // The trailing empty row left by the create-then-fill loop is removed here.
    int count = model.getEntryRowCount("entry");
    model.deleteEntryRow("entry", count - 1);
    // One currency clears isdfcurrency and sets fincurrency from the first bill; more than one
    // currency sets the flag.
    if (currencySet.size() < 2) {
      model.setValue("isdfcurrency", Boolean.FALSE);
      model.setValue("fincurrency", billObj.getLong("currency"));
    } else {
      model.setValue("isdfcurrency", Boolean.TRUE);
    }
    // More than one bill type also sets isdfcurrency, whatever the currencies.
    if (billtypeSet.size() > 1) {
      model.setValue("isdfcurrency", Boolean.TRUE);
    }
  }

  /**
   * 填充付款计划分录数据
   *
   * @param model 视图模型
   * @param extendFieldMap 扩展字段Map
   * @param finPlanRows 财务应付单付款计划行
   */
  private void addTransPlanRow(IDataModel model, Map<String, Set<String>> extendFieldMap, DynamicObjectCollection finPlanRows) {
    // With no plan lines, the plan entry keeps whatever rows it already had.
    if (ObjectUtils.isEmpty(finPlanRows)) {
      return;
    }
    // Existing plan rows are cleared so only the loaded lines remain. Here the returned row index
    // is used directly.
    model.getEntryEntity("planentry").clear();
    for (DynamicObject finPlanRow : finPlanRows) {
      int index = model.createNewEntryRow("planentry");
      model.setValue("p_billno", finPlanRow.get("billno"), index);
      model.setValue("p_billid", finPlanRow.get("id"), index);
      model.setValue("p_entryid", finPlanRow.get("planentity.id"), index);
      model.setValue("p_transpricetaxtotal", finPlanRow.get("planentity.unplanlockamt"), index);
      model.setValue("unplanlockamt", finPlanRow.get("planentity.unplanlockamt"), index);
      model.setValue("planduedate", finPlanRow.get("planentity.planduedate"), index);
      model.setValue("planpricetax", finPlanRow.get("planentity.planpricetax"), index);
      model.setValue("p_splitdimensionid", finPlanRow.get("planentity.p_splitdimensionid"), index);
      model.setValue("p_payrate", finPlanRow.get("planentity.p_payrate"), index);
      // 收付款计划分录扩展字段
      Set<String> planExtendFields = extendFieldMap.get("planentity");
      // Plan extension values are read with the planentity. prefix used in the selectors.
      for (String planExtendField : planExtendFields) {
        model.setValue(planExtendField, finPlanRow.get("planentity." + planExtendField), index);
      }
    }
  }

  /**
   * 获取汇率
   *
   * @param model 视图模型
   * @param view 视图
   */
  public void getExchangeRate(IDataModel model, IFormView view) {
    // These values are cast and dereferenced without checks, so currency, base currency, table and
    // date must be set before any call.
    DynamicObject srcCurrency = (DynamicObject) model.getValue("fincurrency");
    DynamicObject destCurrency = (DynamicObject) model.getValue("basecurrency");
    DynamicObject exrateTable = (DynamicObject) model.getValue("exratetable");
    long srcCurrencyId = srcCurrency.getLong("id");
    long destCurrencyId = destCurrency.getLong("id");
    long exrateTableId = exrateTable.getLong("id");
    Date exrateDate = (Date) model.getValue("exratedate");
    Map<String, Object> exrateMap = BaseDataHelper.getExchangeRateMap(exrateTableId, srcCurrencyId, destCurrencyId, exrateDate);
    // When no rate data comes back, quotation and head rate keep their current values.
    if (exrateMap != null) {
      // A true quote type stores quotation "1", which addTransDetailRow treats as dividing by the
      // rate.
      boolean quoteType = (Boolean) exrateMap.get("quoteType");
      String quotation = quoteType ? "1" : "0";
      model.setValue("quotation", quotation);
      Object exchangeRate = exrateMap.get("exchangeRate");
      // A missing rate shows an error and leaves the previous head rate, though quotation has
      // already been updated.
      if (EmptyUtils.isEmpty(exchangeRate)) {
        view.showErrorNotification(ResManager.loadKDString("请补充该结算币的“汇率”。", "TransferEditController_0", "fi-ar-formplugin", new Object[0]));
        return;
      }
      model.setValue("head_exchangerate", (BigDecimal) exchangeRate);
    }
  }

  /**
   * 获取查询字段
   *
   * @param extendFieldMap 扩展字段Map
   * @param isPlan 是否是查询付款计划
   * @return 查询字段
   */
  private String getQueryMaterialFields(Map<String, Set<String>> extendFieldMap, boolean isPlan) {
    // The set removes duplicates, for example a head extension field that is also a fixed field.
    // Callers read values by name, so the unordered join does not matter.
    Set<String> selectors = new HashSet<>(64);
    selectors.add("splitscheme");
    selectors.add("duedate");
    selectors.add("bizdate");
    selectors.add("exchangerate");
    selectors.add("exratedate");
    selectors.add("exratetable");
    selectors.add("basecurrency");
    selectors.add("currency");
    selectors.add("asstacttype");
    selectors.add("asstact.name");
    selectors.add("id");
    selectors.add("billno");
    selectors.add("org");
    selectors.add("purorg");
    selectors.add("purchaser");
    selectors.add("purdept");
    selectors.addAll(extendFieldMap.get("head"));
    // Plan and detail selectors are kept apart: one query returns plan lines, the other detail
    // lines, each with its own prefixed extension fields.
    if (isPlan) {
      selectors.add("planentity.id");
      Set<String> planExtendFields = extendFieldMap.get("planentity");
      for (String planExtendField : planExtendFields) {
        selectors.add("planentity." + planExtendField);
      }
      selectors.add("planentity.p_splitdimensionid");
      selectors.add("planentity.p_payrate");
      selectors.add("planentity.unplanlockamt");
      selectors.add("planentity.planpricetax");
      selectors.add("planentity.planduedate");
    } else {
      selectors.add("detailentry.id");
      selectors.add("detailentry.spectype");
      selectors.add("detailentry.unlockamt");
      selectors.add("detailentry.material");
      selectors.add("detailentry.e_assistantattr");
      selectors.add("detailentry.expenseitem");
      selectors.add("detailentry.quantity");
      selectors.add("detailentry.measureunit");
      selectors.add("detailentry.taxrate");
      selectors.add("detailentry.taxrateid");
      selectors.add("detailentry.e_pricetaxtotal");
      Set<String> materialExtendFields = extendFieldMap.get("detailentry");
      for (String materialExtendField : materialExtendFields) {
        selectors.add("detailentry." + materialExtendField);
      }
      selectors.add("detailentry.e_splitdimensionid");
    }
    return String.join(",", selectors);
  }

  /**
   * 设置单据头的到期日
   *
   * @param view 视图
   */
  private void setHeadDueDate(IFormView view) {
    IDataModel model = view.getModel();
    Date planMaxDuedate = getMaxDate(model);
    // The due date and its minimum are both set to the latest date, so an earlier due date cannot
    // be chosen.
    model.setValue("duedate", planMaxDuedate);
    DateEdit bizdate = (DateEdit) view.getControl("duedate");
    bizdate.setMinDate(planMaxDuedate);
  }

  /**
   * 计算交易日期与付款计划分录到期日中的最大日期
   *
   * @param m 视图模型
   * @return 最大日期
   */
  private Date getMaxDate(IDataModel m) {
    DynamicObject org = (DynamicObject) m.getValue("org");
    // With no org set, today's date is returned as formatted by DateUtils.
    if (ObjectUtils.isEmpty(org)) {
      return DateUtils.getDataFormat(new Date(), true);
    }
    int settleParam = ArApHelper.getArSettleParam(org.getLong("id"));
    // When the org's settle parameter is 1, only the transaction date counts, falling back to
    // today if it is empty.
    if (settleParam == 1) {
      Date maxDate = (Date) m.getValue("transdate");
      if (maxDate == null) {
        return DateUtils.getDataFormat(new Date(), true);
      }
      return maxDate;
    }
    DynamicObjectCollection planEntries = m.getEntryEntity("planentry");
    // Otherwise the result is the latest of the transaction date and all plan due dates, skipping
    // nulls; an empty transaction date is replaced by the first plan date. For example,
    // transaction day 5 with plan days 3 and 20 yields day 20.
    Date maxDate = (Date) m.getValue("transdate");
    for (DynamicObject planEntry : planEntries) {
      Date planEntryDueDate = planEntry.getDate("planduedate");
      if (maxDate == null) {
        maxDate = planEntryDueDate;
        continue;
      }
      if (planEntryDueDate != null) {
        maxDate = planEntryDueDate.after(maxDate) ? planEntryDueDate : maxDate;
      }
    }
    if (maxDate == null) {
      return DateUtils.getDataFormat(new Date(), true);
    }
    return maxDate;
  }

}

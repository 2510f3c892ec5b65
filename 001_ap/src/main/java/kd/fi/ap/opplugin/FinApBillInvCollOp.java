/*
 * Runs around the payable bill operation, checking invoice amounts, adjustment differences and
 * invoice collection first, then acting once before and once after the transaction. Before the
 * transaction, the submit and assignsave operations run the invoice adjust-difference service in
 * ADJUST mode over the operation's bills. After the transaction, bills not flagged isinvoicematch
 * are sorted into two id lists. Bills with invoice rows are reloaded with the fields from
 * getSelectors and passed to the payable invoice collection service. On submit, coordinate-adjust
 * or relationpay bills are passed to the coordination invoice service. onPreparePropertys requests
 * the same fields so the operation's own entities carry what these steps read.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoice.CoordinationInvoiceService;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.business.invoice.collect.ICollectInvoiceService;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.validator.AdjustDiffValidator;
import kd.fi.ap.validator.FinApBillInvCollValidator;
import kd.fi.ap.validator.FinInvAmtValidator;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.ap.vo.InvoiceCollectParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

/**
 * 应付单汇算发票
 */
public class FinApBillInvCollOp extends AbstractOperationServicePlugIn {

	/**
	 * Logs entry to each transaction phase and the two id lists built after the transaction.
	 */
	private static final Log logger = LogFactory.getLog(FinApBillInvCollOp.class);
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //验证单据发票金额
        e.addValidator(new FinInvAmtValidator());
        e.addValidator(new AdjustDiffValidator());
        e.addValidator(new FinApBillInvCollValidator());
    }

    /**
     * Only the submit and assignsave keys trigger adjustment; any other operation key leaves the
     * bills unchanged at this stage.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		logger.info("FinApBillInvCollOp beforeExecuteOperationTransaction begin .");
        DynamicObject[] dataEntities =e.getDataEntities();
        // If the metadata has no key, the value is null, which equals neither literal, so no
        // adjustment runs.
        Object opType = this.operateMeta.get("key");
        if ("submit".equals(opType)
                || "assignsave".equals(opType)) {
			logger.info("FinApBillInvCollOp beforeExecuteOperationTransaction adjust diff .");
            // The factory returns a service for the INVOCIEADJUST value, which is cast to the
            // concrete adjust service; the cast fails if the factory registers another type for
            // that value.
            InvoiceAdjustDiffService adjustDiffService = (InvoiceAdjustDiffService) ArApServiceAPIFactory
                    .getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());
            // 调差
            InvoiceAdjustParam invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ADJUST);
            // Adjustment works on the operation's own entity array, not on reloaded copies, and
            // runs before the transaction body.
            adjustDiffService.executeAdjustDiff(dataEntities, invoiceAdjustParam);
        }
    }

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// The base hook runs first, so this class's collection and notification steps follow
		// whatever the base class does at transaction end.
		super.endOperationTransaction(e);
    	logger.info("FinApBillInvCollOp endOperationTransaction begin .");
        // String.valueOf turns a missing key into the text "null", so the equality checks below do
        // not throw.
        String operateKey = String.valueOf(operateMeta.get("key"));
        // Holds the ids of bills that have at least one invoice row; these bills are reloaded and
        // collected.
        List<Long> needRelationInvIds = new ArrayList<>(32);
        // Holds the ids of submitted bills that the coordination service is notified about.
        List<Long> coordinateFinApIds = new ArrayList<>(32);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject bill : entities) {
            long billId = bill.getLong("id");
            boolean isinvoicematch = bill.getBoolean("isinvoicematch");
            // A bill flagged isinvoicematch joins neither list. For example, bill A (not matched,
            // two invoice rows, submit, coordinate-adjust source) goes into both lists, while a
            // matched bill B with invoice rows goes into none.
            if(isinvoicematch){
                continue;
            }
            DynamicObjectCollection inventry = bill.getDynamicObjectCollection("inventry");
            // A bill with no invoice rows is not collected, but it can still be a coordination
            // candidate below.
            if(!inventry.isEmpty()){
                needRelationInvIds.add(billId);
            }
            // The bill qualifies only on the submit operation, and then if either its source type
            // is COORDINATEADJUST or relationpay is true.
            if("submit".equals(operateKey) && (BillSrcTypeEnum.COORDINATEADJUST.getValue().equals(bill.getString("billsrctype"))
			|| bill.getBoolean("relationpay"))){
                coordinateFinApIds.add(billId);
            }
        }
		logger.info("FinApBillInvCollOp endOperationTransaction needRelationInvIds is : " + needRelationInvIds);
        if(!needRelationInvIds.isEmpty()){
            // Loads the bills from ap_finapbill by id with the comma-joined selectors, so the
            // collection service receives every listed field, including the plan-split properties,
            // whatever the operation itself loaded.
            DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", String.join(",",getSelectors()),
                    new QFilter[]{new QFilter("id", "in", needRelationInvIds)});

            // Map.get returns null when appnumber is absent from the option variables, in which
            // case a null app id is passed on.
            String appId = (String) this.getOption().getVariables().get("appnumber");

            InvoiceCollectParam collectParam = new InvoiceCollectParam();
            collectParam.setAppId(appId);
            collectParam.setOperateKey(operateKey);

            ICollectInvoiceService collectService = (ICollectInvoiceService)ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPCOLLECT.getValue());
            // Collection works on the freshly loaded bills, not on e.getDataEntities(), and gets
            // the operation key so it can tell which operation ran.
            collectService.collectInvoice(collectParam,finApBills);
        }
		logger.info("FinApBillInvCollOp endOperationTransaction coordinateFinApIds is : " + coordinateFinApIds);
		// This step runs whether or not the collection step ran, because the two lists are filled
		// independently.
		if(!coordinateFinApIds.isEmpty()){
            CoordinationInvoiceService coordinationInvoiceService =
                    (CoordinationInvoiceService)ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.COORDINATIONINVOICE.getValue());
            //通知协同更新协同单状态
            coordinationInvoiceService.articulate(coordinateFinApIds, new HashMap<>(8));
        }
    }

	/**
	 * Appends the full selector list to the field keys, so the entities in the hooks above expose
	 * isinvoicematch, inventry, billsrctype and relationpay.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> lst = e.getFieldKeys();
		lst.addAll(getSelectors());
	}

	/**
	 * Builds a new list on each call with header fields, invoice rows (inventry.*), prepayment
	 * rows (preentry.*), plan rows and detail amounts. Because the list is both added to field
	 * keys and comma-joined for load, each entry must be a property path valid on ap_finapbill.
	 */
	private List<String> getSelectors() {
		List<String> selectors = new ArrayList<>(256);
        selectors.add("paycond");
        selectors.add("termsdate");
        selectors.add("currency");
        selectors.add("planentity");
        selectors.add("planduedate");
        selectors.add("duedate");
        selectors.add("istaxdeduction");
        selectors.add("billstatus");
        selectors.add("org");
        selectors.add("pricetaxtotal");
        selectors.add("tax");
        selectors.add("amount");
        selectors.add("asstacttype");
        selectors.add("asstact");
        selectors.add("material");
        selectors.add("planmaterial");
        selectors.add("iswrittenoff");
        selectors.add("ispremium");
        selectors.add("istanspay");
        selectors.add("settleamount");
        selectors.add("istaxdeduction");
        selectors.add("iswrittenoff");
        selectors.add("isinvoicematch");
        selectors.add("uninvoicedamt");
        selectors.add("e_pricetaxtotal");
        selectors.add("e_uninvoicedamt");
        selectors.add("e_invoicedamt");
        selectors.add("inventry.invid");
        selectors.add("inventry.i_usedamt");
        selectors.add("inventry.seq");
        selectors.add("inventry.i_billno");
        selectors.add("inventry.i_invoicetype");
        selectors.add("inventry.i_invoicetypef7");
        selectors.add("inventry.i_invoicecode");
        selectors.add("inventry.i_currency");
        selectors.add("inventry.i_invoiceno");
        selectors.add("inventry.i_invoicedate");
        selectors.add("inventry.i_pricetaxtotal");
        selectors.add("inventry.i_taxrate");
        selectors.add("inventry.i_tax");
        selectors.add("inventry.i_srctype");
        selectors.add("inventry.i_amount");
        selectors.add("inventry.i_asstactname");
        selectors.add("inventry.i_buyername");
        selectors.add("inventry.i_istaxdeduction");
        selectors.add("inventry.i_remark");
        selectors.add("inventry.i_serialno");
        selectors.add("inventry.i_issupplement");
        selectors.add("inventry.i_invoicestatus");
        selectors.add("billno");

        selectors.add("inventry.i_canuseamt");
        selectors.add("preentry");
        selectors.add("preentry.y_settleamt");
        selectors.add("preentry.y_unsettleamt");
        selectors.add("preentry.y_amount");
        selectors.add("preentry.y_billtype");
        selectors.add("preentry.y_billid");
        selectors.add("relationpay");
        selectors.add("unlockamt");

        selectors.add("e_taxdiffamt");
        selectors.add("e_amountdiffamt");
        selectors.add("e_pricetaxdiffamt");
        selectors.add("e_tax");
        selectors.add("e_amount");
        selectors.add("e_pricetaxtotal");
        selectors.add("e_adjustamount");
        //支持多期次
        selectors.add("planpricetaxloc");
        selectors.add("unplanlockamt");
        selectors.add("unplansettleamt");
        selectors.add("unplansettlelocamt");
        selectors.add("splitscheme");
        selectors.add("sourcebilltype");
        selectors.add("detailentry.seq");
        selectors.add("e_unverifyamount");
        selectors.add("unsettleamt");
        selectors.add("unverifyamount");
        selectors.add("unsettleamount");
        selectors.add("e_taxlocalamt");
        selectors.add("e_amountbase");
        selectors.add("e_pricetaxtotalbase");
        selectors.add("planpricetax");
        selectors.add("taxlocamt");
        selectors.add("amountbase");
        selectors.add("pricetaxtotalbase");
        selectors.add("basecurrency");
        selectors.add("quotation");
        selectors.add("exchangerate");
        selectors.add("settlementtype");
        selectors.add("unsettleamtbase");
        selectors.add("planentity.plansettletype");
        selectors.add("planentity.e_freezestate");
        selectors.add("unsettleamountbase");
        selectors.add("lockedamt");
        selectors.add("bizdate");
        selectors.add("e_farmproducts");
        selectors.add("deductiblerate");
        selectors.add("taxrate");
        selectors.add("invoicebiztype");
        selectors.add("curdeductibleamt");
        selectors.add("intercostamt");
        selectors.add("e_unallocatedamt");
        selectors.add("isexpensealloc");
        selectors.add("allocatebyper");
        selectors.add("isintax");
        selectors.add("preentry");
        selectors.add("a_allocationamt");
        selectors.add("a_localamt");
        selectors.add("a_allocationper");
        selectors.add("planentity.seq");
        selectors.add("isincludetax");
        selectors.add("ispricetotal");
        //折扣方案-取值方式标识
        selectors.add("discountmode");
        //折扣方案-折扣比例
        selectors.add("discountrate");
        //折扣方案-折扣金额
        selectors.add("discountamount");
        //含税单价
        selectors.add("price");

       // 支持多期次预付比例
        selectors.add("premiumamt");
        selectors.add("premiumrate");
        selectors.add("settledamtbase");
        //混合付款拆分
        selectors.add("corebillno");
        selectors.add("corebillid");
        selectors.add("plancorebillno");
        selectors.add("plancorebillid");
        selectors.add("haspaperticket");
        //单据来源类型
        selectors.add("billsrctype");
        // Appends whatever properties PlanSplitSchemeServiceHelper reports as needed for the
        // argument false, so plan-split fields are loaded as well.
        Set<String> properties = PlanSplitSchemeServiceHelper.getNeedProperties(false);
        selectors.addAll(properties);
		return selectors;
	}

    /**
     * @deprecated 内部已改为使用OperationHelper的断言返回结果
     */
    @Deprecated
    public static void assertResult(OperationResult result,DynamicObject[] finApBills) {
        // Delegates to OperationHelper.assertResult with the result alone; the bill array is not
        // passed on.
        OperationHelper.assertResult(result);
    }
}

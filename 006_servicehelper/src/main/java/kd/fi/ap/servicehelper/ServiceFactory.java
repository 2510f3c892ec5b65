/*
 * Turns a string key into a new service object. A static table, filled once when the class is
 * first initialized, maps each key to a fully qualified implementation class name. getService
 * looks the key up and passes the class name to TypesContainer.createInstance. Callers get back a
 * plain Object and must cast it to the type they expect. A key with no entry fails with a
 * RuntimeException whose localized message includes the key. The map is the only state, and it is
 * written only inside the static initializer.
 */
package kd.fi.ap.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * Only static members; the class is used through getService and never needs an instance. Adding a
 * service means adding one put line to the static block below.
 */
public class ServiceFactory {
    /**
     * Key-to-class-name table, using a raw HashMap instance. All writes happen in the static block
     * during class initialization, which the JVM finishes before any thread can call getService.
     * Keys match exactly and are case-sensitive. For example, "appaysettle" and
     * "ApPaySettleService" are separate entries that name different classes.
     */
    private static Map<String,String> serviceMap = new HashMap();

    static {
        // Values are plain strings, so nothing is checked here. A misspelled class name surfaces
        // only when getService asks TypesContainer to build it. If a key were put twice,
        // HashMap.put would keep the later class name and drop the earlier one without warning.
        serviceMap.put("appaysettle","kd.fi.ap.mservice.ApPayAutoSettleService");
        serviceMap.put("apDisposer", "kd.fi.ap.mservice.FinApBillDisposer");
        serviceMap.put("ApPaySettleService","kd.fi.ap.mservice.ApPaySettleService");
        serviceMap.put("apself", "kd.fi.ap.mservice.ApSelfSettleService");
        serviceMap.put("payself", "kd.fi.ap.mservice.PaySelfSettleService");
        // Keys do not follow one naming style. Some are short lowercase tags like "purself",
        // others repeat the class's simple name. Callers must pass the exact key string.
        serviceMap.put("purself", "kd.fi.ap.mservice.verify.PurSelfVerifyService");
        // This key and "apautoverify" further down both resolve to
        // kd.fi.ap.mservice.verify.ApPurAutoVerifyService. Either key reaches the same
        // implementation class.
        serviceMap.put("autoverify", "kd.fi.ap.mservice.verify.ApPurAutoVerifyService");
        serviceMap.put("paymentpay", "kd.fi.ap.mservice.ApplyPayService");
        serviceMap.put("payO2OService", "kd.fi.ap.mservice.ApplyOnlinePayService");
        serviceMap.put("getverifybill", "kd.fi.ap.mservice.GetVerifyRelationBillService");
        serviceMap.put("PayBillListener", "kd.fi.ap.mservice.PayBillListener");
        serviceMap.put("PayReturn","kd.fi.ap.mservice.PayReturnProcessSettleService");
        // Second key for ApPurAutoVerifyService. Removing either this entry or "autoverify" breaks
        // only the callers that use that particular key.
        serviceMap.put("apautoverify", "kd.fi.ap.mservice.verify.ApPurAutoVerifyService");
        // The target class comes from the report package rather than mservice. The table is not
        // limited to one package, because any loadable class name can be registered.
        serviceMap.put("Ap4BcmRptFormulaService","kd.fi.ap.report.Ap4BcmRptFormulaService");
        serviceMap.put("apPaySettleApi", "kd.fi.ap.mservice.ApPaySettleApi");
        serviceMap.put("payRecSettleApi", "kd.fi.ap.mservice.PayRecSettleApi");
        serviceMap.put("apDisposeApi", "kd.fi.ap.mservice.ApDisposeApi");
        serviceMap.put("disposeValidateApi", "kd.fi.ap.mservice.DisposeValidateApi");
        serviceMap.put("ApSettleWBFeeEC", "kd.fi.ap.mservice.kdtx.ec.ApSettleWBFeeECService");
        // Points into the arapcommon package, outside kd.fi.ap. Resolving it depends on that class
        // being loadable wherever getService runs.
        serviceMap.put("AutoUnSettleValidate", "kd.fi.arapcommon.service.AutoUnSettleValidateService");
        // Upgrade plugins are registered in the same table as runtime services. The factory makes
        // no distinction between them and only returns whatever object the class name produces.
        serviceMap.put("ApSettleRecordPayPropertyUpgradePlugin","kd.fi.ap.mservice.upgrade.ApSettleRecordPayPropertyUpgradePlugin");
        serviceMap.put("ApClosePeriodUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApClosePeriodUpgradePlugin");
        serviceMap.put("AssignDataUpgradePlugin", "kd.fi.ap.mservice.upgrade.AssignDataUpgradePlugin");
        // The key's "apLqd" prefix is not part of the class name, which is just
        // LqdDataUpgradePlugin. A lookup by the class's simple name would miss and throw.
        serviceMap.put("apLqdDataUpgradePlugin","kd.fi.ap.mservice.upgrade.LqdDataUpgradePlugin");
        serviceMap.put("ApSettleRecordBillTypeUpgradePlugin","kd.fi.ap.mservice.upgrade.ApSettleRecordBillTypeUpgradePlugin");
        serviceMap.put("ominself", "kd.fi.ap.mservice.verify.OminSelfVerifyService");
        serviceMap.put("ToleranceSchemeCatValidator", "kd.fi.ap.business.tolerance.ToleranceSchemeCatValidator");
        serviceMap.put("InitSettleModelUpgradePlugin","kd.fi.ap.mservice.upgrade.InitSettleModelUpgradePlugin");
        serviceMap.put("BookDateUpgradePlugin","kd.fi.ap.mservice.upgrade.BookDateUpgradePlugin");
        serviceMap.put("ApPayApplyCloseService", "kd.fi.ap.mservice.ApPayApplyCloseService");
        serviceMap.put("ApWoffAmtUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApWoffAmtUpgradePlugin");
        serviceMap.put("AiAmountTypeUpgradePlugin", "kd.fi.ap.mservice.upgrade.AiAmountTypeUpgradePlugin");
        serviceMap.put("BillJournalMapperUpgradePlugin", "kd.fi.ap.mservice.upgrade.BillJournalMapperUpgradePlugin");
        serviceMap.put("BaseUnitQtyUpgrade", "kd.fi.ap.mservice.upgrade.BaseUnitQtyUpgrade");
        //凭证删除后反写状态service
        serviceMap.put("DapVoucherWriteBackFinApService", "kd.fi.ap.mservice.DapVoucherWriteBackFinApService");
        serviceMap.put("ApInvoiceSynchroUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApInvoiceSynchroUpgradePlugin");
        serviceMap.put("ApAdjustExchange", "kd.fi.ap.mservice.ApAdjustExchangeBillService");
        serviceMap.put("ApBusMostSrcFieldUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApBusMostSrcFieldUpgradePlugin");
        serviceMap.put("ApWrittenOffVerifyService","kd.fi.ap.mservice.writtenoffverify.ApWrittenOffVerifyService");
        // An interface-style key maps to a concrete class named TaxCodeServiceImpl. Callers ask by
        // the key and cast the result themselves.
        serviceMap.put("ITaxCodeService","kd.fi.ap.mservice.TaxCodeServiceImpl");
        serviceMap.put("ApVerifyInvokeCalEC","kd.fi.ap.mservice.kdtx.ec.ApVerifyInvokeCalECService");
        serviceMap.put("ApVerifyWBPurEC", "kd.fi.ap.mservice.kdtx.ec.ApVerifyWBPurECService");
        serviceMap.put("ApUnVerifyWBPurEC",  "kd.fi.ap.mservice.kdtx.ec.ApUnVerifyWBPurECService");
        serviceMap.put("ApVerifyBillTypeUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApVerifyBillTypeUpgradePlugin");
        serviceMap.put("BizDescriptionUpgradePlugin", "kd.fi.ap.mservice.upgrade.BizDescriptionUpgradePlugin");
        serviceMap.put("BillTypeParamUpgradePlugin", "kd.fi.ap.mservice.upgrade.BillTypeParamUpgradePlugin");
        serviceMap.put("SettleRecordJournalUpgradePlugin", "kd.fi.ap.mservice.upgrade.SettleRecordJournalUpgradePlugin");
        serviceMap.put("ApJournalAsstactUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApJournalAsstactUpgradePlugin");
        serviceMap.put("CheckVerifyResultService", "kd.fi.ap.mservice.CheckVerifyResultService");
        serviceMap.put("FinApBillTypeParamUpgradePlugin", "kd.fi.ap.mservice.upgrade.FinApBillTypeParamUpgradePlugin");
        // Its sibling key "ApGetBizBillInfoNewImpl" is registered further down. Both point into
        // kd.fi.arapcommon.service, and each key resolves to its own class.
        serviceMap.put("ApGetBizBillInfoImpl", "kd.fi.arapcommon.service.ApGetBizBillInfoImpl");
        serviceMap.put("ExecControlService", "kd.fi.ap.mservice.ExecControlService");
        serviceMap.put("ArApExecControlUpdatePlugin", "kd.fi.ap.mservice.upgrade.ArApExecControlUpdatePlugin");
        serviceMap.put("FinApTaxDeductionUpgradePlugin", "kd.fi.ap.mservice.upgrade.FinApTaxDeductionUpgradePlugin");
        serviceMap.put("ApInitService", "kd.fi.ap.business.service.impl.ApInitService");
        serviceMap.put("ApWrittenOffRedBuleVerifyECService", "kd.fi.ap.mservice.kdtx.ec.ApWrittenOffRedBuleVerifyECService");
        serviceMap.put("BiztypeUpgradePlugin", "kd.fi.ap.mservice.upgrade.BiztypeUpgradePlugin");
        serviceMap.put("ExecControlRegisterServiceUpdatePlugin", "kd.fi.ap.mservice.upgrade.ExecControlRegisterServiceUpdatePlugin");
        serviceMap.put("FinApTaxLocUpgradePlugin", "kd.fi.ap.mservice.upgrade.FinApTaxLocUpgradePlugin");
        serviceMap.put("ApConcdataruleUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApConcdataruleUpgradePlugin");
        serviceMap.put("OpenNewWoffUpgradePlugin", "kd.fi.ap.mservice.upgrade.OpenNewWoffUpgradePlugin");
        serviceMap.put("BusApSrcBizDateUpgradePlugin", "kd.fi.ap.mservice.upgrade.BusApSrcBizDateUpgradePlugin");
        serviceMap.put("ApAPIPushECService", "kd.fi.ap.mservice.kdtx.ec.ApAPIPushECService");
        serviceMap.put("BusApUnwoffAmtUpgradePlugin", "kd.fi.ap.mservice.upgrade.BusApUnwoffAmtUpgradePlugin");
        serviceMap.put("BusApInvoicedAmtUpgradePlugin", "kd.fi.ap.mservice.upgrade.BusApInvoicedAmtUpgradePlugin");
        serviceMap.put("ApRimExpenseUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApRimExpenseUpgradePlugin");
        serviceMap.put("InvoiceCoordinationService", "kd.fi.ap.mservice.InvoiceCoordinationService");
        serviceMap.put("FinApBillCurrencyUpgradePlugin", "kd.fi.ap.mservice.upgrade.FinApBillCurrencyUpgradePlugin");
        serviceMap.put("ApSchemeSettleService", "kd.fi.ap.mservice.ApSchemeSettleService");
        serviceMap.put("BillVchSyncService","kd.fi.ap.mservice.kdtx.ec.BillVchSyncServiceImpl");
        serviceMap.put("BillVchRollBackService","kd.fi.ap.mservice.kdtx.ec.BillVchRollBackServiceImpl");
        serviceMap.put("BillDeleteProcessSRService", "kd.fi.arapcommon.service.BillDeleteProcessSRService");
        // The key drops the "Plugin" suffix that the class name carries. Callers must use the
        // shorter key.
        serviceMap.put("BillDeleteProcessSROpActionUpdate", "kd.fi.ap.mservice.upgrade.BillDeleteProcessSROpActionUpdatePlugin");
        serviceMap.put("ApInvoiceDownLoadTaskUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApInvoiceDownLoadTaskUpgradePlugin");
        serviceMap.put("ApCloseRecordandBalanceRepair", "kd.fi.ap.mservice.upgrade.ApCloseRecordandBalanceRepairPlugin");
        serviceMap.put("ApInvoiceUpdateCloudECService", "kd.fi.ap.mservice.kdtx.ec.ApInvoiceUpdateCloudECService");
        serviceMap.put("ApInvoiceSynchroCloudECService", "kd.fi.ap.mservice.kdtx.ec.ApInvoiceSynchroCloudECService");
        serviceMap.put("ApInvoicePullImageECService", "kd.fi.ap.mservice.kdtx.ec.ApInvoicePullImageECService");
        serviceMap.put("ApInvoiceInvTypeUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApInvoiceInvTypeUpgradePlugin");
        serviceMap.put("ApFinInvTypeUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApFinInvTypeUpgradePlugin");
        serviceMap.put("ApUpdateTaxDeductionECService", "kd.fi.ap.mservice.kdtx.ec.ApUpdateTaxDeductionECService");
        // Unlike most upgrade plugins here, this class sits directly in kd.fi.ap.mservice, not the
        // upgrade subpackage. The value must keep that exact package path.
        serviceMap.put("TransferByPlanUpgradePlugin", "kd.fi.ap.mservice.TransferByPlanUpgradePlugin");
        serviceMap.put("FinApBillSettleStatusUpgradePlugin", "kd.fi.ap.mservice.upgrade.FinApBillSettleStatusUpgradePlugin");


        serviceMap.put("ApViewInvoiceService","kd.fi.ap.mservice.ApViewInvoiceService");
        serviceMap.put("PayBillWriteBackLockAmtService", "kd.fi.ap.mservice.PayBillWriteBackLockAmtService");
        serviceMap.put("BillTypeParamUpgrade4ProductPlugin", "kd.fi.ap.mservice.upgrade.BillTypeParamUpgrade4ProductPlugin");
        // Like TransferByPlanUpgradePlugin above, this class sits directly in kd.fi.ap.mservice,
        // not the upgrade subpackage.
        serviceMap.put("LiquidateByPlanUpgradePlugin", "kd.fi.ap.mservice.LiquidateByPlanUpgradePlugin");
        serviceMap.put("ApGetBizBillInfoNewImpl", "kd.fi.arapcommon.service.ApGetBizBillInfoNewImpl");
        serviceMap.put("FinApAllocatedFieldUpgradePlugin", "kd.fi.ap.mservice.upgrade.FinApAllocatedFieldUpgradePlugin");
        serviceMap.put("BusApAllocateFieldUpgradePlugin", "kd.fi.ap.mservice.upgrade.BusApAllocateFieldUpgradePlugin");
        serviceMap.put("PerformanceCostsDisposeFeeShareECService", "kd.fi.arapcommon.service.expenses.PerformanceCostsDisposeFeeShareECService");
        serviceMap.put("CoordAndPrepaidECService", "kd.fi.ap.mservice.kdtx.ec.CoordAndPrepaidECService");
        serviceMap.put("ErExpenseitemeditRetentionUpgradePlugin", "kd.fi.ap.mservice.upgrade.ErExpenseitemeditRetentionUpgradePlugin");
        serviceMap.put("NewCustomerUseNewSettleUpgradePlugin", "kd.fi.ap.mservice.upgrade.NewCustomerUseNewSettleUpgradePlugin");
        serviceMap.put("BaddebtForPlanUpgradePlugin","kd.fi.ap.mservice.upgrade.BaddebtForPlanUpgradePlugin");
        serviceMap.put("FinApReconciliationService","kd.fi.ap.mservice.FinApReconciliationService");
        serviceMap.put("FinApVerifyRecordUpgradePlugin", "kd.fi.ap.mservice.upgrade.FinApVerifyRecordUpgradePlugin");
        serviceMap.put("ToleranceMatchService", "kd.fi.ap.mservice.ToleranceMatchService");
        serviceMap.put("ApplyBillRowCloseStatusUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApplyBillRowCloseStatusUpgradePlugin");
        serviceMap.put("InvoiceBusinessSourceUpgradePlugin", "kd.fi.ap.mservice.upgrade.InvoiceBusinessSourceUpgradePlugin");
        serviceMap.put("RefundAndRenoteValidateService", "kd.fi.ap.mservice.RefundAndRenoteValidateService");
        serviceMap.put("RefundAndRenoteECService", "kd.fi.ap.mservice.kdtx.ec.RefundAndRenoteECService");
        serviceMap.put("CancelRefundAndRenoteValidateService", "kd.fi.ap.mservice.CancelRefundAndRenoteValidateService");
        serviceMap.put("CancelRefundAndRenoteECService", "kd.fi.ap.mservice.kdtx.ec.CancelRefundAndRenoteECService");
        serviceMap.put("InvoiceArticulateUpgradePlugin", "kd.fi.ap.mservice.upgrade.InvoiceArticulateUpgradePlugin");
        serviceMap.put("ArApOrgIdResetUpgradePlugin", "kd.fi.ap.mservice.upgrade.ArApOrgIdResetUpgradePlugin");
        serviceMap.put("ApNewApplyPayCurrencyUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApNewApplyPayCurrencyUpgradePlugin");
        // The value continues on the next line. It is still one put call with a single class-name
        // string.
        serviceMap.put("ApPayApplyPrintConditionUpgradePlugin",
                "kd.fi.ap.mservice.upgrade.ApPayApplyPrintConditionUpgradePlugin");

        // Points into the eas subpackage of arapcommon, so resolving it also depends on that
        // package being loadable.
        serviceMap.put("CasJournalGeneratorService", "kd.fi.arapcommon.eas.service.CasJournalGeneratorService");
        serviceMap.put("BizTypeOfBillTypeUpgradePlugin", "kd.fi.ap.mservice.upgrade.BizTypeOfBillTypeUpgradePlugin");
        serviceMap.put("EasMigrateService", "kd.fi.arapcommon.eas.service.EasMigrateService");
        serviceMap.put("ApInvoiceMatchFieldUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApInvoiceMatchFieldUpgradePlugin");
        serviceMap.put("CoreBillLockedAmtQueryService","kd.fi.ap.mservice.CoreBillLockedAmtQueryService");
        serviceMap.put("SupplierBalanceQueryService", "kd.fi.ap.mservice.SupplierBalanceQueryService");
        // The three Ct entries point into kd.fi.arapcommon.ct.service. As with the other entries,
        // the key alone decides which class is built.
        serviceMap.put("CtSyncDoOperationECService", "kd.fi.arapcommon.ct.service.CtSyncDoOperationECService");
        serviceMap.put("CtSyncBillECService", "kd.fi.arapcommon.ct.service.CtSyncBillECService");
        serviceMap.put("CtWoffByInvECService", "kd.fi.arapcommon.ct.service.CtWoffByInvECService");
        // 账龄升级脚本
        serviceMap.put("ApAccrualAgingUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApAccrualAgingUpgradePlugin");

        // Registered like any other entry. The factory adds no condition of its own before
        // building it.
        serviceMap.put("InvoiceMatchGrayLicenseUpgradePlugin", "kd.fi.ap.mservice.upgrade.InvoiceMatchGrayLicenseUpgradePlugin");

        serviceMap.put("AppendImportPermItemUpgradeService", "kd.fi.ap.mservice.upgrade.AppendImportPermItemUpgradeService");
        serviceMap.put("ApPreviewVoucherPerItemUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApPreviewVoucherPerItemUpgradePlugin");

    }

    /**
     * Resolves a key in two steps: look up the class name, then build it through TypesContainer.
     * For example, getService("apself") finds "kd.fi.ap.mservice.ApSelfSettleService" and returns
     * createInstance of that name. A null serviceName is a legal HashMap lookup. Because no null
     * key is put, it takes the not-found path and the message shows "null".
     */
    public static Object getService(String serviceName){
        // Exact, case-sensitive match. For example, "ApSelf" returns null even though "apself" is
        // registered.
        String className = serviceMap.get(serviceName);
        // A null here can only mean the key is absent, because every value put in the static block
        // is a non-null string literal. Checking first gives callers a message naming the key,
        // instead of passing null on to createInstance.
        if(className == null)
            throw new RuntimeException(String.format(ResManager.loadKDString("“%s”对应的服务实现未找到。", "ServiceFactory_0", "fi-ap-servicehelper", new Object[0]), serviceName));
        // Reached only after a successful lookup. How the object is built, and what happens when
        // the class cannot be loaded or instantiated, is decided inside
        // TypesContainer.createInstance.
        return TypesContainer.createInstance(className);
    }
}

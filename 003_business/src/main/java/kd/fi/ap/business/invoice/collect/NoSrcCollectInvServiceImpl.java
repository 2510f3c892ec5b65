/*
 * Collects invoices that have no source bill. In form mode it resolves the cloud-returned data
 * into invoices keyed by serial number and warns on the form when nothing came back. Its result
 * adds every serial number from the returned data to the unsaved list, on top of the removed list
 * filled by the parent. Outside form mode the invoice map is empty.
 */
package kd.fi.ap.business.invoice.collect;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.ap.business.invoice.Invoice4CloudResolveService;
import kd.fi.ap.vo.CloudInvoiceResultVO;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * 无来源收票逻辑
 */
public class NoSrcCollectInvServiceImpl extends AbstractCollectInvoiceService {

    @Override
    protected Map<String, DynamicObject> analysisInvoiceData(DynamicObject[] entities) {
        // Without a form there is no returned data to resolve, so an empty map goes through the
        // hooks and the result stays empty.
        if (!isForm) {
            return new HashMap<>(8);
        }
        String actionId = collectParam.getActionId();
        Map<String, String> returnData = collectParam.getReturnData();
        Invoice4CloudResolveService resolveService = (Invoice4CloudResolveService) ArApServiceAPIFactory
                .getService(ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getValue());
        List<DynamicObject> downloadInvoices = resolveService.importInvoice4Cloud(collectParam.getFormView(), returnData, actionId);
        // The config cache is cleared right after import, whether or not any invoice was resolved.
        ConfigCache.clear();//清理配置项缓存
        if (downloadInvoices.isEmpty()) {
            return new HashMap<>(2);
        }
        // Keyed by serialno. Two resolved invoices with the same serial number make
        // Collectors.toMap throw IllegalStateException.
        return downloadInvoices.stream().collect(Collectors.toMap(inv -> inv.getString("serialno"), Function.identity()));
    }

    @Override
    protected void beforeCollectInvoice(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        // An empty map only shows an error notification; collection continues and returns an empty
        // removed list.
        if (ObjectUtils.isEmpty(invoiceMap)) {
            collectParam.getFormView().showErrorNotification(ResManager.loadKDString("\u60a8\u9700\u8981\u7684\u53d1\u7968\u6570\u636e\u5df2\u7ecf\u4e0b\u8f7d\u3002",
                    "NoSrcCollectInvServiceImpl_0", "fi-ap-business", new Object[0]));
        }
    }

    @Override
    protected CloudInvoiceResultVO processResultVO(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        logger.info("NoSrcCollectInvServiceImpl processResultVO begin");
        CloudInvoiceResultVO resultVO = super.processResultVO(entities, invoiceMap);
        if (isForm) {
            // The unsaved list takes every serial number in the returned data, while the removed
            // list holds only those resolved, so one serial can appear in both.
            List<String> serialNos = getOriginalSerialNos(collectParam.getReturnData());
            resultVO.getUnSaveSerialNos().addAll(serialNos);
        }
        return resultVO;
    }


}

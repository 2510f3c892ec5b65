package kd.fi.ap.business.invoice.articulate;

import java.util.List;
import java.util.Map;

import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.business.pojo.InvoiceArticulateContext;

/**
 * Each method returns the ids of the match records it created or deleted. In
 * AbstractInvoiceArticulateService, every overload returns an empty list instead of failing when
 * the context is missing or both inputs are empty, and the first two overloads build params and
 * delegate to the list form.
 */
public interface IInvoiceArticulateService {

    /**
     * 发票核销
     * @param articulateContext 核销上下文
     * @param invoiceIds 待核销发票id
     * @param asstIds 待核销抽象单据id
     * @return 生成核销记录单Id
     */
    List<Object> articulate(InvoiceArticulateContext articulateContext,
                            Long[] invoiceIds,
                            Long[] asstIds);

    /**
     * 发票按照分录核销
     * @param articulateContext 核销上下文
     * @param invoiceRowIdMap 发票id、分录行id
     * @param asstRowIdMap 抽象单据id、分录行id
     * @return 生成核销记录单Id
     */
    List<Object> articulate(InvoiceArticulateContext articulateContext,
                            Map<Long, List<Long>> invoiceRowIdMap,
                            Map<Long, List<Long>> asstRowIdMap);

    /**
     * 发票核销（包含：按单、按分录）
     * @param articulateContext 核销上下文
     * @param invoiceBillParams 待核销发票
     * @param asstBillParams 待核销抽象单据参数
     * @return 生成核销记录单Id
     */
    List<Object> articulate(InvoiceArticulateContext articulateContext,
                            List<InvoiceArticulateBillParam> invoiceBillParams,
                            List<InvoiceArticulateBillParam> asstBillParams);

    /**
     * 发票反核销
     * @param recordIds 核销记录单id
     * @return 删除的核销记录单Id
     */
    List<Object> unArticulate(List<Long> recordIds);

    /**
     * 发票反核销
     * @param articulateContext 核销上下文
     * @param recordIds 核销记录单id
     * @return 删除的核销记录单Id
     */
    List<Object> unArticulate(InvoiceArticulateContext articulateContext, List<Long> recordIds);

}

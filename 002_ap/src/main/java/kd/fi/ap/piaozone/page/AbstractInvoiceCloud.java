/*
 * Base for invoice cloud connectors: a subclass fills parameter to open the cloud page and
 * implements saving, deleting, voucher write-back and status queries. plugin has to be set before
 * getBillNo runs, because that method reads the current bill from the plugin's view model.
 */
package kd.fi.ap.piaozone.page;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ap.vo.VoucherRelation;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;

/**
 * 发票云对接的基类：构造打开发票云页面的参数，以及发票保存、删除、生成凭证、查询状态时与发票云的交互
 */
public abstract class AbstractInvoiceCloud {

    /**
     * 打开发票云页面的插件
     */
    protected AbstractFormPlugin plugin;

    /**
     * 打开发票云页面的参数
     */
    protected FormShowParameter parameter = new FormShowParameter();

    /**
     * 当前单据的编号和主键
     */
    protected Tuple<String, Long> getBillNo() {
        DynamicObject bill = plugin.getView().getModel().getDataEntity();
        // A bill not yet saved has no primary key and is reported with id 0; otherwise the key's
        // text is parsed as a Long.
        Object pk = bill.getPkValue();
        Long billId = pk == null ? Long.valueOf(0L) : Long.valueOf(pk.toString());
        return new Tuple<>(bill.getString("billno"), billId);
    }

    public abstract AbstractInvoiceCloud buildShowSelect(AbstractFormPlugin plugin, DynamicObject org);

    public abstract AbstractInvoiceCloud buildShowSelectFirView(AbstractFormPlugin formPlugin, DynamicObject inv,
            Collection<String> serialNos, Long invoiceOrgId);

    public abstract void saveAndUpdateInv(OperationResult operationResult, BeginOperationTransactionArgs e);

    public abstract void deleteInvRelation(OperationResult operationResult, BeginOperationTransactionArgs e);

    public abstract void genVoucher(VoucherRelation relation, OperationResult operationResult);

    /**
     * Takes the invoice records to look up and returns their states as InvoiceVO items.
     */
    public abstract List<InvoiceVO> queryInvStatus(DynamicObject[] dataEntities);
}

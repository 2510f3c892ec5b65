/*
 * Carries the inputs and working state for assigning incoming invoices to payment bills. It
 * records which bills and invoices take part, whether assignment is automatic, and whether
 * follow-up entries are generated, plus per-bill maps of occupied amounts and assigned source
 * types. Every setter returns the same instance, so one request is built in a chain. Getters hand
 * out the live lists and maps, not copies, so code that fills the occupy or source-type maps
 * through a getter changes what every later reader sees. Setting the bill or invoice parameter
 * lists also rebuilds the matching ID list, overwriting IDs set earlier.
 */
package kd.fi.ap.business.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.ap.enums.InvoiceSrcTypeEnum;

/**
 *
 * 付款单自动分配发票参数
 */
public class AssignInvoiceParam implements Serializable {

    /**
     * Fixed so Java serialization does not derive the version from the class shape, and instances
     * stored before a compatible change still deserialize.
     */
    private static final long serialVersionUID = -8333148419362640110L;

    /**
     * 是否系统自动分配，false手动，true 自动
     **/
    private boolean isAutoAssign = false;

    /**
     * 需要自动分配的付款单ID集合
     **/
    private List<Long> billIds = new ArrayList<>(8);

    /**
     * 需要自动分配的进项发票ID集合
     **/
    private List<Long> invoiceIds = new ArrayList<>(8);

    /**
     * 是否创建BOTP，是否自动生成付款单分录并且删除源单发票单据
     **/
    private boolean isCreateBOTP = true;

    /**
     * 当前操作方法，发票分配时，不传值默认是发票分配逻辑处理
     **/
    private String operateKey = " ";

    /**
     * 发票视图的应用ID
     **/
    private String appId = "ap";

    /**
     * 需要按照精确核销-红蓝冲大头小尾算法自动匹配发票金额的来源类型。空查询默认需要自动匹配
     **/
    private Set<String> needAutoOccupySrcTypes =
        Arrays.stream(InvoiceSrcTypeEnum.values()).map(InvoiceSrcTypeEnum::getValue).collect(Collectors.toSet());

    /**
     * 付款单占用发票金额
     * Map<billId,Map<invoiceId,amount>>
     **/
    private Map<Long, Map<Long, BigDecimal>> finAp4InvoiceOccupyMap = new HashMap<>(8);

    /**
     * 需要自动分配的付款单组装参数集合
     **/
    private List<InvoiceArticulateBillParam> asstBillParams = new ArrayList<>(32);

    /**
     * 可用于分配的进项发票相关的可匹配金额的明细参数集合
     **/
    private List<InvoiceArticulateBillParam> invoiceBillParams = new ArrayList<>(32);

    /**
     * 付款单明细行已完成分配的来源类型Map
     */
    private Map<Long, Map<Long, String>> billAssignInvSrcTypeMap = new HashMap<>(8);

    /***
     * 是否跳过往BOS_FINAP_INVOICE票冲销临时表插入数据的操作，默认false插入，跳过-true
     */
    private boolean skipAddFinApInvEntry = false;


    /**** 根据红字ID生效付款行ID获取蓝色发票行ID*/
    private Map<Long, Map<Long, Long>> redInvId4BlueInvId4FinApMap;


    public boolean isSkipAddFinApInvEntry() {
        return skipAddFinApInvEntry;
    }

    public AssignInvoiceParam setSkipAddFinApInvEntry(boolean skipAddFinApInvEntry) {
        this.skipAddFinApInvEntry = skipAddFinApInvEntry;
        return this;
    }

    /**
     * Unlike the other collections this map has no initializer, so it is null until the setter
     * runs and callers must check before reading it.
     */
    public Map<Long, Map<Long, Long>> getFinApBillIdWithRedInv() {
        return redInvId4BlueInvId4FinApMap;
    }

    /**
     * Stores the caller's map by reference, so later changes the caller makes to it show here.
     */
    public AssignInvoiceParam setFinApBillIdWithRedInv(Map<Long, Map<Long, Long>> redInvId4BlueInvId4FinApMap) {
        this.redInvId4BlueInvId4FinApMap = redInvId4BlueInvId4FinApMap;
        return this;
    }

    /**
     * Unless replaced, holds the value of every InvoiceSrcTypeEnum constant, so by default every
     * source type is matched automatically.
     */
    public Set<String> getNeedAutoOccupySrcTypes() {
        return needAutoOccupySrcTypes;
    }

    /**
     * Replaces the whole default set. To drop a single type, remove it from the set returned by
     * the getter instead.
     */
    public AssignInvoiceParam setNeedAutoOccupySrcTypes(Set<String> needAutoOccupySrcTypes) {
        this.needAutoOccupySrcTypes = needAutoOccupySrcTypes;
        return this;
    }

    public boolean isCreateBOTP() {
        return isCreateBOTP;
    }

    public AssignInvoiceParam setCreateBOTP(boolean createBOTP) {
        isCreateBOTP = createBOTP;
        return this;
    }

    public boolean isAutoAssign() {
        return isAutoAssign;
    }

    public AssignInvoiceParam setAutoAssign(boolean autoAssign) {
        isAutoAssign = autoAssign;
        return this;
    }

    /**
     * Returns the live list, which is the one built by setAsstBillParams if that setter ran after
     * setBillIds.
     */
    public List<Long> getBillIds() {
        return billIds;
    }

    /**
     * A later call to setAsstBillParams discards this list and rebuilds it, so set explicit IDs
     * after the parameter list when both are needed.
     */
    public AssignInvoiceParam setBillIds(List<Long> billIds) {
        this.billIds = billIds;
        return this;
    }

    public List<Long> getInvoiceIds() {
        return invoiceIds;
    }

    public AssignInvoiceParam setInvoiceIds(List<Long> invoiceIds) {
        this.invoiceIds = invoiceIds;
        return this;
    }

    /**
     * Defaults to a single-space string, not null.
     */
    public String getOperateKey() {
        return operateKey;
    }

    public AssignInvoiceParam setOperateKey(String operateKey) {
        this.operateKey = operateKey;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public AssignInvoiceParam setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    /**
     * Outer key is the payment bill ID, inner key the invoice ID, value the occupied amount. The
     * map is live, so entries put through it record occupation directly.
     */
    public Map<Long, Map<Long, BigDecimal>> getFinAp4InvoiceOccupyMap() {
        return finAp4InvoiceOccupyMap;
    }

    public AssignInvoiceParam setFinAp4InvoiceOccupyMap(final Map<Long, Map<Long, BigDecimal>> finAp4InvoiceOccupyMap) {
        this.finAp4InvoiceOccupyMap = finAp4InvoiceOccupyMap;
        return this;
    }

    public List<InvoiceArticulateBillParam> getAsstBillParams() {
        return asstBillParams;
    }

    /**
     * Keeps the list and rebuilds billIds from it, taking each bill ID once in first-seen order.
     * Params for bills 7, 7 and 9 give billIds [7, 9], so several rows of one bill collapse to a
     * single ID. A null list throws NullPointerException when streamed.
     */
    public AssignInvoiceParam setAsstBillParams(List<InvoiceArticulateBillParam> asstBillParams) {
        this.asstBillParams = asstBillParams;
        this.billIds = asstBillParams.stream().map(InvoiceArticulateBillParam::getBillId).distinct().collect(Collectors.toList());
        return this;
    }

    public List<InvoiceArticulateBillParam> getInvoiceBillParams() {
        return invoiceBillParams;
    }

    /**
     * Replaces invoiceIds with the getBillId value of each param, deduplicated in first-seen
     * order. Params with IDs 3, 5, 3 give invoiceIds [3, 5].
     */
    public AssignInvoiceParam setInvoiceBillParams(List<InvoiceArticulateBillParam> invoiceBillParams) {
        this.invoiceBillParams = invoiceBillParams;
        this.invoiceIds = invoiceBillParams.stream().map(InvoiceArticulateBillParam::getBillId).distinct().collect(Collectors.toList());
        return this;
    }

    public Map<Long, Map<Long, String>> getBillAssignInvSrcTypeMap() {
        return billAssignInvSrcTypeMap;
    }

    public AssignInvoiceParam setBillAssignInvSrcTypeMap(final Map<Long, Map<Long, String>> billAssignInvSrcTypeMap) {
        this.billAssignInvSrcTypeMap = billAssignInvSrcTypeMap;
        return this;
    }

    @Override
    public String toString() {
        return "AssignInvoiceParam{" +
            "isAutoAssign=" + isAutoAssign +
            ", billIds=" + billIds +
            ", invoiceIds=" + invoiceIds +
            ", isCreateBOTP=" + isCreateBOTP +
            ", operateKey='" + operateKey + '\'' +
            ", appId='" + appId + '\'' +
            ", needAutoOccupySrcTypes=" + needAutoOccupySrcTypes +
            ", finAp4InvoiceOccupyMap=" + finAp4InvoiceOccupyMap +
            ", asstBillParams=" + asstBillParams +
            ", invoiceBillParams=" + invoiceBillParams +
            ", billAssignInvSrcTypeMap=" + billAssignInvSrcTypeMap +
            '}';
    }
}

/*
 * Describes a request to delete invoice entries from payment bills: a map from each payment bill
 * ID to the invoice IDs to remove. Flags decide whether to save, whether the deletion comes from
 * closing the bill, whether invoice rows are deleted or only their amounts released, and whether
 * BOTP links are kept. The defaults describe a plain deletion under app ap with operate key
 * deleteinventry that saves, deletes invoice rows and deletes BOTP links. Setters return this so a
 * request is built in one chain.
 */
package kd.fi.ap.business.pojo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 *
 * 付款单删除发票分录参数
 */
public class InvEntryDeleteParam implements Serializable {

    /**
     * Fixed so Java serialization does not derive the version from the class shape.
     */
    private static final long serialVersionUID = -8333148419362640110L;

    /**
     * 是否保存操作，默认是true
     **/
    private boolean isSave = true;


    /**
     *  删除的付款单ID，和删除的发票ID
     **/
    private Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>(8);

    /**
     * 是否针对单据关闭操作的删除，默认false,非关闭时
     **/
    private boolean isBillClose = false;

    /**
     * 发票视图的应用ID
     **/
    private String appId = "ap";

    /**当前操作方法，删除发票分录，不传默认是删除发票逻辑处理 **/
    private String operateKey = "deleteinventry";

    /**是否删除发票，默认删除发票分录*/
    private boolean isDeleteInvRow = true;

    /**释放金额，不删除单据发票，默认是false,去删除付款单发票分录行同时删除单据上的发票*/
    private boolean isOnlyReleaseAmt = false;

    /**true-不删除BOTP**/
    private boolean notDeleteBOTP = false;

    public boolean isSave() {
        return isSave;
    }

    public InvEntryDeleteParam setSave(boolean save) {
        isSave = save;
        return this;
    }

    /**
     * Returns the live map, so adding a bill ID with its invoice ID set through it extends the
     * request.
     */
    public Map<Long, Set<Long>> getBill4InvoiceMap() {
        return bill4InvoiceMap;
    }

    public InvEntryDeleteParam setBill4InvoiceMap(Map<Long, Set<Long>> bill4InvoiceMap) {
        this.bill4InvoiceMap = bill4InvoiceMap;
        return this;
    }

    public boolean isBillClose() {
        return isBillClose;
    }

    public InvEntryDeleteParam setBillClose(boolean billClose) {
        isBillClose = billClose;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public InvEntryDeleteParam setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public InvEntryDeleteParam setOperateKey(String operateKey) {
        this.operateKey = operateKey;
        return this;
    }

    /**
     * Independent of isOnlyReleaseAmt; this class does not keep the two flags consistent with each
     * other.
     */
    public boolean isDeleteInvRow() {
        return isDeleteInvRow;
    }

    public InvEntryDeleteParam setDeleteInvRow(final boolean deleteInvRow) {
        isDeleteInvRow = deleteInvRow;
        return this;
    }

    public boolean isOnlyReleaseAmt() {
        return isOnlyReleaseAmt;
    }

    public InvEntryDeleteParam setOnlyReleaseAmt(final boolean onlyReleaseAmt) {
        isOnlyReleaseAmt = onlyReleaseAmt;
        return this;
    }

    /**
     * Default false, so BOTP links are deleted unless a caller sets this to true.
     */
    public boolean isNotDeleteBOTP() {
        return notDeleteBOTP;
    }

    public InvEntryDeleteParam setNotDeleteBOTP(final boolean notDeleteBOTP) {
        this.notDeleteBOTP = notDeleteBOTP;
        return this;
    }

    @Override
    public String toString() {
        return "InvEntryDeleteParam{" +
            "isSave=" + isSave +
            ", bill4InvoiceMap=" + bill4InvoiceMap +
            ", isBillClose=" + isBillClose +
            ", appId='" + appId + '\'' +
            ", operateKey='" + operateKey + '\'' +
            ", isDeleteInvRow=" + isDeleteInvRow +
            ", isOnlyReleaseAmt=" + isOnlyReleaseAmt +
            ", notDeleteBOTP=" + notDeleteBOTP +
            '}';
    }
}

/*
 * Serializable result holder for two lists of invoice serial numbers: those not saved and those
 * removed, both starting as empty lists. getHasExistInvoices derives the unsaved numbers that were
 * not removed, and isEmpty reports whether both lists are empty.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.sdk.annotation.SdkDeprecated;

public class CloudInvoiceResultVO implements Serializable {
    private static final long serialVersionUID = -8333148419362640110L;

    private List<String> unSaveSerialNos = new ArrayList<>(64);
    private List<String> hasRemoveSerialNos = new ArrayList<>(64);

    public List<String> getHasRemoveSerialNos() {
        return hasRemoveSerialNos;
    }

    public void setHasRemoveSerialNos(List<String> hasRemoveSerialNos) {
        this.hasRemoveSerialNos = hasRemoveSerialNos;
    }

    public List<String> getUnSaveSerialNos() {
        return unSaveSerialNos;
    }

    public void setUnSaveSerialNos(List<String> unSaveSerialNos) {
        this.unSaveSerialNos = unSaveSerialNos;
    }

    @SdkDeprecated
    public List<String> getHasExistInvoices() {
        // The contents are not compared: equal sizes alone give an empty result, even if the two
        // lists hold different numbers.
        if (unSaveSerialNos.size() == hasRemoveSerialNos.size()) {
            return new ArrayList<>(2);
        }
        List<String> hasExistInvoices = new ArrayList<>(unSaveSerialNos);
        for (String savedSerialNo : hasRemoveSerialNos) {
            // remove(Object) drops only the first equal entry, so unsaved [A, B, B] with removed
            // [B] gives [A, B].
            hasExistInvoices.remove(savedSerialNo);
        }
        return hasExistInvoices;
    }

    @SdkDeprecated
    public boolean isEmpty() {
        return ObjectUtils.isEmpty(unSaveSerialNos) && ObjectUtils.isEmpty(hasRemoveSerialNos);
    }

    @Override
    public String toString() {
        return "CloudInvoiceResultVO{" +
            "unSaveSerialNos=" + unSaveSerialNos +
            ", hasRemoveSerialNos=" + hasRemoveSerialNos +
            '}';
    }
}

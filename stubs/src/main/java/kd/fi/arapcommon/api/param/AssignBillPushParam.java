// Stand-in for the shared AR/AP library (kd.fi.arapcommon): one source bill (or source row) to push, with the
// values the caller sets on the target (field to value), the invoice rows to add and the adjust arguments.
package kd.fi.arapcommon.api.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignBillPushParam {

    private long sourBillId;
    private long sourBillEntryId;
    private Map<String, Object> tarFieldValueMap = new HashMap<>();
    private List<Map<String, Object>> tarInvEntrys = new ArrayList<>();
    private Map<String, String> adjustPushArgsMap;

    public AssignBillPushParam() {
    }

    public AssignBillPushParam(long sourBillId) {
        this.sourBillId = sourBillId;
    }

    public AssignBillPushParam(long sourBillId, long sourBillEntryId) {
        this.sourBillId = sourBillId;
        this.sourBillEntryId = sourBillEntryId;
    }

    public long getSourBillId() {
        return sourBillId;
    }

    public void setSourBillId(long sourBillId) {
        this.sourBillId = sourBillId;
    }

    public long getSourBillEntryId() {
        return sourBillEntryId;
    }

    public void setSourBillEntryId(long sourBillEntryId) {
        this.sourBillEntryId = sourBillEntryId;
    }

    public Map<String, Object> getTarFieldValueMap() {
        return tarFieldValueMap;
    }

    public void setTarFieldValueMap(Map<String, Object> tarFieldValueMap) {
        this.tarFieldValueMap = tarFieldValueMap == null ? new HashMap<String, Object>() : tarFieldValueMap;
    }

    public List<Map<String, Object>> getTarInvEntrys() {
        return tarInvEntrys;
    }

    public void setTarInvEntrys(List<Map<String, Object>> tarInvEntrys) {
        this.tarInvEntrys = tarInvEntrys == null ? new ArrayList<Map<String, Object>>() : tarInvEntrys;
    }

    public Map<String, String> getAdjustPushArgsMap() {
        return adjustPushArgsMap;
    }

    public void setAdjustPushArgsMap(Map<String, String> adjustPushArgsMap) {
        this.adjustPushArgsMap = adjustPushArgsMap;
    }
}

// Stand-in for the shared AR/AP library (kd.fi.arapcommon): whether organizations take part in exchange
// adjustment, from the application parameter "<app>_adjexch" of each organization.
package kd.fi.arapcommon.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.fi.arapcommon.helper.SystemParameterHelper;

public class AdjExchService {

    private final String app;

    public AdjExchService(String app) {
        this.app = app;
    }

    public Boolean getIsParticipateInAdjExch(Long orgId) {
        Object value = SystemParameterHelper.getAppParameter(app, orgId, app + "_adjexch");
        return Boolean.valueOf(value instanceof Boolean ? (Boolean) value : "true".equals(String.valueOf(value)));
    }

    public Map<Long, Boolean> getIsParticipateInAdjExchMap(Collection<Long> orgIds) {
        Map<Long, Boolean> map = new HashMap<>();
        for (Long orgId : orgIds) {
            map.put(orgId, getIsParticipateInAdjExch(orgId));
        }
        return map;
    }
}

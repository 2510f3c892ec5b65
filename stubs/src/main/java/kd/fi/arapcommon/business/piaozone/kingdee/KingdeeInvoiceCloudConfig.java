// Stand-in for the shared AR/AP library (kd.fi.arapcommon): reads the invoice cloud settings of organizations
// from the store (entity "er_invoicecloudcfg": org, taxregnum, firmname, clientid, clientsecret,
// invoicecurrency, identicalpartyinvcom, grouppattern).
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;

public final class KingdeeInvoiceCloudConfig {

    public static final String ENTITY = "er_invoicecloudcfg";
    private static final String FIELDS = "id,org,taxregnum,firmname,clientid,clientsecret,invoicecurrency,"
            + "identicalpartyinvcom,grouppattern";

    private KingdeeInvoiceCloudConfig() {
    }

    /** Group mode: one configuration lists several buyer tax numbers and firm names separated by "=". */
    public static boolean isGroupPattern() {
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("grouppattern", "=", Boolean.TRUE)});
    }

    /** The configuration of the organization, or null when it has none. */
    public static InvoiceCloudCfg getConfig(Long orgId) {
        if (orgId == null) {
            return null;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS,
                new QFilter[]{new QFilter("org", "=", orgId)});
        return rows.length == 0 ? null : toCfg(rows[0]);
    }

    /** The configuration of the organization; an organization without one is an error. */
    public static InvoiceCloudCfg getConfig(DynamicObject org) {
        Long orgId = org == null ? null : Long.valueOf(org.getLong("id"));
        InvoiceCloudCfg cfg = getConfig(orgId);
        if (cfg == null) {
            throw new KDBizException(String.format("The organization %s has no invoice cloud configuration.",
                    org == null ? "" : org.getString("name")));
        }
        return cfg;
    }

    /** The configuration holding the buyer tax number (and, when given, the client id). */
    public static InvoiceCloudCfg getConfig(String taxRegNum, String clientId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[0]);
        for (DynamicObject row : rows) {
            String nums = row.getString("taxregnum");
            if (nums == null) {
                continue;
            }
            for (String num : nums.split("=")) {
                if (num.equals(taxRegNum) && (clientId == null || clientId.equals(row.getString("clientid")))) {
                    return toCfg(row);
                }
            }
        }
        throw new KDBizException(String.format("No invoice cloud configuration holds the tax number %s.", taxRegNum));
    }

    /** The configuration rows of the organizations, by organization id. */
    public static Map<Long, DynamicObject> getErConfigByOrg(Collection<Long> orgIds) {
        Map<Long, DynamicObject> map = new HashMap<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return map;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS,
                new QFilter[]{new QFilter("org", "in", new ArrayList<>(orgIds))});
        for (DynamicObject row : rows) {
            map.put(orgIdOf(row), row);
        }
        return map;
    }

    private static Long orgIdOf(DynamicObject row) {
        Object org = row.get("org");
        if (org instanceof DynamicObject) {
            return Long.valueOf(((DynamicObject) org).getLong("id"));
        }
        return Long.valueOf(row.getLong("org"));
    }

    private static InvoiceCloudCfg toCfg(DynamicObject row) {
        InvoiceCloudCfg cfg = new InvoiceCloudCfg();
        cfg.setOrgId(orgIdOf(row));
        cfg.setTaxRegnum(row.getString("taxregnum"));
        cfg.setFirmname(row.getString("firmname"));
        cfg.setClientId(row.getString("clientid"));
        cfg.setClientSecret(row.getString("clientsecret"));
        Object cur = row.get("invoicecurrency");
        cfg.setInvoiceCurrencyId(cur instanceof DynamicObject ? ((DynamicObject) cur).getLong("id") : row.getLong("invoicecurrency"));
        return cfg;
    }
}

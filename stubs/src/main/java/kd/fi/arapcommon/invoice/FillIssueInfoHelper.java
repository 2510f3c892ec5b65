// Stand-in for the shared AR/AP library (kd.fi.arapcommon): fills the issue information of invoices made by
// conversion, where still empty: the buyer (payables: the organization, from its tax registration data) and the
// seller (payables: the partner, from its tax number, address, phone and first bank account); for receivables the
// two sides swap.
package kd.fi.arapcommon.invoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class FillIssueInfoHelper {

    private FillIssueInfoHelper() {
    }

    public static void fillInfo(boolean isAp, ExtendedDataEntity[] entities) {
        for (ExtendedDataEntity entity : entities) {
            fillInfo(isAp, entity.getDataEntity());
        }
    }

    public static void fillInfo(boolean isAp, DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject partner = bill.containsProperty("asstact") ? bill.getDynamicObject("asstact") : null;
        if (org != null) {
            DynamicObject o = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bos_org");
            if (o != null) {
                String name = o.getString("ffirmname");
                fill(bill, isAp ? "buyername" : "asstactname", name == null || name.isEmpty() ? o.getString("name") : name);
                fill(bill, isAp ? "buyertin" : "sellertin", o.getString("ftaxregnum"));
                fill(bill, isAp ? "buyeraddr" : "selleraddr", o.getString("faddress"));
                fill(bill, isAp ? "buyertel" : "sellertel", o.getString("phone"));
                fill(bill, isAp ? "buyerbank" : "sellerbank", o.getString("depositbank"));
                fill(bill, isAp ? "buyeracct" : "selleracct", o.getString("bankaccount"));
                if (isAp && bill.containsProperty("buyer") && bill.get("buyer") == null) {
                    bill.set("buyer", o);
                }
            }
        }
        if (partner != null) {
            DynamicObject p = BusinessDataServiceHelper.loadSingle(partner.getPkValue(), partner.getDynamicObjectType().getName());
            if (p != null) {
                String tax = p.getString("tx_register_no");
                fill(bill, isAp ? "asstactname" : "buyername", p.getString("name"));
                fill(bill, isAp ? "sellertin" : "buyertin", tax == null || tax.isEmpty() ? p.getString("societycreditcode") : tax);
                fill(bill, isAp ? "selleraddr" : "buyeraddr", p.getString("bizpartner_address"));
                fill(bill, isAp ? "sellertel" : "buyertel", p.getString("bizpartner_phone"));
                if (p.containsProperty("entry_bank")) {
                    DynamicObjectCollection banks = p.getDynamicObjectCollection("entry_bank");
                    if (!banks.isEmpty()) {
                        DynamicObject bank = banks.get(0).getDynamicObject("bank");
                        fill(bill, isAp ? "sellerbank" : "buyerbank", bank == null ? null : bank.getString("name"));
                        fill(bill, isAp ? "selleracct" : "buyeracct", banks.get(0).getString("bankaccount"));
                    }
                }
            }
        }
    }

    private static void fill(DynamicObject bill, String field, String value) {
        if (value == null || !bill.containsProperty(field)) {
            return;
        }
        String cur = bill.getString(field);
        if (cur == null || cur.isEmpty()) {
            bill.set(field, value);
        }
    }
}

// Stand-in for the shared AR/AP library (kd.fi.arapcommon): base of the automatic settle services. unAutoSettle
// finds the settle records of the bills: records where they are the main bill go to unSettle4Main, the others are
// undone by the settle service of their relation (getSettleService); the bills passed in then take the stored
// amounts. addSettleLock locks both sides.
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.service.concurrency.ConcuCtrlBizEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

public abstract class AbsAutoSettleService implements IAutoSettleService {

    public abstract AbstractSettleTemplate getSettleService(String settleRelation);

    @Override
    public void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException {
        batchAutoSettle(new DynamicObject[]{obj}, isMain);
    }

    @Override
    public void unAutoSettle(DynamicObject[] objArr) throws KDBizException {
        if (objArr == null || objArr.length == 0) {
            return;
        }
        unSettle4Main(objArr);
        unSettle4Asst(objArr);
        refresh(objArr);
    }

    /**
     * The bills the caller passed in take the amounts the undo stored, so that the caller's operation, which saves
     * them afterwards, keeps them (header values, and entry rows matched by id).
     */
    public static void refresh(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DynamicObject stored = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(obj.getPkValue(),
                    obj.getDynamicObjectType().getName());
            if (stored != null) {
                copy(stored, obj);
            }
        }
    }

    private static void copy(DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, Object> e : from.getValues().entrySet()) {
            if (!(e.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
                to.set(e.getKey(), e.getValue());
                continue;
            }
            for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) e.getValue()) {
                for (DynamicObject target : to.getDynamicObjectCollection(e.getKey())) {
                    if (String.valueOf(row.getPkValue()).equals(String.valueOf(target.getPkValue()))) {
                        copy(row, target);
                    }
                }
            }
        }
    }

    /** Undoes the settlements in which the bills are the main bill. */
    protected void unSettle4Main(DynamicObject[] objs) {
        undo(SettleEngine.loadRecords(new QFilter("mainbillid", "in", ids(objs)),
                new QFilter("mainbilltype", "=", objs[0].getDynamicObjectType().getName())));
    }

    /** Undoes the settlements in which the bills are an assistant bill. */
    protected void unSettle4Asst(DynamicObject[] objs) {
        undo(SettleEngine.loadRecords(new QFilter("entry.billid", "in", ids(objs)),
                new QFilter("entry.e_billentity", "=", objs[0].getDynamicObjectType().getName())));
    }

    private void undo(DynamicObject[] records) {
        Map<String, List<DynamicObject>> byRelation = new LinkedHashMap<>();
        for (DynamicObject rec : records) {
            if (rec.getBoolean("iswrittenoff") || rec.getBoolean("hadwrittenoff")) {
                continue;
            }
            String relation = rec.getString("settlerelation");
            List<DynamicObject> list = byRelation.get(relation);
            if (list == null) {
                list = new ArrayList<>();
                byRelation.put(relation, list);
            }
            list.add(rec);
        }
        for (Map.Entry<String, List<DynamicObject>> e : byRelation.entrySet()) {
            getSettleService(e.getKey()).unSettle(e.getValue().toArray(new DynamicObject[0]), false);
        }
    }

    protected void addSettleLock(DynamicObject[] mains, DynamicObject[] assts) {
        lock(mains);
        lock(assts);
    }

    private static void lock(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        ConcurrencyCtrlUtil.addCtrlInTX(bills[0].getDynamicObjectType().getName(), ConcuCtrlBizEnum.SETTLE.getValue(),
                ids(bills), true);
    }

    protected static List<Object> ids(DynamicObject[] bills) {
        List<Object> ids = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            ids.add(bill.getPkValue());
        }
        return ids;
    }
}

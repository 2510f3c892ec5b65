/*
 * Undoes the verification of a set of finance payable bills. It finds every ap_verifyrecord in
 * which any given bill is either the record's own bill or the bill of one of its rows, and keeps
 * each record only once. It then groups the records by verify relation and passes each group to
 * the service that VerifyServiceFactory returns for that relation. Both lookups use the same field
 * list, and their results are merged by primary key before any undo runs.
 */
package kd.fi.ap.mservice.verify;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.IAutoVerifyService;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;

/**
 * 应付与采购自动核销: undoing the verification of finance payable bills. Every verify record
 * (ap_verifyrecord) in which a bill takes part, as the record's bill or as one of its rows, is
 * undone by the verify service of its relation.
 */
public class ApPurAutoVerifyService implements IAutoVerifyService {

    public static final String VERIFY_RECORD = "ap_verifyrecord";

    /**
     * ApWrittenOffVerifyService also loads records with this list and copies head and e_ row
     * fields from them, so a field removed here is no longer loaded for that copy.
     */
    public static final String SELECTORS = "org,billid,billno,billtype,billentryid,qty,measureunit,verifyqty,verifybaseqty,"
            + "payableamount,verifyamount,verifytype,verifyrelation,e_billtype,e_qty,e_measureunit,e_verifyqty,"
            + "e_verifybaseqty,e_payableamount,e_verifyamount,e_billid,e_billno,e_billentryid,currency,e_currency,"
            + "e_verifytaxamount,verifytaxamount,e_writtenoffremark,e_iswrittenoff,e_hadwrittenoff";

    @Override
    public void unAutoVerify(Object[] billIds, boolean includeWrittenOff) {
        // Null or empty input returns at once, so no record is loaded.
        if (billIds == null || billIds.length == 0) {
            return;
        }
        Map<Object, DynamicObject> records = new LinkedHashMap<>(8);
        QFilter mainFilter = new QFilter("billid", "in", billIds);
        QFilter asstFilter = new QFilter("entry.e_billid", "in", billIds);
        // When written-off records are excluded, both queries keep only rows that are neither
        // flagged as written off nor already reversed by a write-off.
        if (!includeWrittenOff) {
            mainFilter.and(new QFilter("entry.e_iswrittenoff", "=", Boolean.FALSE))
                    .and(new QFilter("entry.e_hadwrittenoff", "=", Boolean.FALSE));
            asstFilter.and(new QFilter("entry.e_iswrittenoff", "=", Boolean.FALSE))
                    .and(new QFilter("entry.e_hadwrittenoff", "=", Boolean.FALSE));
        }
        for (DynamicObject record : BusinessDataServiceHelper.load(VERIFY_RECORD, SELECTORS, new QFilter[]{mainFilter})) {
            // Records are keyed by primary key, and putIfAbsent below keeps a record found by both
            // queries only once, as the first query loaded it. Example: a record whose own bill is
            // 10 and which also has a row for bill 10 appears once. The linked map keeps
            // first-query records ahead of the others.
            records.put(record.getPkValue(), record);
        }
        for (DynamicObject record : BusinessDataServiceHelper.load(VERIFY_RECORD, SELECTORS, new QFilter[]{asstFilter})) {
            records.putIfAbsent(record.getPkValue(), record);
        }
        // If no record matched, no relation service is looked up.
        if (records.isEmpty()) {
            return;
        }
        Map<String, List<DynamicObject>> relationRecords =
                VerifyServiceHelper.classfyByRelation(records.values().toArray(new DynamicObject[0]));
        // Each group key selects its verify service, which undoes all records of that group in one
        // call.
        for (Map.Entry<String, List<DynamicObject>> entry : relationRecords.entrySet()) {
            VerifyServiceFactory.getService(entry.getKey()).unVerify(entry.getValue().toArray(new DynamicObject[0]));
        }
    }
}

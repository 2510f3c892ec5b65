// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the common work of settlement: turns bill rows into
// settle objects, pairs main rows with assistant rows and takes the settled amounts off both, writes the amounts
// back into the bills and keeps a settle record ("ap_settlerecord") of every settlement so that it can be undone.
// Where a bill keeps its open amounts is given per entity below (entry, open amount, settled amount and the
// header totals).
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public final class SettleEngine {

    public static final String RECORD = "ap_settlerecord";

    /** Where a bill keeps its open amounts: entry, open, settled, open local, header open, header settled, header open local. */
    public static final class Profile {
        public final String entry;
        public final String unsettle;
        public final String settled;
        public final String unsettleLocal;
        public final String headUnsettle;
        public final String headSettled;
        public final String headUnsettleLocal;

        Profile(String entry, String unsettle, String settled, String unsettleLocal, String headUnsettle,
                String headSettled, String headUnsettleLocal) {
            this.entry = entry;
            this.unsettle = unsettle;
            this.settled = settled;
            this.unsettleLocal = unsettleLocal;
            this.headUnsettle = headUnsettle;
            this.headSettled = headSettled;
            this.headUnsettleLocal = headUnsettleLocal;
        }
    }

    private static final Profile FIN_DETAIL = new Profile("detailentry", "unsettleamt", "settledamt", "unsettleamtbase",
            "unsettleamount", "settleamount", "unsettleamountbase");
    private static final Profile FIN_PLAN = new Profile("planentity", "unplansettleamt", "plansettledamt", "unplansettlelocamt",
            "unsettleamount", "settleamount", "unsettleamountbase");
    private static final Profile OTHER = new Profile("entry", "e_unsettledamt", "e_settledamt", "e_unsettledlocalamt",
            "unsettleamount", "settleamount", "unsettleamountbase");

    /** Clearing bills: their rows (entryentity: sourcebillid, sourceentryid) point at the cleared bill rows. */
    private static final Profile CLEARING = new Profile("entryentity", "unsettleamt", "e_settledamt", "e_unsettledlocalamt",
            "unsettleamount", "settleamount", "unsettleamountbase");

    private SettleEngine() {
    }

    /** settleEntryParam 1: payables settle on their plan rows, otherwise on their detail rows. */
    public static Profile profile(String entity, int settleEntryParam) {
        if ("ap_liquidation".equals(entity)) {
            return CLEARING;
        }
        if ("ap_finapbill".equals(entity) || "ar_finarbill".equals(entity)) {
            return settleEntryParam == 1 ? FIN_PLAN : FIN_DETAIL;
        }
        return OTHER;
    }

    public static Profile profile(String entity) {
        return profile(entity, 0);
    }

    /** The profile of a loaded bill: a bill whose rows are in entryentity (and not entry) is a clearing bill. */
    public static Profile profileOf(DynamicObject bill, int settleEntryParam) {
        String entity = bill.getDynamicObjectType().getName();
        Profile p = profile(entity, settleEntryParam);
        if (p == OTHER && !bill.containsProperty("entry") && bill.containsProperty("entryentity")) {
            return CLEARING;
        }
        return p;
    }

    public static Profile clearingProfile() {
        return CLEARING;
    }

    private static int entryParam(SettleSchemeVO scheme) {
        return scheme == null ? 0 : scheme.getSettleEntryParam();
    }

    /** One settle object per entry row with an open amount, in bill and row order. */
    public static List<BillSettleVO> toVOs(DynamicObject[] bills, SettleSchemeVO scheme) {
        return toVOs(bills, scheme, null);
    }

    /** Settle objects of the rows, with the given profile (null: the bill's own). */
    public static List<BillSettleVO> toVOs(DynamicObject[] bills, SettleSchemeVO scheme, Profile given) {
        List<BillSettleVO> list = new ArrayList<>();
        if (bills == null) {
            return list;
        }
        for (DynamicObject bill : bills) {
            String entity = bill.getDynamicObjectType().getName();
            Profile p = given != null ? given : profileOf(bill, entryParam(scheme));
            for (DynamicObject entry : bill.getDynamicObjectCollection(p.entry)) {
                BigDecimal open = entry.getBigDecimal(p.unsettle);
                if (open == null || open.signum() == 0) {
                    continue;
                }
                BillSettleVO vo = new BillSettleVO();
                vo.setEntityKey(entity);
                vo.setEntryKey(p.entry);
                vo.setBillId(bill.getLong("id"));
                vo.setBillNo(bill.getString("billno"));
                vo.setEntryId(entry.getLong("id"));
                vo.setCurrencyId(idOf(bill.get("currency")));
                vo.setAsstActId(idOf(bill.get("cas_paybill".equals(entity) || "ap_paidbill".equals(entity) ? "payee_id" : "asstact_id")));
                vo.setUnSettleAmt(open);
                vo.setUnSettleLocalAmt(entry.getBigDecimal(p.unsettleLocal));
                vo.setExchangeRate(bill.getBigDecimal("exchangerate"));
                vo.setBizDate(bill.getDate("bizdate"));
                vo.setBill(bill);
                vo.setEntry(entry);
                list.add(vo);
            }
        }
        return list;
    }

    public static long idOf(Object ref) {
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).getLong("id");
        }
        if (ref instanceof Number) {
            return ((Number) ref).longValue();
        }
        if (ref instanceof String && ((String) ref).matches("-?\\d+")) {
            return Long.parseLong((String) ref);
        }
        return 0L;
    }

    /**
     * Pairs main rows with assistant rows in order (a pay bill row of an apply first with the payable's plan row that
     * the apply holds). Rows of one currency settle together (unless the scheme settles
     * across currencies). Bills of opposite ways (payable and payment ..., see direction) settle rows of the same sign;
     * bills of one way (payable and receipt, self settlement, write-off, premium) and the scheme's self settlement
     * settle positive rows against negative ones. A clearing bill's row clears the open amount of the bill row it came
     * from (payment or payable alike), so it settles rows of the same sign. Rows of two different parties (payee of a
     * payment or paid bill, asstact of the others) never settle; a bill without a party (a clearing bill) pairs with any.
     */
    public static List<SettleRecordEntryVO> match(List<BillSettleVO> mains, List<BillSettleVO> assts, SettleSchemeVO scheme) {
        List<SettleRecordEntryVO> result = new ArrayList<>();
        boolean self = scheme != null && scheme.isSettleSelf();
        boolean diffCurrency = scheme != null && scheme.isDiffCurrencySettle();
        List<BillSettleVO[]> pairs = new ArrayList<>();
        for (BillSettleVO asst : assts) {
            for (BillSettleVO main : mains) {
                if (FIN_PLAN.entry.equals(main.getEntryKey()) && appliedPlanRow(main, asst) == main.getEntryId()) {
                    pairs.add(new BillSettleVO[]{main, asst});
                }
            }
        }
        for (BillSettleVO main : mains) {
            for (BillSettleVO asst : assts) {
                pairs.add(new BillSettleVO[]{main, asst});
            }
        }
        for (BillSettleVO[] pair : pairs) {
            BillSettleVO main = pair[0];
            BillSettleVO asst = pair[1];
            BigDecimal m = nz(main.getUnSettleAmt());
            BigDecimal a = nz(asst.getUnSettleAmt());
            if (m.signum() == 0) {
                continue;
            }
            if (a.signum() == 0 || (main.getBillId() == asst.getBillId() && main.getEntityKey().equals(asst.getEntityKey()))) {
                continue;
            }
            if (!diffCurrency && main.getCurrencyId() != asst.getCurrencyId()) {
                continue;
            }
            if (main.getAsstActId() != 0L && asst.getAsstActId() != 0L && main.getAsstActId() != asst.getAsstActId()) {
                continue;
            }
            if (scheme != null && scheme.isOnlyByBotp() && !linked(main, asst) && !linked(asst, main)) {
                continue;
            }
            int dm = direction(main.getEntityKey());
            int da = direction(asst.getEntityKey());
            boolean clearing = CLEARING.entry.equals(main.getEntryKey()) || CLEARING.entry.equals(asst.getEntryKey());
            boolean opposite = !clearing && (self || (dm != 0 && da != 0 ? dm == da : main.getEntityKey().equals(asst.getEntityKey())));
            if (opposite ? m.signum() == a.signum() : m.signum() != a.signum()) {
                continue;
            }
            BigDecimal amt = m.abs().min(a.abs());
            BigDecimal mainAmt = m.signum() > 0 ? amt : amt.negate();
            BigDecimal asstAmt = a.signum() > 0 ? amt : amt.negate();
            SettleRecordEntryVO r = new SettleRecordEntryVO();
            r.setMainVO(main);
            r.setAsstVO(asst);
            r.setSettleAmt(mainAmt);
            r.setAsstSettleAmt(asstAmt);
            r.setSettleLocalAmt(localPart(main, mainAmt));
            r.setAsstSettleLocalAmt(localPart(asst, asstAmt));
            main.setUnSettleAmt(m.subtract(mainAmt));
            main.setUnSettleLocalAmt(nz(main.getUnSettleLocalAmt()).subtract(r.getSettleLocalAmt()));
            asst.setUnSettleAmt(a.subtract(asstAmt));
            asst.setUnSettleLocalAmt(nz(asst.getUnSettleLocalAmt()).subtract(r.getAsstSettleLocalAmt()));
            result.add(r);
        }
        return result;
    }

    /**
     * Which way a positive amount of the bill moves the balance with the partner: 1 raises what is owed to the partner
     * (payables, receipts from it, clearing bills), -1 lowers it (payments, paid bills, receivables), 0 unknown. Rows
     * of opposite effect settle: bills of the same way settle positive rows against negative ones.
     */
    private static int direction(String entity) {
        if ("ap_finapbill".equals(entity) || "cas_recbill".equals(entity) || "ar_receivedbill".equals(entity)
                || "ap_liquidation".equals(entity)) {
            return 1;
        }
        if ("cas_paybill".equals(entity) || "ap_paidbill".equals(entity) || "ar_finarbill".equals(entity)) {
            return -1;
        }
        return 0;
    }

    /** Whether the row of "to" was made (pushed) from the row or bill of "from". */
    private static boolean linked(BillSettleVO from, BillSettleVO to) {
        DynamicObject row = to.getEntry();
        DynamicObject bill = to.getBill();
        for (String f : new String[]{"e_sourcebillentryid", "sourcebillentryid", "sourceentryid"}) {
            if (row != null && row.containsProperty(f) && idOf(row.get(f)) == from.getEntryId() && from.getEntryId() != 0L) {
                return true;
            }
        }
        for (String f : new String[]{"e_sourcebillid", "sourcebillid"}) {
            if (row != null && row.containsProperty(f) && idOf(row.get(f)) == from.getBillId()) {
                return true;
            }
            if (bill != null && bill.containsProperty(f) && idOf(bill.get(f)) == from.getBillId()) {
                return true;
            }
        }
        return false;
    }

    /** Local part of a settled amount, by the bill's exchange rate and quotation ("1": indirect). */
    private static BigDecimal localPart(BillSettleVO vo, BigDecimal amt) {
        BigDecimal rate = vo.getExchangeRate();
        if (rate == null || rate.signum() == 0) {
            return amt;
        }
        DynamicObject bill = vo.getBill();
        String quotation = bill != null && bill.containsProperty("quotation") ? bill.getString("quotation") : "0";
        if ("1".equals(quotation)) {
            return amt.divide(rate, 2, RoundingMode.HALF_UP);
        }
        return amt.multiply(rate).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Takes the settled amounts off the rows of one side (main or assistant) and saves the bills. The bills are
     * read again from the store: the settle objects may come from bills that the caller cut down to the rows and
     * amounts of this settlement.
     */
    public static void writeBack(List<SettleRecordEntryVO> result, boolean mainSide, SettleSchemeVO scheme) {
        Map<String, DynamicObject> bills = new LinkedHashMap<>();
        for (SettleRecordEntryVO r : result) {
            BillSettleVO vo = mainSide ? r.getMainVO() : r.getAsstVO();
            BigDecimal amt = mainSide ? r.getSettleAmt() : r.getAsstSettleAmt();
            BigDecimal local = mainSide ? r.getSettleLocalAmt() : r.getAsstSettleLocalAmt();
            DynamicObject bill = bill(bills, vo.getEntityKey(), vo.getBillId());
            if (bill == null) {
                continue;
            }
            Profile p = CLEARING.entry.equals(vo.getEntryKey()) ? CLEARING
                    : profile(vo.getEntityKey(), mainSide ? entryParam(scheme) : 0);
            Map<DynamicObject, BigDecimal> before = settledOf(bill);
            boolean clearing = CLEARING.entry.equals(r.getMainVO().getEntryKey()) || CLEARING.entry.equals(r.getAsstVO().getEntryKey());
            long applied = appliedPlanRow(vo, mainSide ? r.getAsstVO() : r.getMainVO());
            addToBill(bill, p, vo.getEntryId(), amt.negate(), local.negate(), null, applied);
            LOCKED.computeIfAbsent(r, k -> new ArrayList<>()).addAll(lock(bill, before, clearing, applied));
        }
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * The payable's plan row that the apply holds whose pay bill row is the other side of the settlement: the other
     * row's push link names an apply row, whose own link names the plan row (0: none).
     */
    private static long appliedPlanRow(BillSettleVO payable, BillSettleVO other) {
        for (kd.bos.entity.botp.runtime.BFRow pay : kd.bos.servicehelper.botp.BFTrackerServiceHelper.findDirtSourceBills(
                other.getEntityKey(), new Long[]{other.getBillId()}).getOrDefault(other.getBillId(), new ArrayList<>())) {
            if (pay.getId().getEntryId() != other.getEntryId() || !"ap_payapply".equals(pay.getSId().getEntityNumber())) {
                continue;
            }
            for (kd.bos.entity.botp.runtime.BFRow apply : kd.bos.servicehelper.botp.BFTrackerServiceHelper.findDirtSourceBills(
                    "ap_payapply", new Long[]{pay.getSId().getBillId()}).getOrDefault(pay.getSId().getBillId(), new ArrayList<>())) {
                if (apply.getId().getEntryId().equals(pay.getSId().getEntryId()) && apply.getSId().getBillId() == payable.getBillId()
                        && payable.getEntityKey().equals(apply.getSId().getEntityNumber())) {
                    return apply.getSId().getEntryId();
                }
            }
        }
        return 0L;
    }

    /** Adds to the open amounts of one row of the bill (negative: settled) and refreshes totals and status. */
    public static void addToBill(DynamicObject bill, Profile p, long entryId, BigDecimal openDelta, BigDecimal openLocalDelta) {
        addToBill(bill, p, entryId, openDelta, openLocalDelta, null, 0L);
    }

    /**
     * followBack (undoing a settlement): what it settled on each row of the payable's other entry, given back there;
     * applied: the plan row an apply holds whose pay bill settles (appliedPlanRow).
     */
    private static void addToBill(DynamicObject bill, Profile p, long entryId, BigDecimal openDelta, BigDecimal openLocalDelta,
            Map<Long, BigDecimal> followBack, long applied) {
        long dim = 0L;
        for (DynamicObject entry : bill.getDynamicObjectCollection(p.entry)) {
            if (entry.getLong("id") == entryId) {
                dim = p == FIN_DETAIL || p == FIN_PLAN ? dimOf(entry) : 0L;
                put(entry, p.unsettle, nz(entry.getBigDecimal(p.unsettle)).add(openDelta));
                put(entry, p.settled, nz(entry.getBigDecimal(p.settled)).subtract(openDelta));
                BigDecimal openLocal = nz(entry.getBigDecimal(p.unsettleLocal)).add(openLocalDelta);
                if (nz(entry.getBigDecimal(p.unsettle)).signum() == 0) {
                    // a closed row keeps no local rest from rounding
                    openLocalDelta = openLocalDelta.subtract(openLocal);
                    openLocal = BigDecimal.ZERO;
                }
                put(entry, p.unsettleLocal, openLocal);
            }
        }
        follow(bill, p, openDelta, followBack, applied, dim);
        if (p == CLEARING) {
            return; // the liquidation has no open amounts on its header, only on its rows
        }
        put(bill, p.headUnsettle, nz(bill.getBigDecimal(p.headUnsettle)).add(openDelta));
        put(bill, p.headSettled, nz(bill.getBigDecimal(p.headSettled)).subtract(openDelta));
        put(bill, p.headUnsettleLocal, nz(bill.getBigDecimal(p.headUnsettleLocal)).add(openLocalDelta));
        BigDecimal open = nz(bill.getBigDecimal(p.headUnsettle));
        BigDecimal settled = nz(bill.getBigDecimal(p.headSettled));
        put(bill, "settlestatus", open.signum() == 0 ? "settled" : settled.signum() == 0 ? "unsettle" : "partsettle");
    }

    /** A settlement writes only the fields the bill's type declares (a type of no metadata file declares none, and takes any). */
    private static void put(DynamicObject obj, String field, Object value) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = obj.getDynamicObjectType();
        if (type.getProperty(field) != null || type.getProperties().stream()
                .allMatch(f -> "id".equals(f.getName()) || "seq".equals(f.getName()))) {
            obj.set(field, value);
        }
    }

    /** What each settled pair locked on payables' rows and plan rows: {entity, bill id, row id, settled, locked} per row. */
    private static final Map<SettleRecordEntryVO, List<Object[]>> LOCKED = new WeakHashMap<>();

    /** The settled amount of each row and plan row of a payable (none for other bills). */
    private static Map<DynamicObject, BigDecimal> settledOf(DynamicObject bill) {
        Map<DynamicObject, BigDecimal> settled = new IdentityHashMap<>();
        for (Profile q : new Profile[]{FIN_DETAIL, FIN_PLAN}) {
            if (bill.containsProperty(q.entry)) {
                for (DynamicObject row : bill.getDynamicObjectCollection(q.entry)) {
                    settled.put(row, nz(row.getBigDecimal(q.settled)));
                }
            }
        }
        return settled;
    }

    /**
     * A settlement locks what it settles: each row and plan row whose settled amount changed (since before) has its
     * locked amount raised (unlocked amount lowered) by the part taken from its unlocked amount, which a settlement
     * takes first (a clearing bill takes the unlocked part only, so its settlement locks all it settles); the rest it
     * takes from the part an apply or transfer holds (locked, not settled). A pay bill of an apply (applied: its plan
     * row) takes on that plan row and on the rows the part held first. The rows and the plan rows lock the same: the
     * larger of the two (a pay bill of an apply: the plan rows'), the rest spread over the entry's rows (those settled
     * first), each up to its unlocked amount; less is taken off the part the apply holds on the other rows (handed over
     * to the rows settled, and back when undone). Returns {entity, bill id, row id, settled, locked} of each row locked or settled, kept
     * on the settle record to be given back.
     */
    private static List<Object[]> lock(DynamicObject bill, Map<DynamicObject, BigDecimal> before, boolean clearing,
            long applied) {
        Map<DynamicObject, BigDecimal[]> rows = new LinkedHashMap<>();
        BigDecimal[] need = {BigDecimal.ZERO, BigDecimal.ZERO};
        List<List<DynamicObject>> order = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Profile q = i == 0 ? FIN_DETAIL : FIN_PLAN;
            List<DynamicObject> entryRows = new ArrayList<>();
            order.add(entryRows);
            int settled = 0;
            for (DynamicObject row : bill.containsProperty(q.entry) ? bill.getDynamicObjectCollection(q.entry)
                    : new DynamicObjectCollection()) {
                BigDecimal was = before.get(row);
                BigDecimal moved = was == null ? BigDecimal.ZERO : nz(row.getBigDecimal(q.settled)).subtract(was);
                String[] f = lockField(row);
                BigDecimal raise = clearing ? moved : applied != 0L && (i == 0 || row.getLong("id") == applied)
                        ? moved.subtract(part(moved, nz(row.getBigDecimal(f[0])).subtract(nz(was))))
                        : part(moved, nz(row.getBigDecimal(f[1])));
                rows.put(row, new BigDecimal[]{moved, raise});
                addLock(row, raise);
                need[i] = need[i].add(raise);
                entryRows.add(moved.signum() == 0 ? entryRows.size() : settled++, row);
            }
        }
        BigDecimal total = applied == 0L && need[0].abs().compareTo(need[1].abs()) >= 0 ? need[0] : need[1];
        for (int i = 0; i < 2; i++) {
            BigDecimal rest = total.subtract(need[i]);
            boolean less = applied != 0L && rest.signum() == -need[i].signum();
            for (DynamicObject row : order.get(i)) {
                String[] f = lockField(row);
                BigDecimal t = part(rest, less ? nz(row.getBigDecimal(f[2])).subtract(nz(row.getBigDecimal(f[0])))
                        : nz(row.getBigDecimal(f[1])));
                addLock(row, t);
                rows.get(row)[1] = rows.get(row)[1].add(t);
                rest = rest.subtract(t);
            }
        }
        List<Object[]> done = new ArrayList<>();
        for (Map.Entry<DynamicObject, BigDecimal[]> e : rows.entrySet()) {
            if (e.getValue()[0].signum() != 0 || e.getValue()[1].signum() != 0) {
                done.add(new Object[]{bill.getDynamicObjectType().getName(), bill.getLong("id"), e.getKey().getLong("id"),
                        e.getValue()[0], e.getValue()[1]});
            }
        }
        return done;
    }

    /** The part of amt that room takes: none where their signs differ, else the one nearer zero. */
    private static BigDecimal part(BigDecimal amt, BigDecimal room) {
        return amt.signum() != room.signum() ? BigDecimal.ZERO : amt.abs().compareTo(room.abs()) <= 0 ? amt : room;
    }

    /** The split dimension of a payable's row or plan row. */
    private static long dimOf(DynamicObject row) {
        return row.getLong(row.containsProperty("p_splitdimensionid") ? "p_splitdimensionid" : "e_splitdimensionid");
    }

    /** The locked, unlocked and settled fields of a payable's row or plan row. */
    private static String[] lockField(DynamicObject row) {
        return row.containsProperty("planlockedamt") ? new String[]{"planlockedamt", "unplanlockamt", "plansettledamt"}
                : new String[]{"lockedamt", "unlockamt", "settledamt"};
    }

    /** Raises the locked amount of a payable's row or plan row (lowers its unlocked amount). */
    private static void addLock(DynamicObject row, BigDecimal amt) {
        String[] f = lockField(row);
        row.set(f[0], nz(row.getBigDecimal(f[0])).add(amt));
        row.set(f[1], nz(row.getBigDecimal(f[1])).subtract(amt));
    }

    /**
     * The write-back of an apply's lock on a payable's plan row (change: what the plan row's locked amount was raised
     * by; negative: given back) is carried by the payable's rows of the plan row's split dimension, in row order, each
     * up to its unlocked amount (given back from the last row on, each up to its part not settled, so that an apply
     * lowered locks what a new one of that amount would). What a plan row or the rows keep settled stays
     * locked when a lock is given back, and the part kept becomes the settlements' (keep).
     */
    public static void applyLock(DynamicObject bill, DynamicObject planRow, BigDecimal change) {
        boolean lock = change.signum() > 0;
        String[] f = lockField(planRow);
        BigDecimal kept = lock ? BigDecimal.ZERO
                : nz(planRow.getBigDecimal(f[2])).subtract(nz(planRow.getBigDecimal(f[0]))).max(BigDecimal.ZERO);
        addLock(planRow, kept);
        keep(bill, planRow, kept);
        // the rows give back what the plan row gave back; the part the plan row kept stays locked on them too
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(FIN_DETAIL.entry)) {
            if (row.getLong("e_splitdimensionid") == planRow.getLong("p_splitdimensionid")) {
                rows.add(lock ? rows.size() : 0, row);
            }
        }
        BigDecimal rest = change.abs().subtract(kept);
        for (DynamicObject row : rows) {
            BigDecimal t = rest.min(lock ? nz(row.getBigDecimal("unlockamt"))
                    : nz(row.getBigDecimal("lockedamt")).subtract(nz(row.getBigDecimal("settledamt")))).max(BigDecimal.ZERO);
            addLock(row, lock ? t : t.negate());
            rest = rest.subtract(t);
        }
        for (DynamicObject row : rows) {
            kept = kept.subtract(keep(bill, row, kept));
        }
    }

    /**
     * Hands up to amount of a row's lock to the settle records of the row, each up to what it settled there and did not
     * lock, so that their undo gives it back. Returns the amount handed.
     */
    private static BigDecimal keep(DynamicObject bill, DynamicObject row, BigDecimal amount) {
        BigDecimal rest = amount;
        if (rest.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        DynamicObject[] records = loadRecords(new QFilter("lockentry.l_billid", "=", bill.getLong("id")));
        for (DynamicObject rec : records) {
            for (DynamicObject l : rec.getDynamicObjectCollection("lockentry")) {
                BigDecimal t = rest.min(nz(l.getBigDecimal("l_settleamt")).subtract(nz(l.getBigDecimal("l_lockedamt"))));
                if (l.getLong("l_entryid") == row.getLong("id") && t.signum() > 0
                        && bill.getDynamicObjectType().getName().equals(l.getString("l_billentity"))) {
                    l.set("l_lockedamt", nz(l.getBigDecimal("l_lockedamt")).add(t));
                    rest = rest.subtract(t);
                }
            }
        }
        SaveServiceHelper.save(records);
        return amount.subtract(rest);
    }

    /**
     * A payable settled on its detail rows has its plan rows follow (and the other way round), as the library keeps
     * both: the amount is taken from the rows in order, and given back from the last row on when undone (an undone
     * settlement's record, followBack: on the rows it was taken from). Settled, the rows of the settled row's split
     * dimension (dim) come first, and the amount is taken first from their unlocked parts, then from the parts applies
     * hold (locked, not settled); a pay bill of an apply (applied: its plan row) takes first the part the apply holds
     * on that plan row, or on the rows.
     */
    private static void follow(DynamicObject bill, Profile p, BigDecimal openDelta, Map<Long, BigDecimal> followBack,
            long applied, long dim) {
        Profile q = p == FIN_DETAIL ? FIN_PLAN : p == FIN_PLAN ? FIN_DETAIL : null;
        if (q == null || openDelta.signum() == 0 || !bill.containsProperty(q.entry)) {
            return;
        }
        if (followBack != null) {
            for (DynamicObject row : bill.getDynamicObjectCollection(q.entry)) {
                BigDecimal moved = followBack.get(row.getLong("id"));
                if (moved != null && moved.signum() != 0) {
                    setOpen(row, q, nz(row.getBigDecimal(q.unsettle)).add(moved));
                }
            }
            return;
        }
        String total = q == FIN_PLAN ? "planpricetax" : "e_pricetaxtotal";
        BigDecimal rest = openDelta.abs();
        List<DynamicObject> rows = new ArrayList<>(bill.getDynamicObjectCollection(q.entry));
        rows.sort(java.util.Comparator.comparing(row -> dimOf(row) != dim));
        for (int pass = 0; pass < 2 && openDelta.signum() < 0; pass++) {
            for (DynamicObject row : rows) {
                String[] f = lockField(row);
                BigDecimal o = nz(row.getBigDecimal(q.unsettle));
                boolean held = applied != 0L && (q == FIN_DETAIL || row.getLong("id") == applied);
                BigDecimal room = pass == 1 ? nz(row.getBigDecimal(f[1]))
                        : held ? nz(row.getBigDecimal(f[0])).subtract(nz(row.getBigDecimal(f[2]))) : BigDecimal.ZERO;
                BigDecimal m = rest.min(room).min(o);
                if (nz(row.getBigDecimal(total)).signum() > 0 && m.signum() > 0) {
                    setOpen(row, q, o.subtract(m));
                    rest = rest.subtract(m);
                }
            }
        }
        rows = new ArrayList<>(bill.getDynamicObjectCollection(q.entry));
        BigDecimal all = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            all = all.add(nz(row.getBigDecimal(total)));
        }
        if (openDelta.signum() == all.signum()) {
            java.util.Collections.reverse(rows);
        }
        rows.sort(java.util.Comparator.comparing(row -> dimOf(row) != dim));
        for (DynamicObject row : rows) {
            BigDecimal t = nz(row.getBigDecimal(total));
            BigDecimal o = nz(row.getBigDecimal(q.unsettle));
            boolean settling = openDelta.signum() == -t.signum();
            BigDecimal m = (settling ? o.abs() : t.subtract(o).abs()).min(rest);
            if (t.signum() == 0 || m.signum() == 0) {
                continue;
            }
            BigDecimal moved = t.signum() > 0 == settling ? m.negate() : m;
            setOpen(row, q, o.add(moved));
            rest = rest.subtract(m);
            if (rest.signum() == 0) {
                break;
            }
        }
    }

    /** Sets a payable row's or plan row's open amount, its settled amount and its open local amount (by its total's). */
    private static void setOpen(DynamicObject row, Profile q, BigDecimal open) {
        BigDecimal t = nz(row.getBigDecimal(q == FIN_PLAN ? "planpricetax" : "e_pricetaxtotal"));
        BigDecimal tl = nz(row.getBigDecimal(q == FIN_PLAN ? "planpricetaxloc" : "e_pricetaxtotalbase"));
        row.set(q.unsettle, open);
        row.set(q.settled, t.subtract(open));
        row.set(q.unsettleLocal, tl.signum() == 0 || t.signum() == 0 ? open : tl.multiply(open).divide(t, 2, RoundingMode.HALF_UP));
    }

    /**
     * One settle record per main bill row (mainbilltype, mainbillid, mainbillentryid, its settled total in
     * totalsettleamt), with a row per assistant bill row settled against it (e_billentity, billid, billentryid,
     * settleamt). settleentry / e_settleentry name the entry the amounts were taken from.
     */
    public static List<DynamicObject> saveRecords(List<SettleRecordEntryVO> result, String relation, String settleType,
            SettleSchemeVO scheme) {
        Map<String, DynamicObject> records = new LinkedHashMap<>();
        Date date = scheme != null && scheme.getSettleDate() != null ? scheme.getSettleDate() : new Date();
        for (SettleRecordEntryVO r : result) {
            BillSettleVO main = r.getMainVO();
            BillSettleVO asst = r.getAsstVO();
            String key = main.getEntityKey() + "#" + main.getBillId() + "#" + main.getEntryId();
            DynamicObject rec = records.get(key);
            if (rec == null) {
                rec = BusinessDataServiceHelper.newDynamicObject(RECORD);
                DynamicObject bill = main.getBill();
                rec.set("billno", main.getBillNo());
                rec.set("org", bill.get("org"));
                rec.set("settlerelation", relation);
                rec.set("settletype", settleType);
                rec.set("settledate", date);
                rec.set("billstatus", "C");
                rec.set("mainbilltype", main.getEntityKey());
                rec.set("mainbillid", main.getBillId());
                rec.set("mainbillentryid", main.getEntryId());
                rec.set("settleentry", main.getEntryKey());
                rec.set("maincurrency", bill.get("currency"));
                rec.set("exchangerate", main.getExchangeRate());
                rec.set("asstacttype", bill.get("asstacttype"));
                rec.set("asstact", bill.get("asstact"));
                rec.set("iswrittenoff", Boolean.FALSE);
                rec.set("hadwrittenoff", Boolean.FALSE);
                rec.set("totalsettleamt", BigDecimal.ZERO);
                rec.set("localtotalsettleamt", BigDecimal.ZERO);
                records.put(key, rec);
            }
            for (Object[] l : LOCKED.getOrDefault(r, new ArrayList<>())) {
                DynamicObject lockRow = rec.getDynamicObjectCollection("lockentry").addNew();
                lockRow.set("l_billentity", l[0]);
                lockRow.set("l_billid", l[1]);
                lockRow.set("l_entryid", l[2]);
                lockRow.set("l_settleamt", l[3]);
                lockRow.set("l_lockedamt", l[4]);
            }
            rec.set("totalsettleamt", nz(rec.getBigDecimal("totalsettleamt")).add(r.getSettleAmt()));
            rec.set("localtotalsettleamt", nz(rec.getBigDecimal("localtotalsettleamt")).add(r.getSettleLocalAmt()));
            DynamicObjectCollection rows = rec.getDynamicObjectCollection("entry");
            DynamicObject row = rows.addNew();
            row.set("e_billentity", asst.getEntityKey());
            row.set("billid", asst.getBillId());
            row.set("billentryid", asst.getEntryId());
            row.set("e_settleentry", asst.getEntryKey());
            row.set("currency", asst.getBill() == null ? null : asst.getBill().get("currency"));
            row.set("e_exchangerate", asst.getExchangeRate());
            row.set("settleamt", r.getAsstSettleAmt());
            row.set("localsettleamt", r.getAsstSettleLocalAmt());
            row.set("e_hadwrittenoff", Boolean.FALSE);
        }
        List<DynamicObject> list = new ArrayList<>(records.values());
        if (!list.isEmpty()) {
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
        return list;
    }

    /** Gives the settled amounts of the records back to both bills (the amounts become open again). */
    public static void restore(DynamicObject[] records) {
        Map<String, DynamicObject> bills = new HashMap<>();
        for (DynamicObject rec : records) {
            // what the settlement settled on each payable row and plan row, given back on the rows of the other entry
            Map<String, Map<Long, BigDecimal>> moved = new HashMap<>();
            for (DynamicObject l : rec.getDynamicObjectCollection("lockentry")) {
                moved.computeIfAbsent(l.getString("l_billentity") + "#" + l.getLong("l_billid"), k -> new HashMap<>())
                        .merge(l.getLong("l_entryid"), nz(l.getBigDecimal("l_settleamt")), BigDecimal::add);
            }
            DynamicObject main = bill(bills, rec.getString("mainbilltype"), rec.getLong("mainbillid"));
            if (main != null) {
                addToBill(main, profileOf(main, rec.getString("settleentry")), rec.getLong("mainbillentryid"),
                        nz(rec.getBigDecimal("totalsettleamt")), nz(rec.getBigDecimal("localtotalsettleamt")),
                        moved.getOrDefault(rec.getString("mainbilltype") + "#" + rec.getLong("mainbillid"), new HashMap<>()), 0L);
            }
            for (DynamicObject row : rec.getDynamicObjectCollection("entry")) {
                DynamicObject asst = bill(bills, row.getString("e_billentity"), row.getLong("billid"));
                if (asst != null) {
                    Map<Long, BigDecimal> back = moved.put(row.getString("e_billentity") + "#" + row.getLong("billid"), new HashMap<>());
                    addToBill(asst, profileOf(asst, row.getString("e_settleentry")), row.getLong("billentryid"),
                            nz(row.getBigDecimal("settleamt")), nz(row.getBigDecimal("localsettleamt")), back == null ? new HashMap<>() : back,
                            0L);
                }
            }
            // each row and plan row gets back what the settlement locked there; an apply's lock it took off a row
            // (handed to the rows settled) goes back to that row as far as it has room, the rest stays on those rows
            BigDecimal stays = BigDecimal.ZERO;
            List<Object[]> back = new ArrayList<>();
            for (DynamicObject l : rec.getDynamicObjectCollection("lockentry")) {
                DynamicObject bill = bill(bills, l.getString("l_billentity"), l.getLong("l_billid"));
                for (String entry : new String[]{FIN_DETAIL.entry, FIN_PLAN.entry}) {
                    for (DynamicObject row : bill == null ? new ArrayList<DynamicObject>() : bill.getDynamicObjectCollection(entry)) {
                        BigDecimal locked = nz(l.getBigDecimal("l_lockedamt"));
                        if (row.getLong("id") != l.getLong("l_entryid")) {
                            continue;
                        }
                        if (FIN_DETAIL.entry.equals(entry) && locked.signum() == -nz(row.getBigDecimal("e_pricetaxtotal")).signum()) {
                            BigDecimal t = part(locked.negate(), nz(row.getBigDecimal("unlockamt")));
                            addLock(row, t);
                            stays = stays.add(locked.negate().subtract(t));
                        } else {
                            back.add(new Object[]{row, locked});
                        }
                    }
                }
            }
            for (Object[] b : back) {
                DynamicObject row = (DynamicObject) b[0];
                BigDecimal t = row.containsProperty("lockedamt") ? part(stays, (BigDecimal) b[1]) : BigDecimal.ZERO;
                addLock(row, t.subtract((BigDecimal) b[1]));
                stays = stays.subtract(t);
            }
        }
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        }
    }

    /** The profile of a bill whose amounts were taken from the given entry (plan rows of a payable: planentity). */
    private static Profile profileOf(DynamicObject bill, String entryKey) {
        if (CLEARING.entry.equals(entryKey)) {
            return CLEARING;
        }
        return profileOf(bill, FIN_PLAN.entry.equals(entryKey) ? 1 : 0);
    }

    private static DynamicObject bill(Map<String, DynamicObject> cache, String entity, long id) {
        if (entity == null || entity.isEmpty() || id == 0L) {
            return null;
        }
        String key = entity + "#" + id;
        if (!cache.containsKey(key)) {
            cache.put(key, BusinessDataServiceHelper.loadSingle(id, entity));
        }
        return cache.get(key);
    }

    public static void deleteRecords(DynamicObject[] records) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject rec : records) {
            ids.add(rec.getPkValue());
        }
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(RECORD, new QFilter[]{new QFilter("id", "in", ids)});
        }
    }

    public static DynamicObject[] loadRecords(QFilter... filters) {
        return BusinessDataServiceHelper.load(RECORD, kd.fi.arapcommon.service.helper.CommonSettleServiceHelper
                .getSettleRecordSelector(), filters);
    }

    public static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}

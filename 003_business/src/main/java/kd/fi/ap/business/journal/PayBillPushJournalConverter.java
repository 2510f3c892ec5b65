/*
 * Turns payment bills into ap_journal rows, but only for prepaid bills, those whose payment type
 * is a part payment. Within those bills, only entry rows whose own payment type is a part payment
 * are kept. The batch convert first queues each prepaid bill's payee with the basedata reader so
 * that getValue can read payees in batch. getValue supplies org, prepaid amounts, payee, date and
 * description for a row or for the header. The date is the later of the bill's date field and the
 * org's AP opening current date, with the date field and each org's InitHelper cached on the
 * instance.
 */
package kd.fi.ap.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.journal.BizDescriptionEnum;
import kd.fi.arapcommon.journal.convert.BasedataBatchReader;
import kd.fi.arapcommon.journal.convert.JournalAutoConverter;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * description: 付款单下推日记账
 *
 */
public class PayBillPushJournalConverter extends JournalAutoConverter {

    /**
     * Filled by the batch convert and read in getValue for the asstact field.
     */
    private BasedataBatchReader basedataReader = new BasedataBatchReader();

    /**
     * 日记账日期取值字段
     */
    private String dateFieldKey = null;

    /**
     * One InitHelper per org id, created the first time that org's date is needed and reused for
     * later bills.
     */
    private final Map<Long, InitHelper> initHelperMap = new HashMap<>(8);

    protected String getJournalType(String sourceEntityKey) {
        return "ap_journal";
    }

    @Override
    public List<DynamicObject> convert(DynamicObject[] sourceBills) {
        for (DynamicObject sourceBill : sourceBills) {
            if (isPrepaid(sourceBill)) {
                // 预付单
                String payeeType = sourceBill.getString("payeetype");
                basedataReader.addParam(payeeType, sourceBill.get("payee"));
            }
        }
        return super.convert(sourceBills);
    }

    @Override
    protected List<DynamicObject> convert(DynamicObject payBill) {
        // 只有预付类型生成日记账
        if (isPrepaid(payBill)) {
            // removeIf edits the bill's own entry collection, so rows whose payment type is not a
            // part payment are gone both for super.convert and for the header sums in getValue.
            // Non-prepaid bills give an empty list.
            this.entryKey = "entry";
            DynamicObjectCollection entry = payBill.getDynamicObjectCollection(entryKey);
            entry.removeIf(row -> !row.getBoolean("e_paymenttype.ispartpayment"));
            return super.convert(payBill);
        }
        return new ArrayList<>();
    }

    protected boolean isPrepaid(DynamicObject payBill) {
        return payBill.getBoolean("paymenttype.ispartpayment");
    }

    @Override
    protected Object getValue(String journalField, DynamicObject sourceBill, DynamicObject row) {
        if ("biztype".equals(journalField)) {
            return sourceBill.getString("billtype.number");
        } else {
            // For a header-level call (row null), amounts are summed over the remaining entries;
            // for example, entries of 100 and 50 give 150. With no entries the amounts stay zero
            // and the org id stays 0.
            DynamicObjectCollection entrys = sourceBill.getDynamicObjectCollection("entry");
            BigDecimal payableAmt = BigDecimal.ZERO;
            BigDecimal payableLocAmt = BigDecimal.ZERO;
            long settleOrgId = 0;
            if (EmptyUtils.isNotEmpty(entrys)) {
                // At header level, the org is the first entry's settlement org.
                settleOrgId = entrys.get(0).getLong("settleorg.id");
                if (row == null) {
                    for (DynamicObject entry : entrys) {
                        payableAmt = payableAmt.add(entry.getBigDecimal("e_payableamt"));
                        payableLocAmt = payableLocAmt.add(entry.getBigDecimal("e_payablelocamt"));
                    }
                }
            }
            if ("org".equals(journalField)) {
                if (row != null) {
                    return row.getLong("settleorg.id");
                }
                return settleOrgId;
            } else if ("prepaidamt".equals(journalField)) {
                if (row != null) {
                    return row.getBigDecimal("e_payableamt");
                }
                return payableAmt;
            } else if ("localprepaidamt".equals(journalField)) {
                if (row != null) {
                    return row.getBigDecimal("e_payablelocamt");
                }
                return payableLocAmt;
            } else if ("asstacttype".equals(journalField)) {
                return sourceBill.get("payeetype");
            } else if ("asstact".equals(journalField)) {
                // Returns the payee object when the reader has it, otherwise the raw payee id.
                String payeeType = sourceBill.getString("payeetype");
                Object payeeId = sourceBill.get("payee");
                DynamicObject payee = basedataReader.read(payeeType, payeeId);
                if (payee != null) {
                    return payee;
                }
                return payeeId;
            } else if ("bizdate".equals(journalField)) {
                Long orgId;
                // The org used for the opening date is the row's settlement org, or the bill's org
                // at header level. This differs from the org field, which takes the first entry's
                // settlement org.
                if (row != null) {
                    // 结算组织
                    orgId = row.getLong("settleorg.id");
                }else {
                    orgId = sourceBill.getLong("org.id");
                }
                Date journalDate = getJournalDate(sourceBill, row);
                InitHelper initHelper = initHelperMap.get(orgId);
                if (initHelper == null) {
                    initHelper = new InitHelper(orgId, "ap_init");
                    initHelperMap.put(orgId, initHelper);
                }
                Date currentDate = initHelper.getCurrentDate();
                // 实际日期大于建账日期取实际日期，否则取建账日期
                if (currentDate != null) {
                    if (journalDate == null){
                        return currentDate;
                    }
                    // The later date wins. When the two are equal, or the bill has no date, the
                    // opening current date is returned.
                    return journalDate.compareTo(currentDate) > 0 ? journalDate : currentDate;
                }
                // Without an opening current date, the bill's date is returned as is, and it can
                // be null.
                return journalDate;
            }
            else if ("bizdescription".equals(journalField)) {
                // A "202" business type gives the paid description and any other value gives the
                // pay description. The value is read from the row's payment type, or from the
                // bill's at header level.
                if (row != null) {
                    return "202".equals(row.getString("e_paymenttype.biztype")) ? BizDescriptionEnum.paid.name()
                            : BizDescriptionEnum.pay.name();
                }
                return "202".equals(sourceBill.getString("paymenttype.biztype")) ? BizDescriptionEnum.paid.name()
                        : BizDescriptionEnum.pay.name();
            }
            return super.getValue(journalField, sourceBill, row);
        }
    }

    /**
     * Resolves the field key once per instance: bookdate if the bill has it, else paydate when the
     * org's cs104 parameter is "2", else bizdate. The key found for the first bill and its org is
     * reused for every later bill.
     */
    private Date getJournalDate(DynamicObject sourceBill, DynamicObject row) {
        if (StringUtils.isEmpty(dateFieldKey)) {
            boolean isExitBookDate = EntityMetadataUtils.isExistProperty(sourceBill, "bookdate");
            if (isExitBookDate) {
                dateFieldKey = "bookdate";
            } else {
                long orgId = row != null ? row.getLong("settleorg.id") : sourceBill.getLong("org.id");
                Object casParam = SystemParameterHelper.getCasParam(orgId, "cs104");
                if (Objects.equals(casParam, "2")) {
                    // 取付款日期
                    dateFieldKey = "paydate";
                } else {
                    // 取单据日期
                    dateFieldKey = "bizdate";
                }
            }
        }
        return sourceBill.getDate(dateFieldKey);
    }

    /**
     * Entry or header actual amounts are chosen by whether an entry is in use. The entry payable
     * amounts, both payment types and all three date fields are always requested, since getValue
     * and getJournalDate may read any of them.
     */
    protected Set<String> getSourceBillSelectors() {
        Set<String> selectors = new HashSet<>();
        if (entryKey != null) {
            selectors.add("e_actamt");
            selectors.add("e_localamt");
        } else {
            selectors.add("actpayamt");
            selectors.add("localamt");
        }
        selectors.add("e_payableamt");
        selectors.add("e_payablelocamt");
        selectors.add("settleorg");
        selectors.add("billtype");
        selectors.add("payeetype");
        selectors.add("payee");
        selectors.add("bizdate");
        selectors.add("paydate");
        selectors.add("bookdate");
        selectors.add("paymenttype");
        selectors.add("e_paymenttype");
        selectors.addAll(getSourceBillDefaultSelectors());
        return selectors;
    }
}
